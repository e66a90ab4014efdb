/*
 * Keeps one instance for the whole process, built through Builder, and getInstance fails until
 * build has run. Senders made here share the queue and the database, and they check the remote
 * sampling flag through a callback each time. onStart queues a config download and then an upload,
 * while onStop queues only an upload. The queue has one thread, so tasks run in the order they
 * were submitted, and the download queued at start finishes before the upload queued after it.
 */
package com.eldatec.libs.monitoring;

import android.content.Context;

import com.eldatec.libs.core.Logger;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * The monitoring module: senders keep events in the database, the sampling config decides whether
 * this install records them, and the uploader sends what is staged to the collector. Database,
 * config download and upload all run on one queue, in order.
 */
public class Monitoring {

    /**
     * Written only under the class lock in Builder.build, and read under the same lock in
     * getInstance.
     */
    private static Monitoring instance;

    private final Context context;
    /**
     * There is one daemon thread, so queued work never keeps the process alive and the tasks
     * submitted here run one at a time, in order.
     */
    private final ExecutorService queue = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "Monitoring");
            thread.setDaemon(true);
            return thread;
        }
    });
    private final MonitoringDatabase database;
    private final MonitoringRemoteConfig remoteConfig;
    private final MonitoringUploader uploader;

    private Monitoring(Context context, boolean debug) {
        this.context = context.getApplicationContext();
        this.database = new MonitoringDatabase(this.context);
        this.remoteConfig = new MonitoringRemoteConfig(this.context, debug);
        this.uploader = new MonitoringUploader(database, debug);
    }

    public static Builder init(Context context) {
        return new Builder(context);
    }

    /**
     * @throws IllegalStateException until init(context).build() has run.
     */
    public static synchronized Monitoring getInstance() {
        if (instance == null) {
            throw new IllegalStateException("Monitoring.init(context).build() must be called first");
        }
        return instance;
    }

    public MonitoringEventSender createSender(String name, String version, Map<String, String> params) {
        // Each sender gets the shared queue and database. The callback reads the sampling flag on
        // every check, so a config downloaded later also applies to senders that already exist.
        return new MonitoringEventSender(name, params, version, queue, context, database,
                new MonitoringEventSender.CheckEnableCallback() {
                    @Override
                    public boolean check() {
                        return remoteConfig.isMonitoringEnable();
                    }
                });
    }

    /**
     * On each start the sampling config is fetched again, and what earlier sessions kept is sent.
     */
    public static void onStart() {
        final Monitoring monitoring = getInstance();
        monitoring.queue.execute(new Runnable() {
            @Override
            public void run() {
                monitoring.remoteConfig.downloadConfig();
            }
        });
        monitoring.scheduleUpload();
    }

    /**
     * On each stop what the session kept is sent.
     */
    public static void onStop() {
        getInstance().scheduleUpload();
    }

    /**
     * Stages every kept event under a new upload number, sends what is staged, then compacts.
     */
    private void scheduleUpload() {
        queue.execute(new Runnable() {
            @Override
            public void run() {
                MonitoringDatabase.IntWrapper uploadNumber = MonitoringDatabase.IntWrapper.get(0);
                database.incrementLastUploadNumber(uploadNumber);
                // With no unstaged events the upload still runs and sends whatever is already
                // staged. A failed staging returns early, so neither the upload nor the vacuum
                // runs this time.
                if (database.getUnstagedEventCount() > 0 && !database.stageEventsForUpload(uploadNumber.value)) {
                    Logger.warn(Monitoring.this, "Could not stage events for upload");
                    return;
                }
                uploader.upload();
                database.vacuumIfRequired();
            }
        });
    }

    public static class Builder {
        private final Context context;
        private boolean debug;

        private Builder(Context context) {
            // Checked in the builder, so a null context fails as soon as init is called.
            if (context == null) {
                throw new IllegalArgumentException("Context can't be null");
            }
            this.context = context;
        }

        public Builder withDebug(boolean debug) {
            this.debug = debug;
            return this;
        }

        /**
         * The module is made once per process; later builds hand back the same one.
         */
        public Monitoring build() {
            // Locks Monitoring.class, the same monitor that the static synchronized getInstance
            // holds, so creating and reading the instance cannot interleave. The debug flag of any
            // later build is ignored.
            synchronized (Monitoring.class) {
                if (instance == null) {
                    instance = new Monitoring(context, debug);
                }
                return instance;
            }
        }
    }
}
