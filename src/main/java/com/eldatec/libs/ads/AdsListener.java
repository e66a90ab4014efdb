/*
 * Sits between the ad networks and the app's own listeners for banner, interstitial and video ads.
 * Each callback first records an analytics event with an action, the ad type and the ad's
 * analytics acronym, then forwards the call to the matching outer listener if one was given.
 * Interstitial views also update a display counter and a last-display timestamp, which the getters
 * expose. A cached interstitial also broadcasts an AdCacheEvent through the shared EventManager.
 * Video finish callbacks drive the VideoAdManager's reward dialogs, so setVideoAdManager must be
 * called before either finish callback arrives, because that field is not null-checked.
 */
package com.eldatec.libs.ads;

import com.eldatec.libs.ads.banner.Banner;
import com.eldatec.libs.ads.banner.BannerEventListener;
import com.eldatec.libs.ads.interstitial.Interstitial;
import com.eldatec.libs.ads.interstitial.InterstitialListeners;
import com.eldatec.libs.ads.network.AdCacheEvent;
import com.eldatec.libs.ads.videoad.VideoAd;
import com.eldatec.libs.ads.videoad.VideoAdListeners;
import com.eldatec.libs.ads.videoad.VideoAdManager;
import com.eldatec.libs.core.EventManager;

/**
 * Implements all three listener interfaces so that one instance can be registered with banners,
 * interstitials and video ads at once.
 */
class AdsListener implements InterstitialListeners, BannerEventListener, VideoAdListeners {
    /**
     * Wall-clock milliseconds of the most recent interstitial view. Zero means no interstitial has
     * been viewed yet.
     */
    private long lastInterstitialDisplay;
    /**
     * Counts interstitial views since construction or since the last resetInterstitialDisplayCount
     * call.
     */
    private int interstitialDisplayCount;
    private AdsAnalytics analytics;
    /**
     * Any of the three outer listeners may be null. Every forwarding call checks for this first.
     */
    private BannerEventListener bannerListener;
    private InterstitialListeners interstitialListener;
    private VideoAdListeners videoAdListener;
    /**
     * Set after construction through setVideoAdManager. It is read only in onVideoAdFinish and
     * onVideoAdFinishWithReward, without a null check.
     */
    private VideoAdManager videoAdManager;

    public AdsListener(AdsAnalytics analytics, InterstitialListeners interstitialListener, BannerEventListener bannerListener, VideoAdListeners videoAdListeners) {
        this.analytics = analytics;
        this.interstitialListener = interstitialListener;
        this.bannerListener = bannerListener;
        this.videoAdListener = videoAdListeners;
        // Zero acts as the "never shown" marker that getInterstitialElapsedTimeMillis tests for.
        this.lastInterstitialDisplay = 0;
    }

    public AdsAnalytics getAnalytics() {
        return analytics;
    }

    public int getInterstitialDisplayCount() {
        return interstitialDisplayCount;
    }

    public long getInterstitialElapsedTimeMillis() {
        // With the last view at 1,000,000 and the current time at 1,004,500, this returns 4,500.
        // Before any view it returns 0 instead of the time since the epoch.
        return (lastInterstitialDisplay > 0) ? System.currentTimeMillis() - lastInterstitialDisplay : 0;
    }

    @Override
    public void onBannerCache(Banner banner) {
        // Banner events carry no placement id, so analytics receives null in that slot for every
        // banner action.
        analytics.track(AdsAnalytics.Action.CACHE, AdType.BANNER, banner.getAnalyticsAcronym(), null);
        if (bannerListener != null) {
            bannerListener.onBannerCache(banner);
        }
    }

    @Override
    public void onBannerClick(Banner banner) {
        analytics.track(AdsAnalytics.Action.CLICK, AdType.BANNER, banner.getAnalyticsAcronym(), null);
        if (bannerListener != null) {
            bannerListener.onBannerClick(banner);
        }
    }


