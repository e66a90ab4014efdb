/*
 * Forwards a notification tap: it copies the notification's info string onto the package's launch
 * intent, starts that intent, and always closes itself.
 */
package com.eldatec.libs.notifications;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.eldatec.libs.core.Logger;

/**
 * Target of a tap on a notification that targets the game: opens the app's launcher activity with
 * the notification's info and finishes.
 */
public class NotificationActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Null when the package declares no launcher activity; the tap then only logs and nothing
        // opens.
        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (launch != null) {
            launch.putExtra(NotificationInfo.TAG, getIntent().getStringExtra(NotificationInfo.TAG));
            startActivity(launch);
        } else {
            Logger.warn(this, "No launcher activity to open");
        }

        finish();
    }
}
