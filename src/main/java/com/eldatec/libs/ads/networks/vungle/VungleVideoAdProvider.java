/*
 * Adapts the Vungle publisher SDK to the video ad provider contract, turning Vungle's callbacks
 * into videoListener events. VungleAdNetwork.initInternal registers vungleListener, obtained
 * through getVungleListener, with the VunglePub singleton. onActivityCreate must run first: until
 * it stores the activity and the VunglePub instance, isAvailable returns false and show returns
 * without doing anything. show records the tag and reward flag, and every later callback reports
 * them, so events always refer to the most recent show request.
 */
package com.eldatec.libs.ads.networks.vungle;

import android.app.Activity;
import android.util.Log;

import com.eldatec.libs.ads.videoad.VideoAd;
import com.eldatec.libs.ads.videoad.VideoAdProvider;
import com.vungle.publisher.EventListener;
import com.vungle.publisher.VunglePub;

/**
 * VungleVideo implementation.
 */
public class VungleVideoAdProvider extends VideoAdProvider<VungleAdNetwork> implements VideoAd {

    private Activity activity;
    private String currentTag = "";
    private boolean useReward = false;
    private final EventListener vungleListener = new EventListener() {

        @Override
        public void onAdEnd(boolean wasSuccessfulView, boolean wasCallToActionClicked) {
            Log.v(LOG_TAG, "vungleListener.onAdEnd; wasSuccessFulView=" + wasSuccessfulView
                    + ", wasCallToActionClicked=" + wasCallToActionClicked);
            // Each ad end emits two events. The first is a finish event, which is rewarded only
            // when the view succeeded and useReward is set. The second is a click if the call to
            // action was clicked, otherwise a close. For example, an unsuccessful rewarded view
            // with no click gives onVideoAdFinish(false) followed by onVideoAdClose.
            if (wasSuccessfulView) {
                if (useReward) {
                    videoListener.onVideoAdFinishWithReward(VungleVideoAdProvider.this, currentTag);
                } else {
                    videoListener.onVideoAdFinish(VungleVideoAdProvider.this, currentTag, true);
                }

            } else {
                videoListener.onVideoAdFinish(VungleVideoAdProvider.this, currentTag, false);
            }
            // No close event is sent when the call to action was clicked.
            if (wasCallToActionClicked) {
                videoListener.onVideoAdClick(VungleVideoAdProvider.this, currentTag);
            } else {
                videoListener.onVideoAdClose(VungleVideoAdProvider.this, currentTag);
            }
        }

        @Override
        public void onAdPlayableChanged(boolean isAdPlayable) {
            Log.v(LOG_TAG, "vungleListener.onAdPlayableChanged");
        }

        @Override
        public void onAdStart() {
            Log.v(LOG_TAG, "vungleListener.onAdStart");
            videoListener.onVideoAdStart(VungleVideoAdProvider.this, currentTag);
        }

        @Override
        public void onAdUnavailable(String reason) {
            Log.w(LOG_TAG, "vungleListener.onAdUnavailable; reason=" + reason);
            videoListener.onVideoAdFail(VungleVideoAdProvider.this, currentTag);
        }

        @Override
        public void onVideoView(boolean isCompletedView, int watchedMillis, int videoDurationMillis) {
            // Ain't need here.
        }
    };

    /*
    * Vungle's main object.
    */
    private VunglePub vunglePub;

    /**
     * Constructor.
     *
     * @param network The network to which we are attached to.
     */
    public VungleVideoAdProvider(VungleAdNetwork network) {
        super(network);
    }

    @Override
    public void cache(String tag, String placementId, boolean reward) {
        // Ain't needed in Vungle.
    }

    protected EventListener getVungleListener() {
        return vungleListener;
    }

    @Override
    public boolean isAvailable(String placementId, boolean isRewardVideo) {
        // Placement and reward type are ignored; availability depends only on the SDK.
        return vunglePub != null && vunglePub.isAdPlayable();
    }

    @Override
    public void onActivityCreate(Activity activity) {
        if (activity == null) {
            throw new IllegalArgumentException("Activity cannot be null!");
        }
        adNetwork.init(activity);
        // Both fields stay set after onActivityDestroy, which does nothing here.
        this.activity = activity;
        vunglePub = VunglePub.getInstance();
    }

    @Override
    public void onActivityDestroy() {
        // Ain't needed in Vungle.
    }

    @Override
    public void onActivityPause() {
        // Guards lifecycle calls that arrive before onActivityCreate.
        if (vunglePub != null) {
            vunglePub.onPause();
        }
    }

    @Override
    public void onActivityResume() {
        if (vunglePub != null) {
            vunglePub.onResume();
        }
    }

    @Override
    public void show(String tag, String placementId, boolean reward) {
        // Returns without any listener event, so callers get neither onVideoAdRequest nor
        // onVideoAdNoShow in this case.
        if (activity == null || activity.isFinishing() || vunglePub == null) {
            return;
        }

        useReward = reward;
        currentTag = tag;
        // If no ad is playable, only onVideoAdNoShow is reported and nothing is played.
        if (!vunglePub.isAdPlayable()) {
            videoListener.onVideoAdNoShow(this, currentTag);
            return;
        }
        videoListener.onVideoAdRequest(this, currentTag);
        vunglePub.playAd();
    }
}
