package com.eldatec.libs.remoteconfig;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;

import com.google.gson.Gson;
import com.eldatec.libs.analytics.AnalyticsManager;
import com.eldatec.libs.core.DeviceInfoRetriever;
import com.eldatec.libs.core.Logger;
import com.eldatec.libs.monitoring.Monitoring;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is used to handle the whole of the Remote Config, such as performing updates,
 * retrieving new data available and making sure it's handled correctly.
 *
 * <p>In order to instantiate the class you must build it with a {@link RemoteConfigBuilder},
 * which can be obtained using {@link #init(Context)}, as follows:</p>
 * <pre>
 *     RemoteConfig rc =
 *          RemoteConfig.init(context)
 *              .withUpdateInterval(TimeUnit.HOURS.toMillis(2))
 *              .withAnalyticsManager(AnalyticsManager.getInstance())
 *              .build();
 * </pre>
 *
 * <p>After the instance is obtained from the build, you should call {@link #onStart()} and
 * {@link #onStop()} respectively on Activity's onStart() and onStop() methods.</p>
 *
 * <p>In order to assign default values for each entry use defineDefaultValue(), so you can make
 * sure your app doesn't rely only on the remote Data and has minimum behaviour available prior
 * to getting the first update.</p>.
 *
 * <p>After going through the previous steps you're ready to use the data from remote config
 * by using {@link #getData(String)} which gives you the updated data available and
 * is using the defaults available only when the Config was not retrieved at all.</p>
 */
public class RemoteConfig {

    /**
     * Renaming any of these keys makes stored values unreadable, so the next start behaves as if
     * no update had ever been stored.
     */
    private static final String SHARED_PREFS_ATTR_LAST_UPDATE_TIME = "lut"; // Long Value
    private static final String SHARED_PREFS_ATTR_LAST_APP_VERSION = "lav"; // String Value
    private static final String SHARED_PREFS_ATTR_FILE = "rcd"; // String Value
    private static final String SHARED_PREFS_NAME = "com.eldatec.libs.remoteconfig";

    /**
     * Set by every constructor call, so the most recently built instance is the one getInstance()
     * returns.
     */
    private static RemoteConfig instance;

    final Handler mainHandler;
    private final Context context;
    private final SharedPreferences sharedPrefs;

    private final List<UpdateCallback> callbacks = new ArrayList<>();
    final List<UpdateListener> listeners = new ArrayList<>();
    /**
     * Holds the defaults first; a value read from a downloaded or stored payload replaces the
     * default for the same key.
     */
    private final Map<String, Object> dataCache = new HashMap<>();
    /**
     * Records the class of each default. getData() only accepts keys present here, and
     * readDataFromJson uses it to deserialize custom types.
     */
    private final Map<String, Class<?>> dataTypeCache = new HashMap<>();
    private final long updateIntervalMillis;
    private final String currentAppVersion;

    private boolean debug;
    /**
     * Set by forceUpdate() and cleared either by setData() or by the source's onError, so a second
     * update can't start while one is pending.
     */
    boolean updateRunning;
    private boolean passiveModeEnabled;
    private RemoteConfigSource source;

    RemoteConfig(final Context context, long updateIntervalMillis, boolean passiveModeEnabled) {

        if (context == null) {
            throw new IllegalArgumentException("Context cannot be null");
        }

        if (updateIntervalMillis <= 0) {
            throw new IllegalArgumentException("Interval must be greater than 0");
        }

        // The application context is kept because the instance lives in a static field and may
        // outlive any Activity.
        this.context = context.getApplicationContext();
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.updateIntervalMillis = updateIntervalMillis;
        this.sharedPrefs = this.context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        // Read once per instance and compared with the version stored at the last update, so an
        // app upgrade forces an update on the next onStart().
        this.currentAppVersion = DeviceInfoRetriever.getAppVersionName(context);
        this.passiveModeEnabled = passiveModeEnabled;

        /*
         * Update static instance.
         */
        RemoteConfig.instance = this;

        Monitoring.init(context).withDebug(debug).build();
    }

    /*
     * Used to verify if an update is actually possible. It is possible when the app version
     * changed since the last update or when the configured interval has passed since then,
     * otherwise an update isn't performed.
     */
    private boolean checkUpdatePossible() {
        // Returns 0 when nothing was stored, so the elapsed time always exceeds the interval on
        // the first run.
        final long lastUpdateTime = getLastUpdateTime();
        // The comparison is strict. With a 2 h interval (7,200,000 ms), an update stored at time t
        // is repeated only from t + 7,200,001 ms on.
        return !currentAppVersion.equals(getLastUpdateAppVersion())
                || System.currentTimeMillis() - lastUpdateTime > updateIntervalMillis;
    }

    /**
     * Returns the static instance of the {@link RemoteConfig} class.
     *
     * @return the initialized instance.
     * @throws IllegalStateException if the module was not initialized yet.
     */
    public static RemoteConfig getInstance() {
        // Fails until some constructor has run, normally through init(context).build().
        if (RemoteConfig.instance == null) {
            throw new IllegalStateException("You must init the remote config manager module before calling this method. " +
                    "Start by calling RemoteConfig.init(context).");
        }
        return RemoteConfig.instance;
    }

    private String getLastUpdateAppVersion() {
        return sharedPrefs.getString(SHARED_PREFS_ATTR_LAST_APP_VERSION, "");
    }

    private String getLastUpdateData() {
        // Null means no payload was ever stored; callers then keep the defaults unchanged.
        return sharedPrefs.getString(SHARED_PREFS_ATTR_FILE, null);
    }

    /**
     * Returns an instance of the builder which allows you to initialize your remote config instance.
     *
     * @param context
     * @return
     */
    public static RemoteConfigBuilder init(Context context) {

        // This only logs. Building again replaces the static instance, and the earlier instance
        // keeps its own caches.
        if (RemoteConfig.instance != null) {
            Logger.log(null, "RemoteConfig.init is being called more than once.");
        }

        return new RemoteConfigBuilder(context);
    }

    /*
     * Dispatches update failed to the listener.
     */
    void notifyUpdateFailed() {
        // Listeners always run on the main thread, whatever thread reported the result. The list
        // is read when the runnable executes, not when it is posted.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (final UpdateListener l : listeners) {
                    l.onUpdateFailed();
                }
            }
        });
    }

    /*
     * Dispatches update finished to the listener.
     */
    private void notifyUpdateFinished() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (final UpdateListener l : listeners) {
                    l.onUpdateFinished();
                }
            }
        });
    }

    /*
     * Dispatches update started to the listener.
     */
    private void notifyUpdateStarted() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (final UpdateListener l : listeners) {
                    l.onUpdateStarted();
                }
            }
        });
    }

    /*
     * Dispatches update unnecessary event to the listener.
     */
    private void notifyUpdateUnnecessary() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (final UpdateListener l : listeners) {
                    l.onUpdateUnnecessary();
                }
            }
        });
    }

    /**
     * The conversion is chosen by the runtime class of the cached default. A key with no default
     * falls through every branch and yields null.
     */
    @SuppressWarnings("unchecked")
    private <T> T readDataFromJson(final String key) {
        try {
            final String fileData = getLastUpdateData();
            if (fileData != null) {
                final JSONObject json = new JSONObject(fileData);
                // Starts from the cached value, so a key missing from the payload keeps its
                // default or its previous remote value.
                T out = (T) dataCache.get(key);
                if (json.has(key)) {

                    if (!(out instanceof RemoteConfigCustomDataType)) {

                        // Handle primitive values or objects.
                        if (out instanceof String) {
                            return (T) json.getString(key);
                        } else if (out instanceof Integer) {
                            // A value of the wrong JSON type throws here. The catch below then
                            // returns the cached value instead.
                            return (T) Integer.valueOf(json.getInt(key));
                        } else if (out instanceof Long) {
                            return (T) Long.valueOf(json.getLong(key));
                        } else if (out instanceof Float) {
                            // Floats are read as double and narrowed, so precision beyond float is
                            // dropped.
                            return (T) Float.valueOf((float) json.getDouble(key));
                        } else if (out instanceof Double) {
                            return (T) Double.valueOf(json.getDouble(key));
                        } else if (out instanceof Boolean) {
                            return (T) Boolean.valueOf(json.getBoolean(key));
                        } else if (out instanceof int[]) {
                            // Arrays are rebuilt at the remote length, so a remote [] gives a
                            // zero-length array and replaces a non-empty default.
                            final JSONArray array = json.getJSONArray(key);
                            final int length = array.length();
                            out = (T) new int[length];
                            for (int i = 0; i < length; i++) {
                                ((int[]) out)[i] = array.getInt(i);
                            }
                        } else if (out instanceof Integer[]) {
                            final JSONArray array = json.getJSONArray(key);
                            final int length = array.length();
                            out = (T) new Integer[length];

                            for (int i = 0; i < length; i++) {
                                ((Integer[]) out)[i] = array.getInt(i);
                            }

                        } else if (out instanceof String[]) {
                            final JSONArray array = json.getJSONArray(key);
                            final int length = array.length();
                            out = (T) new String[length];

                            for (int i = 0; i < length; i++) {
                                ((String[]) out)[i] = array.getString(i);
                            }

                        } else if (out instanceof float[]) {
                            final JSONArray array = json.getJSONArray(key);
                            final int length = array.length();
                            out = (T) new float[length];

                            for (int i = 0; i < length; i++) {
                                ((float[]) out)[i] = (float) array.getDouble(i);
                            }

                        } else if (out instanceof Float[]) {
                            final JSONArray array = json.getJSONArray(key);
                            final int length = array.length();
                            out = (T) new Float[length];

                            for (int i = 0; i < length; i++) {
                                ((Float[]) out)[i] = (float) array.getDouble(i);
                            }

                        } else if (out instanceof double[]) {
                            final JSONArray array = json.getJSONArray(key);
                            final int length = array.length();
                            out = (T) new double[length];

                            for (int i = 0; i < length; i++) {
                                ((double[]) out)[i] = array.getDouble(i);
                            }

                        } else if (out instanceof Double[]) {
                            final JSONArray array = json.getJSONArray(key);
                            final int length = array.length();
                            out = (T) new Double[length];

                            for (int i = 0; i < length; i++) {
                                ((Double[]) out)[i] = array.getDouble(i);
                            }

                        } else if (out instanceof long[]) {
                            final JSONArray array = json.getJSONArray(key);
                            final int length = array.length();
                            out = (T) new long[length];

                            for (int i = 0; i < length; i++) {
                                ((long[]) out)[i] = array.getLong(i);
                            }

                        } else if (out instanceof Long[]) {
                            final JSONArray array = json.getJSONArray(key);
                            final int length = array.length();
                            out = (T) new Long[length];

                            for (int i = 0; i < length; i++) {
                                ((Long[]) out)[i] = array.getLong(i);
                            }

                        } else if (out instanceof boolean[]) {
                            final JSONArray array = json.getJSONArray(key);
                            final int length = array.length();
                            out = (T) new boolean[length];

                            for (int i = 0; i < length; i++) {
                                ((boolean[]) out)[i] = array.getBoolean(i);
                            }

                        } else if (out instanceof Boolean[]) {
                            final JSONArray array = json.getJSONArray(key);
                            final int length = array.length();
                            out = (T) new Boolean[length];

                            for (int i = 0; i < length; i++) {
                                ((Boolean[]) out)[i] = array.getBoolean(i);
                            }
                        }

                    } else {
                        final Gson gson = new Gson();
                        final Class<?> type = dataTypeCache.get(key);
                        // Custom types must arrive as a JSON object. They are parsed with Gson
                        // into the class recorded by defineDefaultValue.
                        final Object remoteObject = gson.fromJson(json.getJSONObject(key).toString(), type);

                        if (out == null) {
                            out = (T) remoteObject;

                        } else {
                            RemoteConfigCustomDataType baseObject =
                                    (RemoteConfigCustomDataType) out;
                            // Merges into the cached default object itself and returns that same
                            // reference, so the default instance is modified.
                            baseObject.mergeData(remoteObject);
                        }
                    }
                }
                return out;
            }

        } catch (final Exception e) {
            // Any parse or conversion failure for this key is only logged, and the cached value is
            // used.
            Logger.warn(this, e);
        }

        return (T) dataCache.get(key);
    }

    /*
     * Internal method used to call setData and handle consistency with callbacks and shared prefs.
     */
    private void setDataInternal(@Nullable final String data) throws JSONException {

        // A null or malformed payload throws here. setData() turns that into an update-failed
        // notification.
        final JSONObject downloadedData = new JSONObject(data);

        for (final UpdateCallback callback : callbacks) {
            // A single veto rejects the whole payload before anything is stored or cached.
            if (!callback.shouldAcceptConfig(downloadedData)) {
                throw new RuntimeException("Remote config blocked by update callback: " + callback.getClass().getName());
            }
        }

        // An empty JSON object has no names. It is neither stored nor timestamped, yet setData()
        // still reports the update as finished.
        final JSONArray keys = downloadedData.names();
        if (keys != null) {
            // Must run before the cache loop, because readDataFromJson reads the payload back from
            // preferences. apply() updates the in-memory preferences at once, so those reads see
            // the new data.
            sharedPrefs.edit()
                    .putString(SHARED_PREFS_ATTR_FILE, data)
                    .putString(SHARED_PREFS_ATTR_LAST_APP_VERSION, DeviceInfoRetriever.getAppVersionName(context))
                    .putLong(SHARED_PREFS_ATTR_LAST_UPDATE_TIME, System.currentTimeMillis())
                    .apply();

            for (int i = 0; i < keys.length(); i++) {
                final String key = keys.getString(i);
                // Payload keys without a default are cached as null. getData() still rejects them
                // because they have no type entry.
                dataCache.put(key, readDataFromJson(key));
            }
        }
    }

    private void updateIfNecessary() {
        // Passive mode never updates from onStart(); forceUpdate() and setData() still apply new
        // data.
        if (passiveModeEnabled || !checkUpdatePossible()) {
            notifyUpdateUnnecessary();
        } else {
            forceUpdate();
        }
    }

    /**
     * Allows a default value for a variable entry to be defined.
     *
     * @param key The entry key defined in the remote config.
     * @param def The default value for this entry - can't be null.
     * @param <T> The object type of the entry - must be retrieved using getData(String) later on.
     */
    public <T> void defineDefaultValue(final String key, T def) {
        // A null default throws a NullPointerException here. Calling again for the same key
        // replaces both the type and the value.
        dataTypeCache.put(key, def.getClass());
        dataCache.put(key, def);

        // If a payload from an earlier update is stored, the remote value immediately overrides
        // the default just defined.
        if (getLastUpdateData() != null) {
            dataCache.put(key, readDataFromJson(key));
        }
    }

    /**
     * Forces an update to be performed right away.
     *
     * <p>An update performed this way does not validate at any point
     * wether an actual update is necessary.
     */
    public synchronized void forceUpdate() {
        // A call made while an update is pending only logs. Listeners get no event for it.
        if (updateRunning) {
            Logger.warn(this, "Cannot update: already running");
        } else {
            updateRunning = true;
            notifyUpdateStarted();

            // Default fallback will be the http server download, unless a source was set.
            RemoteConfigSource sourceToUse = source;
            if (sourceToUse == null) {
                // A new online source is built per update, so URL parameters reflect the callbacks
                // and debug flag at this moment.
                sourceToUse = new RemoteConfigOnlineSource(context, retrieveAdditionalUrlParams(), debug);
            }

            sourceToUse.retrieve(new RemoteConfigSource.Listener() {
                @Override
                public void onError(Exception e) {
                    // setData() is not reached on this path, so the running flag must be cleared
                    // here or no later update could start.
                    RemoteConfig.this.updateRunning = false;
                    RemoteConfig.this.notifyUpdateFailed();
                }

                @Override
                public void onSuccess(String data) {
                    // setData() clears the running flag and notifies listeners for both success
                    // and failure.
                    RemoteConfig.this.setData(data);
                }
            });
        }
    }

    /**
     * Returns data from the cache. Since it might not be downloaded yet, the cache contains default
     * values at first. If your app requires specific values to be available for the remote
     * configuration to continue working, please make sure they're defined before calling getData,
     * otherwise a {@link DefaultValueNotDefinedException} is thrown.
     *
     * @return The remote config data for a specific key.
     */
    public <T> T getData(final String key) {
        // Keys must be defined with defineDefaultValue() first. The cast is unchecked, so a
        // mismatched T fails with ClassCastException at the caller.
        if (!dataTypeCache.containsKey(key)) {
            throw new DefaultValueNotDefinedException(key);
        }

        return (T) dataCache.get(key);
    }

    /**
     * Returns last time the data was updated.
     *
     * @return Returns a long value representing the last timestamp the data was updated.
     */
    public long getLastUpdateTime() {
        // 0 means no non-empty payload has been stored yet.
        return sharedPrefs.getLong(SHARED_PREFS_ATTR_LAST_UPDATE_TIME, 0);
    }

    /**
     * Returns true only if the default value was defined and a value is cached for the key.
     * @param key
     * @return
     */
    public boolean hasDefaultValue(final String key) {
        return dataTypeCache.containsKey(key) && dataCache.containsKey(key);
    }

    /**
     * Must be called on every Activity.onStart() to check whether an update is necessary
     * and perform it.
     */
    public void onStart() {
        updateIfNecessary();
        Monitoring.onStart();
    }

    /**
     * Must be called on every Activity.onStop().
     */
    public void onStop() {
        Monitoring.onStop();
    }

    /**
     * Registers a new callback to this update manager to make sure that it will be called back
     * everytime that the remote config client is going to update itself.
     *
     * @param callback
     * @see {@link UpdateCallback}
     */
    public void registerCallback(final UpdateCallback callback) {
        // Null and already registered callbacks (by equals) are ignored, so each one is consulted
        // once per update.
        if (callback != null && !callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    /**
     * Registers a new listener to this update manager to be notified about updates.
     *
     * @param listener
     * @see {@link UpdateListener}
     */
    public void registerListener(final UpdateListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /*
     * Gathers all the values from the callback that must be added to the URL.
     */
    @Nullable
    Map<String, String> retrieveAdditionalUrlParams() {

        Map<String, String> additionalParams = null;

        // Returns null rather than an empty map when no callbacks are registered.
        if (!callbacks.isEmpty()) {
            additionalParams = new HashMap<>();

            for (final UpdateCallback callback : callbacks) {
                final Map<String, String> params = callback.retrieveAdditionalParams();
                if (params != null) {
                    // Callbacks registered later overwrite earlier ones when they return the same
                    // parameter name.
                    additionalParams.putAll(params);
                }
            }
        }

        return additionalParams;
    }

    /**
     * This method is used by the update process after downloading, or manually by downloading
     * the remote config JSON String using any method available and then using this method to
     * update the data available.
     *
     * @param data A valid JSON string from the remote config.
     */
    public void setData(@Nullable final String data) {
        // May be called without a prior forceUpdate(). The running flag is cleared in any case.
        try {
            setDataInternal(data);
            notifyUpdateFinished();
        } catch (final Exception e) {
            Logger.warn(this, e);
            notifyUpdateFailed();
        } finally {
            updateRunning = false;
        }
    }

    /*
     * Used to set the debug mode.
     */
    public void setDebug(final boolean debug) {
        // Only affects sources created by later forceUpdate() calls.
        this.debug = debug;
    }

    /**
     * Allows the remote config source to be set by manually handling retrieval of the configuration.
     *
     * @param source
     */
    void setSource(final RemoteConfigSource source) {
        // Passing null restores the default online download.
        this.source = source;
    }

    /**
     * Unregisters a callback previously registered.
     *
     * @param callback
     * @see {@link UpdateCallback}
     */
    public void unregisterCallback(final UpdateCallback callback) {
        callbacks.remove(callback);
    }

    /**
     * Unregisters a listener previously registered.
     *
     * @param listener
     * @see {@link UpdateListener}
     */
    public void unregisterListener(final UpdateListener listener) {
        if (listener != null) {
            listeners.remove(listener);
        }
    }

    /**
     * Use {@link RemoteConfig#init(Context)} to instantiate this class.
     */
    @Deprecated
    public RemoteConfig(final Context context, long updateIntervalMillis, AnalyticsManager mgr) {
        // Passive mode is enabled exactly when no analytics manager is given.
        this(context, updateIntervalMillis, mgr == null);
    }
}
