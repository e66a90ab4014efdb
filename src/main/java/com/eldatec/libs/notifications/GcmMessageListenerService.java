/*
 * Turns an incoming GCM message into a remote NotificationInfo and hands it to
 * NotificationBroadcastReceiver as a display broadcast, but only when the stored config enables
 * remote notifications.
 */
package com.eldatec.libs.notifications;

import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.gcm.GcmListenerService;
import com.eldatec.libs.core.Logger;

public class GcmMessageListenerService extends GcmListenerService {

    @Override
    public void onMessageReceived(String from, Bundle data) {
        try {
            Logger.log(this, "GCM message received; from=%s, data=%s", from, data);
            NotificationState state = NotificationState.load(this);
            NotificationConfig config = state.getConfig();

            // A null config has no flag set, so, as with unset flags, the message is not shown.
            if (config == null || !config.shouldShowRemoteNotifications()) {
                Logger.warn(this, "Won't show remote notification: feature disabled");
                return;
            }

            // A top-level "title" wins. The body then falls back from "subtitle" to "body" to the
            // title itself, so data {title:"Hi"} shows "Hi" as both title and text. Without
            // "title", both values come from a nested "notification" bundle; with neither key,
            // both stay null.
            String title = null, body = null;
            if (data.containsKey("title")) {
                title = data.getString("title");
                body = data.containsKey("subtitle") ? data.getString("subtitle") :
                        data.containsKey("body") ? data.getString("body") : title;

            } else if (data.containsKey("notification")){
                title = data.getBundle("notification").getString("title");
                body = data.getBundle("notification").getString("body");
            }

            NotificationInfo info = new NotificationInfo()
                    .withSmallIcon(config.getDefaultIcon())
                    .withTitle(title)
                    .withText(body)
                    .withRemote(true)
                    .withTargetMain(true);
            info.prepareForDisplay(state);

            Intent intent = new Intent(NotificationBroadcastReceiver.DISPLAY_ACTION);
            // The explicit class sends the broadcast straight to this app's receiver.
            intent.setClass(this, NotificationBroadcastReceiver.class);
            intent.putExtra("com.eldatec.libs.notifications.extra.notification_info", info.toJson());
            sendBroadcast(intent);

        } catch (Exception e) {
            // Any failure is logged so the listener returns normally. One example is a
            // "notification" value that is not a bundle, which makes getBundle return null.
            Logger.warn(this, "Couldn't show remote notification", e);
        }
    }
}
