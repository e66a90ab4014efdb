package com.eldatec.libs.ads.videoad;

/**
 * How VideoAdManager picks the provider that answers a request.
 */
interface VideoProviderStrategy {
    /**
     * Whether a provider has a video for the placement that the conditions let show for the tag.
     */
    boolean isReadyToShow(String tag, String placementId, boolean isRewardVideoNeeded) throws Exception;

    /**
     * Shows a video of the placement; false when none was shown.
     */
    boolean showVideoAd(String tag, String placementId) throws Exception;
}
