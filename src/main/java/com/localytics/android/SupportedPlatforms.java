/*
 * Declares the two distribution stores as fixed enum constants.
 */
package com.localytics.android;

/**
 * The stores that the app is distributed on.
 */
public enum SupportedPlatforms {
    GOOGLE,
    AMAZON
}
