package com.eldatec.libs.jni;

/**
 * Local notification scheduling and push token registration, implemented by
 * NotificationManagerWrapper.
 */
public interface NotificationManagerJNI {

    public void configure(String interval, String activeHoursStart, String activeHoursEnd);

    public void enablePushNotification(String pushToken);

    public void clearLocalNotifications();

    public void scheduleLocalNotification(String title, String text, String sound, int delay);

    public void scheduleLocalNotificationOn(String title, String text, String sound, long time);

}
