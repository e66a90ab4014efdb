/*
 * Collects the dependencies for an ABTestManager and builds it. The context is required up front,
 * and the analytics manager and remote config must be set before build. The listener defaults to
 * one that only logs the outcome.
 */
package com.eldatec.libs.abtest;

import android.content.Context;

import com.eldatec.libs.analytics.AnalyticsManager;
import com.eldatec.libs.core.Logger;
import com.eldatec.libs.remoteconfig.RemoteConfig;

public class ABTestManagerBuilder {

    private final Context context;

    private AnalyticsManager analyticsManager;
    private ABTestListener listener;
    private RemoteConfig remoteConfig;

    public ABTestManagerBuilder(Context context) {
        // Fails fast on null, since the manager calls getApplicationContext on it.
        if (context == null) {
            throw new IllegalArgumentException("Context cannot be null");
        }

        this.context = context;
        listener = new ABTestListener() {
            @Override
            public void onTestsHandled(boolean success) {
                Logger.log(ABTestListener.class, "A/B Tests handled; success=%b", success);
            }
        };
    }

    public ABTestManager build() {

        // Missing dependencies are reported here, before the manager's constructor registers
        // itself with both.
        if (analyticsManager == null) {
            throw new IllegalArgumentException("Analytics manager cannot be null");
        }

        if (remoteConfig == null) {
            throw new IllegalArgumentException("Remote config cannot be null");
        }

        return new ABTestManager(context, analyticsManager, remoteConfig, listener);
    }

    public ABTestManagerBuilder withAnalyticsManager(AnalyticsManager analyticsManager) {
        this.analyticsManager = analyticsManager;
        return this;
    }

    public ABTestManagerBuilder withListener(ABTestListener listener) {
        // Replaces the default logging listener.
        this.listener = listener;
        return this;
    }

    public ABTestManagerBuilder withRemoteConfig(RemoteConfig remoteConfig) {
        this.remoteConfig = remoteConfig;
        return this;
    }
}
