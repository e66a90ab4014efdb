/*
 * Builds the analytics records for three moments in a notification's life: dismissed, displayed
 * ("NotificationReceived") and opened ("NotificationAccepted"). Each factory sets the event name
 * and fills the same four params from a NotificationInfo: Id from its code, Message, When as a GMT
 * timestamp, and Remote. Callers read the name and params through the getters to send the event on
 * to analytics.
 */
package com.eldatec.libs.notifications;

import android.support.annotation.NonNull;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

class NotificationEvent {

    private String name;
    /**
     * getParams returns this map itself, so entries a caller adds before sending, such as
     * LastSessionTime, become part of the event.
     */
    private Map<String, String> params = new HashMap<>();

    /**
     * Created on the first getWhen call and reused by every event after that.
     */
    static SimpleDateFormat dateFormat;

    // FACTORY

    static NotificationEvent forDismissEvent(@NonNull NotificationInfo info) {
        NotificationEvent event = new NotificationEvent();
        event.name = "NotificationDismissed";
        event.params.put("Id", info.getCode());
        // String concatenation turns a null title or text into "null", so Message is never null.
        event.params.put("Message", info.getTitle() + " - " + info.getText());
        event.params.put("When", getWhen());
        event.params.put("Remote", String.valueOf(info.isRemote()));
        return event;
    }

    static NotificationEvent forDisplayEvent(@NonNull NotificationInfo info) {
        NotificationEvent event = new NotificationEvent();
        event.name = "NotificationReceived";
        event.params.put("Id", info.getCode());
        event.params.put("Message", info.getTitle() + " - " + info.getText());
        event.params.put("When", getWhen());
        event.params.put("Remote", String.valueOf(info.isRemote()));
        return event;
    }

    static NotificationEvent forOpenEvent(@NonNull NotificationInfo info) {
        NotificationEvent event = new NotificationEvent();
        event.name = "NotificationAccepted";
        event.params.put("Id", info.getCode());
        event.params.put("Message", info.getTitle() + " - " + info.getText());
        event.params.put("When", getWhen());
        event.params.put("Remote", String.valueOf(info.isRemote()));
        return event;
    }

    // UTIL

    private static String getWhen() {
        if (dateFormat == null) {
            dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            // The US locale and GMT zone keep the timestamp's digits and hour the same on every
            // device, whatever its locale or time zone.
            dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        }

        return dateFormat.format(new Date());
    }

    // GETTERS

    String getName() {
        return name;
    }

    Map<String, String> getParams() {
        return params;
    }

    @Override
    public String toString() {
        return "NotificationEvent[" +
                "name='" + name +
                ", params=" + params +
                ']';
    }
}
