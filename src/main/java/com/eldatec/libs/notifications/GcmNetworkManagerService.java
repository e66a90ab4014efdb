/*
 * Runs the registration tasks that GcmController schedules, choosing the step by task tag and
 * mapping its boolean result onto the scheduler's result codes.
 */
package com.eldatec.libs.notifications;

import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.GcmTaskService;
import com.google.android.gms.gcm.TaskParams;
import com.eldatec.libs.core.Logger;

public class GcmNetworkManagerService extends GcmTaskService {
    @Override
    public int onRunTask(TaskParams taskParams) {
        Logger.log(this, "Running task: tag=%s", taskParams.getTag());

        GcmController controller = GcmController.getInstance(this);
        // A false result maps to RESULT_RESCHEDULE, so GcmNetworkManager retries the same step
        // later. An unrecognised tag returns RESULT_FAILURE, which is not retried.
        switch(taskParams.getTag()) {
            case GcmController.TAG_REG_GOOGLE:
                return controller.registerOnGoogle() ? GcmNetworkManager.RESULT_SUCCESS : GcmNetworkManager.RESULT_RESCHEDULE;

            case GcmController.TAG_REG_TFG:
                return controller.registerOnTfg() ? GcmNetworkManager.RESULT_SUCCESS : GcmNetworkManager.RESULT_RESCHEDULE;
        }

        // tag unknown
        return GcmNetworkManager.RESULT_FAILURE;
    }
}
