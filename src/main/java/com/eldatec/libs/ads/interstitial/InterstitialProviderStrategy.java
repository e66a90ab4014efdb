package com.eldatec.libs.ads.interstitial;

/**
 * How InterstitialManager picks the provider that answers a request.
 */
interface InterstitialProviderStrategy {
    /**
     * Whether a provider has an ad for the placement that the conditions let show for the tag.
     */
    boolean isReadyToShow(String tag, String placement) throws Exception;

    /**
     * Shows an ad of the placement; false when none was shown.
     */
    boolean showInterstitial(String tag, String placement) throws Exception;
}
