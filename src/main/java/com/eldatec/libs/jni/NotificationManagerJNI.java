/*
 * Notification calls for native code: push setup for a user, and local notifications scheduled
 * after a delay or at a time given in UTC seconds.
 */
package com.eldatec.libs.jni;

public interface NotificationManagerJNI {

    public void configure(String userId, String gcmAppName, String gcmProjectNumber);

    public void enablePushNotification(String userId);

    public void clearLocalNotifications();

    public void scheduleLocalNotification(String code, String title, String body, int delayInSeconds);

    public void scheduleLocalNotificationOn(String code, String title, String body, long utcSeconds);

}
