/*
 * An immutable event value that pairs the ad format with the tag the ad was cached for.
 */
package com.eldatec.libs.ads.network;

import com.eldatec.libs.ads.AdType;

/**
 * Fired on the EventManager when a provider has cached an ad for a tag.
 */
public class AdCacheEvent {
    public final AdType adType;
    public final String tag;

    public AdCacheEvent(AdType adType, String tag) {
        this.adType = adType;
        this.tag = tag;
    }
}
