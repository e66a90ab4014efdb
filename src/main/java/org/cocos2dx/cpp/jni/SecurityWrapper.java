/*
 * Answers native queries for device identity and build metadata. The id comes from DeviceID, UUIDs
 * are random and upper-cased, and the build number is a fixed string.
 */
package org.cocos2dx.cpp.jni;

import android.content.Context;

import java.util.UUID;

import util.DeviceID;

public class SecurityWrapper implements SecurityJNI {

    private Context context;

    public SecurityWrapper(Context context) {
        this.context = context;
    }

    @Override
    public String getUDID() {
        return DeviceID.getID(context);
    }

    @Override
    public String getRandomUUID() {
        return UUID.randomUUID().toString().toUpperCase();
    }

    @Override
    public String getBuildNumber() {
        return String.valueOf(177);
    }
}
