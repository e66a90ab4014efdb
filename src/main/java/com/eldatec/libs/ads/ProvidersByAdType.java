/*
 * Decides, per ad type, which provider names may serve ads, falling back to AdsConfig's default
 * providers when a type has no list. The constructor stores non-empty lists as arrays, the getters
 * apply the fallback, and isRegistered picks the list for an ad type and matches by name.
 */
package com.eldatec.libs.ads;

import android.support.annotation.NonNull;

import java.util.List;

/**
 * This class models the provider list adequate for each ad type. We use this to decide if we'll
 * try to show ads of certain type using the given provider.
 */
public class ProvidersByAdType {

    private String[] banners;

    private String[] interstitials;

    private String[] videos;

    public ProvidersByAdType() {
    }

    /**
     * A null or empty list leaves its field null, so that type uses the defaults instead of an
     * empty array that would match no provider.
     */
    public ProvidersByAdType(List<String> banners, List<String> interstitials, List<String> videos) {
        if (banners != null && !banners.isEmpty()) {
            this.banners = banners.toArray(new String[banners.size()]);
        }
        if (interstitials != null && !interstitials.isEmpty()) {
            this.interstitials = interstitials.toArray(new String[interstitials.size()]);
        }
        if (videos != null && !videos.isEmpty()) {
            this.videos = videos.toArray(new String[videos.size()]);
        }
    }

    @NonNull
    public String[] getBannerProviders() {
        return banners == null ? AdsConfig.getDefaultProviders() : banners;
    }

    @NonNull
    public String[] getInterstitialProviders() {
        return interstitials == null ? AdsConfig.getDefaultProviders() : interstitials;
    }

    @NonNull
    public String[] getVideoProviders() {
        return videos == null ? AdsConfig.getDefaultProviders() : videos;
    }

    public boolean isRegistered(String provider, AdType adType) {
        // Starting from the defaults means an AdType not handled by the switch is still checked
        // against them.
        String[] providers = AdsConfig.getDefaultProviders();
        switch (adType) {
            case BANNER:
                providers = getBannerProviders();
                break;
            case INTERSTITIAL:
                providers = getInterstitialProviders();
                break;
            case VIDEO:
                providers = getVideoProviders();
                break;
        }
        boolean isRegistered = false;
        for (String registered : providers) {
            // Case is ignored, so "ABC" matches a stored "abc"; a null provider throws
            // NullPointerException.
            if (provider.equalsIgnoreCase(registered)) {
                isRegistered = true;
                break;
            }
        }
        return isRegistered;
    }
}
