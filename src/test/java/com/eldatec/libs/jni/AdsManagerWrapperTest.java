/*
 * Robolectric tests of the ad bridge, driven by the answers that the fake game gives to its
 * getters. Setup resets the game, starts a new launch and an analytics session, and loads remote
 * config from a local loopback server. It then turns every ad flag on and lists Chartboost for
 * interstitials, with Chartboost and Vungle for videos. The ad network classes expose startedWith
 * and nextShow hooks. Results are read from the callbacks Game records and from ads:start
 * analytics events.
 */
package com.eldatec.libs.jni;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.adcolony.sdk.AdColony;
import com.chartboost.sdk.Chartboost;
import com.eldatec.libs.analytics.AnalyticsInfoRetriever;
import com.eldatec.libs.testing.Launch;
import com.eldatec.libs.testing.Loopback;
import com.localytics.android.LocalyticsSession;
import com.unity3d.ads.android.UnityAds;
import com.vungle.publisher.VunglePub;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.cocos2dx.cpp.game.Game;
import org.cocos2dx.lib.Cocos2dxActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdsManagerWrapperTest {
    /**
     * The body the loopback server returns. It is volatile because the server thread reads it
     * while a test replaces it before forcing an update.
     */
    private volatile String payload = "{}";
    private Activity activity;
    private AnalyticsManagerWrapper analytics;
    private RemoteConfigWrapper remoteConfig;
    /**
     * The event count after setup, so videoStarts sees only the events of this test.
     */
    private int eventsBefore;

    @Before
    public void setUp() throws Exception {
        Game.reset();
        Launch.next();
        activity = Robolectric.buildActivity(Cocos2dxActivity.class).setup().get();
        analytics = new AnalyticsManagerWrapper(activity, true);
        analytics.startSession("flurry-id", "adjust-token");
        Loopback.serve("rc-stag.remoteconfig.example", exchange -> Loopback.reply(exchange, 200, payload));
        remoteConfig = new RemoteConfigWrapper(activity, analytics, true);
        remoteConfig.startSession("campaign");
        // Waits for the first config callback, so the ads start against a loaded config.
        Game.await("notifySuccess");
        for (String getter : new String[]{"getEnabled", "getInterstitialEnabled", "getInterstitialEnabledOnFirstSession",
                "getVideoEnabled", "getVideoEnabledOnFirstSession"}) {
            Game.answer(getter, true);
        }
        Game.answer("getChartboostId", "cb-app");
        Game.answer("getChartboostSignature", "cb-sig");
        Game.answer("getInterstitialProviders", new String[]{"chartboost"});
        Game.answer("getVideoProviders", new String[]{"chartboost", "vungle"});
        eventsBefore = LocalyticsSession.getEvents().size();
    }

    private AdsManagerWrapper start(boolean payingUser) {
        AdsManagerWrapper ads = new AdsManagerWrapper(activity, analytics, remoteConfig);
        ads.startSession(payingUser);
        // Idling the main looper runs the work that startSession posted there, so its effects are
        // visible to the assertions.
        shadowOf(Looper.getMainLooper()).idle();
        return ads;
    }

    /** The providers whose videos started, from the analytics events of this test. */
    private List<String> videoStarts() {
        List<String> providers = new ArrayList<>();
        List<LocalyticsSession.Event> events = LocalyticsSession.getEvents();
        for (LocalyticsSession.Event event : events.subList(eventsBefore, events.size())) {
            if (event.name.equals("ads:start")) {
                // Providers appear here by their short attribute values, such as cb or vu.
                providers.add(event.attributes.get("provider"));
            }
        }
        return providers;
    }

    private static String last(String callback) {
        List<Game.Call> calls = Game.calls(callback);
        // Null when the callback never fired; otherwise the last call's arguments in
        // Arrays.toString form, such as [menu, false, true].
        return calls.isEmpty() ? null : Arrays.toString(calls.get(calls.size() - 1).args);
    }

    /**
     * Caches, checks and shows in one go, and asserts that the game heard of a view exactly when
     * the ad was reported available.
     */
    private static boolean showsInterstitial(AdsManagerWrapper ads) {
        int before = Game.calls("notifyInterstitialViewed").size();
        ads.cacheInterstitial("menu");
        boolean available = ads.isInterstitialAvailable("menu");
        ads.showInterstitial("menu");
        assertEquals(available, Game.calls("notifyInterstitialViewed").size() > before);
        return available;
    }

    @Test
    public void startSessionSetsUpTheListedNetworksWithTheGameIds() {
        Game.answer("getChartboostId", "cb-start");
        Game.answer("getUnityAdsAppId", "unity-start");
        Game.answer("getAdColonyAppId", "ac-start");
        Game.answer("getAdColonyZoneId", "zone-start");
        Game.answer("getAdColonyPayingUserZoneId", "xp-zone-start");
        Game.answer("getVungleAppId", "vungle-start");
        Game.answer("getVideoProviders", new String[]{"unityads", "adcolony"});
        start(false);
        // Chartboost starts with this test's id and the signature left over from setup, since only
        // the id was overridden.
        assertArrayEquals(new String[]{"cb-start", "cb-sig"}, Chartboost.startedWith());
        assertArrayEquals(new String[]{"unity-start"}, UnityAds.startedWith());
        // AdColony receives the app id, the regular zone and the paying-user zone together.
        assertArrayEquals(new String[]{"ac-start", "zone-start", "xp-zone-start"}, AdColony.startedWith());
        // Vungle is not in this test's provider list, so it must not have started with this test's
        // id.
        assertNotEquals("[vungle-start]", Arrays.toString(VunglePub.startedWith()));
    }

    @Test
    public void interstitialIsCachedShownAndClosedOrClicked() {
        AdsManagerWrapper ads = new AdsManagerWrapper(activity, analytics, remoteConfig);
        // Before startSession nothing is available, even for a known location.
        assertFalse(ads.isInterstitialAvailable("menu"));
        ads.startSession(false);
        shadowOf(Looper.getMainLooper()).idle();
        ads.cacheInterstitial("menu");
        assertTrue(ads.isInterstitialAvailable("menu"));
        ads.showInterstitial("menu");
        // A plain show reports false then true after the location; the click below reports true
        // then false.
        assertEquals("[menu, false, true]", last("notifyInterstitialViewed"));

        Chartboost.nextShow("click");
        ads.showInterstitial("menu");
        assertEquals("[menu, true, false]", last("notifyInterstitialViewed"));
        // Exactly two views: each show reports once.
        assertEquals(2, Game.calls("notifyInterstitialViewed").size());
    }

    @Test
    public void noAdsWhenDisabled() {
        // With the master switch off, both interstitials and videos are blocked.
        Game.answer("getEnabled", false);
        AdsManagerWrapper ads = start(false);
        assertFalse(showsInterstitial(ads));
        ads.cacheVideo("shop");
        assertFalse(ads.isVideoAvailable("shop"));
    }

    @Test
    public void firstSessionRuleHoldsBackInterstitialsOnly() {
        // The precondition that this launch is a first run, without which the rule would not
        // apply.
        assertTrue(AnalyticsInfoRetriever.isFirstRun(activity));
        Game.answer("getInterstitialEnabledOnFirstSession", false);
        AdsManagerWrapper ads = start(false);
        assertFalse(showsInterstitial(ads));
        // Videos stay available because only the first-session interstitial flag was turned off.
        assertTrue(ads.isVideoAvailable("shop"));
    }

    @Test
    public void payingUserGetsVideosButNoInterstitials() {
        AdsManagerWrapper ads = start(true);
        assertFalse(showsInterstitial(ads));
        assertTrue(ads.isVideoAvailable("shop"));
    }

    @Test
    public void purchaseBroadcastMakesThePlayerAPayingUser() {
        AdsManagerWrapper ads = start(false);
        assertTrue(showsInterstitial(ads));
        // The purchase action goes through the local broadcast manager, and idling delivers it
        // before the next check.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("com.eldatec.libs.billing.ACTION_PURCHASED"));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(showsInterstitial(ads));
    }

    @Test
    public void intervalRuleHoldsBackTheNextInterstitial() throws InterruptedException {
        // Sets a minimum gap of 60 seconds, so the second interstitial, shown milliseconds later,
        // must be refused.
        Game.answer("getMinInterstitialIntervalInSec", 60);
        AdsManagerWrapper ads = start(false);
        assertTrue(showsInterstitial(ads));
        Thread.sleep(5); // an elapsed time of 0 ms counts as "none shown yet"
        assertFalse(showsInterstitial(ads));
    }

    @Test
    public void rewardedVideoGoesThroughTheProvidersInOrder() {
        AdsManagerWrapper ads = start(false);
        ads.cacheVideo("shop");
        assertTrue(ads.isVideoAvailable("shop"));
        ads.showVideo("shop");
        assertEquals("[shop, true]", last("notifyVideoWatched"));
        // Chartboost is first in the video provider list, so it plays first.
        assertEquals(Arrays.asList("cb"), videoStarts());

        // Chartboost's video is used up: the next provider, Vungle, plays; skipped, it reports so.
        VunglePub.nextShow("skip");
        ads.showVideo("shop");
        assertEquals(Arrays.asList("cb", "vu"), videoStarts());
        assertEquals("[shop, false]", last("notifyVideoWatched"));
    }

    @Test
    public void videoThatCannotPlayOrASkippedUnityRewardGivesAFailure() {
        // Each pass rebuilds the ads with a single provider: Vungle fails to play, and Unity plays
        // and is then skipped.
        for (String provider : new String[]{"vungle", "unityads"}) {
            Game.answer("getVideoProviders", new String[]{provider});
            AdsManagerWrapper ads = start(false);
            VunglePub.nextShow("fail");
            UnityAds.nextShow("skip");
            ads.showVideo(provider);
            assertEquals("[" + provider + "]", last("notifyVideoFailed"));
        }
        // Only Unity reaches a start event, because Vungle fails before playback; neither pass
        // counts as watched.
        assertEquals(Arrays.asList("un"), videoStarts());
        assertEquals(0, Game.calls("notifyVideoWatched").size());
    }

    @Test
    public void remoteConfigUpdateRestartsTheAdsWithTheNewConfig() {
        AdsManagerWrapper ads = start(false);
        assertTrue(ads.isVideoAvailable("shop"));
        // The new config turns videos off and replaces Chartboost's credentials.
        payload = "{\"TFGAds\": {\"videosEnable\": false,"
                + " \"providersSetup\": {\"chartboost\": {\"appId\": \"cb-2\", \"signature\": \"sig-2\"}}}}";
        remoteConfig.forceUpdate();
        // Waits, with a bounded timeout, for the second success callback, which comes from the
        // forced update.
        Game.await("notifySuccess", 2, 10000);
        assertArrayEquals(new String[]{"cb-2", "sig-2"}, Chartboost.startedWith());
        // The ads restarted with the new config, so videos are no longer available.
        assertFalse(ads.isVideoAvailable("shop"));
    }
}
