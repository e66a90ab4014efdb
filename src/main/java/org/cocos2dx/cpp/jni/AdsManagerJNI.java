/*
 * Declares the ad calls driven from native code: starting a session, then checking, showing and
 * caching video and interstitial ads by location string, plus three notifications that report ad
 * outcomes back.
 */
package org.cocos2dx.cpp.jni;

public interface AdsManagerJNI {
    void startSession(boolean payingUser);
    boolean isVideoAvailable(String location);
    void showVideo(String location);
    void cacheVideo(String location);
    boolean isInterstitialAvailable(String location);
    void showInterstitial(String location);
    void cacheInterstitial(String location);
    void notifyVideoWatched(String location, boolean finished);
    void notifyVideoFailed(String location);
    void notifyInterstitialViewed(String location, boolean clicked, boolean closed);
}
