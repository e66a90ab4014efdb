package com.eldatec.libs.notifications;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationManagerCompat;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.eldatec.libs.analytics.AnalyticsInfoRetriever;
import com.eldatec.libs.analytics.AnalyticsManager;
import com.eldatec.libs.core.EventListener;
import com.eldatec.libs.core.EventManager;
import com.eldatec.libs.core.Logger;
import com.eldatec.libs.remoteconfig.RemoteConfig;
import com.eldatec.libs.remoteconfig.UpdateListener;

import java.util.Iterator;
import java.util.Map;

/**
 * This class represents the central point of access to the features of the
 * library. After specifying the necessary initialization parameters using
 * the static {@link #init(Context)} method (through the returned
 * {@link NotificationManagerBuilder}), you will be able to access this class
 * through the {@link #getInstance()} method.
 *
 * <pre>
 * // Initialize instance in app's onCreate
 * NotificationManager.init(this)
 *     .withAnalyticsManager(analyticsManager)
 *     .withRemoteConfig(remoteConfig)
 *     .withDefaultConfig(new NotificationConfig(...))
 *     .withUserId("123456")
 *     .build();
 *
 * // Access notification manager
 * NotificationManager.getInstance().clear();
 * </pre>
 *
 * <h3>Delaying notifications</h3>
 * <p>
 * As seen in {@link NotificationInfo#withDelayInDays(int...)}, you can use the
 * library to display your notification after specific intervals of time (i.e.
 * scheduled notifications). For each delay, the notification gets a new ID
 * and is scheduled through an O.S. {@link AlarmManager}.
 *
 * <h3>Push</h3>
 * <p>
 * To enable push notifications, you should call {@link #enablePush(String)},
 * with the value that uniquely identifies your users.
 *
 * @see NotificationInfo
 * @see NotificationConfig
 */
public class NotificationManager {

    static final Gson GSON = new Gson();
    static final String PREFS_NAME = "NotificationManager";
    static final String RETENTION_CODE = "retention";

    private static NotificationManager instance;

    private final Context context;
    private final AlarmManager alarmManager;
    private final NotificationState state;

    private AnalyticsManager analyticsManager;

    NotificationManager(Context context) {
        // The application context is kept so that an Activity passed to init is not retained.
        this.context = context.getApplicationContext();
        this.alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        this.state = NotificationState.load(context);

        // The singleton is published here, before the full constructor finishes. This lets
        // getInstance work from code that runs during setup, such as setConfig.
        instance = this;
    }

    NotificationManager(
        Context context,
        String userId,
        @NonNull AnalyticsManager analyticsManager,
        @NonNull final RemoteConfig remoteConfig,
        @NonNull NotificationConfig defaultConfig,
        boolean debug
    ) {
        this(context);

        state.setUserId(userId);
        state.setDebug(debug);
        this.analyticsManager = analyticsManager;

        // analyticsManager must be assigned first, since both calls send analytics events. clear()
        // then cancels every shown notification and scheduled alarm before setConfig schedules the
        // retention ones again.
        processPendingEvents();
        publishToggleStatus();
        clear();

        // Removing any earlier listener of this class first keeps pending events from being
        // flushed twice.
        EventManager.get().unregister(NotificationAnalyticsEventListener.class);
        EventManager.get().register(new NotificationAnalyticsEventListener());

        // The default is defined only once. setConfig then runs now and again after every remote
        // config update.
        if (!remoteConfig.hasDefaultValue("TFGNotifications")) {
            remoteConfig.defineDefaultValue("TFGNotifications", defaultConfig);
        }

        setConfig(remoteConfig.getData("TFGNotifications"));

        remoteConfig.registerListener(new UpdateListener() {
            @Override
            public void onUpdateFailed() {
            }

            @Override
            public void onUpdateFinished() {
                setConfig(remoteConfig.getData("TFGNotifications"));
            }

            @Override
            public void onUpdateStarted() {
            }

            @Override
            public void onUpdateUnnecessary() {
            }
        });
    }

    private Intent createDisplayIntent(NotificationInfo info) {
        // The action and receiver class must match those built in clearSchedules, or cancelling
        // would miss this alarm. Intent matching ignores extras, so the JSON payload does not
        // affect the match.
        Intent intent = new Intent("com.eldatec.libs.notifications.action.DISPLAY");
        intent.setClass(context, NotificationBroadcastReceiver.class);
        intent.putExtra(NotificationInfo.TAG, info.toJson());
        return intent;
    }

    private void displayLater(NotificationInfo info) {
        // The same instance is reused for every delay: each pass gives it a new id and schedule
        // time, and schedule() writes it to JSON before the next pass changes them. Delays of 1
        // and 3 days yield two alarms with two ids.
        for (Long delayInMillis : info.getDelayInMillis()) {
            // Prepare
            info.prepareForDisplay(state);

            // Set schedule time
            info.setSchedule(System.currentTimeMillis() + delayInMillis);

            // Schedule
            schedule(info);

            // Keep track
            state.addSchedule(info);
        }

        state.save();
    }

