/*
 * A static helper class that can't be instantiated and tells one-time interstitial tags by their
 * prefix.
 */
package com.eldatec.libs.ads;

import com.eldatec.libs.ads.interstitial.InterstitialManager;

/**
 * Helpers shared by the ad managers.
 */
public final class AdUtils {

    private AdUtils() {
    }

    /**
     * Whether the tag names the one-time ad, such as "one_time_ad#spring" built by
     * InterstitialManager.showOneTimeAd.
     */
    public static boolean isOneTimeAdTag(String tag) {
        // This is a prefix match, so any suffix still counts, and null never matches.
        return tag != null && tag.startsWith(InterstitialManager.ONE_TIME_TAG);
    }
}
