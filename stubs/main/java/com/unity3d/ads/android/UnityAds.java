package com.unity3d.ads.android;

import android.app.Activity;

/**
 * Stand-in for the Unity Ads SDK, 1.x API (the ad network's SDK and servers are not part of this
 * project). init fetches the campaigns at once, so a video can be shown from then on, and tells the
 * listener; show calls back the show, the video's start and completion, then the hide. A test's
 * own call to nextShow makes the next video be skipped; startedWith tells the game id of
 * the last init.
 */
public final class UnityAds {

    private static IUnityAdsListener listener;
    private static String[] startedWith;
    private static boolean campaignsFetched;
    private static String nextShow = "";

    private UnityAds() {
    }

    /** For tests: "skip" for the next show. */
    public static void nextShow(String outcome) {
        nextShow = outcome;
    }

    /** For tests: the game id of the last init, null before one. */
    public static String[] startedWith() {
        return startedWith;
    }

    public static void init(Activity activity, String gameId, IUnityAdsListener unityAdsListener) {
        startedWith = new String[]{gameId};
        listener = unityAdsListener;
        nextShow = "";
        campaignsFetched = true;
        listener.onFetchCompleted();
    }

    /**
     * Empty here, while the SDK's changeActivity records the activity that ads are shown from.
     */
    public static void changeActivity(Activity activity) {
    }

    public static boolean canShow() {
        return campaignsFetched;
    }

    /** @return false when no video could be shown. */
    public static boolean show() {
        String outcome = nextShow;
        nextShow = "";
        if (!campaignsFetched) {
            return false;
        }
        listener.onShow();
        listener.onVideoStarted();
        listener.onVideoCompleted("rewardedVideo", outcome.equals("skip"));
        listener.onHide();
        return true;
    }
}
