/*
 * Handles the three notification lifecycle broadcasts: display, open and dismiss. Each handler
 * first records a pending NotificationEvent in freshly loaded NotificationState and saves it.
 * Display also removes the matching schedule and starts NotificationDisplayService to build and
 * post the notification. Open also launches the target activity; dismiss only records the event.
 * GcmMessageListenerService and NotificationDisplayService create these intents with the info JSON
 * as an extra.
 */
package com.eldatec.libs.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.eldatec.libs.core.Logger;

public class NotificationBroadcastReceiver extends BroadcastReceiver {

    final static String DISPLAY_ACTION = "com.eldatec.libs.notifications.action.DISPLAY";
    final static String OPEN_ACTION = "com.eldatec.libs.notifications.action.OPEN";
    final static String DISMISS_ACTION = "com.eldatec.libs.notifications.action.DISMISS";

    private void dismiss(Context context, @NonNull NotificationInfo info) {
        Logger.log(this, "Notification dismissed: %s", info);
        NotificationState state = NotificationState.load(context);
        state
            .addPendingEvent(NotificationEvent.forDismissEvent(info))
            .save();
    }

    private void display(Context context, @NonNull NotificationInfo info, Intent intent) {
        Logger.log(this, "Notification displayed: %s", info);
        NotificationState state = NotificationState.load(context);
        state
            .removeSchedule(info)
            .addPendingEvent(NotificationEvent.forDisplayEvent(info))
            .save();

        Intent serviceIntent = new Intent(context, NotificationDisplayService.class);
        // The original JSON extra is forwarded unchanged rather than re-serialised from info.
        serviceIntent.putExtra("com.eldatec.libs.notifications.extra.notification_info", intent.getStringExtra("com.eldatec.libs.notifications.extra.notification_info"));
        context.startService(serviceIntent);
    }

    private void open(Context context, @NonNull NotificationInfo info) {
        Logger.log(this, "Notification opened: %s", info);
        NotificationState state = NotificationState.load(context);
        state
            .addPendingEvent(NotificationEvent.forOpenEvent(info))
            .save();

        // isTargetMain routes to NotificationActivity; otherwise the class name comes from the
        // info. An empty name stops here, with the open event already saved.
        String targetActivity = info.isTargetMain()
                ? NotificationActivity.class.getName()
                : info.getTargetActivity();

        if (TextUtils.isEmpty(targetActivity)) {
            Logger.warn(this, "No target defined");
            return;
        }

        Intent targetActivityIntent;
        try {
            // The target is looked up by name at runtime. An unknown class is logged and nothing
            // is launched.
            Class<?> clazz = Class.forName(targetActivity);
            targetActivityIntent = new Intent(context, clazz);

        } catch (Exception e) {
            Logger.warn(this, "Unable to find target activity: " + targetActivity, e);
            return;
        }

        // CLEAR_TOP reuses a running instance of the target by clearing the activities above it.
        // NEW_TASK is required because a receiver's context is not an Activity.
        targetActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        targetActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Pinning the package keeps the launch inside this app.
        targetActivityIntent.setPackage(context.getPackageName());
        targetActivityIntent.putExtra(
                "com.eldatec.libs.notifications.extra.notification_info",
                info.toJson());

        try {
            context.startActivity(targetActivityIntent);

        } catch (Exception e) {
            Logger.warn(this, "No suitable activity to open", e);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // When no info can be read from the intent, nothing is recorded or launched.
        NotificationInfo info = NotificationInfo.fromIntent(intent);
        if (info != null) {
            switch (intent.getAction()) {
                case DISPLAY_ACTION: display(context, info, intent); break;
                case OPEN_ACTION: open(context, info); break;
                case DISMISS_ACTION: dismiss(context, info); break;

                default: Logger.warn(this, "Unknown action: %s", intent.getAction()); break;
            }

        } else {
            Logger.warn(this, "Null Notification info");
        }
    }
}
