/*
 * Fetches raw config text asynchronously and reports back to a listener with either the data or an
 * error.
 */
package com.eldatec.libs.remoteconfig;

/**
 * Where a remote config update reads the config from.
 */
public interface RemoteConfigSource {

    void retrieve(Listener listener);

    interface Listener {
        void onSuccess(String data);

        void onError(Exception e);
    }
}
