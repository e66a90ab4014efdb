package com.eldatec.libs.ads.videoad;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.eldatec.libs.ads.AdRequestResult;
import com.eldatec.libs.ads.AdType;
import com.eldatec.libs.ads.AdsConditions;
import com.eldatec.libs.ads.AdsController;
import com.eldatec.libs.core.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * A class to manage all the available providers of videoAds. It keeps the rest of the code 'encapsulated'
 * from how the interaction with the providers works through well defined methods.
 *
 * IMPORTANT: It is mandatory to call setup() before using this class.
 */
public class VideoAdManager {

    /**
     * Placement id used for cross-promo videos; providers decide through isSupported whether they
     * serve it.
     */
    public static final String CROSSPROMO_TAG = "xp_video";

    /**
     * The constructor sets the first flag and onActivityCreate sets the second; checkSetup
     * requires both.
     */
    private boolean hasCalledSetup = false;
    private boolean hasCalledActivitySetup = false;

    /*
    * Settings of the current video request.
    */
    private boolean useReward;
    /**
     * These settings are overwritten by every showVideoAd call, even one that ends up DISABLED or
     * DENIED. The strategies and dialog helpers read them later.
     */
    private boolean useRewardConfirmationDialog;
    private boolean useRewardResultsDialog;
    private VideoAdRewardDialogs videoAdRewardDialogs;


    // --------------------------------------------------------------------------------------------

    /*
    * Class that implements the properties of the class that are based on conditions.
    * In case we want to customize this, just create a new class that implements the methods
    * in a particular way and send it to 'setup' as parameter.
    */
    private AdsConditions conditions;

    /*
    * The enabled video ad providers.
    */
    private List<VideoAd> providersList;

    /*
    * The listener that receives the video ad events.
    */
    private VideoAdListeners listener;

    /*
    * The current provider being used to show ads.
    */
    private VideoAd currentProvider;

    /*
    * The strategy for choosing a provider and showing the video, as well as changing the hierarchy of the
    * providers inside the list. It is hidden to the outside world.
    */
    private VideoProviderStrategy providerStrategy;

    /**
     * @param providers        The list of providers. Only the enabled ones are kept, in the order in which
     *                         you pass them.
     * @param policy           The policy used to choose the provider.
     * @param videoAdListener  The listener to which to pass on the notifications.
     * @param adsConditions    The conditions to be checked before showing an ad.
     */
    public VideoAdManager(List<VideoAd> providers, AdsController.SwitchingPolicy policy,
            VideoAdListeners videoAdListener, AdsConditions adsConditions) {

        // adsConditions is not checked here, but the provider loop below calls it, so it must be
        // non-null.
        if (providers == null) {
            throw new IllegalArgumentException("List cannot be null!");
        }
        if (videoAdListener == null) {
            throw new IllegalArgumentException("Listener cannot be null!");
        }

        conditions = adsConditions;

        // Properties.
        providersList = new ArrayList<VideoAd>();
        listener = videoAdListener;

        // Create the providers strategy based on the given policy.
        switch (policy) {
            case PRIORITY:
                providerStrategy = new PriorityListProviderStrategy();
                break;
            case ROUND_ROBIN:
                providerStrategy = new RoundRobinProviderStrategy();
                break;
        }

        // Set up the given providers' list.
        for (int i = 0; i < providers.size(); i++) {
            VideoAd provider = providers.get(i);
            // Only providers enabled at construction are kept, in input order, and each one gets
            // the shared listener. The strategies check enablement again on each request.
            if (conditions.isProviderEnabled(provider)) {
                provider.setListeners(listener);
                providersList.add(provider);
            }
        }

        // An empty list leaves currentProvider null; the round-robin strategy then picks a
        // provider on first use.
        if (providersList.size() > 0) {
            currentProvider = providersList.get(0);
        }

        hasCalledSetup = true;
    }

