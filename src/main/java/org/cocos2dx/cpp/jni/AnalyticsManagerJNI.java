/*
 * Declares the analytics calls exposed to native code: starting a session with two service IDs,
 * mapping attributes, and sending plain, parameterised or one-time events.
 */
package org.cocos2dx.cpp.jni;

import java.util.Map;

public interface AnalyticsManagerJNI {
    void startSession(String flurryId, String adjustAppToken);
    void mapAttribute(String key, String value);
    void sendEvent(String evt);
    void sendEvent(String evt, Map<String, String> params);
    void sendOneTimeEvent(String evt);
    void sendOneTimeEvent(String evt, Map<String, String> params);
    void trackEvent(String evt);
}
