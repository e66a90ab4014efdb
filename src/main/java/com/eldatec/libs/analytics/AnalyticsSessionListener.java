/*
 * Two callbacks, called after Topaz opens or closes the session.
 */
package com.eldatec.libs.analytics;

/**
 * Hears when an analytics session starts and ends.
 */
public interface AnalyticsSessionListener {
    void onSessionStarted();

    void onSessionEnded();
}
