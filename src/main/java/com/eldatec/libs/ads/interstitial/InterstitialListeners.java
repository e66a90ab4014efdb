/*
 * Seven callbacks that follow an interstitial from request through cache, view, click and close,
 * plus failure and no-show. Each one gets the provider and the tag.
 */
package com.eldatec.libs.ads.interstitial;

/**
 * Receives the events of an interstitial; tag is the game's location of the ad.
 */
public interface InterstitialListeners {
    void onInterstitialCache(Interstitial interstitial, String tag);

    void onInterstitialClick(Interstitial interstitial, String tag);

    void onInterstitialClose(Interstitial interstitial, String tag);

    void onInterstitialFail(Interstitial interstitial, String tag);

    void onInterstitialNoShow(Interstitial interstitial, String tag);

    void onInterstitialRequest(Interstitial interstitial, String tag);

    void onInterstitialView(Interstitial interstitial, String tag);
}
