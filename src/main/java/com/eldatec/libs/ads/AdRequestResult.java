package com.eldatec.libs.ads;

/**
 * What a show request came to.
 */
public enum AdRequestResult {
    /** A provider was asked to show its ad. */
    SUCCESS,
    /** No provider had an ad ready. */
    UNAVAILABLE,
    /** The ad type is turned off. */
    DISABLED,
    /** No provider serves the ad type. */
    MISSING_PROVIDER,
    /** The conditions refused the ad. */
    DENIED,
    /** The request threw. */
    ERROR
}
