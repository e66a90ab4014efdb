/*
 * Runnable that calls onUpdateUnnecessary on every listener of one RemoteConfig; an exception from
 * one listener ends the loop for those after it.
 */
package com.eldatec.libs.remoteconfig;

class UpdateUnnecessaryNotifier implements Runnable {
    private final RemoteConfig remoteConfig;

    UpdateUnnecessaryNotifier(RemoteConfig remoteConfig) {
        this.remoteConfig = remoteConfig;
    }

    @Override
    public void run() {
        for (UpdateListener listener : this.remoteConfig.listeners) {
            listener.onUpdateUnnecessary();
        }
    }
}
