package org.cocos2dx.lib;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Stand-in for the Cocos2d-x engine's HTTP connection factory, which the engine's HTTP client
 * calls to open each connection. An app may install a provider that opens them instead.
 */
public class Cocos2dxHttpURLConnection {

    public interface HttpURLConnectionProvider {
        HttpURLConnection openURL(String url) throws IOException;
    }

    private static HttpURLConnectionProvider provider;

    public static void setHttpConnectionProvider(HttpURLConnectionProvider httpConnectionProvider) {
        provider = httpConnectionProvider;
    }

    /**
     * What the engine calls for each request: through the provider when one is set.
     */
    public static HttpURLConnection createHttpURLConnection(String url) throws IOException {
        return provider != null ? provider.openURL(url) : (HttpURLConnection) new URL(url).openConnection();
    }
}
