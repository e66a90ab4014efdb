/*
 * Tests the remote config bridge. Keys are mapped with default values, startSession pushes those
 * defaults to the game at once, and it then fetches the config from a local server. Fetched values
 * are stored, and after the fetch every mapped key is pushed again. The server records every
 * request URI and answers with whatever status and payload the test sets. Other tests cover the
 * update interval, forceUpdate, A/B test entries and how they reach analytics, wrong value types,
 * server errors and the release build's pinned path.
 */
package com.eldatec.libs.jni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.eldatec.libs.testing.Loopback;
import com.localytics.android.LocalyticsSession;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.cocos2dx.cpp.game.Game;
import org.cocos2dx.lib.Cocos2dxActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RemoteConfigWrapperTest {
    private final List<String> requests = new CopyOnWriteArrayList<>();
    /**
     * Both fields are volatile because the handler thread reads them on each request, so a test
     * sets them before starting a session.
     */
    private volatile int status = 200;
    /**
     * "unmapped" has no mapping, and no notify call is ever checked for it.
     */
    private volatile String payload = "{\"coins\": 50, \"speed\": 2.5, \"unmapped\": 1}";
    private Activity activity;
    private List<LocalyticsSession.Event> attributionsBefore;
    private AnalyticsManagerWrapper analytics;

    @Before
    public void setUp() throws Exception {
        Game.reset();
        // Recorded analytics events outlast a single test, so a snapshot is taken here and
        // attributions() subtracts it.
        attributionsBefore = LocalyticsSession.getEvents("ABTestAttribution");
        activity = Robolectric.buildActivity(Cocos2dxActivity.class).setup().get();
        analytics = new AnalyticsManagerWrapper(activity, true);
        analytics.startSession("flurry-id", "adjust-token");
        for (String host : new String[]{"rc-stag.remoteconfig.example", "rc.remoteconfig.example"}) {
            Loopback.serve(host, exchange -> {
                requests.add(exchange.getRequestURI().toString());
                Loopback.reply(exchange, status, payload);
            });
        }
    }

    /**
     * The defaults here are coins 10, speed 1.0 and bonus true. bonus never appears in a payload,
     * so it always keeps its default.
     */
    private RemoteConfigWrapper mapped(boolean debug) {
        RemoteConfigWrapper config = new RemoteConfigWrapper(activity, analytics, debug);
        config.mapInteger("coins", 10);
        config.mapFloat("speed", 1.0f);
        config.mapBoolean("bonus", true);
        return config;
    }

    /**
     * Returns the value from the last notifyUpdatedKey call for the key, or null if the key was
     * never pushed.
     */
    private static Object lastValue(String key) {
        Object value = null;
        for (Game.Call call : Game.calls("notifyUpdatedKey")) {
            if (call.arg(0).equals(key)) {
                value = call.arg(1);
            }
        }
        return value;
    }

    @Test
    public void sessionFetchesStoresAndPushesEachMappedKey() {
        RemoteConfigWrapper config = mapped(true);
        config.startSession("campaign");
        // The three defaults are pushed before the fetch finishes.
        assertEquals(3, Game.calls("notifyUpdatedKey").size());
        assertEquals(10, lastValue("coins"));

        Game.await("notifySuccess");
        assertEquals(1, requests.size());
        assertTrue(requests.get(0), requests.get(0).startsWith("/config?bundle_id=com.fungames.blockcraft&platform=android"));
        // Six calls: three defaults, then three after the fetch. bonus is pushed again with its
        // default because the payload lacks it.
        assertEquals(6, Game.calls("notifyUpdatedKey").size());
        assertEquals(50, lastValue("coins"));
        assertEquals(2.5f, lastValue("speed"));
        assertEquals(true, lastValue("bonus"));

        // A new start inside the update interval fetches nothing and serves the stored values.
        Game.reset();
        mapped(true).startSession("campaign");
        Game.await("notifySuccess");
        assertEquals(1, requests.size());
        assertEquals(50, lastValue("coins"));

        // forceUpdate ignores the update interval and fetches again.
        config.forceUpdate();
        Game.await("notifySuccess", 2, 10000);
        assertEquals(2, requests.size());
    }

    @Test
    public void abTestsOfTheConfigAreJoinedAndTracked() {
        payload = "{\"TFGABTests\": {\"tests\": [{\"name\": \"shop\", \"version\": 2, \"group\": \"B\"},"
                + " {\"name\": \"quiet\", \"version\": 1, \"state\": \"noanalytics\"}]}}";
        RemoteConfigWrapper config = mapped(true);
        config.startSession("campaign");
        Game.await("notifySuccess");
        // Only "shop" is attributed, because "quiet" has the state noanalytics.
        assertEquals(1, attributions().size());
        assertEquals("shop", attributions().get(0).attributes.get("name"));
        assertEquals("2", attributions().get(0).attributes.get("version"));
        assertEquals("B", attributions().get(0).attributes.get("group"));

        analytics.onActivityStart();
        analytics.sendEvent("AfterJoin");
        assertTrue(Game.until(() -> !LocalyticsSession.getEvents("AfterJoin").isEmpty(), 10000));
        // Later events carry a header for each tracked test, in the form version#group, here
        // "2#B". Tests in the noanalytics state are left out.
        assertEquals("2#B", LocalyticsSession.getEvents("AfterJoin").get(0).header.get("shop"));
        assertFalse(LocalyticsSession.getEvents("AfterJoin").get(0).header.containsKey("quiet"));

        config.forceUpdate();
        Game.await("notifySuccess", 2, 10000);
        // The next request names every known test with its version, as abt[name]=version. No new
        // attribution is sent for a test that is already joined.
        assertTrue(requests.get(1), requests.get(1).contains("&abt[shop]=2") && requests.get(1).contains("&abt[quiet]=1"));
        assertEquals(1, attributions().size());
    }

    private List<LocalyticsSession.Event> attributions() {
        List<LocalyticsSession.Event> result = LocalyticsSession.getEvents("ABTestAttribution");
        result.removeAll(attributionsBefore);
        return result;
    }

    @Test
    public void valueOfTheWrongTypeKeepsTheDefault() {
        // A string for an integer key keeps the default 10, while the whole number 3 is accepted
        // for the float key as 3.0.
        payload = "{\"coins\": \"lots\", \"speed\": 3}";
        mapped(true).startSession("campaign");
        Game.await("notifySuccess");
        assertEquals(10, lastValue("coins"));
        assertEquals(3.0f, lastValue("speed"));
    }

    @Test
    public void serverErrorGivesFailure() {
        // A 500 reply counts as a failure, and the values stay at their defaults.
        status = 500;
        mapped(true).startSession("campaign");
        Game.await("notifyFailure");
        assertEquals(1, requests.size());
        assertEquals(10, lastValue("coins"));
    }

    @Test
    public void pinnedPathRefusesTheStandIn() {
        // In a release build no request reaches the local server at all.
        mapped(false).startSession("campaign");
        Game.await("notifyFailure");
        assertEquals(0, requests.size());
    }
}
