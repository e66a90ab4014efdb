package com.facebook;

import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Facebook SDK's callback manager (the SDK is not available here): it hands the
 * activity result of a Facebook screen to the callback registered for its request code.
 */
public interface CallbackManager {

    /**
     * @return whether the result belonged to a Facebook screen.
     */
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    /** Called by the SDK's screens to receive their results. */
    void registerCallback(int requestCode, Callback callback);

    /**
     * In the Facebook SDK, registerCallback and Callback belong to CallbackManagerImpl, and
     * Callback returns a boolean; here onActivityResult returns true whenever any callback is
     * registered.
     */
    interface Callback {
        void onActivityResult(int resultCode, Intent data);
    }

    class Factory {
        public static CallbackManager create() {
            return new CallbackManager() {
                private final Map<Integer, Callback> callbacks = new HashMap<>();

                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    Callback callback = callbacks.get(requestCode);
                    if (callback == null) {
                        return false;
                    }
                    callback.onActivityResult(resultCode, data);
                    return true;
                }

                @Override
                public void registerCallback(int requestCode, Callback callback) {
                    callbacks.put(requestCode, callback);
                }
            };
        }
    }
}
