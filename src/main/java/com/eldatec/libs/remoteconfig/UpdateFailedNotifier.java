/*
 * Runnable that reports a failed update to every listener of one RemoteConfig.
 */
package com.eldatec.libs.remoteconfig;

class UpdateFailedNotifier implements Runnable {
    private final RemoteConfig remoteConfig;

    UpdateFailedNotifier(RemoteConfig remoteConfig) {
        this.remoteConfig = remoteConfig;
    }

    @Override
    public void run() {
        // The listeners field is read when run executes, not when this object is constructed.
        for (UpdateListener listener : this.remoteConfig.listeners) {
            listener.onUpdateFailed();
        }
    }
}
