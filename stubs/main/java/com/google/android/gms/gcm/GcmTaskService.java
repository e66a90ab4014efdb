package com.google.android.gms.gcm;

import android.app.IntentService;
import android.content.Intent;

/**
 * Stand-in for Google Play services' GcmTaskService (Play services are not available here): the
 * app's service that runs the tasks scheduled through GcmNetworkManager, one at a time on its
 * worker thread. RESULT_RESCHEDULE has the task run again later; a task that was cancelled or
 * replaced since it was started is skipped.
 */
public abstract class GcmTaskService extends IntentService {

    public GcmTaskService() {
        super("GcmTaskService");
    }

    /**
     * No onInitializeTasks hook here; the library calls it after an app update to reschedule
     * tasks.
     */
    public abstract int onRunTask(TaskParams params);

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!GcmNetworkManager.isLatest(getClass(), intent.getLongExtra(GcmNetworkManager.EXTRA_SEQUENCE, 0))) {
            return;
        }
        String tag = intent.getStringExtra(GcmNetworkManager.EXTRA_TAG);
        if (onRunTask(new TaskParams(tag)) == GcmNetworkManager.RESULT_RESCHEDULE) {
            GcmNetworkManager.getInstance(this).reschedule(getClass(), tag);
        }
    }
}
