package com.google.android.gms.gcm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

/**
 * Stand-in for Google Play services' GcmNetworkManager (Play services are not available here). A
 * scheduled task starts the task's GcmTaskService, which runs onRunTask on its worker thread. A
 * task that asks to be rescheduled starts again after a back-off, through an alarm, until its
 * service's tasks are cancelled.
 */
public class GcmNetworkManager {
    public static final int RESULT_SUCCESS = 0;
    public static final int RESULT_RESCHEDULE = 1;
    public static final int RESULT_FAILURE = 2;

    static final String ACTION_TASK_READY = "com.google.android.gms.gcm.ACTION_TASK_READY";
    static final String EXTRA_TAG = "tag";
    static final long BACKOFF_MILLIS = 30000;

    private final Context context;

    private GcmNetworkManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static GcmNetworkManager getInstance(Context context) {
        return new GcmNetworkManager(context);
    }

    public void schedule(OneoffTask task) {
        context.startService(taskIntent(task.service).putExtra(EXTRA_TAG, task.tag));
    }

    public void cancelAllTasks(Class<? extends GcmTaskService> service) {
        alarms().cancel(retry(taskIntent(service)));
    }

    void reschedule(Class<?> service, String tag) {
        alarms().set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + BACKOFF_MILLIS,
                retry(taskIntent(service).putExtra(EXTRA_TAG, tag)));
    }

    private Intent taskIntent(Class<?> service) {
        return new Intent(ACTION_TASK_READY).setClass(context, service);
    }

    private PendingIntent retry(Intent intent) {
        return PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private AlarmManager alarms() {
        return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }
}
