/*
 * Contract for native calls that configure notifications, schedule local ones by delay or by
 * absolute time, clear them, and enable push.
 */
package org.cocos2dx.cpp.jni;

public interface NotificationManagerJNI
{
	void configure(String userId, String gcmAppName, String gcmProjectNumber);
	void scheduleLocalNotification(String notificationId, String title, String message, int seconds);
	void scheduleLocalNotificationOn(String notificationId, String title, String message, long seconds);
	void clearLocalNotifications();
	void enablePushNotification(String userId);
}
