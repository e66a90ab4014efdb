/*
 * Base game activity that creates one wrapper per platform service in onCreate and keeps each in a
 * static field. Native code reaches the wrappers through the static getters, and these return null
 * until onCreate has run. Subclasses supply the notification config, the billing public key and
 * the debug flag. Lifecycle events and activity results are forwarded to the wrappers that use
 * them.
 */
package com.eldatec.libs.jni;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;

import com.facebook.device.yearclass.YearClass;
import com.eldatec.libs.jni.logger.Logger;
import com.eldatec.libs.notifications.NotificationConfig;

import java.io.File;

import org.cocos2dx.cpp.jni.AdsManagerJNI;
import org.cocos2dx.cpp.jni.NtpPoolJNI;
import org.cocos2dx.cpp.jni.SharingManagerJNI;
import org.cocos2dx.lib.Cocos2dxActivity;

public abstract class CoreActivity extends Cocos2dxActivity {

    /**
     * Set in onCreate; context holds the application context, while activity holds this activity.
     */
    protected static Activity activity;
    protected static Context context;

    protected static AdsManagerWrapper adsManagerWrapper;
    protected static AnalyticsManagerWrapper analyticsManagerWrapper;
    protected static BillingListenerWrapper billingListenerWrapper;
    protected static HttpClientWrapper httpClientWrapper;
    protected static NotificationManagerWrapper notificationManagerWrapper;
    protected static NetworkWrapper networkWrapper;
    protected static NtpPoolWrapper ntpPoolWrapper;
    protected static RemoteConfigWrapper remoteConfigWrapper;
    protected static SecurityWrapper securityWrapper;
    protected static SharingManagerWrapper sharingManagerWrapper;
    protected static SupportManagerWrapper supportManagerWrapper;

    public static AdsManagerJNI getAdsManager() {
    	return adsManagerWrapper;
    }

    public static AnalyticsManagerJNI getAnalyticsManager() {
    	return analyticsManagerWrapper;
    }

    /**
     * Ensures a trailing separator so callers can append a file name: a cache path without one
     * gets the separator added, and a path that already has one is left as is.
     */
    public static String getCacheDirectory() {
        String dir = context.getCacheDir().getAbsolutePath();
        if (!dir.endsWith(File.separator)) {
            dir = dir + File.separator;
        }
        return dir;
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    /**
     * Any exception from the year lookup, a missing context included, yields -1 instead of a year.
     */
    public static int getDeviceYear() {
        try
        {
            return YearClass.get(context);
        }
        catch (Exception e)
        {
            return -1;
        }
    }

    public static HttpClientJNI getHttpClient() {
        return httpClientWrapper;
    }

    public static NetworkJNI getNetwork() {
        return networkWrapper;
    }

    public static NotificationManagerJNI getNotificationManager() {
        return notificationManagerWrapper;
    }

    public static NtpPoolJNI getNtpPool() {
        return ntpPoolWrapper;
    }

    public static RemoteConfigJNI getRemoteConfig() {
        return remoteConfigWrapper;
    }

    public static SecurityJNI getSecurity() {
        return securityWrapper;
    }

    public static SharingManagerJNI getSharingManager() {
        return sharingManagerWrapper;
    }

    public static SupportManagerJNI getSupportManager() {
        return supportManagerWrapper;
    }

    public static StoreKitManagerJNI getStoreKitManager() {
    	return billingListenerWrapper;
    }

    public static boolean isTablet() {
		// Keeps only the screen size bits. Large and extra-large count as tablets; small, normal
		// and undefined do not.
		int layout = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		return (layout == Configuration.SCREENLAYOUT_SIZE_LARGE) ||
							(layout == Configuration.SCREENLAYOUT_SIZE_XLARGE);
    }

    protected abstract NotificationConfig getNotificationConfig();

    protected abstract String getPublicKey();

    protected abstract boolean isDebugMode();

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both wrappers receive every result, whatever its request code.
        billingListenerWrapper.handleActivityResult(requestCode, resultCode, data);
        sharingManagerWrapper.handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        adsManagerWrapper.onActivityBackPressed();
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        activity = this;
        context = getApplicationContext();


        // Analytics comes first because remote config, billing, notifications, ads and support
        // take it. Remote config and billing must likewise exist before the wrappers that are
        // given them.
        analyticsManagerWrapper = new AnalyticsManagerWrapper(this, isDebugMode());
        remoteConfigWrapper = new RemoteConfigWrapper(this, analyticsManagerWrapper, isDebugMode());
        // Billing is not started here; it waits for a session or data request from native code.
        billingListenerWrapper = new BillingListenerWrapper(this, analyticsManagerWrapper, getPublicKey(), isDebugMode());
        securityWrapper = new SecurityWrapper(this);
        networkWrapper = new NetworkWrapper(this);
        ntpPoolWrapper = new NtpPoolWrapper(this);
        notificationManagerWrapper = new NotificationManagerWrapper(this, getNotificationConfig(), analyticsManagerWrapper, remoteConfigWrapper, isDebugMode());
        adsManagerWrapper = new AdsManagerWrapper(this, analyticsManagerWrapper, remoteConfigWrapper);
        sharingManagerWrapper = new SharingManagerWrapper(this);
        supportManagerWrapper = new SupportManagerWrapper(this, remoteConfigWrapper, analyticsManagerWrapper, billingListenerWrapper);
        httpClientWrapper = new HttpClientWrapper(this);

        Logger.info("Created framework wrappers.");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        adsManagerWrapper.onActivityDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pause, resume, start and stop each run the base class first, then analytics, then ads.
        analyticsManagerWrapper.onActivityPause();
        adsManagerWrapper.onActivityPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        analyticsManagerWrapper.onActivityResume();
        adsManagerWrapper.onActivityResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        analyticsManagerWrapper.onActivityStart();
        adsManagerWrapper.onActivityStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        analyticsManagerWrapper.onActivityStop();
        adsManagerWrapper.onActivityStop();
    }
}
