/*
 * Every request method takes the same arguments: a URL, body bytes, headers, a timeout in seconds,
 * a secure-networking flag, and the caller's id and index.
 */
package com.eldatec.libs.jni;

import java.util.Map;

/**
 * HTTP requests from native code, implemented by HttpClientWrapper. Each reply comes back through
 * notifyResponse with the id and index of its request.
 */
public interface HttpClientJNI {

    void getAsync(String url, byte[] body, Map<String, String> headers, int timeoutSec, boolean secure, int id, int index);

    void postAsync(String url, byte[] body, Map<String, String> headers, int timeoutSec, boolean secure, int id, int index);

    void putAsync(String url, byte[] body, Map<String, String> headers, int timeoutSec, boolean secure, int id, int index);

    void deleteAsync(String url, byte[] body, Map<String, String> headers, int timeoutSec, boolean secure, int id, int index);

    void headAsync(String url, byte[] body, Map<String, String> headers, int timeoutSec, boolean secure, int id, int index);

    /**
     * The reply carries its body as raw bytes and its status message and cookie as text, along
     * with the id and index of the request.
     */
    void notifyResponse(int statusCode, byte[] body, String statusMessage, String cookie, int id, int index);
}
