package com.eldatec.libs.ads.interstitial;

import com.eldatec.libs.ads.AdsConditions;

/**
 * Forwards every callback to the wrapped listener unchanged, except views, which also update the
 * one-time campaign state in conditions.
 */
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
    public void onInterstitialCache(Interstitial network, String tag)
    {
        listener.onInterstitialCache(network, tag);
    }

    @Override
    public void onInterstitialClick(Interstitial network, String tag)
    {
        listener.onInterstitialClick(network, tag);
    }

    @Override
    public void onInterstitialClose(Interstitial network, String tag)
    {
        listener.onInterstitialClose(network, tag);
    }

    @Override
    public void onInterstitialFail(Interstitial network, String tag)
    {
        listener.onInterstitialFail(network, tag);
    }

    @Override
    public void onInterstitialNoShow(Interstitial network, String tag)
    {
        listener.onInterstitialNoShow(network, tag);
    }

    @Override
    public void onInterstitialRequest(Interstitial network, String tag)
    {
        listener.onInterstitialRequest(network, tag);
    }

    @Override
    public void onInterstitialView(Interstitial network, String tag)
    {
        // Matches any tag containing the one-time prefix, such as "one_time_ad#campaign", so
        // campaign-suffixed tags count as one-time views.
        if (tag.indexOf(InterstitialManager.ONE_TIME_TAG) != -1)
        {
            conditions.notifyOneTimeCampaignDisplayed();
        }
        listener.onInterstitialView(network, tag);
    }
}
