/*
 * Builds and posts a system notification from a NotificationInfo sent by
 * NotificationBroadcastReceiver. Work runs on the IntentService background thread, one intent at a
 * time, which allows the blocking image download inside build. The tap and swipe-away
 * PendingIntents of the posted notification come back to NotificationBroadcastReceiver as OPEN and
 * DISMISS broadcasts carrying the same info JSON. That is how those events get recorded.
 */
package com.eldatec.libs.notifications;

import android.app.IntentService;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.PowerManager;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.text.TextUtils;

import com.eldatec.libs.core.Logger;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class NotificationDisplayService extends IntentService {

    public NotificationDisplayService() {
        super(NotificationDisplayService.class.getSimpleName());
    }

    @Nullable
    @WorkerThread
    private Notification build(NotificationInfo info) {
        // A null result means nothing is posted; onHandleIntent checks for it.
        if (info == null || !info.hasRequiredElements()) {
            Logger.warn(this, "Couldn't build notification: missing required elements; info=%s", info);
            return null;
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setSmallIcon(info.getSmallIcon())
                .setContentTitle(info.getTitle())
                .setContentText(info.getText())
                .setContentIntent(createOpenIntent(info))
                .setDeleteIntent(createDismissIntent(info))
                .setTicker(info.getTicker())
                .setPriority(info.getPriority())
                .setVisibility(info.getVisibility())
                .setAutoCancel(info.isAutoCancel())
                .setGroup(info.getGroup());

        // The colour is applied only when given, leaving the platform default otherwise.
        if (info.getColorArgb() != null) {
            builder.setColor(info.getColorArgb());
        }

        // 0 is never a valid resource ID, so it marks that there is no large icon. A resource that
        // fails to decode is skipped as well.
        if (info.getLargeIcon() != 0) {
            Bitmap icon = BitmapFactory.decodeResource(getResources(), info.getLargeIcon());
            if (icon != null) {
                builder.setLargeIcon(icon);
            }
        }

        Bitmap bigPicture = null;
        // A bundled resource takes precedence over a URL; when both are set, the URL is never
        // fetched.
        if (info.getBigPicture() != null) {
            bigPicture = BitmapFactory.decodeResource(getResources(), info.getBigPicture());
        } else if (!TextUtils.isEmpty(info.getBigPictureUrl())) {
            HttpURLConnection conn = null;
            try {
                // The download is synchronous. An IOException is logged and the notification is
                // still built without the picture, and the connection is released in the finally
                // block either way.
                conn = (HttpURLConnection) new URL(info.getBigPictureUrl()).openConnection();
                bigPicture = BitmapFactory.decodeStream(conn.getInputStream());

            } catch (IOException e) {
                Logger.warn(this, "Unable to download image", e);

            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }

        // The big-picture style is set only when a bitmap was obtained from one of the two
        // sources.
        if (bigPicture != null) {
            builder.setStyle(new NotificationCompat.BigPictureStyle()
                    .bigPicture(bigPicture)
                    .setBigContentTitle(info.getBigPictureTitle())
                    .setSummaryText(info.getBigPictureText()));
        }

        return builder.build();
    }

    private PendingIntent createDismissIntent(NotificationInfo info) {
        Intent intent = new Intent(NotificationBroadcastReceiver.DISMISS_ACTION);
        intent.setClass(this, NotificationBroadcastReceiver.class);
        intent.putExtra("com.eldatec.libs.notifications.extra.notification_info", info.toJson());
        // The notification ID doubles as the request code, and FLAG_CANCEL_CURRENT replaces an
        // earlier PendingIntent for the same ID so its extra carries the current info. The open
        // and dismiss intents differ in action, so they do not replace each other.
        return PendingIntent.getBroadcast(this, info.getId(), intent, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    private PendingIntent createOpenIntent(NotificationInfo info) {
        Intent intent = new Intent(NotificationBroadcastReceiver.OPEN_ACTION);
        intent.setClass(this, NotificationBroadcastReceiver.class);
        intent.putExtra("com.eldatec.libs.notifications.extra.notification_info", info.toJson());
        return PendingIntent.getBroadcast(this, info.getId(), intent, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        NotificationInfo info = NotificationInfo.fromIntent(intent);
        Notification notification = build(info);
        if (notification != null) {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            // ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is taken, and
            // ON_AFTER_RELEASE keeps it lit briefly after release, so a new notification lights up
            // a sleeping device.
            PowerManager.WakeLock wakeLock = pm.newWakeLock(
                    PowerManager.SCREEN_DIM_WAKE_LOCK |
                    PowerManager.ACQUIRE_CAUSES_WAKEUP |
                    PowerManager.ON_AFTER_RELEASE,
                    "NotificationWL"
            );

            try {
                wakeLock.acquire();
                // Posting with the info's ID replaces any notification already shown under that
                // ID. The finally block releases the lock even if notify throws.
                NotificationManagerCompat.from(this).notify(info.getId(), notification);

            } finally {
                wakeLock.release();
            }
        }
    }
}