    private void displayNow(NotificationInfo info) {
        // Prepare for display
        info.prepareForDisplay(state);

        // Prepare intent
        Intent intent = createDisplayIntent(info);

        // Launch
        context.sendBroadcast(intent);
    }

    /**
     * Gets the singleton instance of the {@link NotificationManager}.
     *
     * @throws IllegalStateException Thrown if the {@link NotificationManager}
     *                               hasn't been initialized with the
     *                               {@link #init(Context)} method.
     */
    public static NotificationManager getInstance() {
        if (instance == null) {
            throw new IllegalStateException("You must init the notification manager module " +
                "before calling this method. Start by calling NotificationManager.init(context).");
        }

        return instance;
    }

    /**
     * Gets a builder to customize and start the use of the {@link NotificationManager}.
     *
     * @throws IllegalStateException Thrown if you try to call this method more than once.
     */
    public static NotificationManagerBuilder init(Context context) {
        if (instance != null) {
            throw new IllegalStateException("NotificationManager.init is being called more than once.");
        }

        return new NotificationManagerBuilder(context);
    }

    private synchronized void processPendingEvents() {
        if (!state.getPendingEvents().isEmpty()) {
            Logger.log(this, "Flushing pending notification events");

            for (NotificationEvent event : state.getPendingEvents()) {
                // Each pending event is stamped with the last session time just before sending.
                // The list is cleared only after all events are sent.
                event.getParams().put("LastSessionTime", AnalyticsInfoRetriever.getLastAccessDate(context));
                analyticsManager.sendEvent(event.getName(), event.getParams());
            }

            state.clearPendingEvents().save();
        }
    }

    private synchronized void publishToggleStatus() {
        boolean enabledNow = NotificationUtils.areNotificationsEnabled(context);

        // The event is sent on the first run or when the permission state changed. The null check
        // comes first, so the comparison never unboxes null.
        if (state.getLastToggleStatus() == null || state.getLastToggleStatus() != enabledNow) {
            String event = enabledNow ? "NotificationPermissionYes" : "NotificationPermissionNo";
            analyticsManager.sendEvent(event);
        }

        // The current state is stored even when it is unchanged.
        state.setLastToggleStatus(enabledNow).save();
    }

    private void schedule(NotificationInfo info) {
        Logger.log(this, "Scheduling notification: %s", info);

        // Get intent
        Intent intent = createDisplayIntent(info);

        // Schedule
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
            context,
            info.getId(),
            intent,
            PendingIntent.FLAG_CANCEL_CURRENT
        );

