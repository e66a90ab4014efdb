/*
 * Three checks: a global video switch, a switch for each provider, and a veto for each tag.
 */
package com.eldatec.libs.ads.videoad;

/**
 * Decides whether video ads may be shown.
 */
public interface VideoAdConditions {
    boolean areVideoAdsEnabled();

    boolean isProviderEnabled(VideoAd videoAd);

    boolean shouldShowVideoAd(String tag);
}
