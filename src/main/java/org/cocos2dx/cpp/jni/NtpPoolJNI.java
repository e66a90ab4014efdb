/*
 * Contract for native NTP time requests, with a callback reporting each request's success and
 * clock offset.
 */
package org.cocos2dx.cpp.jni;

public interface NtpPoolJNI
{
    String requestTime(String[] servers);

    void onRequestFinished(String requestId, boolean success, long clockOffset);
}
