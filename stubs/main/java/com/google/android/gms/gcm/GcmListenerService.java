package com.google.android.gms.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

/**
 * Stand-in for Google Play services' GcmListenerService (Play services are not available here):
 * the app's service that push messages come to. A message comes as an intent whose extras are the
 * message's data, with the sender under "from"; each one is handed to onMessageReceived on the
 * service's worker thread.
 */
public abstract class GcmListenerService extends IntentService {

    public GcmListenerService() {
        super("GcmListenerService");
    }

    /**
     * Only this callback here; the library also has onDeletedMessages, onMessageSent and
     * onSendError.
     */
    public void onMessageReceived(String from, Bundle data) {
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle data = intent.getExtras() == null ? new Bundle() : new Bundle(intent.getExtras());
        String from = data.getString("from");
        data.remove("from");
        onMessageReceived(from, data);
    }
}
