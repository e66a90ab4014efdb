package org.cocos2dx.cpp.notifications;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.abc.abc.R;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

/**
 * IntentService runs each request on a worker thread, which is why the blocking getToken call is
 * allowed here.
 */
public class PushNotificationRegisterService extends IntentService
{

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
            String senderId = getString(R.style.Base_Widget_AppCompat_Light_ActionBar_Solid);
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
        // TAG doubles as the local broadcast action. Listeners must register for
        // "PushNotificationRegister" and read the "token" extra.
        Intent intent = new Intent(TAG);
        intent.putExtra("token", token);

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

}
