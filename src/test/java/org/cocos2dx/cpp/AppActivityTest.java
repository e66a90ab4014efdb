/*
 * Drives AppActivity through Robolectric and checks that CoreActivity hands the game its wrappers
 * and passes the Android lifecycle, configuration changes and activity results on to analytics,
 * ads, billing and sharing. Before each test Game.reset and Launch.next clear what an earlier test
 * left, so each test starts like a fresh launch. Game.answer, until, await and calls are the
 * tests' link to the game side.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;

import com.adjust.sdk.Adjust;
import com.android.vending.billing.BuyActivity;
import com.android.vending.billing.InAppBillingService;
import com.chartboost.sdk.Chartboost;
import com.eldatec.libs.jni.AdsManagerWrapper;
import com.eldatec.libs.jni.AnalyticsManagerWrapper;
import com.eldatec.libs.jni.BillingListenerWrapper;
import com.eldatec.libs.jni.AnalyticsManagerJNI;
import com.eldatec.libs.jni.CoreActivity;
import com.eldatec.libs.jni.HttpClientWrapper;
import com.eldatec.libs.jni.NetworkWrapper;
import com.eldatec.libs.jni.NotificationManagerWrapper;
import com.eldatec.libs.jni.NtpPoolWrapper;
import com.eldatec.libs.jni.RemoteConfigWrapper;
import com.eldatec.libs.jni.SecurityWrapper;
import com.eldatec.libs.jni.SharingManagerWrapper;
import com.eldatec.libs.jni.StoreKitManagerJNI;
import com.eldatec.libs.jni.SupportManagerWrapper;
import com.eldatec.libs.testing.Device;
import com.eldatec.libs.testing.Launch;
import com.localytics.android.LocalyticsSession;

import java.io.File;
import java.util.List;

import org.cocos2dx.cpp.game.Game;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {

    @Before
    public void setUp() throws Exception {
        Game.reset();
        Launch.next();
    }

    @Test
    public void androidCreatesItAndItsLifecycleReachesAnalyticsAndAds() {
        // Only create has run, so the checks below show the wrappers exist before start; the
        // analytics and ads sessions are also opened before start and resume.
        ActivityController<AppActivity> controller = Robolectric.buildActivity(AppActivity.class).create();
        assertTrue(CoreActivity.getAdsManager() instanceof AdsManagerWrapper);
        assertTrue(CoreActivity.getAnalyticsManager() instanceof AnalyticsManagerWrapper);
        assertTrue(CoreActivity.getHttpClient() instanceof HttpClientWrapper);
        assertTrue(CoreActivity.getNetwork() instanceof NetworkWrapper);
        assertTrue(CoreActivity.getNotificationManager() instanceof NotificationManagerWrapper);
        assertTrue(CoreActivity.getNtpPool() instanceof NtpPoolWrapper);
        assertTrue(CoreActivity.getRemoteConfig() instanceof RemoteConfigWrapper);
        assertTrue(CoreActivity.getSecurity() instanceof SecurityWrapper);
        assertTrue(CoreActivity.getSharingManager() instanceof SharingManagerWrapper);
        assertTrue(CoreActivity.getStoreKitManager() instanceof BillingListenerWrapper);
        assertTrue(CoreActivity.getSupportManager() instanceof SupportManagerWrapper);

        // The game starts analytics and ads, as it does once its engine runs.
        CoreActivity.getAnalyticsManager().startSession("flurry-id", "adjust-token");
        CoreActivity.getRemoteConfig().startSession("campaign");
        Game.answer("getEnabled", true);
        Game.answer("getChartboostId", "cb-app");
        Game.answer("getChartboostSignature", "cb-sig");
        Game.answer("getInterstitialProviders", new String[]{"chartboost"});
        CoreActivity.getAdsManager().startSession(false);
        // The condition is never true, so this call only waits out its limit of 100 and lets
        // background work proceed.
        Game.until(() -> false, 100);

        controller.start().resume();
        CoreActivity.getAnalyticsManager().sendEvent("InFront");
        // The event has to reach LocalyticsSession within a limit of 10000 once the activity is
        // resumed.
        assertTrue(Game.until(() -> !LocalyticsSession.getEvents("InFront").isEmpty(), 10000));
        assertTrue(Adjust.isResumed());
        controller.pause();
        assertFalse(Adjust.isResumed());
        controller.stop();
        CoreActivity.getAnalyticsManager().sendEvent("WhileStopped");
        Game.until(() -> false, 100);
        // After stop, an event sent during the wait is expected not to be recorded.
        assertTrue(LocalyticsSession.getEvents("WhileStopped").isEmpty());
        controller.get().onBackPressed();
        controller.destroy();
        // The list is matched exactly, in order and with start twice, so any extra, missing or
        // reordered Chartboost call fails the test.
        assertEquals(List.of("create", "start", "start", "resume", "pause", "stop", "back", "destroy"), Chartboost.lifecycle());
    }

    @Test
    public void aTurnOfTheDeviceKeepsTheActivityAndTheGamesSessions() {
        ActivityController<AppActivity> controller = Robolectric.buildActivity(AppActivity.class).setup();
        AppActivity activity = controller.get();
        AnalyticsManagerJNI analytics = CoreActivity.getAnalyticsManager();
        Object notifications = CoreActivity.getNotificationManager();
        analytics.startSession("flurry-id", "adjust-token");

        // Robolectric keeps the same activity on configurationChange only when the activity
        // declares that it handles the change; otherwise it recreates the activity and the
        // assertSame below fails.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();

        assertSame(activity, controller.get());
        // The managers are the same objects, so the sessions opened before the turn still work, as
        // the event below shows.
        assertSame(analytics, CoreActivity.getAnalyticsManager());
        assertSame(notifications, CoreActivity.getNotificationManager());
        CoreActivity.getAnalyticsManager().sendEvent("AfterTurn");
        assertTrue(Game.until(() -> !LocalyticsSession.getEvents("AfterTurn").isEmpty(), 10000));
    }

    @Test
    public void activityResultReachesBillingAndSharing() {
        Activity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        // The offer and the store binding are set up before the session starts, and the wait below
        // needs both the session started and billing reported available.
        InAppBillingService.reset();
        InAppBillingService.offer("coins", "inapp", "Coins", 990000, "USD");
        Device.installPlayStore(activity);
        CoreActivity.getAnalyticsManager().startSession("flurry-id", "adjust-token");
        StoreKitManagerJNI billing = CoreActivity.getStoreKitManager();
        billing.registerProduct("coins", true);
        billing.startSession("player-1", false);
        assertTrue(Game.until(() -> billing.isStarted()
                && ((BillingListenerWrapper) billing).getBillingManager().checkIfBillingIsAvailable(), 10000));

        billing.requestPurchase("coins", "shop");
        // The purchase starts a screen for result; the test builds that BuyActivity from the same
        // intent, takes the result it set and hands it back to the app as Android would.
        ShadowActivity.IntentForResult buy = shadowOf(activity).getNextStartedActivityForResult();
        ShadowActivity screen = shadowOf(Robolectric.buildActivity(BuyActivity.class, buy.intent).create().get());
        shadowOf(activity).receiveResult(buy.intent, screen.getResultCode(), screen.getResultIntent());
        assertEquals("Purchase failed (unknown reason).", Game.await("notifyPurchaseFailure").arg(0));

        CoreActivity.getSharingManager().shareLinkOnFacebook(7, "My castle", "", "https://game.example/c/7", "");
        ShadowActivity.IntentForResult share = shadowOf(activity).getNextStartedActivityForResult();
        // Answers the share screen with success and a post id, as the Facebook dialog would.
        shadowOf(activity).receiveResult(share.intent, Activity.RESULT_OK,
                new Intent().putExtra(com.facebook.share.widget.ShareDialog.EXTRA_POST_ID, "42"));
        // Index 1 needs at least two notifySharingResults calls; the check reads the second
        // argument of the second one.
        assertEquals(1, Game.calls("notifySharingResults").get(1).arg(1));
    }

    @Test
    public void deviceFactsOfANormalScreen() {
        Robolectric.buildActivity(AppActivity.class).setup();
        assertTrue(CoreActivity.getCacheDirectory().endsWith(File.separator));
        // The cache path is the application's cache directory with a trailing separator, so a file
        // name can be appended directly.
        assertEquals(RuntimeEnvironment.getApplication().getCacheDir().getAbsolutePath() + File.separator, CoreActivity.getCacheDirectory());
        assertEquals(Build.MODEL, CoreActivity.getDeviceModel());
        // The year is passed as the message, so a failure shows its value.
        assertTrue(String.valueOf(CoreActivity.getDeviceYear()), CoreActivity.getDeviceYear() >= 2008);
        assertFalse(CoreActivity.isTablet());
    }

    @Test
    @Config(qualifiers = "large")
    public void largeScreenIsATablet() {
        Robolectric.buildActivity(AppActivity.class).setup();
        assertTrue(CoreActivity.isTablet());
    }
}
