package com.adcolony.sdk;

import android.app.Activity;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the AdColony SDK, 3.x API (the ad network's SDK and servers are not part of this
 * project). After configure, a request for one of the configured zones is filled at once with an
 * ad that can be shown once; a request for another zone is not filled. startedWith tells the app
 * id and zones of the last configure, for tests.
 */
public final class AdColony {

    private static String[] startedWith;
    private static final Set<String> zones = new HashSet<>();

    private AdColony() {
    }

    /** For tests: the app id, then the zone ids, of the last configure; null before one. */
    public static String[] startedWith() {
        return startedWith;
    }

    public static boolean configure(Activity activity, String appId, String... zoneIds) {
        String[] ids = new String[zoneIds.length + 1];
        ids[0] = appId;
        System.arraycopy(zoneIds, 0, ids, 1, zoneIds.length);
        startedWith = ids;
        zones.clear();
        zones.addAll(Arrays.asList(zoneIds));
        return true;
    }

    /** @return whether the request was taken; a filled one is told to the listener. */
    public static boolean requestInterstitial(String zoneId, AdColonyInterstitialListener listener) {
        if (!zones.contains(zoneId)) {
            return false;
        }
        // The listener hears onRequestFilled inside this call, before it returns; the real SDK
        // calls back only after a network request.
        listener.onRequestFilled(new AdColonyInterstitial(zoneId, listener));
        return true;
    }
}
