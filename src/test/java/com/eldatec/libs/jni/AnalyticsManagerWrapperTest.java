/*
 * A single scenario test of the analytics bridge's session lifecycle. Events and header attributes
 * sent before startSession are queued and sent once it starts, and a one-time event goes out once.
 * Adjust tracking follows pause and resume, and after a stop new events wait for the next start.
 */
package com.eldatec.libs.jni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.adjust.sdk.Adjust;
import com.localytics.android.LocalyticsSession;

import java.util.Collections;
import java.util.List;

import org.cocos2dx.cpp.game.Game;
import org.cocos2dx.lib.Cocos2dxActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsManagerWrapperTest {

    private static void awaitSent(String name, int count) {
        // Polls the recorded events with a bounded wait; the name labels the failure.
        assertTrue(name, Game.until(() -> LocalyticsSession.getEvents(name).size() >= count, 10000));
    }

    @Test
    public void eventsWaitForTheSessionAndCarryTheHeader() {
        AnalyticsManagerWrapper analytics = new AnalyticsManagerWrapper(Robolectric.buildActivity(Cocos2dxActivity.class).setup().get(), true);
        analytics.sendEvent("LevelStart", Collections.singletonMap("level", "3"));
        analytics.mapAttribute("segment", "whales");

        analytics.startSession("flurry-id", "adjust-token");
        // The true flag given at construction leads to Adjust's sandbox environment.
        assertEquals("sandbox", Adjust.getEnvironment());
        assertTrue(Adjust.isResumed());
        // The activity started before the game configured analytics: the queue is sent now.
        awaitSent("LevelStart", 1);
        LocalyticsSession.Event event = LocalyticsSession.getEvents("LevelStart").get(0);
        assertEquals("3", event.attributes.get("level"));
        assertEquals("whales", event.header.get("segment"));

        analytics.sendOneTimeEvent("TutorialDone");
        analytics.sendOneTimeEvent("TutorialDone");
        // Marker is sent after the repeated event, so once it arrives the repeats have had their
        // chance to arrive as well.
        analytics.sendEvent("Marker");
        awaitSent("Marker", 1);
        assertEquals(1, LocalyticsSession.getEvents("TutorialDone").size());

        analytics.trackEvent("purchase-token");
        // trackEvent hands the token to Adjust, where it is the latest tracked event.
        assertEquals("purchase-token", Adjust.getTrackedEvents().get(Adjust.getTrackedEvents().size() - 1));

        analytics.onActivityPause();
        assertFalse(Adjust.isResumed());
        analytics.onActivityResume();
        assertTrue(Adjust.isResumed());

        // Stopped, the session is closed and events wait for the next start.
        analytics.onActivityStop();
        analytics.sendEvent("WhileAway");
        // A short fixed wait gives a wrongly sent event time to appear before asserting that none
        // did.
        Game.until(() -> false, 100);
        assertTrue(LocalyticsSession.getEvents("WhileAway").isEmpty());
        analytics.onActivityStart();
        awaitSent("WhileAway", 1);
    }
}
