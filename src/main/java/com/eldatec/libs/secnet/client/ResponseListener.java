/*
 * Has a single callback, so a lambda can receive the finished HttpResponse.
 */
package com.eldatec.libs.secnet.client;

/**
 * Receives the response of an asynchronous request.
 */
public interface ResponseListener {
    void onResult(HttpResponse response);
}
