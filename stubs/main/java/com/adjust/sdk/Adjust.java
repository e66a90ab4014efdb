package com.adjust.sdk;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Adjust attribution SDK (the SDK and its servers are not available here). It
 * keeps the configuration it was started with, whether the app is in front, and the tokens of the
 * events tracked, in order; nothing is sent.
 */
public class Adjust {
    private static AdjustConfig config;
    private static boolean resumed;
    private static final List<String> trackedEvents = new ArrayList<>();

    private Adjust() {
    }

    public static synchronized void onCreate(AdjustConfig adjustConfig) {
        config = adjustConfig;
    }

    public static synchronized void onResume() {
        resumed = true;
    }

    public static synchronized void onPause() {
        resumed = false;
    }

    /** Dropped, as by the SDK, until onCreate has run. */
    public static synchronized void trackEvent(AdjustEvent event) {
        if (config != null) {
            // Only the token is kept, in memory; the real SDK queues the event and sends it to
            // Adjust's servers.
            trackedEvents.add(event.eventToken);
        }
    }

    public static synchronized String getEnvironment() {
        return config == null ? null : config.environment;
    }

    public static synchronized boolean isResumed() {
        return resumed;
    }

    public static synchronized List<String> getTrackedEvents() {
        return new ArrayList<>(trackedEvents);
    }
}
