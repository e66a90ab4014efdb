/*
 * Asks the support library's NotificationManagerCompat whether this app's notifications are
 * enabled, so callers need only a context.
 */
package com.eldatec.libs.notifications;

import android.content.Context;
import android.support.v4.app.NotificationManagerCompat;

class NotificationUtils {

    /**
     * Whether the user lets this app post notifications.
     */
    static boolean areNotificationsEnabled(Context context) {
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }
}
