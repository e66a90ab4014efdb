package org.cocos2dx.lib;

import android.app.Activity;

/**
 * Stand-in for the Cocos2d-x engine's helper: it hands out the engine's activity.
 */
public class Cocos2dxHelper {
    private static Activity sActivity;

    /**
     * Only stores the activity, unlike the engine's init.
     */
    public static void init(Activity activity) {
        sActivity = activity;
    }

    public static Activity getActivity() {
        return sActivity;
    }
}
