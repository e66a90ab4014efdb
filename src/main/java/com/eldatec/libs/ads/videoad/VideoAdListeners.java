/*
 * Nine callbacks for a video: request, cache, start, click, finish, rewarded finish, close,
 * failure and no-show. Each is given the provider and the tag.
 */
package com.eldatec.libs.ads.videoad;

/**
 * Receives the events of a video ad; tag is the game's location of the ad.
 */
public interface VideoAdListeners {
    void onVideoAdCache(VideoAd videoAd, String tag);

    void onVideoAdClick(VideoAd videoAd, String tag);

    void onVideoAdClose(VideoAd videoAd, String tag);

    void onVideoAdFail(VideoAd videoAd, String tag);

    /**
     * @param completed whether the video was watched to the end.
     */
    void onVideoAdFinish(VideoAd videoAd, String tag, boolean completed);

    /**
     * The rewarded counterpart of onVideoAdFinish.
     */
    void onVideoAdFinishWithReward(VideoAd videoAd, String tag);

    void onVideoAdNoShow(VideoAd videoAd, String tag);

    void onVideoAdRequest(VideoAd videoAd, String tag);

    void onVideoAdStart(VideoAd videoAd, String tag);
}