    /**
     * Caches a video ad.
     * @param tag for analytics proposes
     */
    public void cacheVideoAd(String tag, boolean isRewardVideo) {
        // Every kept provider is asked to cache, with the tag also used as the placement id. No
        // setup check is made here.
        for (VideoAd provider : providersList) {
            provider.cache(tag, tag, isRewardVideo);
        }
    }

    /**
     * Throws if the manager or the activity hasn't been set up yet.
     */
    protected void checkSetup() {
        if (!hasCalledSetup) {
            throw new IllegalStateException("Call setup() first!");
        }
        if (!hasCalledActivitySetup) {
            throw new IllegalStateException("Call setActivity() first!");
        }
    }

    /**
     * @param tag                 to tag the video for analytics proposes
     * @param isRewardVideoNeeded whether the reward video is needed or not.
     * @return Returns true if there is a provider ready to be used (ad loaded), false otherwise.
     */
    @SuppressWarnings("ConstantConditions")
    public boolean isVideoAdReadyToShow(String tag, boolean isRewardVideoNeeded) {
        // Any exception, including a failed setup check, is logged, and the method then returns
        // false.
        boolean result = false;
        try {
            checkSetup();
            if (conditions.areVideoAdsEnabled()) {
                // Video ads.
                if (conditions.isCrossPromoModeEnabled(AdType.VIDEO)) {
                    result = providerStrategy.isReadyToShow(tag, CROSSPROMO_TAG, isRewardVideoNeeded);
                } else {
                    final boolean regularVideoReady = providerStrategy.isReadyToShow(
                            tag, tag, isRewardVideoNeeded);
                    // The cross promo placement is only checked if no regular video is ready.
                    result = regularVideoReady || providerStrategy.isReadyToShow(
                            tag, CROSSPROMO_TAG, isRewardVideoNeeded);
                }
            }
        } catch (Exception ex) {
            Logger.warn(this, ex);
        }

        return result;
    }

    /**
     * Call this when you create your activity.
     * This MUST be called even if you don't invoke the setup of the active AdNetwork before.
     *
     * This method may be called after activity.onCreate(), but there's no guarantee on the order
     * relative to other methods in this instance.
     * @param activity the activity
     */
    public void onActivityCreate(Activity activity) {
        // A null activity throws before any provider is touched.
        if (activity == null) {
            throw new IllegalArgumentException("activity cannot be null!");
        }
        // Only providers that are still enabled receive the create call. The activity flag is set
        // even if none of them do.
        int providersSize = providersList.size();
        for (int i = 0; i < providersSize; i++) {
            VideoAd provider = providersList.get(i);
            if (conditions.isProviderEnabled(provider)) {
                provider.onActivityCreate(activity);
            }
        }
        hasCalledActivitySetup = true;
    }

    /**
     * Call this when your activity is destroyed. Calling this with active video currently happening is undefined.
     *
     * This method may be called before activity.onDestroy(), but there's no guarantee on the order
     * relative to other methods in this instance.
     */
    public void onActivityDestroy() {
        // This throws IllegalStateException until both the constructor and onActivityCreate have
        // run.
        checkSetup();
        int providersSize = providersList.size();
        for (int i = 0; i < providersSize; i++) {
            providersList.get(i).onActivityDestroy();
        }
    }

    /**
     * Call this when your activity is paused.
     *
     * This method may be called anytime after activity.onPause(), but there's no guarantee on the
     * order relative to other methods in this instance.
     */
    public void onActivityPause() {
        checkSetup();
        int providersSize = providersList.size();
        for (int i = 0; i < providersSize; i++) {
            providersList.get(i).onActivityPause();
        }
    }

    /**
     * Call this when your activity is resumed.
     *
     * This method may be called anytime after activity.onResume(), but there's no guarantee on the
     * order relative to other methods in this instance.
     */
    public void onActivityResume() {
        checkSetup();
        int providersSize = providersList.size();
        for (int i = 0; i < providersSize; i++) {
            providersList.get(i).onActivityResume();
        }
    }

