package com.google.android.gms.gcm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Google Play services' GcmNetworkManager (Play services are not available here). A
 * scheduled task starts the task's GcmTaskService, which runs onRunTask on its worker thread. A
 * task that asks to be rescheduled starts again after a back-off, through an alarm, until its
 * service's tasks are cancelled. Each task carries a sequence number; a service runs only its
 * latest one, so a new task or a cancel drops the one that was started but has not run yet.
 */
public class GcmNetworkManager {
    public static final int RESULT_SUCCESS = 0;
    public static final int RESULT_RESCHEDULE = 1;
    public static final int RESULT_FAILURE = 2;

    static final String EXTRA_TAG = "tag";
    static final String EXTRA_SEQUENCE = "sequence";
    /**
     * Each retry waits this same 30 s; the library's default retry strategy grows the wait
     * exponentially.
     */
    static final long BACKOFF_MILLIS = 30000;

    private static final Map<Class<?>, Long> latest = new HashMap<>();
    private static long sequence;

    private final Context context;

    private GcmNetworkManager(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * A new object each call; the library returns one shared instance, and the state here is
     * static anyway.
     */
    public static GcmNetworkManager getInstance(Context context) {
        return new GcmNetworkManager(context);
    }

    public void schedule(OneoffTask task) {
        context.startService(taskIntent(task.service, task.tag));
    }

    public void cancelAllTasks(Class<? extends GcmTaskService> service) {
        next(service);
        alarms().cancel(retry(new Intent(context, service)));
    }

    void reschedule(Class<?> service, String tag) {
        alarms().set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + BACKOFF_MILLIS,
                retry(taskIntent(service, tag)));
    }

    /** A service that knows of no task (a new process) runs the one that comes. */
    static synchronized boolean isLatest(Class<?> service, long number) {
        Long last = latest.get(service);
        return last == null || last == number;
    }

    private static synchronized long next(Class<?> service) {
        latest.put(service, ++sequence);
        return sequence;
    }

    private Intent taskIntent(Class<?> service, String tag) {
        return new Intent(context, service).putExtra(EXTRA_TAG, tag).putExtra(EXTRA_SEQUENCE, next(service));
    }

    private PendingIntent retry(Intent intent) {
        return PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private AlarmManager alarms() {
        return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }
}
