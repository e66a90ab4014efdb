/*
 * Fetches a GCM registration token on the IntentService worker thread. It publishes the token as a
 * local broadcast whose action is TAG, with the token stored under the "token" extra. If any
 * exception is thrown while reading the sender id or requesting the token, it is logged and no
 * broadcast is sent.
 */
package org.cocos2dx.cpp.notifications;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.eldatec.libs.notifications.NotificationConfig;
import com.eldatec.libs.remoteconfig.RemoteConfig;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

public class PushNotificationRegisterService extends IntentService
{

    /**
     * TAG names the worker thread and is also the broadcast action that receivers must filter on.
     */
    public static final String TAG = "PushNotificationRegister";

    public PushNotificationRegisterService()
    {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        try
        {
            InstanceID instanceID = InstanceID.getInstance(this);
            // The sender id is the GCM project number of the notification config, as the game configured it.
            String senderId = RemoteConfig.getInstance().<NotificationConfig>getData(NotificationConfig.CONFIG_TAG).getGcmProjectNumber();
            // getToken blocks on the network, which is why it runs in onHandleIntent and not on
            // the main thread.
            String token = instanceID.getToken(senderId, GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
            forwardTokenToRegister(token);
        }

        catch (Exception e)
        {
            Log.w("cocos-craft", "Failed to obtain GCM Registration token.", e);
        }
    }

    protected void forwardTokenToRegister(String token)
    {
        Intent intent = new Intent(TAG);
        intent.putExtra("token", token);

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

}
