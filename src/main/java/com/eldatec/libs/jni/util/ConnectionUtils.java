/*
 * Answers connectivity questions from the system's active network, and treats a missing
 * connectivity service or no active network as not connected.
 */
package com.eldatec.libs.jni.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The device's network state, from the active network.
 */
public class ConnectionUtils {

    private ConnectionUtils() {
    }

    private static NetworkInfo getActiveNetwork(Context context) {
        // getSystemService can return null, so a missing manager gives null here instead of
        // throwing, and both public checks then report false.
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager == null ? null : manager.getActiveNetworkInfo();
    }

    public static boolean isConnected(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        return info != null && info.isConnected();
    }

    public static boolean isConnectedToWifi(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
