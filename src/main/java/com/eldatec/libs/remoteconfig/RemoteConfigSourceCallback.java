package com.eldatec.libs.remoteconfig;

class RemoteConfigSourceCallback implements RemoteConfigSource.Listener {
    private final RemoteConfig remoteConfig;

    RemoteConfigSourceCallback(RemoteConfig remoteConfig) {
        this.remoteConfig = remoteConfig;
    }

    @Override
    public void onSuccess(String data) {
        this.remoteConfig.setData(data);
    }

    @Override
    public void onError(Exception exception) {
        // Clears the updating flag before posting. Listeners then receive onUpdateFailed on the
        // handler's thread.
        this.remoteConfig.updateRunning = false;
        this.remoteConfig.notifyUpdateFailed();
    }
}
