/*
 * Runs HTTP requests for native code and hands each response back through the native
 * notifyResponse. The five verb methods share buildRequest for URL, timeouts, body and headers,
 * and buildListener for the reply. The id and index given with a request come back unchanged with
 * its response, so the native side can match the two.
 */
package com.eldatec.libs.jni;

import android.content.Context;

import com.eldatec.libs.jni.util.JNIUtils;
import com.eldatec.libs.secnet.client.HttpRequest;
import com.eldatec.libs.secnet.client.HttpResponse;
import com.eldatec.libs.secnet.client.ResponseListener;

import java.util.List;
import java.util.Map;

public class HttpClientWrapper implements HttpClientJNI {
    private Context context;

    public HttpClientWrapper(Context ctx) {
        context = ctx;
    }

    /**
     * A null body or status message becomes an empty string, and the body is sent as bytes in the
     * platform default charset.
     */
    private ResponseListener buildListener(final int id, final int index) {
        return new ResponseListener() {
            @Override
            public void onResult(HttpResponse response) {
                String body = response.getBody() == null ? "" : response.getBody();
                String message = response.getStatusMessage() == null ? "" : response.getStatusMessage();
                String cookie = parseCookie(response.getHeaders());
                notifyResponse(response.getStatusCode(), body.getBytes(), message, cookie, id, index);
            }
        };
    }

    /**
     * One timeout in seconds serves for both read and connect, converted to milliseconds: 15
     * becomes 15000. A null or empty body is left off, and headers must be non-null because they
     * are iterated.
     */
    private HttpRequest buildRequest(String url, byte[] body, Map<String, String> headers, int timeoutSec, boolean secure) {
        HttpRequest result = HttpRequest.create(context)
                .withUrl(url)
                .withSecureNetworking(secure)
                .withReadTimeout(timeoutSec * 1000)
                .withConnectTimeout(timeoutSec * 1000);
        if (body != null && body.length > 0) {
            result.withBody(JNIUtils.safeConvert(body));
        }
        for (Map.Entry<String, String> header: headers.entrySet()) {
            result.withHeader(header.getKey(), header.getValue(), false);
        }
        return result;
    }

    private static String parseCookie(Map<String, List<String>> headers) {
        // Joins every Set-Cookie value with ';', so values a=1 and b=2 give a=1;b=2. No headers,
        // or no such key, give an empty string. The lookup is an exact map get, so the key's case
        // must match.
        List<String> cookies = headers == null ? null : headers.get("Set-Cookie");
        String result = "";
        if (cookies != null) {
            String delim = "";
            for (final String s: cookies) {
                result += delim + s;
                delim = ";";
            }
        }
        return result;
    }

    @Override
    public void deleteAsync(String url, final byte[] body, final Map<String, String> headers, final int timeoutSec, final boolean secure, final int id, final int index) {
        buildRequest(url, body, headers, timeoutSec, secure).deleteAsync(buildListener(id, index));
    }

    @Override
    public void getAsync(String url, final byte[] body, final Map<String, String> headers, final int timeoutSec, final boolean secure, final int id, final int index) {
        buildRequest(url, body, headers, timeoutSec, secure).getAsync(buildListener(id, index));
    }

    @Override
    public void headAsync(String url, final byte[] body, final Map<String, String> headers, final int timeoutSec, final boolean secure, final int id, final int index) {
        buildRequest(url, body, headers, timeoutSec, secure).headAsync(buildListener(id, index));
    }

    @Override
    public native void notifyResponse(int statusCode, byte[] body, String statusMessage, String cookie, int id, int index);

    @Override
    public void postAsync(String url, final byte[] body, final Map<String, String> headers, final int timeoutSec, final boolean secure, final int id, final int index) {
        buildRequest(url, body, headers, timeoutSec, secure).postAsync(buildListener(id, index));
    }

    @Override
    public void putAsync(String url, final byte[] body, final Map<String, String> headers, final int timeoutSec, final boolean secure, final int id, final int index) {
        buildRequest(url, body, headers, timeoutSec, secure).putAsync(buildListener(id, index));
    }

}
