/*
 * Volley HTTP stack that keeps HurlStack's request handling but opens every connection through
 * TFGSecureUrlConnection, using the Android context passed to the constructor.
 */
package com.eldatec.libs.support.provider.top;

import android.content.Context;

import com.android.volley.toolbox.HttpStack;
import com.android.volley.toolbox.HurlStack;
import com.eldatec.libs.secnet.TFGSecureUrlConnection;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Http stack to be used with TOP.
 */
public class TopHttpStack extends HurlStack implements HttpStack {
    private final Context context;

    public TopHttpStack(Context context) {
        this.context = context;
    }

    /**
     * The cast assumes the secure connection is an HttpURLConnection; any other type throws
     * ClassCastException before the request is sent.
     */
    protected HttpURLConnection createConnection(URL url) throws IOException {
        return (HttpURLConnection) TFGSecureUrlConnection.getSecureURLConnection(this.context, url);
    }
}
