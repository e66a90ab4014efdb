package com.eldatec.libs.remoteconfig;

import android.content.Context;

import com.eldatec.libs.analytics.AnalyticsManager;

import java.util.concurrent.TimeUnit;

/**
 * Class used to create an instance of {@link RemoteConfig}. Use {@link RemoteConfig#init(Context)}
 * to get an instance and call {@link #build()} to create the client.
 */
public class RemoteConfigBuilder {

    private final Context context;
    private AnalyticsManager analyticsManager;
    private boolean debug;
    private boolean passiveMode;
    private UpdateListener listener;
    private long updateIntervalMillis;

    /*
     * Creates a builder with a default update interval of two hours.
     */
    public RemoteConfigBuilder(final Context context) {

        if (context == null) {
            throw new IllegalArgumentException("Context can't be null");
        }

        this.context = context;
        // The default interval is 2 h, which is 7,200,000 ms.
        this.updateIntervalMillis = TimeUnit.HOURS.toMillis(2);
    }

    /**
     * Builds and instantiates a remote config instance.
     */
    public RemoteConfig build() {

        // Make sure the analytics manager is not null.
        if (analyticsManager == null) {
            // The build fails unless withAnalyticsManager() received a non-null manager.
            throw new IllegalArgumentException("Analytics manager can't be null");
        }

        // Instantiates Remote Config.
        final RemoteConfig remoteConfig = new RemoteConfig(context,
                updateIntervalMillis, passiveMode);

        // Applied after construction, because the constructor has no debug parameter.
        remoteConfig.setDebug(debug);

        // Register listener for updates.
        if (listener != null) {
            // Registering after construction misses no events, because the constructor never
            // starts an update.
            remoteConfig.registerListener(listener);
        }

        return remoteConfig;
    }

    /**
     * Returns this same builder to chain other operations with it.
     */
    public RemoteConfigBuilder withAnalyticsManager(AnalyticsManager mgr) {
        analyticsManager = mgr;
        return this;
    }

    /**
     * Sets the debug mode.
     *
     * @param debug
     * @return this same builder.
     */
    public RemoteConfigBuilder withDebug(boolean debug) {
        this.debug = debug;
        return this;
    }

    /**
     * When calling onStart() and onStop() from the client class, it should avoid checking for a new
     * update and instead simply use the data available from onStart.
     * @param passiveMode set to True to avoid looking up for a new config file when onStart() is called by the client class.
     */
    public RemoteConfigBuilder withPassiveMode(boolean passiveMode) {
        this.passiveMode = passiveMode;
        return this;
    }

    /**
     * Returns this same builder to chain other operations with it.
     */
    public RemoteConfigBuilder withUpdateInterval(long millis) {

        // Rejects values below 1 ms here, before the RemoteConfig constructor would reject them.
        if (millis < 1) {
            throw new IllegalArgumentException("Update interval can't be smaller than 1");
        }

        updateIntervalMillis = millis;

        return this;
    }

    /**
     * Returns this same builder to chain other operations with it.
     */
    public RemoteConfigBuilder withUpdateListener(UpdateListener listener) {
        this.listener = listener;
        return this;
    }
}
