/*
 * Three checks: one for the tag, one for the provider, and whether to show for a tag.
 */
package com.eldatec.libs.ads.interstitial;

/**
 * Decides whether interstitials may be loaded and shown.
 */
public interface InterstitialConditions {
    boolean areInterstitialsEnabled(String tag);

    boolean isProviderEnabled(Interstitial interstitial);

    boolean shouldShowInterstitial(String tag);
}