        // The id is the request code, and FLAG_CANCEL_CURRENT drops any matching pending intent so
        // the new JSON extra is used. RTC_WAKEUP uses wall-clock time and wakes the device.
        // getSchedule() is unboxed here, so only infos with a schedule time may reach this method.
        alarmManager.set(
            AlarmManager.RTC_WAKEUP,
            info.getSchedule(),
            pendingIntent
        );
    }

    private synchronized void setConfig(NotificationConfig config) {
        Logger.log(this, "Applying notification config: %s", config);

        // Set default title if necessary
        if (TextUtils.isEmpty(config.getDefaultTitle())) {
            // An empty default title falls back to the app label, and the config object passed in
            // is changed in place.
            PackageManager pm = context.getPackageManager();
            config.setDefaultTitle(context.getApplicationInfo().loadLabel(pm).toString());
        }

        // Store
        state.setConfig(config).save();

        // Clear
        clearSchedules(RETENTION_CODE);

        // Start retention scheduling
        if (config.isEnabled()) {
            // Retention schedules were cleared just above, so each config update replaces them
            // instead of adding more. When notifications or retention are disabled, they stay
            // cleared.
            if (config.shouldScheduleRetentionNotifications()) {
                Logger.log(this, "Scheduling retention notifications");

                // notify is synchronized too. Java monitors are reentrant, so calling it from this
                // synchronized method does not block.
                notify(new NotificationInfo()
                    .withCode(RETENTION_CODE)
                    .withSmallIcon(config.getDefaultIcon())
                    .withTitle(config.getRetentionTitle())
                    .withRandomTexts(config.getRetentionMessages())
                    .withDelayInDays(config.getRetentionDays())
                    .withTargetMain(true));
            }

            if (config.isRemoteEnabled()) {
                Logger.log(this, "Checking GCM registration");
                GcmController.getInstance(context).requestRegistration();
            }
        }
    }

    /**
     * Clears all the pending and active notifications, and cancels
     * all scheduled notifications.
     */
    public synchronized void clear() {
        Logger.log(this, "Clearing all notifications");
        NotificationManagerCompat.from(context).cancelAll();
        clearSchedules(null);
    }

    /**
     * Clears scheduled notifications matching the provided code.
     * See {@link NotificationInfo#withCode(String)}.
     *
     * @param code The code of the {@link NotificationInfo}
     *             instances to clear from the list of scheduled
     *             notifications, or null to clear all of them.
     */
    public void clearSchedules(@Nullable String code) {
        Logger.log(this, "Clearing schedules by code: %s", code);

        // Clear schedules
        Iterator<NotificationInfo> iterator = state.getSchedules().iterator();

        while (iterator.hasNext()) {
            NotificationInfo next = iterator.next();

            // code.equals handles schedules whose own code is null.
            if (code == null || code.equals(next.getCode())) {
                Logger.log(this, "Cancelling scheduled notification: %s", next);

                // Create intent (must be the same as in the schedule method)
                Intent intent = new Intent("com.eldatec.libs.notifications.action.DISPLAY");
                intent.setClass(context, NotificationBroadcastReceiver.class);

                // Cancel schedule
                PendingIntent pendingIntent = PendingIntent.getBroadcast(
                    context,
                    next.getId(),
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT
                );

                // FLAG_UPDATE_CURRENT yields a pending intent that matches the scheduled one by
                // action, class and request code, which is what cancel needs.
                alarmManager.cancel(pendingIntent);
                // Removing through the iterator avoids a ConcurrentModificationException while
                // iterating the schedule list.
                iterator.remove();
            }
            // Schedules with a different code are kept
        }

        // Commit changes
        state.save();
    }

    /**
     * Sets the remote config to enabled and requests the GCM registration.
     *
     * @param userId The unique identifier of this user.
     */
    public synchronized void enablePush(String userId) {
        Logger.log(this, "Enabling push notifications for user: %s", userId);

        // Enable remote push
        state.getConfig().setRemoteEnabled(true);
        state.setUserId(userId);
        state.setRegisteredOnTfg(0L);
        state.save();

        // Register for push
        GcmController.getInstance(context).requestRegistration();
    }

    /**
     * Gets the application context associated with this instance.
     */
    public Context getContext() {
        return context;
    }

    /**
     * Displays (or schedules, depending on the delay) the provided notification.
     * <p>
     * If the {@link NotificationInfo} instance provided in the params doesn't contain delays,
     * then the notification will be displayed immediately.
     *
     * @param info The notification to display.
     */
    public synchronized void notify(NotificationInfo info) {
        // Inspect
        if (info == null) {
            // The checks run in order, and only the first failure logs a warning. Nothing is
            // thrown and nothing is shown.
            Logger.warn(this, "Can't show: null NotificationInfo given");
        } else if (!state.getConfig().isEnabled()) {
            Logger.warn(this, "Can't show: notifications are disabled");
        } else if (info.getSmallIcon() == 0 && state.getConfig().getDefaultIcon() == null) {
            Logger.warn(this, "Can't show: NotificationInfo must have a small icon, or the config should specify a default one");
        } else if (TextUtils.isEmpty(info.getCode())) {
            Logger.warn(this, "Can't show: NotificationInfo must have a code");
        } else if (TextUtils.isEmpty(info.getTitle()) && TextUtils.isEmpty(state.getConfig().getDefaultTitle())) {
            Logger.warn(this, "Can't show: NotificationInfo must have a title, or the remote config should specify a default title");
        } else if (TextUtils.isEmpty(info.getText()) && (info.getRandomTexts() == null || info.getRandomTexts().length == 0)) {
            Logger.warn(this, "Can't show: NotificationInfo must have: text or randomTexts");
        } else if (info.isTimestamped()) {
            displayLater(info);
        } else {
            displayNow(info);
        }
    }

    synchronized void reschedule() {
        Logger.log(this, "Rescheduling notifications");

        // Existing ids and schedule times are reused. prepareForDisplay is not called, so ids stay
        // stable and FLAG_CANCEL_CURRENT replaces the old alarms.
        for (NotificationInfo next : state.getSchedules()) {
            schedule(next);
        }
    }

    /**
     * Sends a push notification through the notification API.
     */
    public void sendPush(String toUserId, String messageName, Map<String, String> messageParams) {
        NotificationApi.sendPushAsync(
            toUserId,
            messageName,
            messageParams,
            state.getConfig().getGcmAppName(),
            context,
            state.isDebug()
        );
    }

    /**
     * Flushes pending notification events to analytics when new ones are added.
     */
    private class NotificationAnalyticsEventListener implements EventListener {

        @Override
        public boolean onEventReceived(Object event) {
            // Returns true only for the event type this listener handles.
            if (event instanceof NotificationState.NotificationEventAddedEvent) {
                processPendingEvents();
                return true;
            }

            return false;
        }
    }
}
