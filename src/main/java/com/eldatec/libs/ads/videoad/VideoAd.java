package com.eldatec.libs.ads.videoad;

import android.app.Activity;

/**
 * Interface for the video ads implementation.
 */
public interface VideoAd {

    /**
     * Call this method to request the provider to cache the video.
     * @param tag for analytics proposes
     * @param placementId in case we are using the network behind another network
     * @param reward if we should request a video reward
     */
    void cache(String tag, String placementId, boolean reward);

    /**
     * This should unload all the Ad SDKs related resources and dispose of any other resource created
     * at any other state of the lifecycle.
     */
    void destroy();

    /**
     * Returns the acronym associated with this provider for analytics proposes.
     * @return the provider's acronym, composed by 2 characters for the main provider and possibly 2 more characters
     * in case the provider's running through another ad network.
     */
    String getAnalyticsAcronym();

    /**
     * See {@link #setListeners(VideoAdListeners)}.
     * @return Returns the listeners list. They are the classes that will receive the events when they happen
     * in the world outside.
     */
    VideoAdListeners getListeners();

    /**
     * @param placementId in case we are using the network behind another network
     * @param reward parameter that indicates if we want regular or premium video
     * @return Returns true if the Ad is available. False otherwise.
     */
    boolean isAvailable(String placementId, boolean reward);

    /**
     * @param placementId with which we want to check placement support, e.g.
     * {@link VideoAdManager#CROSSPROMO_TAG} for cross promo.
     * @return Returns whether the provider is able to support the given placement or not.
     */
    boolean isSupported(String placementId);

    /**
     * Call this when you create your activity.
     * This MUST be called even if you don't invoke the setup of the active AdNetwork before.
     *
     * This method may be called after activity.onCreate(), but there's no guarantee on the order
     * relative to other methods in this instance.
     * @param activity the activity
     */
    void onActivityCreate(Activity activity);

    /**
     * Call this when your activity is destroyed. Calling this with active video currently happening is undefined.
     *
     * This method may be called before activity.onDestroy(), but there's no guarantee on the order
     * relative to other methods in this instance.
     */
    void onActivityDestroy();

    /**
     * Call this when your activity is paused.
     *
     * This method may be called anytime after activity.onPause(), but there's no guarantee on the
     * order relative to other methods in this instance.
     */
    void onActivityPause();

    /**
     * Call this when your activity is resumed.
     *
     * This method may be called anytime after activity.onResume(), but there's no guarantee on the
     * order relative to other methods in this instance.
     */
    void onActivityResume();

    /**
     * Enables/Disables the cross promotion.
     */
    void setCrossPromoEnabled(boolean enable);

    /**
     * Sets the listeners that will receive the video ad events.
     * @param listeners The new listeners to be used.
     */
    void setListeners(VideoAdListeners listeners);

    /**
     * Enables/Disables the regular ads.
     */
    void setRegularAdsEnabled(boolean enable);

    /**
     * Shows an ad. This should be called after a isAvailable() call in order to know if there is
     * valid data loaded for the ad.
     * @param tag to tag the ad for analytics proposes
     * @param placementId in case we are using the network behind another network
     * @param reward parameter that indicates if we want regular or premium video. If true then the callback will be invoked
     *               if the video is completed. If it's false, then we will ignore the flag.
     */
    void show(String tag, String placementId, boolean reward);
}
