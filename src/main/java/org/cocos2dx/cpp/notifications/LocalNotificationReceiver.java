/*
 * Turns a broadcast carrying a message and an id into a visible notification by passing both to
 * NotificationHelper, first to build it and then to post it.
 */
package org.cocos2dx.cpp.notifications;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class LocalNotificationReceiver extends BroadcastReceiver
{

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String message = intent.getStringExtra("notification-message");
        // A missing id defaults to 0, so any such notifications share one slot and replace each
        // other.
        int notificationId = intent.getIntExtra("notification-id", 0);

        Notification notification = NotificationHelper.buildNotification(context, message, notificationId);
        NotificationHelper.sendNotification(context, notificationId, notification);

        Log.i("cocos-craft", "Fired local notification " + message + ".");
    }

}
