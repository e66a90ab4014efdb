package com.chartboost.sdk.Libraries;

/**
 * Stand-in for the Chartboost SDK's logging settings (see com.chartboost.sdk.Chartboost).
 */
public final class CBLogging {

    private CBLogging() {
    }

    /**
     * Only INTEGRATION here; the SDK's Level also has NONE and ALL.
     */
    public enum Level {
        INTEGRATION
    }
}
