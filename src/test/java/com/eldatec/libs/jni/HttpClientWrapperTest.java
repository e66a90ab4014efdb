/*
 * Tests the HTTP bridge's async verbs against a local server. The server echoes the method, the
 * X-Game header and the body, answers 404 on /missing and returns an empty body to HEAD. Every
 * request reports back through one notifyResponse game call. The first argument is the status, the
 * second is the body, the third is the error text and the fourth is the joined cookies. The last
 * two arguments echo the two ids the caller passed in. Other tests cover cookie joining, error
 * statuses, refused connections and the public-key pin on HTTPS.
 */
package com.eldatec.libs.jni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.eldatec.libs.testing.Loopback;
import com.sun.net.httpserver.HttpServer;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;

import org.cocos2dx.cpp.game.Game;
import org.cocos2dx.lib.Cocos2dxActivity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpClientWrapperTest {
    private static final byte[] NO_BODY = new byte[0];
    /**
     * The server echoes this header, so "blocks" in a reply shows that the request headers were
     * sent.
     */
    private static final Map<String, String> HEADERS = Collections.singletonMap("X-Game", "blocks");

    private HttpClientWrapper http;
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        Game.reset();
        http = new HttpClientWrapper(Robolectric.buildActivity(Cocos2dxActivity.class).setup().get());
        server = Loopback.http(exchange -> {
            String path = exchange.getRequestURI().getPath();
            int status = path.equals("/missing") ? 404 : 200;
            // A HEAD reply carries no body, so the handler sends nothing for it rather than the
            // echo.
            String reply = exchange.getRequestMethod().equals("HEAD") ? ""
                    : exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("X-Game") + " " + Loopback.body(exchange);
            Loopback.reply(exchange, status, reply);
        });
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * Each request passes count+5 and count as its last two ids. For example, getAsync(..., 6, 1)
     * must come back with 6 and 1, and count also picks which notifyResponse call to wait for.
     */
    private Game.Call awaitResponse(int count) {
        Game.Call call = Game.await("notifyResponse", count, 10000);
        assertEquals(count + 5, call.arg(4));
        assertEquals(count, call.arg(5));
        return call;
    }

    @Test
    public void eachVerbReportsStatusAndBody() {
        String url = Loopback.url(server, "/save");
        byte[] body = "{\"coins\":10}".getBytes(StandardCharsets.UTF_8);
        http.getAsync(url, NO_BODY, HEADERS, 5, false, 6, 1);
        Game.Call get = awaitResponse(1);
        assertEquals(200, get.arg(0));
        assertEquals("GET blocks ", get.arg(1));
        // With no Set-Cookie header, the cookie argument is an empty string.
        assertEquals("", get.arg(3));

        http.postAsync(url, body, HEADERS, 5, false, 7, 2);
        assertEquals("POST blocks {\"coins\":10}", awaitResponse(2).arg(1));
        http.putAsync(url, body, HEADERS, 5, false, 8, 3);
        assertEquals("PUT blocks {\"coins\":10}", awaitResponse(3).arg(1));
        http.deleteAsync(url, NO_BODY, HEADERS, 5, false, 9, 4);
        assertEquals("DELETE blocks ", awaitResponse(4).arg(1));
        http.headAsync(url, NO_BODY, HEADERS, 5, false, 10, 5);
        Game.Call head = awaitResponse(5);
        assertEquals(200, head.arg(0));
        assertEquals("", head.arg(1));
    }

    @Test
    public void cookiesAreJoined() throws Exception {
        // A raw response is used because two Set-Cookie headers are needed. The bridge joins them
        // with ";", and the test compares them as a set because their order is not fixed.
        int port = Loopback.rawHttpOnce("HTTP/1.1 200 OK\r\nSet-Cookie: session=1\r\nSet-Cookie: level=7\r\n"
                + "Content-Length: 2\r\nConnection: close\r\n\r\nok");
        http.getAsync("http://127.0.0.1:" + port + "/", NO_BODY, HEADERS, 5, false, 6, 1);
        Game.Call call = awaitResponse(1);
        assertEquals("ok", call.arg(1));
        assertEquals(new HashSet<>(Arrays.asList("session=1", "level=7")),
                new HashSet<>(Arrays.asList(((String) call.arg(3)).split(";"))));
    }

    @Test
    public void errorStatusKeepsItsBodyAndRefusedConnectionGivesZero() throws Exception {
        http.getAsync(Loopback.url(server, "/missing"), NO_BODY, HEADERS, 5, false, 6, 1);
        Game.Call missing = awaitResponse(1);
        assertEquals(404, missing.arg(0));
        assertEquals("GET blocks ", missing.arg(1));

        // Binds a free port and closes it straight away, leaving a port with no listener, so the
        // connection is refused.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        http.getAsync("http://127.0.0.1:" + closedPort + "/", NO_BODY, HEADERS, 5, false, 7, 2);
        Game.Call refused = awaitResponse(2);
        // A refused connection reports status 0, and the reason is in the error argument rather
        // than the body.
        assertEquals(0, refused.arg(0));
        assertTrue(((String) refused.arg(2)).startsWith("Client failure"));
    }

    @Test
    public void secureRequestIsRefusedByThePin() throws Exception {
        HttpServer https = Loopback.https(exchange -> Loopback.reply(exchange, 200, "secret"));
        try {
            // Even with the loopback certificate trusted, the request must fail, because the fifth
            // argument, true, has the bridge check the server's key against its pin.
            Loopback.withLoopbackTrusted(() -> {
                http.getAsync(Loopback.url(https, "/"), NO_BODY, HEADERS, 5, true, 6, 1);
                Game.Call call = awaitResponse(1);
                assertEquals(0, call.arg(0));
                assertTrue((String) call.arg(2), ((String) call.arg(2)).contains("Server public key not trusted"));
            });
        } finally {
            https.stop(0);
        }
    }
}
