/*
 * Declares the bridge between native code and the remote-config wrapper: calls that start a
 * session and register typed defaults, plus callbacks reporting update results and changed keys.
 */
package org.cocos2dx.cpp.jni;

public interface RemoteConfigJNI {
    void startSession(String sessionID);
    void forceUpdate();
    void mapBoolean(final String key, boolean value);
    void mapFloat(final String key, float value);
    void mapDouble(final String key, double value);
    void mapInteger(final String key, int value);
    void map(final String key, Object value);
    void notifySuccess();
    void notifyFailure();
    void notifyUpdatedKey(String key, Object value);
}
