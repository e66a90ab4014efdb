/*
 * Checks two things in the network wrapper. Its connectivity queries follow whatever the shadowed
 * connectivity service reports as the active network. configureSSLPinning makes
 * Cocos2dxHttpURLConnection give the configured host a connection with its own SSL socket factory,
 * while every other host keeps the default. The pin lives in Cocos2dxHttpURLConnection's static
 * connection provider, so it outlives a test unless that provider is reset to null.
 */
package com.eldatec.libs.jni;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.eldatec.libs.testing.Loopback;
import com.sun.net.httpserver.HttpServer;

import java.net.HttpURLConnection;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxHttpURLConnection;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class NetworkWrapperTest {

    /**
     * JUnit makes a new instance for each test, so every test gets a fresh activity and wrapper.
     */
    private final Activity activity = Robolectric.buildActivity(Cocos2dxActivity.class).setup().get();
    private final NetworkWrapper network = new NetworkWrapper(activity);

    private void setNetwork(NetworkInfo info) {
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
    }

    /**
     * The detailed state and the state always agree, either both connected or both disconnected.
     * The subtype is 0 and the network is always marked available.
     */
    private static NetworkInfo network(int type, boolean connected) {
        return ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                type, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
    }

    @Test
    public void connectivityFollowsTheActiveNetwork() {
        setNetwork(network(ConnectivityManager.TYPE_WIFI, true));
        assertTrue(network.isConnected());
        assertTrue(network.isConnectedToWifi());

        setNetwork(network(ConnectivityManager.TYPE_MOBILE, true));
        assertTrue(network.isConnected());
        assertFalse(network.isConnectedToWifi());

        // A Wi-Fi network that is not connected counts as neither connected nor Wi-Fi.
        setNetwork(network(ConnectivityManager.TYPE_WIFI, false));
        assertFalse(network.isConnected());
        assertFalse(network.isConnectedToWifi());

        // A null active network means no connection.
        setNetwork(null);
        assertFalse(network.isConnected());
    }

    @Test
    public void pinnedHostOpensThroughTheSecureConnection() throws Exception {
        HttpServer https = Loopback.https(exchange -> Loopback.reply(exchange, 200, "ok"));
        try {
            String url = Loopback.url(https, "/level");
            // Before pinning, the connection uses the default factory, so the later difference
            // must come from configureSSLPinning.
            HttpsURLConnection before = (HttpsURLConnection) Cocos2dxHttpURLConnection.createHttpURLConnection(url);
            assertSame(HttpsURLConnection.getDefaultSSLSocketFactory(), before.getSSLSocketFactory());

            // The pin is set from a full URL, and the bridge takes the host from it.
            network.configureSSLPinning(Loopback.url(https, "/"));
            HttpsURLConnection pinned = (HttpsURLConnection) Cocos2dxHttpURLConnection.createHttpURLConnection(url);
            assertNotSame(HttpsURLConnection.getDefaultSSLSocketFactory(), pinned.getSSLSocketFactory());
            // The same server reached under the name localhost keeps the default factory, so the
            // pin matches on host name, not on port or server.
            HttpURLConnection otherHost = Cocos2dxHttpURLConnection.createHttpURLConnection("https://localhost:" + https.getAddress().getPort() + "/");
            assertSame(HttpsURLConnection.getDefaultSSLSocketFactory(), ((HttpsURLConnection) otherHost).getSSLSocketFactory());

            // With the loopback certificate trusted, only the pin can reject the handshake.
            Loopback.withLoopbackTrusted(() -> {
                try {
                    pinned.getResponseCode();
                    fail("the pin let an unpinned key through");
                } catch (SSLException e) {
                    assertTrue(String.valueOf(e), String.valueOf(e).contains("Server public key not trusted"));
                }
            });
        } finally {
            https.stop(0);
        }
    }

    @Test
    public void aPlainDomainNameIsPinned() throws Exception {
        try {
            network.configureSSLPinning("localhost");
            // Only the socket factory is checked, and no connection is opened, so nothing needs to
            // listen on localhost.
            HttpsURLConnection pinned = (HttpsURLConnection) Cocos2dxHttpURLConnection.createHttpURLConnection("https://localhost/level");
            assertNotSame(HttpsURLConnection.getDefaultSSLSocketFactory(), pinned.getSSLSocketFactory());
        } finally {
            // Clears the global provider so later connections are created without the pin.
            Cocos2dxHttpURLConnection.setHttpConnectionProvider(null);
        }
    }
}
