package com.eldatec.libs.notifications;

import android.content.Context;
import android.text.TextUtils;

import com.eldatec.libs.analytics.AnalyticsManager;
import com.eldatec.libs.remoteconfig.RemoteConfig;

/**
 * Helper class to create a customized {@link NotificationManager}
 * instance and simplify the initialization process.
 * <p>
 * The recommended place to invoke this class is inside the onCreate
 * method of your application:
 *
 * <pre>
 * NotificationManager.init(this)
 *     .withDefaultConfig(config)
 *     .withAnalyticsManager(analyticsManager)
 *     .withRemoteConfig(remoteConfig)
 *     .withUserId("user1234")
 *     .build();
 * </pre>
 */
public class NotificationManagerBuilder {

    /**
     * build() requires the analytics manager, remote config and default config. The user id, GCM
     * project number and GCM app name are required only when the default config enables remote
     * notifications.
     */
    private final Context context;

    private AnalyticsManager analyticsManager;
    private RemoteConfig remoteConfig;
    private NotificationConfig defaultConfig;
    private String userId;
    /**
     * Stays false unless withDebug is called.
     */
    private boolean debug;

    /**
     * Creates an {@link NotificationManagerBuilder} instance.
     */
    public NotificationManagerBuilder(Context context) {
        // Rejected here so the failure points at init rather than at the manager's constructor,
        // which calls methods on the context.
        if (context == null) {
            throw new IllegalArgumentException("Context cannot be null");
        }

        this.context = context;
    }

    /**
     * Configures the analytics manager to be used. This is a required method in the
     * initialization sequence.
     */
    public NotificationManagerBuilder withAnalyticsManager(AnalyticsManager analyticsManager) {
        this.analyticsManager = analyticsManager;
        return this;
    }

    /**
     * Whether the notification manager should run in debug mode. Defaults to false
     * if not specified.
     */
    public NotificationManagerBuilder withDebug(boolean debug) {
        this.debug = debug;
        return this;
    }

    /**
     * Configures the default notification configuration values. This is a required method in
     * the initialization sequence.
     */
    public NotificationManagerBuilder withDefaultConfig(NotificationConfig defaultConfig) {
        this.defaultConfig = defaultConfig;
        return this;
    }

    /**
     * Configures a reference to the remote configuration module. This is a required method
     * in the initialization sequence.
     */
    public NotificationManagerBuilder withRemoteConfig(RemoteConfig remoteConfig) {
        this.remoteConfig = remoteConfig;
        return this;
    }

    /**
     * Configures the user identifier to associate with the notification manager. Required
     * when remote notifications are enabled in the default config.
     */
    public NotificationManagerBuilder withUserId(String userId) {
        this.userId = userId;
        return this;
    }

    /**
     * Assembles together the different components that have been customized
     * through the other methods in {@link NotificationManagerBuilder},
     * and produces a configured {@link NotificationManager} instance.
     */
    public NotificationManager build() {
        // The checks run in this order and the first missing item throws. A missing analytics
        // manager raises IllegalStateException; the others raise IllegalArgumentException.
        if (analyticsManager == null) {
            throw new IllegalStateException("Analytics manager cannot be null");
        } else if (remoteConfig == null) {
            throw new IllegalArgumentException("Remote config cannot be null");
        } else if (defaultConfig == null) {
            throw new IllegalArgumentException("Default config cannot be null");
        } else if (defaultConfig.isRemoteEnabled()) {
            // These are checked against the default config only. A remote config update applied
            // later is not checked here.
            if (TextUtils.isEmpty(defaultConfig.getGcmProjectNumber())) {
                throw new IllegalArgumentException("The GCM project number in the default config must be specified");
            } else if (TextUtils.isEmpty(userId)) {
                throw new IllegalArgumentException("The TFG user ID in the default config must be specified");
            } else if (TextUtils.isEmpty(defaultConfig.getGcmAppName())) {
                throw new IllegalArgumentException("The TFG app name in the default config must be specified");
            }
        }

        // The constructor publishes the instance, so getInstance works once this returns.
        return new NotificationManager(context, userId, analyticsManager, remoteConfig, defaultConfig, debug);
    }
}
