/*
 * Drives push registration in two steps: it first gets a GCM token from Google, then sends that
 * token to the TFG server. Each step runs as a one-off GcmNetworkManager task. requestRegistration
 * checks the configuration and schedules whichever step is still outstanding.
 * GcmNetworkManagerService later runs the task and calls registerOnGoogle or registerOnTfg
 * according to its tag. A successful registerOnGoogle schedules the TFG step itself, so one
 * requestRegistration call can carry the chain to the end. All methods share the one
 * NotificationState held by the process-wide instance, which is saved after each change.
 */
package com.eldatec.libs.notifications;

import android.content.Context;
import android.support.annotation.WorkerThread;
import android.text.TextUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.OneoffTask;
import com.google.android.gms.iid.InstanceID;
import com.eldatec.libs.core.Logger;

class GcmController {

    /**
     * The task tag is the only thing GcmNetworkManagerService uses to choose the step, so these
     * two values must stay distinct.
     */
    static final String TAG_REG_GOOGLE = "GCM:registerOnGoogle";
    static final String TAG_REG_TFG = "GCM:registerOnTfg";

    static GcmController instance;

    private final Context context;
    private final NotificationState state;
    private final InstanceID instanceID;

    private GcmController(Context context) {
        this.context = context.getApplicationContext();
        this.instanceID = InstanceID.getInstance(context);
        this.state = NotificationState.load(context);
    }

    /**
     * Synchronized so that concurrent first calls cannot create two controllers holding separate
     * state objects. Contexts passed on later calls are ignored.
     */
    static synchronized GcmController getInstance(Context context) {
        if (instance == null) {
            instance = new GcmController(context);
        }
        return instance;
    }

    private void requestRegistrationOnGoogle() {
        Logger.log(this, "Scheduling registration on Google");

        GcmNetworkManager gcmNetworkManager =
                GcmNetworkManager.getInstance(context);

        // Cancelling every pending task of the service first means a step still waiting from an
        // earlier request is dropped before the new one is queued.
        gcmNetworkManager.cancelAllTasks(GcmNetworkManagerService.class);

        OneoffTask task = new OneoffTask.Builder()
                .setService(GcmNetworkManagerService.class)
                .setRequiredNetwork(0)
                .setExecutionWindow(0, 3)
                .setTag(TAG_REG_GOOGLE)
                .build();

        gcmNetworkManager.schedule(task);
    }

    private void requestRegistrationOnTfg() {
        Logger.log(this, "Scheduling registration on TFG");

        GcmNetworkManager gcmNetworkManager =
                GcmNetworkManager.getInstance(context);

        gcmNetworkManager.cancelAllTasks(GcmNetworkManagerService.class);

        OneoffTask task = new OneoffTask.Builder()
                .setService(GcmNetworkManagerService.class)
                .setRequiredNetwork(0)
                .setExecutionWindow(0, 3)
                .setTag(TAG_REG_TFG)
                .setUpdateCurrent(true)
                .build();

        gcmNetworkManager.schedule(task);
    }

    /**
     * InstanceID.getToken blocks on network I/O, so this must run off the main thread. If getToken
     * throws, the stored token is left unchanged and false is returned, which makes the task
     * service ask for a reschedule.
     */
    @WorkerThread
    boolean registerOnGoogle() {
        Logger.log(this, "Registering on Google");

        try {
            String projectNumber = state.getConfig().getGcmProjectNumber();
            String gcmToken = instanceID.getToken(projectNumber, "GCM");

            state.setGcmToken(gcmToken);
            state.save();

        } catch (Exception e) {
            Logger.warn(this, "Couldn't register on GCM server", e);
            return false;
        }

        Logger.log(this, "Successfully registered on GCM server");
        // Chaining here starts the TFG step right after the token is saved, without waiting for
        // another requestRegistration call.
        requestRegistrationOnTfg();
        return true;
    }

    @WorkerThread
    boolean registerOnTfg() {
        Logger.log(this, "Registering on TFG");

        if (NotificationApi.registerTokenSync(state.getGcmToken(),
                state.getUserId(),
                state.getConfig().getGcmAppName(),
                context,
                state.isDebug())) {

            Logger.log(this, "Successfully registered on TFG server");
            // The current time is stored as the TFG registration time; requestRegistrationRenewal
            // resets it to 0.
            state.setRegisteredOnTfg(System.currentTimeMillis());
            state.save();
            return true;

        } else {
            Logger.warn(this, "Couldn't register on TFG server");
            return false;
        }
    }

    /**
     * Each failed precondition logs and returns without scheduling anything. After the checks, at
     * most one step is scheduled per call. For example, with a token already stored but no TFG
     * registration recorded, only the TFG task is queued.
     */
    void requestRegistration() {
        NotificationConfig config = state.getConfig();

        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context)
                != ConnectionResult.SUCCESS) {

            Logger.warn(this, "Cannot activate push messages: Google Play Services unavailable");
            return;
        }

        if (TextUtils.isEmpty(config.getGcmProjectNumber())) {
            Logger.warn(this, "Cannot activate push messages: no project number specified");
            return;
        }

        if (TextUtils.isEmpty(state.getUserId())) {
            Logger.warn(this, "Cannot activate push messages: no user ID specified");
            return;
        }

        if (TextUtils.isEmpty(config.getGcmAppName())) {
            Logger.warn(this, "Cannot activate push messages: no app name specified");
            return;
        }

        if (state.isRegistered()) {
            Logger.warn(this, "No need to register");
            return;
        }

        if (!state.isRegisteredOnGoogle()) {
            requestRegistrationOnGoogle();
            return;
        }

        if (!state.isRegisteredOnTfg()) {
            requestRegistrationOnTfg();
            return;
        }
    }

    void requestRegistrationRenewal() {
        Logger.log(this, "Renewing registration");

        // Both stored results are cleared and saved before requestRegistration runs its checks
        // against them.
        state.setGcmToken(null);
        state.setRegisteredOnTfg(0);
        state.save();

        requestRegistration();
    }


}
