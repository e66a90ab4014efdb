package com.chartboost.sdk.Model;

/**
 * Stand-in for the Chartboost SDK's errors (see com.chartboost.sdk.Chartboost).
 */
public final class CBError {

    private CBError() {
    }

    /**
     * Only NO_AD_FOUND here; the SDK's CBImpressionError has many more, such as
     * INTERNET_UNAVAILABLE.
     */
    public enum CBImpressionError {
        NO_AD_FOUND
    }
}
