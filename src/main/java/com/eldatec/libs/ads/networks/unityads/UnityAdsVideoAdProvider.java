package com.eldatec.libs.ads.networks.unityads;

import android.app.Activity;
import android.util.Log;

import com.eldatec.libs.ads.videoad.VideoAd;
import com.eldatec.libs.ads.videoad.VideoAdProvider;
import com.unity3d.ads.android.IUnityAdsListener;
import com.unity3d.ads.android.UnityAds;

/**
 * Unity Ads video implementation.
 */
public class UnityAdsVideoAdProvider extends VideoAdProvider<UnityAdsAdNetwork> implements VideoAd {

    private Activity currentActivity;

    private boolean useReward;

    /*
    * Unity Ads listener, where we will inform the libraries listeners.
    */
    private IUnityAdsListener unityAdsListener = new IUnityAdsListener() {
        @Override
        public void onFetchCompleted() {
            Log.v(LOG_TAG, "unityAdsListener.onFetchCompleted");
            // Events carry currentTag, which show() sets; before the first show it is null.
            videoListener.onVideoAdCache(UnityAdsVideoAdProvider.this, currentTag);
        }

        @Override
        public void onFetchFailed() {
            Log.w(LOG_TAG, "unityAdsListener.onFetchFailed");
            videoListener.onVideoAdFail(UnityAdsVideoAdProvider.this, currentTag);
        }

        @Override
        public void onHide() {
            Log.v(LOG_TAG, "unityAdsListener.onHide");
            videoListener.onVideoAdClose(UnityAdsVideoAdProvider.this, currentTag);
        }

        @Override
        public void onShow() {
            Log.v(LOG_TAG, "unityAdsListener.onShow");
        }

        /*
        * For rewarded videos, the reward is given only if the video wasn't skipped; a skipped
        * rewarded video counts as a failure.
        */
        @Override
        public void onVideoCompleted(String itemKey, boolean skipped) {
            Log.v(LOG_TAG, "unityAdsListener.onVideoCompleted");
            if (useReward) {
                if (!skipped) {
                    videoListener.onVideoAdFinishWithReward(UnityAdsVideoAdProvider.this, currentTag);
                } else {
                    videoListener.onVideoAdFail(UnityAdsVideoAdProvider.this, currentTag);
                }
            } else {
                // A non-rewarded video always reports finish, with the flag true only when the
                // video was not skipped.
                videoListener.onVideoAdFinish(UnityAdsVideoAdProvider.this, currentTag, !skipped);
            }
        }

        @Override
        public void onVideoStarted() {
            Log.v(LOG_TAG, "unityAdsListener.onVideoStarted");
            videoListener.onVideoAdStart(UnityAdsVideoAdProvider.this, currentTag);
        }
    };

    /*
    * Tag for the current video ad.
    */
    private String currentTag;

    /**
     * Constructor.
     *
     * @param network The network to which we are attached to.
     */
    public UnityAdsVideoAdProvider(UnityAdsAdNetwork network) {
        super(network);
    }

    @Override
    public void cache(String tag, String placementId, boolean reward) {
        // Ain't needed in unity ads.
    }

    public IUnityAdsListener getUnityAdsListener() {
        return unityAdsListener;
    }

    @Override
    public boolean isAvailable(String placementId, boolean isRewardVideo) {
        // Only UnityAds.canShow() is consulted; placementId and isRewardVideo do not change the
        // answer.
        return UnityAds.canShow();
    }

    @Override
    public void onActivityCreate(Activity activity) {
        // The network init runs on every activity create, before the activity is stored for later
        // resumes.
        adNetwork.init(activity);
        currentActivity = activity;
    }

    @Override
    public void onActivityDestroy() {
        currentActivity = null;
    }

    @Override
    public void onActivityPause() {
        // Ain't needed in unity ads.
    }

    @Override
    public void onActivityResume() {
        // currentActivity is null after onActivityDestroy until the next onActivityCreate.
        UnityAds.changeActivity(currentActivity);
    }

    @Override
    public void show(String tag, String placementId, boolean reward) {
        // Remember the current request.
        currentTag = tag;
        // The tag and reward flag are stored before showing so this video's callbacks use them;
        // the next show overwrites both.
        useReward = reward;
        // Inform the video request.
        videoListener.onVideoAdRequest(this, tag);
        // The request is always reported, so a request that cannot be shown is followed by
        // onVideoAdNoShow.
        if (UnityAds.canShow()) {
            UnityAds.show();
        } else {
            videoListener.onVideoAdNoShow(this, currentTag);
        }
    }
}
