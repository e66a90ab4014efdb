/*
 * Four callbacks for the start and the possible outcomes of one config update.
 */
package com.eldatec.libs.remoteconfig;

/**
 * Hears how a remote config update goes. Called on the main thread.
 */
public interface UpdateListener {
    void onUpdateStarted();

    void onUpdateFinished();

    void onUpdateFailed();

    void onUpdateUnnecessary();
}
