/*
 * Makes a bind to the billing service resolve under Robolectric. installPlayStore tells the
 * application's shadow that an intent with the billing bind action and store package connects to
 * an InAppBillingService that Robolectric builds, and hands back the binder that service's onBind
 * returns; it has to run before the code binds.
 */
package com.eldatec.libs.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;

import com.android.vending.billing.IInAppBillingService;
import com.android.vending.billing.InAppBillingService;

import org.robolectric.Robolectric;

/**
 * What the device has installed, as Android would answer it under Robolectric.
 */
public final class Device {
    private Device() {
    }

    /** The Play Store is on the device: its billing service (the stand-in) answers the bind. */
    public static void installPlayStore(Activity activity) {
        Intent bind = new Intent(IInAppBillingService.BIND_ACTION).setPackage(IInAppBillingService.STORE_PACKAGE);
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(IInAppBillingService.STORE_PACKAGE, InAppBillingService.class.getName()),
                Robolectric.setupService(InAppBillingService.class).onBind(bind));
    }
}
