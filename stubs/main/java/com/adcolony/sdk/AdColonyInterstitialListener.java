package com.adcolony.sdk;

/**
 * Stand-in for the AdColony 3.x ad listener (see AdColony).
 */
public abstract class AdColonyInterstitialListener {

    public abstract void onRequestFilled(AdColonyInterstitial ad);

    public void onOpened(AdColonyInterstitial ad) {
    }

    public void onClosed(AdColonyInterstitial ad) {
    }
}
