/*
 * Builds notifications that reopen AppActivity when tapped, then posts them through the system
 * NotificationManager. Callers build first and then send with the same id. That id keys both the
 * tap PendingIntent and the posted notification, so reusing an id replaces the notification
 * already shown. The shorter overloads fill in the application label as the title and post without
 * waking the screen.
 */
package org.cocos2dx.cpp.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;

import com.fungames.blockcraft.R;

import org.cocos2dx.cpp.AppActivity;

public class NotificationHelper
{

    public static Notification buildNotification(Context context, String message, Integer notificationId)
    {
        return buildNotification(context, context.getString(context.getApplicationInfo().labelRes), message, notificationId);
    }

    public static Notification buildNotification(Context context, String title, String message, Integer notificationId)
    {
        // The id is the PendingIntent request code, so distinct ids get distinct PendingIntents.
        // With flags 0, an existing matching PendingIntent is reused unchanged.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationId, buildNotificationClickIntent(context), 0);
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setContentTitle(title);
        builder.setContentText(message);
        builder.setSmallIcon(R.drawable.push_icon);
        builder.setTicker(message);
        // Auto-cancel removes the notification from the shade once the user taps it.
        builder.setAutoCancel(true);
        builder.setPriority(Notification.PRIORITY_DEFAULT);
        builder.setVisibility(Notification.VISIBILITY_PUBLIC);

        builder.setContentIntent(pendingIntent);
        if (soundUri != null)
        {
            builder.setSound(soundUri);
        }

        return builder.build();
    }

    public static void sendNotification(Context context, Integer notificationId, Notification notification)
    {
        sendNotification(context, notificationId, notification, false);
    }

    public static void sendNotification(Context context, Integer notificationId, Notification notification, boolean quickPush)
    {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (quickPush)
        {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // ACQUIRE_CAUSES_WAKEUP turns the screen on as the lock is acquired. The lock is held
            // only around the notify call and is released right after it.
            final PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, LocalNotificationReceiver.class.getName());

            wl.acquire();
            notificationManager.notify(notificationId, notification);
            wl.release();
        }

        else
        {
            notificationManager.notify(notificationId, notification);
        }
    }

    private static Intent buildNotificationClickIntent(Context context)
    {
        Intent intent = new Intent(context, AppActivity.class);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        // CLEAR_TOP together with SINGLE_TOP brings an existing AppActivity to the front and hands
        // it the intent, instead of stacking a new instance.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        return intent;
    }

}