    @Override
    public void onBannerFail(Banner banner) {
        analytics.track(AdsAnalytics.Action.FAIL, AdType.BANNER, banner.getAnalyticsAcronym(), null);
        if (bannerListener != null) {
            bannerListener.onBannerFail(banner);
        }
    }

    @Override
    public void onBannerRequest(Banner banner) {
        analytics.track(AdsAnalytics.Action.REQUEST, AdType.BANNER, banner.getAnalyticsAcronym(), null);
        if (bannerListener != null) {
            bannerListener.onBannerRequest(banner);
        }
    }

    @Override
    public void onBannerView(Banner banner) {
        analytics.track(AdsAnalytics.Action.VIEW, AdType.BANNER, banner.getAnalyticsAcronym(), null);
        if (bannerListener != null) {
            bannerListener.onBannerView(banner);
        }
    }

    @Override
    public void onInterstitialCache(Interstitial interstitial, String placementId) {

        analytics.track(AdsAnalytics.Action.CACHE, AdType.INTERSTITIAL, interstitial.getAnalyticsAcronym(), placementId);
        // Only the interstitial cache callback broadcasts an event. It is fired before the outer
        // listener is told.
        AdCacheEvent event = new AdCacheEvent(AdType.INTERSTITIAL, placementId);
        EventManager.get().fire(event);
        if (interstitialListener != null) {
            interstitialListener.onInterstitialCache(interstitial, placementId);
        }
    }

    @Override
    public void onInterstitialClick(Interstitial interstitial, String placementId) {

        analytics.track(AdsAnalytics.Action.CLICK, AdType.INTERSTITIAL, interstitial.getAnalyticsAcronym(), placementId);
        if (interstitialListener != null) {
            interstitialListener.onInterstitialClick(interstitial, placementId);
        }
    }

    @Override
    public void onInterstitialClose(Interstitial interstitial, String placementId) {

        analytics.track(AdsAnalytics.Action.CLOSE, AdType.INTERSTITIAL, interstitial.getAnalyticsAcronym(), placementId);
        if (interstitialListener != null) {
            interstitialListener.onInterstitialClose(interstitial, placementId);
        }
    }

    @Override
    public void onInterstitialFail(Interstitial interstitial, String placementId) {

        analytics.track(AdsAnalytics.Action.FAIL, AdType.INTERSTITIAL, interstitial.getAnalyticsAcronym(), placementId);
        if (interstitialListener != null) {
            interstitialListener.onInterstitialFail(interstitial, placementId);
        }
    }

    @Override
    public void onInterstitialNoShow(Interstitial interstitial, String placementId) {

        analytics.track(AdsAnalytics.Action.NO_SHOW, AdType.INTERSTITIAL, interstitial.getAnalyticsAcronym(), placementId);
        if (interstitialListener != null) {
            interstitialListener.onInterstitialNoShow(interstitial, placementId);
        }
    }

    @Override
    public void onInterstitialRequest(Interstitial interstitial, String placementId) {

        analytics.track(AdsAnalytics.Action.REQUEST, AdType.INTERSTITIAL, interstitial.getAnalyticsAcronym(), placementId);
        if (interstitialListener != null) {
            interstitialListener.onInterstitialRequest(interstitial, placementId);
        }
    }

    @Override
    public void onInterstitialView(Interstitial interstitial, String placementId) {
        analytics.track(AdsAnalytics.Action.VIEW, AdType.INTERSTITIAL, interstitial.getAnalyticsAcronym(), placementId);
        // The timestamp and the count change only on a view, not on request, cache, click or
        // close.
        lastInterstitialDisplay = System.currentTimeMillis();
        ++interstitialDisplayCount;
        if (interstitialListener != null) {
            interstitialListener.onInterstitialView(interstitial, placementId);
        }
    }

    @Override
    public void onVideoAdCache(VideoAd videoAd, String placementId) {

        analytics.track(AdsAnalytics.Action.CACHE, AdType.VIDEO, videoAd.getAnalyticsAcronym(), placementId);
        if (videoAdListener != null) {
            videoAdListener.onVideoAdCache(videoAd, placementId);
        }
    }

