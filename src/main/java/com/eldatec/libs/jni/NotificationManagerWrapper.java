/*
 * Bridges native calls to a notification manager. configure builds the manager from the activity,
 * the analytics and remote config objects held by the other wrappers, and the default config. The
 * clear, push and scheduling methods then forward to that manager. Each forwarding method checks
 * that configure has run and otherwise only logs a warning, so earlier calls are dropped, not
 * queued. Both scheduling paths build the same kind of notification and differ only in how the
 * delay is found.
 */
package com.eldatec.libs.jni;

import android.app.Activity;

import com.eldatec.libs.jni.logger.Logger;
import com.eldatec.libs.notifications.NotificationConfig;
import com.eldatec.libs.notifications.NotificationInfo;
import com.eldatec.libs.notifications.NotificationManager;

import java.util.concurrent.TimeUnit;

public class NotificationManagerWrapper implements NotificationManagerJNI {
	
	private Activity activity;
	private NotificationConfig defaultConfig;
	private AnalyticsManagerWrapper analyticsWrapper;
	private RemoteConfigWrapper remoteConfigWrapper;
	private NotificationManager notificationManager;
	private boolean debug;
	
	public NotificationManagerWrapper(Activity activity, NotificationConfig config, AnalyticsManagerWrapper analyticsWrapper, RemoteConfigWrapper remoteConfigWrapper, boolean debug) {
		this.activity = activity;
		this.defaultConfig = config;
		this.analyticsWrapper = analyticsWrapper;
		this.remoteConfigWrapper = remoteConfigWrapper;
		this.debug = debug;
	}

	/**
	 * Uses the body as both the text and the ticker and aims the notification at the main target;
	 * callers add the title and delay.
	 */
	private NotificationInfo buildNotification(String code, String text) {
		return new NotificationInfo()
						.withCode(code)			
						.withText(text)
						.withTicker(text)
						.withTargetMain(true);
	}

	@Override
	public void clearLocalNotifications() {
		if (notificationManager != null) {
			notificationManager.clear();
		} else {
			Logger.warn("Tried to clear notifications before configuring Notification Manager.");
		}
	}

	@Override
	public void configure(String userId, String gcmAppName, String gcmProjectNumber) {
		// Reads getAnalytics and getConfig at this moment, and the remote config wrapper's
		// getConfig returns null until its startSession has run, so that session should be started
		// first; calling configure again replaces the manager.
		notificationManager = NotificationManager.init(activity)
							.withAnalyticsManager(analyticsWrapper.getAnalytics())
							.withRemoteConfig(remoteConfigWrapper.getConfig())
							.withDefaultConfig(defaultConfig
														.setGcmAppName(gcmAppName)
														.setGcmProjectNumber(gcmProjectNumber)
														.setEnabled(true)
														.setRemoteEnabled(true))
							.withDebug(debug)
							.withUserId(userId)
							.build();
	}

	@Override
	public void enablePushNotification(String userId) {
		if (notificationManager != null) {
			notificationManager.enablePush(userId);
		} else {
			Logger.warn("Tried to enable push notification before configuring Notification Manager.");
		}
	}

	@Override
	public void scheduleLocalNotification(String code, String title, String body, int delayInSeconds) {
		if (notificationManager != null) {
			notificationManager.notify(buildNotification(code, body).withTitle(title).withDelayInSeconds(delayInSeconds));
		} else {
			Logger.warn("Tried to schedule notification before configuring Notification Manager.");
		}
	}

	@Override
	public void scheduleLocalNotificationOn(String code, String title, String body, long utcSeconds) {
		// Turns the absolute UTC time into a delay: with now at 1000 s and a target of 1060 s, the
		// delay is 60 s. Past targets are rejected first, even when the manager is not configured.
		long timestampForNow = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
		if (utcSeconds < timestampForNow) {
			Logger.warn("Ignored local notification "+code+" '"+body+"': outdated.");
		} else if (notificationManager != null) {
			notificationManager.notify(buildNotification(code, body).withTitle(title).withDelayInSeconds((int)(utcSeconds - timestampForNow)));
		} else {
			Logger.warn("Tried to schedule notification before configuring Notification Manager.");
		}
	}

}
