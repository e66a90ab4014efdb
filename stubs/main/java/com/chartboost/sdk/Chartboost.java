package com.chartboost.sdk;

import android.app.Activity;

import com.chartboost.sdk.Libraries.CBLogging;
import com.chartboost.sdk.Model.CBError;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for the Chartboost SDK's static API (the ad network's SDK and servers are not part of
 * this project). Caching a location makes an ad of it available at once and calls the delegate
 * back; showing one uses it up and calls back display, then close (or click) and dismiss. Without
 * an ad, a show fails. A test's own call to nextShow makes the next show fail, be clicked or be
 * skipped; startedWith tells the ids of the last start, and lifecycle the activity events that
 * reached the SDK since then.
 */
public final class Chartboost {

    private static ChartboostDelegate delegate = new ChartboostDelegate() {
    };
    private static String[] startedWith;
    private static boolean autoCache = true;
    private static final Set<String> interstitials = new HashSet<>();
    private static final Set<String> rewardedVideos = new HashSet<>();
    private static String nextShow = "";
    private static final List<String> lifecycle = new ArrayList<>();

    private Chartboost() {
    }

    /** For tests: "fail", "click" or "skip" for the next show. */
    public static void nextShow(String outcome) {
        nextShow = outcome;
    }

    /** For tests: the app id and signature of the last start, null before one. */
    public static String[] startedWith() {
        return startedWith;
    }

    /** For tests: the activity events that reached the SDK since the last start, in order. */
    public static List<String> lifecycle() {
        return new ArrayList<>(lifecycle);
    }

    private static String takeNextShow() {
        String outcome = nextShow;
        nextShow = "";
        return outcome;
    }

    public static void startWithAppId(Activity activity, String appId, String appSignature) {
        startedWith = new String[]{appId, appSignature};
        interstitials.clear();
        rewardedVideos.clear();
        nextShow = "";
        lifecycle.clear();
    }

    public static void setAutoCacheAds(boolean autoCacheAds) {
        autoCache = autoCacheAds;
    }

    public static void setLoggingLevel(CBLogging.Level level) {
    }

    public static void setDelegate(ChartboostDelegate chartboostDelegate) {
        delegate = chartboostDelegate;
    }

    public static void cacheInterstitial(String location) {
        if (delegate.shouldRequestInterstitial(location)) {
            // Every request is filled at once, inside this call; the real SDK loads the ad over
            // the network and may report didFailToLoadInterstitial instead.
            interstitials.add(location);
            delegate.didCacheInterstitial(location);
        }
    }

    public static boolean hasInterstitial(String location) {
        return interstitials.contains(location);
    }

    public static void showInterstitial(String location) {
        String outcome = takeNextShow();
        if (outcome.equals("fail") || !interstitials.remove(location)) {
            delegate.didFailToLoadInterstitial(location, CBError.CBImpressionError.NO_AD_FOUND);
        } else if (delegate.shouldDisplayInterstitial(location)) {
            // Display, then click or close, then dismiss all fire inside this call; with the real
            // SDK they come as the viewer sees and leaves the ad.
            delegate.didDisplayInterstitial(location);
            if (outcome.equals("click")) {
                delegate.didClickInterstitial(location);
            } else {
                delegate.didCloseInterstitial(location);
            }
            delegate.didDismissInterstitial(location);
            if (autoCache) {
                cacheInterstitial(location);
            }
        }
    }

    public static void cacheRewardedVideo(String location) {
        rewardedVideos.add(location);
        delegate.didCacheRewardedVideo(location);
    }

    public static boolean hasRewardedVideo(String location) {
        return rewardedVideos.contains(location);
    }

    public static void showRewardedVideo(String location) {
        String outcome = takeNextShow();
        if (outcome.equals("fail") || !rewardedVideos.remove(location)) {
            delegate.didFailToLoadRewardedVideo(location, CBError.CBImpressionError.NO_AD_FOUND);
        } else if (delegate.shouldDisplayRewardedVideo(location)) {
            delegate.willDisplayVideo(location);
            delegate.didDisplayRewardedVideo(location);
            if (outcome.equals("click")) {
                delegate.didClickRewardedVideo(location);
            }
            if (!outcome.equals("skip")) {
                // The reward is always 1 here; the real SDK passes the amount set for the location
                // in the Chartboost dashboard.
                delegate.didCompleteRewardedVideo(location, 1);
            }
            delegate.didCloseRewardedVideo(location);
            delegate.didDismissRewardedVideo(location);
            if (autoCache) {
                cacheRewardedVideo(location);
            }
        }
    }

    /** @return whether an ad took the back press; ads here close as soon as they show. */
    public static boolean onBackPressed() {
        lifecycle.add("back");
        return false;
    }

    public static void onCreate(Activity activity) {
        lifecycle.add("create");
    }

    public static void onStart(Activity activity) {
        lifecycle.add("start");
    }

    public static void onResume(Activity activity) {
        lifecycle.add("resume");
    }

    public static void onPause(Activity activity) {
        lifecycle.add("pause");
    }

    public static void onStop(Activity activity) {
        lifecycle.add("stop");
    }

    public static void onDestroy(Activity activity) {
        lifecycle.add("destroy");
    }
}
