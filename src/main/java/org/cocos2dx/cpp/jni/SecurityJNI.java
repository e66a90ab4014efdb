/*
 * Declares native-callable queries for a device id, a random UUID and the build number.
 */
package org.cocos2dx.cpp.jni;

public interface SecurityJNI {
    String getUDID();
    String getRandomUUID();
    String getBuildNumber();
}
