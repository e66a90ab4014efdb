/*
 * Receives each request's outcome on a worker thread, with at most one callback per request.
 */
package org.cocos2dx.cpp.oauth;

public interface ResponseListener {
    void onFailed(int code, String description, String body);

    void onException(Throwable t);

    void onResponse(String responseBody);

    void onNoNeedToSendNewRequest();
}
