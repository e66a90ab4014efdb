/*
 * Turns an incoming GCM message into a notification. The text comes from the message key and falls
 * back to the subtitle key; a message with neither key is dropped. A non-empty title is used as
 * the notification title, and otherwise the application label is used.
 */
package org.cocos2dx.cpp.notifications;

import android.app.Notification;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;

import org.cocos2dx.cpp.MainConfig;

public class PushNotificationService extends GcmListenerService
{

    @Override
    public void onMessageReceived(String from, Bundle data)
    {
        super.onMessageReceived(from, data);
        Log.d("cocos-craft", "Got GCM message: " + data);

        String message = data.getString(MainConfig.getPushMessageKey());
        if (message == null)
        {
            message = data.getString(MainConfig.getPushSubtitleKey());
        }

        String title = data.getString(MainConfig.getPushTitleKey());
        if (message != null)
        {
            // The id is the hash of the text, so a repeated text replaces its earlier notification
            // instead of adding another. For example, two pushes saying "Hi" share a single slot.
            int notificationId = message.hashCode();

            Notification notification;
            if (!TextUtils.isEmpty(title))
            {
                notification = NotificationHelper.buildNotification(this, title, message, notificationId);
            }

            else
            {
                notification = NotificationHelper.buildNotification(this, message, notificationId);
            }

            NotificationHelper.sendNotification(getApplicationContext(), notificationId, notification);
            Log.i("cocos-craft", "Fired push notification " + title + "/" + message + ".");
        }

    }

}
