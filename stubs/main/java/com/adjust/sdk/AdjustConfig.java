package com.adjust.sdk;

import android.content.Context;

/**
 * Stand-in for the Adjust attribution SDK's configuration (the SDK is not available here).
 */
public class AdjustConfig {
    public static final String ENVIRONMENT_SANDBOX = "sandbox";
    public static final String ENVIRONMENT_PRODUCTION = "production";

    final String environment;

    public AdjustConfig(Context context, String appToken, String environment) {
        // The app token and context are ignored here, unlike the SDK's.
        this.environment = environment;
    }

    /** Nothing is logged here. */
    public void setLogLevel(LogLevel logLevel) {
    }
}
