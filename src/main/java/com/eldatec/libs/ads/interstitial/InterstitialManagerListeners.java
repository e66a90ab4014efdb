/*
 * Wraps the caller's interstitial listener and forwards every callback unchanged. The one
 * exception is a view whose tag contains the one-time ad prefix, which first tells the conditions
 * the one-time campaign was shown. InterstitialManager installs this wrapper on each provider it
 * keeps.
 */
package com.eldatec.libs.ads.interstitial;

import com.eldatec.libs.ads.AdsConditions;

public class InterstitialManagerListeners implements InterstitialListeners
{

    private InterstitialListeners listener;
    private AdsConditions conditions;


    public InterstitialManagerListeners(InterstitialListeners listener, AdsConditions conditions)
    {
        this.listener = listener;
        this.conditions = conditions;
    }


    @Override
    public void onInterstitialCache(Interstitial interstitial, String tag)
    {
        listener.onInterstitialCache(interstitial, tag);
    }

    @Override
    public void onInterstitialClick(Interstitial interstitial, String tag)
    {
        listener.onInterstitialClick(interstitial, tag);
    }

    @Override
    public void onInterstitialClose(Interstitial interstitial, String tag)
    {
        listener.onInterstitialClose(interstitial, tag);
    }

    @Override
    public void onInterstitialFail(Interstitial interstitial, String tag)
    {
        listener.onInterstitialFail(interstitial, tag);
    }

    @Override
    public void onInterstitialNoShow(Interstitial interstitial, String tag)
    {
        listener.onInterstitialNoShow(interstitial, tag);
    }

    @Override
    public void onInterstitialRequest(Interstitial interstitial, String tag)
    {
        listener.onInterstitialRequest(interstitial, tag);
    }

    @Override
    public void onInterstitialView(Interstitial interstitial, String tag)
    {
        // Matches the prefix anywhere in the tag, as in one_time_ad#X. A null tag throws
        // NullPointerException before the caller is notified.
        if (tag.indexOf(InterstitialManager.ONE_TIME_TAG) != -1)
        {
            conditions.notifyOneTimeCampaignDisplayed();
        }
        listener.onInterstitialView(interstitial, tag);
    }
}
