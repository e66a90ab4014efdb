/*
 * A pluggable help desk that clears its cache, takes config updates and shows help at a given
 * location.
 */
package com.eldatec.libs.support;

import android.app.Activity;

/**
 * The help desk behind SupportManager: it shows the help screens and takes each new config.
 */
public interface SupportProvider {
    void clearCachedData();

    void onConfigReady(SupportConfig config);

    void showHelp(Activity activity, String location);
}
