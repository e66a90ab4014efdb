/*
 * Tests the NTP bridge. requestTime returns a request id, tries each host in turn and reports
 * through onRequestFinished with that id, a success flag and the clock offset in milliseconds. A
 * local UDP responder answers with a clock 90 seconds ahead of the device's clock, so a correct
 * offset comes out near 90000.
 */
package com.eldatec.libs.jni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.eldatec.libs.testing.Loopback;

import java.io.IOException;
import java.net.DatagramSocket;
import java.util.Arrays;

import org.cocos2dx.cpp.game.Game;
import org.cocos2dx.lib.Cocos2dxActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystem;

@RunWith(RobolectricTestRunner.class)
public class NtpPoolWrapperTest {
    private static final long SERVER_AHEAD_MS = 90_000;

    private NtpPoolWrapper ntp;

    @Before
    public void setUp() {
        Game.reset();
        ntp = new NtpPoolWrapper(Robolectric.buildActivity(Cocos2dxActivity.class).setup().get());
    }

    /**
     * A stand-in NTP server on loopback port 123 whose clock runs SERVER_AHEAD_MS ahead of the
     * device's (Robolectric's) clock.
     */
    private static DatagramSocket startNtpServer() throws IOException {
        // Listens on port 123, the standard NTP port, where the client sends its query.
        return Loopback.udp(123, request -> {
            // 48 bytes is the size of an NTP header without extensions.
            byte[] reply = Arrays.copyOf(request, 48);
            long now = ShadowSystem.currentTimeMillis() + SERVER_AHEAD_MS;
            // Copies the client's transmit timestamp into the reply's originate field, which a
            // client uses to match a reply to its query.
            System.arraycopy(request, 40, reply, 24, 8);
            // Leap indicator 0, version 3 and mode 4, meaning a server reply. The next byte sets
            // stratum 2.
            reply[0] = (byte) ((3 << 3) | 4);
            reply[1] = 2;
            // The receive and transmit times are identical, so the server adds no processing delay
            // to the offset.
            writeTime(reply, 32, now);
            writeTime(reply, 40, now);
            return reply;
        });
    }

    private static void writeTime(byte[] buffer, int offset, long millis) {
        // Adds 2208988800, the seconds between NTP's 1900 era start and the Unix epoch. The
        // fraction is in units of 1/2^32 of a second, so 250 ms becomes 0x40000000.
        long seconds = millis / 1000 + 2208988800L;
        long fraction = (millis % 1000) * 0x100000000L / 1000;
        // Writes big-endian: each round stores the low byte at the highest remaining index and
        // then shifts right.
        for (int i = 3; i >= 0; i--) {
            buffer[offset + i] = (byte) seconds;
            seconds >>= 8;
            buffer[offset + 4 + i] = (byte) fraction;
            fraction >>= 8;
        }
    }

    @Test
    public void serversAreTriedInTurnAndTheOffsetComesBack() throws Exception {
        try (DatagramSocket server = startNtpServer()) {
            String id = ntp.requestTime(new String[]{"dead.invalid", "127.0.0.1"});
            Game.Call call = Game.await("onRequestFinished");
            assertEquals(id, call.arg(0));
            assertEquals(true, call.arg(1));
            long offset = (Long) call.arg(2);
            assertTrue("offset " + offset, Math.abs(offset - SERVER_AHEAD_MS) < 1000);
        }
    }

    @Test
    public void deadServersGiveFailure() {
        // With no responder running, both hosts fail, and the bridge reports false with an offset
        // of 0.
        String id = ntp.requestTime(new String[]{"dead.invalid", "127.0.0.1"});
        Game.Call call = Game.await("onRequestFinished");
        assertEquals(id, call.arg(0));
        assertEquals(false, call.arg(1));
        assertEquals(0L, call.arg(2));
        // Ids are decimal strings that go up by one per request, even for an empty host list.
        assertEquals(Integer.parseInt(id) + 1, Integer.parseInt(ntp.requestTime(new String[0])));
    }
}
