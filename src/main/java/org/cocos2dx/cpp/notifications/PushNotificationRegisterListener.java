/*
 * Whenever the instance ID token is refreshed, starts PushNotificationRegisterService to fetch the
 * new token and broadcast it inside the app.
 */
package org.cocos2dx.cpp.notifications;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;

public class PushNotificationRegisterListener extends InstanceIDListenerService
{

    @Override
    public void onTokenRefresh()
    {
        Intent intent = new Intent(this, PushNotificationRegisterService.class);
        startService(intent);
    }

}
