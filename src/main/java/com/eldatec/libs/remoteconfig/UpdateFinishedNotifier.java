/*
 * Runnable that calls onUpdateFinished on each listener of the given RemoteConfig, in that
 * collection's iteration order.
 */
package com.eldatec.libs.remoteconfig;

class UpdateFinishedNotifier implements Runnable {
    private final RemoteConfig remoteConfig;

    UpdateFinishedNotifier(RemoteConfig remoteConfig) {
        this.remoteConfig = remoteConfig;
    }

    @Override
    public void run() {
        for (UpdateListener listener : this.remoteConfig.listeners) {
            listener.onUpdateFinished();
        }
    }
}
