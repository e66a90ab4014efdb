package com.eldatec.libs.ads.videoad;

/**
 * The dialogs around a rewarded video, supplied by the app.
 */
public interface VideoAdRewardDialogs {
    /**
     * Asks the user before the video; runs showAd when the user accepts.
     */
    void showConfirmationDialog(VideoAd provider, String tag, Runnable showAd);

    /**
     * Tells the user the reward after the video.
     */
    void showResultsDialog(VideoAd provider, String tag);
}