    /**
     * Release the resources taken for rewards dialogs.
     */
    public void releaseRewardsDialog() {
        videoAdRewardDialogs = null;
    }

    /*
    * Shows an ad confirmation dialog for rewarded videos.
    */
    public void showRewardConfirmationDialog(final VideoAd provider,
            final String tag,
            final String placementId) {
        // The runnable reads useReward when it runs, after the user confirms, so a showVideoAd
        // call in between changes the reward flag.
        final Runnable runAd = new Runnable() {
            @Override
            public void run() {
                provider.show(tag, placementId, useReward);
            }
        };
        // The dialog is posted to the main looper, so this method may be called from any thread.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                videoAdRewardDialogs.showConfirmationDialog(provider, tag, runAd);
            }
        });
    }

    /**
     * Shows the reward results dialogs only if the manager has to show it.
     *
     * @param provider the provider that just showed the video ad.
     * @param tag      to tag the video for analytics proposes
     */
    public void showRewardResultsDialog(final VideoAd provider, final String tag) {
        // The results dialog is shown only when the current request is rewarded and asked for
        // results.
        if (!useReward || !useRewardResultsDialog) {
            return;
        }

        final Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                videoAdRewardDialogs.showResultsDialog(provider, tag);
                // The dialogs reference is dropped after one results dialog has been shown.
                releaseRewardsDialog();
            }
        });
    }

    /**
     * Shows a video ad.
     * @param tag                        to tag the video for analytics proposes
     * @param isVideoRewardNeeded        whether the reward video is needed or not.
     * @param showConfirmationDialog     If we are using rewarded videos, we will check if
     *                                   we should show or not the confirmation dialog.
     * @param rewardResultsDialog        If we are using rewarded videos, we will check if
     *                                   we should show or not the results dialog.
     * @param rewardedDialogs            The dialogs used for rewarded videos.
     * @return Returns the result of the request.
     */
    @SuppressWarnings("ConstantConditions")
    public AdRequestResult showVideoAd(String tag,
            boolean isVideoRewardNeeded,
            boolean showConfirmationDialog,
            boolean rewardResultsDialog,
            VideoAdRewardDialogs rewardedDialogs) throws Exception {
        checkSetup();

        AdRequestResult result;

        // Save these in variable to send them over to the provider.
        useReward = isVideoRewardNeeded;
        useRewardConfirmationDialog = showConfirmationDialog;
        useRewardResultsDialog = rewardResultsDialog;
        videoAdRewardDialogs = rewardedDialogs;

        // The checks run in this order: feature enabled, providers present, then conditions.
        // shouldShowVideoAd is asked here and again inside the strategy.
        if (!conditions.areVideoAdsEnabled()) {
            Logger.warn(this, "Won't show video: feature disabled");
            result = AdRequestResult.DISABLED;
        } else {
            if (providersList.isEmpty()) {
                Logger.warn(this, "Won't show video: no provider available");
                result = AdRequestResult.MISSING_PROVIDER;
            } else if (!conditions.shouldShowVideoAd(tag)) {
                Logger.warn(this, "Won't show video: conditions unmet");
                result = AdRequestResult.DENIED;
            } else {
                final boolean videoShown;
                if (conditions.isCrossPromoModeEnabled(AdType.VIDEO)) {
                    videoShown = providerStrategy.showVideoAd(tag, CROSSPROMO_TAG);
                } else {
                    // The cross promo placement is only tried if no regular video was shown.
                    videoShown = providerStrategy.showVideoAd(tag, tag)
                            || providerStrategy.showVideoAd(tag, CROSSPROMO_TAG);
                }
                if (videoShown) {
                    result = AdRequestResult.SUCCESS;
                    Logger.log(this, "Video to be displayed");
                } else {
                    result = AdRequestResult.UNAVAILABLE;
                    Logger.warn(this, "Won't show video: no data available");
                }

            }
        }
        return result;
    }

    // --------------------------------------------------------------------------------------------

    /*
    * Tries the enabled providers in the priority order given by the list of providers,
    * always starting from the first one.
    */
    private class PriorityListProviderStrategy implements VideoProviderStrategy {

        /**
         * This index is shared by firstProvider and nextProvider and holds the position of the
         * last provider returned.
         */
        private int currentProviderIndex = 0;

        private VideoAd firstProvider() {
            return nextProvider_internal(0);
        }

        private VideoAd nextProvider() {
            return nextProvider_internal(currentProviderIndex + 1);
        }

        /**
         * This skips disabled providers and leaves currentProviderIndex on the provider it
         * returns, so nextProvider continues after it. It returns null past the end; for example,
         * with 2 providers and firstIndex 2 the loop does not run.
         */
        private VideoAd nextProvider_internal(int firstIndex) {
            final int size = providersList.size();
            for (currentProviderIndex = firstIndex; currentProviderIndex < size; currentProviderIndex++) {
                final VideoAd provider = providersList.get(currentProviderIndex);
                if (conditions.isProviderEnabled(provider)) {
                    return provider;
                }
            }
            return null;
        }

        @Override
        public boolean isReadyToShow(String tag, String placementId, boolean isRewardVideoNeeded)
                throws Exception {
            boolean result;
            /*
            * For every provider, we will ask if the video is readily available. If it is we will
            * return this info and leave the object in that state. If not, we repeat the process
            * with the next network until one of them says that we have a video available.
            * If it's the last one, then we will return false.
            */
            currentProvider = firstProvider();
            while (currentProvider != null) {
                // Check the provider supports the placement.
                if (currentProvider.isSupported(placementId)) {
                    // Each supported provider that has no ad is asked to cache, so one readiness
                    // check can trigger several cache requests.
                    if (currentProvider.isAvailable(placementId, isRewardVideoNeeded)) {
                        // If we have a video available for that provider, we check we should show it
                        if (conditions.shouldShowVideoAd(tag)) {
                            // Return true.
                            result = true;
                        } else {
                            // We break the loop and return false.
                            result = false;
                        }

                        // We stay in this provider.
                        return result;
                    } else {
                        // The provider doesn't have an ad readily available, so we
                        // request the provider to cache one for later.
                        currentProvider.cache(tag, placementId, isRewardVideoNeeded);
                    }
                }
                currentProvider = nextProvider();
            }
            return false;
        }

        @Override
        public boolean showVideoAd(String tag, String placementId) throws Exception {
            /*
            * For every provider we will ask if the video is readily available. If the provider has
            * an ad to show, we will trigger the video display and return true. If not, we will
            * repeat the process with the next network until there's no more Video's providers
            * available to show.
            */

            currentProvider = firstProvider();
            while (currentProvider != null) {
                // Check the provider supports the placement.
                if (currentProvider.isSupported(placementId)) {
                    // The reward flag comes from the last showVideoAd call, not from a parameter.
                    if (currentProvider.isAvailable(placementId, useReward)) {
                        // If we have an ad available for that provider, we show the ad
                        if (conditions.shouldShowVideoAd(tag)) {
                            // Show ad accordingly.
                            if (useReward && useRewardConfirmationDialog) {
                                // With the confirmation dialog, true is returned before the video
                                // is shown; the show happens only after the user confirms.
                                showRewardConfirmationDialog(currentProvider, tag, placementId);
                            } else {
                                currentProvider.show(tag, placementId, useReward);
                            }

                            // We stay in this provider.
                            return true;
                        } else {
                            // We break the loop and return false.
                            return false;
                        }
                    } else {
                        // The provider doesn't have an ad readily available, so we
                        // request the provider to cache one for later.
                        currentProvider.cache(tag, placementId, useReward);

                        // Notify the user if needed.
                        if (conditions.shouldShowVideoAd(tag)) {
                            // Each supported provider that has no ad reports a failure when
                            // conditions allow, even if a later provider then shows a video.
                            listener.onVideoAdFail(currentProvider, tag);
                        }
                    }
                }

                currentProvider = nextProvider();
            }
            return false;
        }
    }

    /*
    * Cycles through the providers, moving on to the next one after each shown video.
    */
    private class RoundRobinProviderStrategy implements VideoProviderStrategy {

        private int currentProviderIndex = 0;

        private VideoAd nextProvider() throws Exception {
            // The index wraps around the list; with 3 providers, index 2 becomes 0. An empty list
            // makes % throw ArithmeticException. The index starts at 0, so the first call returns
            // the provider at index 1.
            currentProviderIndex = (currentProviderIndex + 1) % providersList.size();
            return providersList.get(currentProviderIndex);
        }

        @Override
        public boolean isReadyToShow(String tag, String placementId, boolean isRewardVideoNeeded)
                throws Exception {
            boolean result;
            /*
            * For every provider, we will ask if the video is readily available. If it is we will
            * return this info and leave the object in that state. If not, we repeat the process
            * with the next network until we go back to the original.
            * The object will stay in this state when we have returned.
            */
            if (currentProvider == null) {
                currentProvider = nextProvider();
            }
            // At most size providers are tried, so the loop ends after one full cycle.
            for (int i = 0; i < providersList.size(); i++) {
                // Check the provider supports the placement.
                if (conditions.isProviderEnabled(currentProvider) && currentProvider.isSupported(placementId)) {
                    if (currentProvider.isAvailable(placementId, isRewardVideoNeeded)) {
                        // If we have a video available for that provider, we check we should show it
                        if (conditions.shouldShowVideoAd(tag)) {
                            result = true;
                        } else {
                            result = false;
                        }
                        // We stay in this provider.
                        return result;
                    } else {
                        // The provider doesn't have a video readily available, so we
                        // request the provider to cache one for later.
                        currentProvider.cache(tag, placementId, isRewardVideoNeeded);
                    }
                }
                currentProvider = nextProvider();
            }
            return false;
        }

        @Override
        public boolean showVideoAd(String tag, String placementId) throws Exception {
            /*
            * For every provider, we will ask if the video is readily available. If the provider has
            * a video to show, we will trigger the video display and wait for the result to inform
            * the listener of this object. If they are not available, we will repeat the process
            * with the next network until we end the network's list and thus we do not have any video
            * available to show.
            */

            if (currentProvider == null) {
                currentProvider = nextProvider();
            }
            // This loop tries each position once, starting from currentProvider.
            for (int i = 0; i < providersList.size(); i++) {
                if (conditions.isProviderEnabled(currentProvider)) {
                    // Check the provider supports the placement.
                    if (currentProvider.isSupported(placementId)) {
                        if (currentProvider.isAvailable(placementId, useReward)) {
                            // If we have a video available for that provider, we check we should show it
                            if (conditions.shouldShowVideoAd(tag)) {
                                // Show video accordingly.
                                if (useReward && useRewardConfirmationDialog) {
                                    showRewardConfirmationDialog(currentProvider, tag, placementId);
                                } else {
                                    currentProvider.show(tag, placementId, useReward);
                                }
                                // Move on to the next provider for the following request.
                                currentProvider = nextProvider();
                                return true;
                            } else {
                                // We break the loop and return false.
                                return false;
                            }
                        } else {
                            // The provider doesn't have an ad readily available, so we
                            // request the provider to cache one for later.
                            currentProvider.cache(tag, placementId, useReward);

                            // Notify the user if needed.
                            if (conditions.shouldShowVideoAd(tag)) {
                                listener.onVideoAdFail(currentProvider, tag);
                            }
                        }
                    }
                }
                // We move forward
                currentProvider = nextProvider();
            }
            return false;
        }
    }
}
