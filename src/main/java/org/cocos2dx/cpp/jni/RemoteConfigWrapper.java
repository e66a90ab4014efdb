/*
 * Keeps default values for remote configuration and relays update results to native code. Defaults
 * registered through the typed map methods are stored in a map. Once startSession has built the
 * RemoteConfig, they are also defined on it. startSession replays every stored default, pushes
 * each key's current value to native code, then starts the config. As an UpdateListener, the class
 * pushes every registered key again after a finished update and reports success or failure through
 * native callbacks. forceUpdate and notifyUpdatedKey(String) need startSession first, since config
 * is null until then.
 */
package org.cocos2dx.cpp.jni;

import android.content.Context;
import android.util.Log;

import com.eldatec.libs.remoteconfig.RemoteConfig;
import com.eldatec.libs.remoteconfig.UpdateListener;

import java.util.HashMap;
import java.util.Map;

public class RemoteConfigWrapper implements UpdateListener, RemoteConfigJNI {

    /**
     * One hour in milliseconds: 1000 × 60 × 60 = 3,600,000.
     */
    private static final long UPDATE_INTERVAL = 1000 * 60 * 60; // 1 hour
    private RemoteConfig config;
    private Context context;
    private Map<String, Object> defaults;
    private AnalyticsManagerWrapper analyticsWrapper;
    private boolean debug;

    public RemoteConfigWrapper(Context context, AnalyticsManagerWrapper analyticsWrapper, boolean debug) {
        this.context = context;
        defaults = new HashMap<>();
        this.analyticsWrapper = analyticsWrapper;
        this.debug = debug;
    }

    public RemoteConfig getConfig() {
        return config;
    }

    @Override
    public void mapBoolean(final String key, boolean value) {
        map(key, value);
    }

    @Override
    public void mapFloat(final String key, float value) {
        map(key, value);
    }

    @Override
    public void mapDouble(final String key, double value) {
        map(key, value);
    }

    @Override
    public void mapInteger(final String key, int value) {
        map(key, value);
    }

    @Override
    public void map(final String key, Object value) {
        defaults.put(key, value);
        // Before startSession this only stores the value; startSession applies it when the config
        // is built.
        if (config != null) {
            config.defineDefaultValue(key, value);
        }
        Log.d("cocos-craft", "Remote Config mapping: (" + key + "," + value + ").");
    }

    @Override
    public void forceUpdate() {
        config.forceUpdate();
    }

    @Override
    public void startSession(String sessionID) {
        config = RemoteConfig.init(context)
                .withDebug(debug)
                .withAnalyticsManager(analyticsWrapper.getAnalytics())
                .withUpdateListener(this)
                .withUpdateInterval(UPDATE_INTERVAL)
                .build();

        for (Map.Entry<String, Object> entry : defaults.entrySet()) {
            config.defineDefaultValue(entry.getKey(), entry.getValue());
            // Native code gets each key's current value right away, before any remote update has
            // finished.
            notifyUpdatedKey(entry.getKey());
        }

        config.onStart();
        Log.i("cocos-craft", "Remote Config session started.");
    }

    @Override
    public void onUpdateStarted() {
        Log.i("cocos-craft", "Remote Config update started.");
    }

    @Override
    public void onUpdateFinished() {
        Log.i("cocos-craft", "Remote Config update finished.");
        for (String key : defaults.keySet()) {
            notifyUpdatedKey(key);
        }
        notifySuccess();
    }

    @Override
    public void onUpdateFailed() {
        Log.i("cocos-craft", "Remote Config update failed.");
        notifyFailure();
    }

    @Override
    public void onUpdateUnnecessary() {
        Log.i("cocos-craft", "Remote Config update unnecessary.");
        // Reports success without pushing keys again, unlike onUpdateFinished.
        notifySuccess();
    }

    private void notifyUpdatedKey(String key) {
        // Reads from config, so this is only reached from startSession and the update callbacks,
        // after config is assigned.
        notifyUpdatedKey(key, config.getData(key));
    }

    //This method need to be implemented in C++
    native public void notifySuccess();

    native public void notifyFailure();

    native public void notifyUpdatedKey(String key, Object value);
}
