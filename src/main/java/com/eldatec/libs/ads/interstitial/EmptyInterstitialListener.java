/*
 * Implements every interstitial callback as a no-op and shares one instance, so providers can call
 * their listener without a null check before setListeners runs.
 */
package com.eldatec.libs.ads.interstitial;

/**
 * Ignores every event; providers use it until they are given listeners.
 */
public final class EmptyInterstitialListener implements InterstitialListeners {

    /**
     * This is the only instance, since the constructor is private. It holds no state, so every
     * provider can share it.
     */
    public static final EmptyInterstitialListener SINGLETON = new EmptyInterstitialListener();

    private EmptyInterstitialListener() {
    }

    @Override
    public void onInterstitialCache(Interstitial interstitial, String tag) {
    }

    @Override
    public void onInterstitialClick(Interstitial interstitial, String tag) {
    }

    @Override
    public void onInterstitialClose(Interstitial interstitial, String tag) {
    }

    @Override
    public void onInterstitialFail(Interstitial interstitial, String tag) {
    }

    @Override
    public void onInterstitialNoShow(Interstitial interstitial, String tag) {
    }

    @Override
    public void onInterstitialRequest(Interstitial interstitial, String tag) {
    }

    @Override
    public void onInterstitialView(Interstitial interstitial, String tag) {
    }
}
