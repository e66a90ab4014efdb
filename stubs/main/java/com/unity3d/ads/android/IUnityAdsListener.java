package com.unity3d.ads.android;

/**
 * Stand-in for the Unity Ads SDK's callbacks, 1.x API (see UnityAds).
 */
public interface IUnityAdsListener {
    void onFetchCompleted();

    void onFetchFailed();

    void onHide();

    void onShow();

    void onVideoCompleted(String itemKey, boolean skipped);

    void onVideoStarted();
}
