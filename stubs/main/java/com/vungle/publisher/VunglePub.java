package com.vungle.publisher;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the Vungle publisher SDK (the ad network's SDK and servers are not part of this
 * project). Vungle caches by itself: once init has run an ad is playable, and the next one is
 * cached as soon as one has played. Playing calls the listeners back with the start, then the end.
 * A test's own call to nextShow makes the next play fail, be clicked or be skipped; startedWith
 * tells the app id of the last init.
 */
public class VunglePub {

    private static final VunglePub instance = new VunglePub();
    private static String[] startedWith;
    private static String nextShow = "";

    private final List<EventListener> listeners = new ArrayList<>();
    private boolean playable;

    public static VunglePub getInstance() {
        return instance;
    }

    /** For tests: "fail", "click" or "skip" for the next play. */
    public static void nextShow(String outcome) {
        nextShow = outcome;
    }

    /** For tests: the app id of the last init, null before one. */
    public static String[] startedWith() {
        return startedWith;
    }

    public boolean init(Context context, String appId) {
        startedWith = new String[]{appId};
        nextShow = "";
        setPlayable(true);
        return true;
    }

    private void setPlayable(boolean isPlayable) {
        playable = isPlayable;
        for (EventListener listener : listeners) {
            listener.onAdPlayableChanged(isPlayable);
        }
    }

    public void setEventListeners(EventListener... eventListeners) {
        listeners.clear();
        listeners.addAll(Arrays.asList(eventListeners));
    }

    public void clearEventListeners() {
        listeners.clear();
    }

    public boolean isAdPlayable() {
        return playable;
    }

    /**
     * Calls the listeners back at once on the caller's thread and never calls onVideoView, unlike
     * the SDK, which plays in its own activity and reports later.
     */
    public void playAd() {
        String outcome = nextShow;
        nextShow = "";
        if (!playable || outcome.equals("fail")) {
            for (EventListener listener : listeners) {
                listener.onAdUnavailable("No ad to play");
            }
            return;
        }
        setPlayable(false);
        for (EventListener listener : listeners) {
            listener.onAdStart();
            listener.onAdEnd(!outcome.equals("skip"), outcome.equals("click"));
        }
        setPlayable(true);
    }

    /**
     * These do nothing here, though the SDK expects them from the activity's onPause and onResume.
     */
    public void onPause() {
    }

    public void onResume() {
    }
}
