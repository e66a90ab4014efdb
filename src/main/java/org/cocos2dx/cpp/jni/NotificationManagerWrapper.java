/*
 * Turns native notification requests into NotificationManager calls. configure must run first,
 * since it builds the manager. It uses the analytics wrapper's AnalyticsManager, the remote
 * config, and the default config with the GCM values added. Every other call only logs a warning
 * while the manager is still null. Local notifications come from one helper that uses the message
 * as both text and ticker and targets the main activity. Scheduling by absolute time turns the
 * target into a delay from now.
 */
package org.cocos2dx.cpp.jni;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.eldatec.libs.notifications.NotificationConfig;
import com.eldatec.libs.notifications.NotificationInfo;
import com.eldatec.libs.notifications.NotificationManager;

import java.util.concurrent.TimeUnit;

import org.cocos2dx.cpp.notifications.PushNotificationRegisterService;

public class NotificationManagerWrapper implements NotificationManagerJNI
{
	private static final int MAX_SCHEDULED_LOCALS = 90;

	private Activity activity;
	private NotificationManager notificationManager;
	private NotificationConfig defaultConfig;
	private AnalyticsManagerWrapper analyticsWrapper;
	private RemoteConfigWrapper remoteConfigWrapper;
	private boolean debug;



	public NotificationManagerWrapper(Activity activity, NotificationConfig defaultConfig, AnalyticsManagerWrapper analyticsWrapper,
									  RemoteConfigWrapper remoteConfigWrapper, boolean debug)
	{
		this.activity = activity;
		this.defaultConfig = defaultConfig;
		this.analyticsWrapper = analyticsWrapper;
		this.remoteConfigWrapper = remoteConfigWrapper;
		this.debug = debug;
	}

	@Override
	public void configure(String userId, String gcmAppName, String gcmProjectNumber)
	{
		// The analytics manager and remote config are read when configure runs, so their wrappers
		// should be set up before it. Calling configure again replaces the manager with a new one.
		notificationManager = NotificationManager.init(activity)
				.withAnalyticsManager(analyticsWrapper.getAnalytics())
				.withRemoteConfig(remoteConfigWrapper.getConfig())
				.withDefaultConfig(defaultConfig.setGcmAppName(gcmAppName)
											   	.setGcmProjectNumber(gcmProjectNumber)
											   	.setEnabled(true)
											   	.setRemoteEnabled(true))
				.withDebug(debug)
				.withUserId(userId)
				.build();
	}

	@Override
	public void scheduleLocalNotification(String notificationId, String title, String message, int seconds)
	{
		if (notificationManager != null) {
			notificationManager.notify(buildNotification(notificationId, message).withTitle(title)
					.withDelayInSeconds(seconds));
		} else {
			Log.w("cocos-craft", "Tried to schedule notification before configuring Notification Manager.");
		}
	}

	@Override
	public void scheduleLocalNotificationOn(String notificationId, String title, String message, long seconds)
	{
		if (notificationManager != null) {
			// seconds is an absolute Unix time in seconds, and the delay is its distance from now.
			// Example: a target 1000 seconds ahead gives a delay of 1000, while a target already
			// past gives a negative delay.
			long now = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
			long delay = seconds - now;
			notificationManager.notify(buildNotification(notificationId, message)
					.withTitle(title)
					.withDelayInSeconds((int)delay));
		} else {
			Log.w("cocos-craft", "Tried to schedule notification before configuring Notification Manager.");
		}
	}

	@Override
	public void clearLocalNotifications()
	{
		if (notificationManager != null) {
			notificationManager.clear();
		} else {
			Log.w("cocos-craft", "Tried to clear notifications before configuring Notification Manager.");
		}
	}

	private void requestPushNotificationToken()
	{
		Intent registerGCMToken = new Intent(activity, PushNotificationRegisterService.class);
		activity.startService(registerGCMToken);
	}

	// region Push

	@Override
	public void enablePushNotification(String userId)
	{
		// Push is enabled through the manager for the given user id, which may differ from the one
		// passed to configure.
		if (notificationManager != null) {
			notificationManager.enablePush(userId);
		} else {
			Log.w("cocos-craft", "Tried to enable push notification before configuring Notification Manager.");
		}
	}

	// endregion

	// region Private

	private NotificationInfo buildNotification(String id, String message)
	{
		return new NotificationInfo().withCode(id).withText(message).withTicker(message).withTargetMain(true);
	}

	// endregion
}
