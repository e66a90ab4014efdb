/*
 * Tests NotificationManagerWrapper under Robolectric. Local and retention notifications become
 * RTC_WAKEUP alarms. Firing an alarm starts an IntentService that the test runs by hand, and that
 * service posts the notification and reports analytics events. Retention notifications follow the
 * TFGNotifications block of the remote config. Push takes a kept token, then a registration that
 * the pinned connection refuses. Helpers read scheduled alarms, shown notifications and only this
 * test's events from Robolectric shadows.
 */
package com.eldatec.libs.notifications;

import static java.util.concurrent.TimeUnit.DAYS;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;

import com.eldatec.libs.jni.AnalyticsManagerWrapper;
import com.eldatec.libs.jni.NotificationManagerWrapper;
import com.eldatec.libs.jni.RemoteConfigWrapper;
import com.eldatec.libs.testing.Launch;
import com.eldatec.libs.testing.Loopback;
import com.fungames.blockcraft.R;
import com.google.android.gms.iid.InstanceID;
import com.localytics.android.LocalyticsSession;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.cocos2dx.cpp.AppActivity;
import org.cocos2dx.cpp.game.Game;
import org.cocos2dx.lib.Cocos2dxActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class NotificationManagerWrapperTest {
    /**
     * Two retention days and one message. Both alarms carry "Come back" and the title given here.
     */
    private static final String RETENTION = "{\"TFGNotifications\": {\"retentionTitle\": \"Blocks await\","
            + " \"retentionDays\": [1, 3], \"retentionMessages\": [\"Come back\"]}}";

    /**
     * Stays empty in the pin test, because no request gets past the pinned connection.
     */
    private final List<String> pushRequests = new CopyOnWriteArrayList<>();
    private Cocos2dxActivity activity;
    private Application app;
    private AnalyticsManagerWrapper analytics;
    private RemoteConfigWrapper remoteConfig;
    /**
     * events() reads only past this index, so events from analytics start-up and from earlier
     * tests are skipped.
     */
    private int eventsBefore;

    @Before
    public void setUp() throws Exception {
        // The library keeps its singletons for the process; each test is a new launch.
        Launch.next();
        Game.reset();
        // Both push hosts get a handler, so a request to either would be recorded.
        for (String host : new String[]{"push-api.staging-service.example", "push-api.service.example"}) {
            Loopback.serve(host, exchange -> {
                pushRequests.add(exchange.getRequestURI().toString());
                Loopback.reply(exchange, 200, "");
            });
        }
        activity = Robolectric.buildActivity(Cocos2dxActivity.class).setup().get();
        app = activity.getApplication();
        analytics = new AnalyticsManagerWrapper(activity, true);
        analytics.startSession("flurry-id", "adjust-token");
        eventsBefore = LocalyticsSession.getEvents().size();
    }

    /** The bridge as CoreActivity makes it, configured by the game once remote config gave this payload. */
    private NotificationManagerWrapper configured(String remotePayload) throws Exception {
        // Calling serve again for the host replaces its reply, which
        // configUpdateReplacesTheRetentionNotifications relies on.
        Loopback.serve("rc-stag.remoteconfig.example", exchange -> Loopback.reply(exchange, 200, remotePayload));
        remoteConfig = new RemoteConfigWrapper(activity, analytics, true);
        remoteConfig.startSession("campaign");
        // The payload must be loaded before the wrapper reads its TFGNotifications block.
        Game.await("notifySuccess");
        // The bridge (instrumented for the game's shadows) reads Robolectric's clock: set it to the
        // wall clock that the game and the library read.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        NotificationManagerWrapper wrapper = new NotificationManagerWrapper(activity,
                new NotificationConfig().setDefaultIcon(R.drawable.push_icon), analytics, remoteConfig, true);
        // The sender id matches the "from" of the push tests and the id used for the token lookup.
        wrapper.configure("user-1", "blockcraft", "1234567890");
        return wrapper;
    }

    /** Plays the system's part: runs each service started so far, in order, on this thread. */
    private void runStartedServices() throws Exception {
        // Idling first records services started from main-looper tasks. The loop continues because
        // running one service can start another.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<? extends IntentService> service = Class.forName(intent.getComponent().getClassName()).asSubclass(IntentService.class);
            Robolectric.buildIntentService(service, intent).create().handleIntent();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The alarms of type, soonest first. */
    private List<ScheduledAlarm> alarms(int type) {
        List<ScheduledAlarm> alarms = new ArrayList<>();
        for (ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            if (alarm.type == type) {
                alarms.add(alarm);
            }
        }
        // Sorted by trigger time, so index 0 is the soonest alarm.
        alarms.sort(Comparator.comparingLong(alarm -> alarm.triggerAtTime));
        return alarms;
    }

    private void fire(ScheduledAlarm alarm) throws Exception {
        shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).fireAlarm(alarm);
        // A fired alarm only starts a service, so the services must run before anything is shown.
        runStartedServices();
    }

    private static NotificationInfo info(ScheduledAlarm alarm) {
        // Reads the notification saved in the alarm's PendingIntent without firing it.
        return NotificationInfo.fromIntent(shadowOf(alarm.operation).getSavedIntent());
    }

    private List<Notification> shown() {
        return shadowOf((android.app.NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private static String text(Notification notification, String key) {
        // String.valueOf turns a missing extra into "null" instead of throwing.
        return String.valueOf(notification.extras.getCharSequence(key));
    }

    /** The notification events that analytics got in this test, by name. */
    private List<String> events() {
        List<String> names = new ArrayList<>();
        List<LocalyticsSession.Event> events = LocalyticsSession.getEvents();
        for (LocalyticsSession.Event event : events.subList(eventsBefore, events.size())) {
            if (event.name.startsWith("Notification")) {
                names.add(event.name);
            }
        }
        return names;
    }

    private static void assertNear(long expected, long actual) {
        // Allows up to 2000 ms between the test's "now" and the time the code read.
        assertTrue(expected + " vs " + actual, Math.abs(expected - actual) < 2000);
    }

    @Test
    public void configureSchedulesTheRetentionNotificationsOfTheConfig() throws Exception {
        long now = System.currentTimeMillis();
        configured(RETENTION);

        List<ScheduledAlarm> alarms = alarms(AlarmManager.RTC_WAKEUP);
        // One alarm per retentionDays entry. Day 1 is now + 86,400,000 ms, and day 3 is now +
        // 259,200,000 ms.
        assertEquals(2, alarms.size());
        assertNear(now + DAYS.toMillis(1), alarms.get(0).triggerAtTime);
        assertNear(now + DAYS.toMillis(3), alarms.get(1).triggerAtTime);
        assertEquals("Blocks await", info(alarms.get(0)).getTitle());
        assertEquals("Come back", info(alarms.get(1)).getText());
        // Notifications are enabled by default, so configure reports only the permission-yes
        // event.
        assertEquals(List.of("NotificationPermissionYes"), events());
    }

    @Test
    public void localNotificationFiresAfterItsDelayAndShows() throws Exception {
        NotificationManagerWrapper wrapper = configured("{}");
        long now = System.currentTimeMillis();
        // The delay is in seconds, so 60 becomes now + 60,000 ms.
        wrapper.scheduleLocalNotification("daily", "Come back", "Your blocks miss you", 60);

        List<ScheduledAlarm> alarms = alarms(AlarmManager.RTC_WAKEUP);
        assertEquals(1, alarms.size());
        assertNear(now + 60000, alarms.get(0).triggerAtTime);
        assertTrue(shown().isEmpty());

        fire(alarms.get(0));
        assertEquals(1, shown().size());
        Notification notification = shown().get(0);
        assertEquals("Come back", text(notification, Notification.EXTRA_TITLE));
        assertEquals("Your blocks miss you", text(notification, Notification.EXTRA_TEXT));
        assertEquals(R.drawable.push_icon, notification.getSmallIcon().getResId());
        // The icon is the resource given to NotificationConfig, and it resolves to a drawable.
        assertNotNull(app.getDrawable(notification.getSmallIcon().getResId()));
        assertTrue(events().contains("NotificationReceived"));
    }

    @Test
    public void localNotificationAtATimeIsScheduledThenAndDroppedWhenPast() throws Exception {
        NotificationManagerWrapper wrapper = configured("{}");
        long now = System.currentTimeMillis();
        // The time is in epoch seconds: now + 90 s is scheduled at now + 90,000 ms, and now − 10 s
        // lies in the past and is dropped.
        wrapper.scheduleLocalNotificationOn("event", "Event", "Starts now", MILLISECONDS.toSeconds(now) + 90);
        wrapper.scheduleLocalNotificationOn("old", "Event", "Was yesterday", MILLISECONDS.toSeconds(now) - 10);

        List<ScheduledAlarm> alarms = alarms(AlarmManager.RTC_WAKEUP);
        assertEquals(1, alarms.size());
        assertNear(now + 90000, alarms.get(0).triggerAtTime);
        assertEquals("event", info(alarms.get(0)).getCode());
    }

    @Test
    public void clearRemovesShownNotificationsAndPendingAlarms() throws Exception {
        NotificationManagerWrapper wrapper = configured(RETENTION);
        // A delay of 0 still goes through an alarm.
        wrapper.scheduleLocalNotification("now", "Come back", "Your blocks miss you", 0);
        fire(alarms(AlarmManager.RTC_WAKEUP).get(0));
        assertEquals(1, shown().size());
        // The fired alarm is gone, and the two retention alarms remain.
        assertEquals(2, alarms(AlarmManager.RTC_WAKEUP).size());

        wrapper.clearLocalNotifications();
        assertTrue(shown().isEmpty());
        assertTrue(alarms(AlarmManager.RTC_WAKEUP).isEmpty());
    }

    @Test
    public void enablePushGetsAKeptTokenAndThePinRefusesTheStandInPushApi() throws Exception {
        NotificationManagerWrapper wrapper = configured("{}");
        // The enable call and the services it starts run inside withLoopbackTrusted.
        Loopback.withLoopbackTrusted(() -> {
            wrapper.enablePushNotification("user-1");
            runStartedServices();
        });

        NotificationState state = NotificationState.load(app);
        // The kept token is the InstanceID token for the configured sender id.
        assertEquals(InstanceID.getInstance(app).getToken("1234567890", "GCM"), state.getGcmToken());
        // The push API is reached only through the pinned connection, in debug builds too.
        assertTrue(pushRequests.isEmpty());
        // One registration reaches the push API, and the pin refuses it.
        int refused = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            Throwable t = item.throwable;
            // Walks each log's cause chain looking for the pin message, counting each log at most
            // once.
            while (t != null && !String.valueOf(t.getMessage()).contains("Server public key not trusted")) {
                t = t.getCause();
            }
            refused += t == null ? 0 : 1;
        }
        assertEquals(1, refused);
        assertFalse(state.isRegistered());
        // The refused step asks to be rescheduled; a new request goes on from the step not yet done.
        assertEquals(1, alarms(AlarmManager.ELAPSED_REALTIME_WAKEUP).size());
        wrapper.enablePushNotification("user-1");
        // The next service started carries the registration tag, not the token step that already
        // succeeded.
        assertEquals(GcmController.TAG_REG_TFG, shadowOf(app).getNextStartedService().getStringExtra("tag"));
    }

    @Test
    public void pushMessageShowsItsTitleAndBody() throws Exception {
        configured("{}");
        app.startService(new Intent(app, GcmMessageListenerService.class)
                .putExtra("from", "1234567890").putExtra("title", "New world").putExtra("subtitle", "Build it now"));
        runStartedServices();

        assertEquals(1, shown().size());
        assertEquals("New world", text(shown().get(0), Notification.EXTRA_TITLE));
        assertEquals("Build it now", text(shown().get(0), Notification.EXTRA_TEXT));
        assertEquals(R.drawable.push_icon, shown().get(0).getSmallIcon().getResId());
    }

    @Test
    public void tapOpensTheGameAndDismissIsRecorded() throws Exception {
        // The game's launcher activity, as the manifest declares it.
        ComponentName game = new ComponentName(app, AppActivity.class);
        NotificationManagerWrapper wrapper = configured("{}");
        wrapper.scheduleLocalNotification("daily", "Come back", "Your blocks miss you", 0);
        fire(alarms(AlarmManager.RTC_WAKEUP).get(0));
        Notification notification = shown().get(0);

        // A tap starts NotificationActivity. On create it starts the game's launcher with the
        // notification's code, then finishes itself.
        notification.contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent tap = shadowOf(app).getNextStartedActivity();
        assertEquals(NotificationActivity.class.getName(), tap.getComponent().getClassName());
        NotificationActivity opened = Robolectric.buildActivity(NotificationActivity.class, tap).create().get();
        Intent launch = shadowOf(app).getNextStartedActivity();
        assertEquals(game, launch.getComponent());
        assertEquals("daily", NotificationInfo.fromIntent(launch).getCode());
        assertTrue(opened.isFinishing());
        assertTrue(events().contains("NotificationAccepted"));

        // Dismissing through the delete intent is recorded as its own event.
        notification.deleteIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(events().contains("NotificationDismissed"));
    }

    @Test
    public void callsBeforeConfigureDoNothing() throws Exception {
        // No configure call is made, so every call below must leave no alarm and start no service.
        NotificationManagerWrapper wrapper = new NotificationManagerWrapper(activity,
                new NotificationConfig().setDefaultIcon(R.drawable.push_icon), analytics, new RemoteConfigWrapper(activity, analytics, true), true);
        wrapper.scheduleLocalNotification("daily", "Come back", "Your blocks miss you", 60);
        wrapper.scheduleLocalNotificationOn("event", "Event", "Starts now", MILLISECONDS.toSeconds(System.currentTimeMillis()) + 90);
        wrapper.enablePushNotification("user-1");
        wrapper.clearLocalNotifications();
        assertTrue(alarms(AlarmManager.RTC_WAKEUP).isEmpty());
        assertEquals(null, shadowOf(app).getNextStartedService());
    }

    @Test
    public void incompleteLocalNotificationIsDroppedAndAMissingTitleTakesTheAppName() throws Exception {
        NotificationManagerWrapper wrapper = configured("{}");
        // An empty code or an empty text drops the notification without scheduling it.
        wrapper.scheduleLocalNotification("", "Come back", "Your blocks miss you", 60);
        wrapper.scheduleLocalNotification("daily", "Come back", "", 60);
        assertTrue(alarms(AlarmManager.RTC_WAKEUP).isEmpty());

        // A null title is replaced by the app's name.
        wrapper.scheduleLocalNotification("daily", null, "Your blocks miss you", 60);
        assertEquals("Blockcraft", info(alarms(AlarmManager.RTC_WAKEUP).get(0)).getTitle());
    }

    @Test
    public void permissionTurnedOffIsReported() throws Exception {
        // Disabled before configure runs, so configure reports the permission as off.
        shadowOf((android.app.NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
        configured("{}");
        assertEquals(List.of("NotificationPermissionNo"), events());
    }

    @Test
    public void configUpdateReplacesTheRetentionNotifications() throws Exception {
        configured(RETENTION);
        long now = System.currentTimeMillis();
        // The new payload has a single retention day and no title or messages.
        Loopback.serve("rc-stag.remoteconfig.example", exchange -> Loopback.reply(exchange, 200,
                "{\"TFGNotifications\": {\"retentionDays\": [2]}}"));
        remoteConfig.forceUpdate();
        // Waits for the second notifySuccess, the one from this forced fetch.
        Game.await("notifySuccess", 2, 10000);

        List<ScheduledAlarm> alarms = alarms(AlarmManager.RTC_WAKEUP);
        assertEquals(1, alarms.size());
        // Both earlier alarms are replaced by one at now + 2 days.
        assertNear(now + DAYS.toMillis(2), alarms.get(0).triggerAtTime);
    }

    @Test
    public void pushInTheNotificationFormShows() throws Exception {
        configured("{}");
        Bundle notification = new Bundle();
        notification.putString("title", "New world");
        notification.putString("body", "Build it now");
        // In the notification form, title and body sit in a Bundle under "notification".
        app.startService(new Intent().setClass(app, GcmMessageListenerService.class).putExtra("notification", notification));
        runStartedServices();
        assertEquals("Build it now", text(shown().get(0), Notification.EXTRA_TEXT));
    }

    @Test
    public void remoteTurnedOffByTheConfigDropsPushAndRegistration() throws Exception {
        configured("{\"TFGNotifications\": {\"remoteEnabled\": false}}");
        // With remoteEnabled false, configure starts no registration service.
        assertEquals(null, shadowOf(app).getNextStartedService());

        app.startService(new Intent().setClass(app, GcmMessageListenerService.class).putExtra("title", "New world"));
        runStartedServices();
        // The incoming push is dropped and nothing is shown.
        assertTrue(shown().isEmpty());
    }
}
