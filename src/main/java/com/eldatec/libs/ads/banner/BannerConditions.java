/*
 * A single yes-or-no hook; returning false withholds the banner.
 */
package com.eldatec.libs.ads.banner;

/**
 * The client's own veto on banners.
 */
public interface BannerConditions {
    boolean shouldShowBanner();
}