    @Override
    public void onVideoAdClick(VideoAd videoAd, String placementId) {

        analytics.track(AdsAnalytics.Action.CLICK, AdType.VIDEO, videoAd.getAnalyticsAcronym(), placementId);
        if (videoAdListener != null) {
            videoAdListener.onVideoAdClick(videoAd, placementId);
        }
    }

    @Override
    public void onVideoAdClose(VideoAd videoAd, String placementId) {

        analytics.track(AdsAnalytics.Action.CLOSE, AdType.VIDEO, videoAd.getAnalyticsAcronym(), placementId);
        if (videoAdListener != null) {
            videoAdListener.onVideoAdClose(videoAd, placementId);
        }
    }

    @Override
    public void onVideoAdFail(VideoAd videoAd, String placementId) {

        analytics.track(AdsAnalytics.Action.FAIL, AdType.VIDEO, videoAd.getAnalyticsAcronym(), placementId);
        if (videoAdListener != null) {
            videoAdListener.onVideoAdFail(videoAd, placementId);
        }
    }

    @Override
    public void onVideoAdFinish(VideoAd videoAd, String placementId, boolean completed) {

        // The completion flag decides the analytics action: a completed video counts as VIEW, an
        // unfinished one as SKIP.
        if (completed) {
            analytics.track(AdsAnalytics.Action.VIEW, AdType.VIDEO, videoAd.getAnalyticsAcronym(), placementId);
        } else {
            analytics.track(AdsAnalytics.Action.SKIP, AdType.VIDEO, videoAd.getAnalyticsAcronym(), placementId);
        }
        // The rewards dialog is released whether or not the video completed. This throws if
        // setVideoAdManager was never called.
        videoAdManager.releaseRewardsDialog();
        if (videoAdListener != null) {
            videoAdListener.onVideoAdFinish(videoAd, placementId, completed);
        }
    }

    @Override
    public void onVideoAdFinishWithReward(VideoAd videoAd, String placementId) {

        // A rewarded finish is also tracked as VIEW. The reward results dialog is shown before the
        // outer listener runs.
        analytics.track(AdsAnalytics.Action.VIEW, AdType.VIDEO, videoAd.getAnalyticsAcronym(), placementId);
        videoAdManager.showRewardResultsDialog(videoAd, placementId);
        if (videoAdListener != null) {
            videoAdListener.onVideoAdFinishWithReward(videoAd, placementId);
        }
    }

    @Override
    public void onVideoAdNoShow(VideoAd videoAd, String placementId) {

        analytics.track(AdsAnalytics.Action.NO_SHOW, AdType.VIDEO, videoAd.getAnalyticsAcronym(), placementId);
        if (videoAdListener != null) {
            videoAdListener.onVideoAdNoShow(videoAd, placementId);
        }
    }

    @Override
    public void onVideoAdRequest(VideoAd videoAd, String placementId) {

        analytics.track(AdsAnalytics.Action.REQUEST, AdType.VIDEO, videoAd.getAnalyticsAcronym(), placementId);
        if (videoAdListener != null) {
            videoAdListener.onVideoAdRequest(videoAd, placementId);
        }
    }

    @Override
    public void onVideoAdStart(VideoAd videoAd, String placementId) {

        analytics.track(AdsAnalytics.Action.START, AdType.VIDEO, videoAd.getAnalyticsAcronym(), placementId);
        if (videoAdListener != null) {
            videoAdListener.onVideoAdStart(videoAd, placementId);
        }
    }

    /**
     * Clears only the count. lastInterstitialDisplay is kept, so the elapsed time still runs from
     * the last view.
     */
    public void resetInterstitialDisplayCount() {
        interstitialDisplayCount = 0;
    }

    public void setVideoAdManager(VideoAdManager videoAdManager) {
        this.videoAdManager = videoAdManager;
    }
}
