/*
 * Runnable that announces the start of an update by calling onUpdateStarted on each listener
 * registered with one RemoteConfig.
 */
package com.eldatec.libs.remoteconfig;

class UpdateStartedNotifier implements Runnable {
    private final RemoteConfig remoteConfig;

    UpdateStartedNotifier(RemoteConfig remoteConfig) {
        this.remoteConfig = remoteConfig;
    }

    @Override
    public void run() {
        for (UpdateListener listener : this.remoteConfig.listeners) {
            listener.onUpdateStarted();
        }
    }
}
