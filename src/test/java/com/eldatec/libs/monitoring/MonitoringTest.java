/*
 * Checks that events from remote-config fetches are kept in the monitoring library's SQLite table,
 * sent as UDP datagrams at the next session start, and then deleted so they are never sent twice.
 * The settings reply turns monitoring on for this app. A local UDP collector records each datagram
 * as UTF-8 text, and uploaded counts the lines that name an event.
 */
package com.eldatec.libs.monitoring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import com.eldatec.libs.jni.AnalyticsManagerWrapper;
import com.eldatec.libs.jni.RemoteConfigWrapper;
import com.eldatec.libs.testing.Launch;
import com.eldatec.libs.testing.Loopback;

import java.net.DatagramSocket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.cocos2dx.cpp.game.Game;
import org.cocos2dx.lib.Cocos2dxActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MonitoringTest {
    private final List<String> received = new CopyOnWriteArrayList<>();

    /** A stand-in of the collector: keeps each datagram that reaches collector.example:30666. */
    private DatagramSocket startCollector() throws Exception {
        // Every datagram received is kept as text. The socket is closed by the test's
        // try-with-resources.
        return Loopback.udp(30666, datagram -> {
            received.add(new String(datagram, StandardCharsets.UTF_8));
            return null;
        });
    }

    private static long keptEvents(Activity activity) {
        // The database is opened read-only on each call, so every poll counts the rows committed
        // so far.
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(activity.getDatabasePath("13ji1hr1ur91_com.eldatec.libs.monitoring.database").getPath(),
                null, SQLiteDatabase.OPEN_READONLY)) {
            return DatabaseUtils.queryNumEntries(db, "events");
        }
    }

    private long uploaded(String eventName) {
        // A datagram can carry several events, one per line, so lines are counted across all
        // datagrams by their "n" field.
        return received.stream().flatMap(blob -> blob.lines()).filter(line -> line.contains("\"n\":\"" + eventName + "\"")).count();
    }

    @Test
    public void eventsOfAConfigFetchReachTheCollector() throws Exception {
        // Starts a new launch so that library singletons from earlier tests do not carry over.
        Launch.next();
        Loopback.serve("settings.example", exchange -> Loopback.reply(exchange, 200, "{\"global\": 0, \"com.fungames.blockcraft\": 100}"));
        Loopback.serve("rc-stag.remoteconfig.example", exchange -> Loopback.reply(exchange, 200, "{\"coins\": 50}"));
        Activity activity = Robolectric.buildActivity(Cocos2dxActivity.class).setup().get();
        AnalyticsManagerWrapper analytics = new AnalyticsManagerWrapper(activity, true);
        analytics.startSession("flurry-id", "adjust-token");

        try (DatagramSocket collector = startCollector()) {
            RemoteConfigWrapper config = new RemoteConfigWrapper(activity, analytics, true);
            config.startSession("campaign");
            Game.await("notifySuccess");
            // The sampling config of the stand-in settings server turns monitoring on for this app.
            assertTrue(Game.until(() -> PreferenceManager.getDefaultSharedPreferences(activity)
                    .getBoolean("rk3mor23jrk32o04_MONITORING_REMOTE_CONFIG_MONITORING_ENABLE", false), 10000));

            // A second fetch, whose events the next session start should upload.
            config.forceUpdate();
            // Waits for the second notifySuccess, up to 10 seconds.
            Game.await("notifySuccess", 2, 10000);
            assertTrue(Game.until(() -> keptEvents(activity) >= 1, 10000));
            // The next session's start sends what was kept; what was sent is not sent again.
            config.startSession("campaign");
            assertTrue(Game.until(() -> uploaded("RemoteConfig.Download.Success") >= 1, 10000));
            assertTrue(Game.until(() -> keptEvents(activity) == 0, 10000));
            long first = uploaded("RemoteConfig.Download.Success");
            config.startSession("campaign");
            // Waits a fixed 500 ms so that any repeat upload would have arrived before the count
            // is compared.
            Game.until(() -> false, 500);
            assertEquals(first, uploaded("RemoteConfig.Download.Success"));
            // The first datagram names this app's id in its "au" field.
            assertTrue(received.get(0).contains("\"au\":\"com.fungames.blockcraft\""));
        }
    }
}
