/*
 * requestTime sends one client packet, reads the reply into the same buffer, checks it, and
 * derives the offset between the device clock and the server's. The three fields then hold that
 * result for the getters. writeTimeStamp and readTimeStamp convert between NTP's
 * seconds-and-fraction form and milliseconds since 1970, and they round-trip exactly, so the
 * echoed originate time can be compared for equality.
 */
package com.eldatec.libs.jni.ntp;

import android.os.SystemClock;

import com.eldatec.libs.jni.logger.Logger;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * A simple SNTP client (RFC 4330): one request over UDP, and the clock offset that the reply gives.
 */
public class SntpClient {
    private static final int NTP_PORT = 123;
    private static final int NTP_PACKET_SIZE = 48;
    private static final int NTP_MODE_CLIENT = 3;
    private static final int NTP_MODE_SERVER = 4;
    private static final int NTP_VERSION = 3;
    private static final int ORIGINATE_TIME_OFFSET = 24;
    private static final int RECEIVE_TIME_OFFSET = 32;
    private static final int TRANSMIT_TIME_OFFSET = 40;
    /** Seconds from 1900, where NTP time starts, to 1970. */
    private static final long OFFSET_1900_TO_1970 = 2208988800L;

    /**
     * All three stay 0 until a request succeeds, and a failed request leaves the previous values
     * in place.
     */
    private long clockOffset;
    private long ntpTime;
    private long ntpTimeReference;

    /**
     * Asks host for the time, waiting at most timeoutMs for the reply.
     * @return whether a valid reply came; only then do the getters hold its result.
     */
    public boolean requestTime(String host, int timeoutMs) {
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setSoTimeout(timeoutMs);
            InetAddress address = InetAddress.getByName(host);
            byte[] buffer = new byte[NTP_PACKET_SIZE];
            // The first byte holds mode 3 in its low three bits and version 3 in bits 3 to 5, so 3
            // | 24 = 27; every other byte stays 0 apart from the transmit time.
            buffer[0] = NTP_MODE_CLIENT | (NTP_VERSION << 3);

            long requestTime = System.currentTimeMillis();
            // The elapsed-realtime clock measures the round trip, so a wall-clock change during
            // the request can't distort the response time.
            long requestTicks = SystemClock.elapsedRealtime();
            writeTimeStamp(buffer, TRANSMIT_TIME_OFFSET, requestTime);
            socket.send(new DatagramPacket(buffer, buffer.length, address, NTP_PORT));

            // The reply is read into the same buffer, overwriting the request.
            DatagramPacket response = new DatagramPacket(buffer, buffer.length);
            socket.receive(response);
            long responseTicks = SystemClock.elapsedRealtime();
            long responseTime = requestTime + (responseTicks - requestTicks);

            int mode = buffer[0] & 0x7;
            int stratum = buffer[1] & 0xff;
            long originateTime = readTimeStamp(buffer, ORIGINATE_TIME_OFFSET);
            long receiveTime = readTimeStamp(buffer, RECEIVE_TIME_OFFSET);
            long transmitTime = readTimeStamp(buffer, TRANSMIT_TIME_OFFSET);
            // The server must echo our transmit time as its originate time; any other value means
            // the reply doesn't answer this request. Short replies, a non-server mode, stratum 0
            // and a zero transmit time are refused too.
            if (response.getLength() < NTP_PACKET_SIZE || mode != NTP_MODE_SERVER || stratum == 0
                    || transmitTime == 0 || originateTime != requestTime) {
                Logger.warn("SNTP: invalid reply from " + host);
                return false;
            }

            // Example: sent at 1000, received by the server at 1600 and answered at 1610 by its
            // clock, reply seen at 1210. The offset is ((1600 - 1000) + (1610 - 1210)) / 2 = 500,
            // so the server is 500 ms ahead and ntpTime = 1710.
            clockOffset = ((receiveTime - originateTime) + (transmitTime - responseTime)) / 2;
            ntpTime = responseTime + clockOffset;
            ntpTimeReference = responseTicks;
            return true;
        } catch (Exception e) {
            // Timeouts, unknown hosts and socket errors all end here as false; try-with-resources
            // closes the socket in every case.
            Logger.debug("SNTP request to " + host + " failed: " + e);
            return false;
        }
    }

    /**
     * Milliseconds to add to the device clock to get the server's time.
     */
    public long getClockOffset() {
        return clockOffset;
    }

    /**
     * The server's time, in ms since 1970, when the reply came.
     */
    public long getNtpTime() {
        return ntpTime;
    }

    /**
     * SystemClock.elapsedRealtime when the reply came.
     */
    public long getNtpTimeReference() {
        return ntpTimeReference;
    }

    private static long read32(byte[] buffer, int offset) {
        // Masking each byte with 0xffL stops sign extension, giving the unsigned big-endian 32-bit
        // value in a long.
        return ((buffer[offset] & 0xffL) << 24) | ((buffer[offset + 1] & 0xffL) << 16)
                | ((buffer[offset + 2] & 0xffL) << 8) | (buffer[offset + 3] & 0xffL);
    }

    /**
     * An NTP timestamp (seconds and fraction since 1900) as ms since 1970, rounded to the nearest
     * ms so that a time written by writeTimeStamp reads back the same; all zeroes give 0.
     */
    private static long readTimeStamp(byte[] buffer, int offset) {
        long seconds = read32(buffer, offset);
        long fraction = read32(buffer, offset + 4);
        if (seconds == 0 && fraction == 0) {
            return 0;
        }
        // The fraction is in units of 2^-32 s; adding 2^31 before dividing by 2^32 rounds to the
        // nearest ms. Example: fraction 0x80000000 gives (2^31 * 1000 + 2^31) / 2^32 = 500.
        return (seconds - OFFSET_1900_TO_1970) * 1000 + (fraction * 1000L + 0x80000000L) / 0x100000000L;
    }

    private static void writeTimeStamp(byte[] buffer, int offset, long time) {
        // Example: time 1500 becomes seconds 1 + OFFSET_1900_TO_1970 and fraction 500 * 2^32 /
        // 1000 = 0x80000000, which readTimeStamp turns back into 1500.
        long seconds = time / 1000L + OFFSET_1900_TO_1970;
        long fraction = (time % 1000L) * 0x100000000L / 1000L;
        // Writes both words big-endian by storing the low byte from the last position backwards
        // and shifting right eight bits each step.
        for (int i = 3; i >= 0; i--) {
            buffer[offset + i] = (byte) seconds;
            seconds >>= 8;
            buffer[offset + 4 + i] = (byte) fraction;
            fraction >>= 8;
        }
    }
}
