/*
 * Lets a custom config type take in its remotely downloaded counterpart.
 */
package com.eldatec.libs.remoteconfig;

/**
 * A config value of the app's own type, read with Gson; the remote value is merged into the
 * default object.
 */
public interface RemoteConfigCustomDataType<T> {
    void mergeData(T remoteData);
}
