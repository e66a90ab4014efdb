/*
 * Five callbacks, one for each stage of a banner: request, cache, view, click and failure, each
 * given the banner.
 */
package com.eldatec.libs.ads.banner;

/**
 * Receives the events of a banner.
 */
public interface BannerEventListener {
    void onBannerCache(Banner banner);

    void onBannerClick(Banner banner);

    void onBannerFail(Banner banner);

    void onBannerRequest(Banner banner);

    void onBannerView(Banner banner);
}
