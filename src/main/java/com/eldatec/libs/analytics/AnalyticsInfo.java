/*
 * Keys for getInfo; SYSTEM_VERSION is answered by its default branch.
 */
package com.eldatec.libs.analytics;

/**
 * The facts that AnalyticsManager.getInfo gives.
 */
public enum AnalyticsInfo {
    VERSION,
    BUILD_NUMBER,
    LANGUAGE_CODE,
    REGION_CODE,
    DEVICE_MODEL,
    SYSTEM_VERSION
}
