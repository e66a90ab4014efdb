/*
 * Connects native game code to an AdsController. startSession reads ad settings from native
 * methods, builds an AdsConfig and registers it as a remote-config default, assembles the
 * controller with always-true conditions and logging listeners, then publishes it from a UI-thread
 * Runnable. Until that Runnable runs, the controller field is null, so both availability checks
 * return false and every other call does nothing. Activity lifecycle calls are forwarded once the
 * controller exists. Video finish, reward and failure, and interstitial click and close, are
 * passed back to native code through the notify methods, with a null location replaced by an empty
 * string.
 */
package org.cocos2dx.cpp.jni;

import android.app.Activity;
import android.util.Log;

import com.eldatec.libs.ads.AdsConfig;
import com.eldatec.libs.ads.AdsController;
import com.eldatec.libs.ads.banner.Banner;
import com.eldatec.libs.ads.banner.BannerConditions;
import com.eldatec.libs.ads.banner.BannerEventListener;
import com.eldatec.libs.ads.interstitial.Interstitial;
import com.eldatec.libs.ads.interstitial.InterstitialConditions;
import com.eldatec.libs.ads.interstitial.InterstitialListeners;
import com.eldatec.libs.ads.networks.adcolony.AdColonyAdNetwork;
import com.eldatec.libs.ads.networks.chartboost.ChartboostAdNetwork;
import com.eldatec.libs.ads.networks.unityads.UnityAdsAdNetwork;
import com.eldatec.libs.ads.networks.vungle.VungleAdNetwork;
import com.eldatec.libs.ads.videoad.VideoAd;
import com.eldatec.libs.ads.videoad.VideoAdConditions;
import com.eldatec.libs.ads.videoad.VideoAdListeners;
import com.eldatec.libs.analytics.AnalyticsManager;
import com.eldatec.libs.remoteconfig.RemoteConfig;

import java.util.Arrays;

public class AdsManagerWrapper implements  AdsManagerJNI {

    /**
     * Used to build the controller, to post work to the UI thread and as the argument to the
     * controller's onActivityCreate.
     */
    private Activity activity;
    /**
     * Set at the start of the first startSession call and never cleared, so every later call
     * returns at once, including after a first call that threw.
     */
    private boolean started = false;
    /**
     * Assigned only inside startSession's UI-thread Runnable but read from whatever thread calls
     * the JNI methods; volatile makes that single write visible to those readers.
     */
    private volatile AdsController adsController;
    /**
     * The two wrappers supply the analytics and remote config objects that startSession needs;
     * both must already be started or startSession throws IllegalStateException.
     */
    private AnalyticsManagerWrapper analyticsWrapper;
    private RemoteConfigWrapper remoteConfigWrapper;

    /**
     * Only stores references; no ad work happens until startSession is called.
     */
    public AdsManagerWrapper(Activity activity, AnalyticsManagerWrapper analyticsWrapper,
                             RemoteConfigWrapper remoteConfigWrapper) {
        this.activity = activity;
        this.analyticsWrapper = analyticsWrapper;
        this.remoteConfigWrapper = remoteConfigWrapper;
    }

    /**
     * Native getters supply network IDs, feature switches, provider name lists and the
     * interstitial interval; startSession reads the ones it uses once while building the networks
     * and the AdsConfig.
     */
    protected native String getAdColonyAppId();
    protected native String getAdColonyPayingUserAppId();
    protected native String getChartboostId();
    protected native String getChartboostSignature();
    protected native String getAdMobUnitId();
    protected native String getInMobiId();
    protected native String getInMobiBannerPlacement();
    protected native String getInMobiInterstitialPlacement();
    protected native String getAdColonyZoneId();
    protected native String getAdColonyPayingUserZoneId();
    protected native String getVungleAppId();
    protected native String getUnityAdsAppId();
    protected native boolean getEnabled();
    protected native boolean getBannerEnabled();
    protected native String[] getBannerProviders();
    protected native boolean getInterstitialEnabledOnFirstSession();
    protected native boolean getInterstitialEnabled();
    protected native String[] getInterstitialProviders();
    protected native int getMinInterstitialIntervalInSec();
    protected native boolean getVideoEnabledOnFirstSession();
    protected native boolean getVideoEnabled();
    protected native String[] getVideoProviders();
    protected native boolean getCrossPromoEnabled();
    protected native String[] getCrossPromoBannerProviders();
    protected native String[] getCrossPromoInterstitialProviders();
    protected native String[] getCrossPromoVideoProviders();
    /**
     * Implemented in native code and called from the listener callbacks in startSession; those
     * callers never pass a null location.
     */
    public native void notifyVideoWatched(String location, boolean complete);
    public native void notifyVideoFailed(String location);
    public native void notifyInterstitialViewed(String location, boolean clicked, boolean closed);

    public AdsController getAdsController() {
        return this.adsController;
    }

    /**
     * Each lifecycle forwarder is skipped while the controller is null, so events that arrive
     * before publication are not replayed later; startSession calls this method itself once the
     * controller is set.
     */
    public void onActivityCreate() {
        if (this.getAdsController() != null) {
            this.getAdsController().onActivityCreate(activity);
        }
    }

    public void onActivityStop() {
        if (this.getAdsController() != null) {
            this.getAdsController().onActivityStop();
        }
    }

    public void onActivityStart() {
        if (this.getAdsController() != null) {
            this.getAdsController().onActivityStart();
        }
    }

    public void onActivityResume() {
        if (this.getAdsController() != null) {
            this.getAdsController().onActivityResume();
        }
    }

    public void onActivityPause() {
        if (this.getAdsController() != null) {
            this.getAdsController().onActivityPause();
        }
    }

    public void onActivityDestroy() {
        if (this.getAdsController() != null) {
            this.getAdsController().onActivityDestroy();
        }
    }

    public void onActivityBackPressed() {
        if (this.getAdsController() != null) {
            this.getAdsController().onActivityBackPressed();
        }
    }

    @Override
    public void startSession(boolean payingUser) {
        // The flag is set before the null checks below, so a call that throws for missing
        // analytics or config still blocks any retry.
        if (started) {
            return;
        }
        started = true;

        Log.i("cocos-craft", "Starting ads.");

        AnalyticsManager analytics = analyticsWrapper.getAnalytics();
        RemoteConfig remoteConfig = remoteConfigWrapper.getConfig();

        // The controller builder takes both objects, so the session cannot start without them.
        if (analytics == null) {
            throw new IllegalStateException("You must start analytics before starting Ads session.");
        }

        if (remoteConfig == null) {
            throw new IllegalStateException("You must start remote config before starting Ads session.");
        }

        // One PRIORITY policy is passed for banners, interstitials and videos alike.
        AdsController.SwitchingPolicy switchingPolicy = AdsController.SwitchingPolicy.PRIORITY;

        // These conditions return true for every placement, location and provider, so none of them
        // ever blocks an ad.
        BannerConditions bannerConditions = new BannerConditions() {
            @Override
            public boolean shouldShowBanner() {
                return true;
            }
        };

        InterstitialConditions interstitialConditions = new InterstitialConditions() {
            @Override
            public boolean areInterstitialsEnabled(String placement) {
                return true;
            }

            @Override
            public boolean shouldShowInterstitial(String placement) {
                return true;
            }

            @Override
            public boolean isProviderEnabled(Interstitial interstitial) {
                return true;
            }
        };

        VideoAdConditions videoAdConditions = new VideoAdConditions() {
            @Override
            public boolean areVideoAdsEnabled() {
                return true;
            }

            @Override
            public boolean shouldShowVideoAd(String location) {
                return true;
            }

            @Override
            public boolean isProviderEnabled(VideoAd videoAd) {
                return true;
            }
        };

        // Banner events are accepted and ignored.
        BannerEventListener bannerEventListener = new BannerEventListener() {
            @Override
            public void onBannerRequest(Banner banner) {
            }

            @Override
            public void onBannerCache(Banner banner) {
            }

            @Override
            public void onBannerView(Banner banner) {
            }

            @Override
            public void onBannerClick(Banner banner) {
            }

            @Override
            public void onBannerFail(Banner banner) {
            }
        };

        // Request, cache, view, fail and no-show are only logged; a click reaches native code as
        // clicked=true, closed=false and a close as clicked=false, closed=true.
        InterstitialListeners interstitialListeners = new InterstitialListeners() {
            @Override
            public void onInterstitialRequest(Interstitial interstitial, String location) {
                Log.d("cocos-craft", "Interstitial requested at " + location + " by provider " + interstitial.getAnalyticsAcronym());
            }

            @Override
            public void onInterstitialCache(Interstitial interstitial, String location) {
                Log.d("cocos-craft", "Interstitial cached at " + location + " by provider " + interstitial.getAnalyticsAcronym());
            }

            @Override
            public void onInterstitialView(Interstitial interstitial, String location) {
                Log.i("cocos-craft", "Interstitial viewed at " + location + " by provider " + interstitial.getAnalyticsAcronym());
            }

            @Override
            public void onInterstitialClick(Interstitial interstitial, String location) {
                Log.i("cocos-craft", "Interstitial clicked at " + location + " by provider " + interstitial.getAnalyticsAcronym());
                // A null location is turned into an empty string before it is passed to native
                // code.
                notifyInterstitialViewed(location == null ? "" : location, true, false);
            }

            @Override
            public void onInterstitialClose(Interstitial interstitial, String location) {
                Log.i("cocos-craft", "Interstitial closed at " + location + " by provider " + interstitial.getAnalyticsAcronym());
                notifyInterstitialViewed(location == null ? "" : location, false, true);
            }

            @Override
            public void onInterstitialFail(Interstitial interstitial, String location) {
                Log.i("cocos-craft", "Interstitial failed at " + location + " by provider " + interstitial.getAnalyticsAcronym());
            }

            @Override
            public void onInterstitialNoShow(Interstitial interstitial, String location) {
                Log.i("cocos-craft", "Interstitial no show at " + location + " by provider " + interstitial.getAnalyticsAcronym());
            }
        };

        // Only finish, finish with reward and failure reach native code; request, cache, start,
        // close, click and no-show are only logged.
        VideoAdListeners videoAdListeners = new VideoAdListeners() {
            @Override
            public void onVideoAdRequest(VideoAd videoAd, String location) {
                Log.d("cocos-craft", "Video requested at " + location + " by provider " + videoAd.getAnalyticsAcronym());
            }

            @Override
            public void onVideoAdCache(VideoAd videoAd, String location) {
                Log.d("cocos-craft", "Video cached at " + location + " by provider " + videoAd.getAnalyticsAcronym());
            }

            @Override
            public void onVideoAdStart(VideoAd videoAd, String location) {
                Log.i("cocos-craft", "Video started at " + location + " by provider " + videoAd.getAnalyticsAcronym());
            }

            @Override
            public void onVideoAdClose(VideoAd videoAd, String location) {
                Log.i("cocos-craft", "Video closed at " + location + " by provider " + videoAd.getAnalyticsAcronym());
            }

            @Override
            public void onVideoAdClick(VideoAd videoAd, String location) {
                Log.i("cocos-craft", "Video clicked at " + location + " by provider " + videoAd.getAnalyticsAcronym());
            }

            @Override
            public void onVideoAdFinish(VideoAd videoAd, String location, boolean viewFinished) {
                Log.i("cocos-craft", "Video watched at " + location + " (" + viewFinished + ") by provider " + videoAd.getAnalyticsAcronym());
                // Passes the provider's own flag, so a video reported with viewFinished=false
                // reaches native code as (location, false).
                notifyVideoWatched(location == null ? "" : location, viewFinished);
            }

            @Override
            public void onVideoAdFinishWithReward(VideoAd videoAd, String location) {
                Log.i("cocos-craft", "Video reward watched at " + location + " by provider " + videoAd.getAnalyticsAcronym());
                // A rewarded finish is always reported as complete, regardless of how the provider
                // judged it.
                notifyVideoWatched(location == null ? "" : location, true);
            }

            @Override
            public void onVideoAdFail(VideoAd videoAd, String location) {
                Log.i("cocos-craft", "Video failed at " + location + " by provider " + videoAd.getAnalyticsAcronym());
                notifyVideoFailed(location == null ? "" : location);
            }

            @Override
            public void onVideoAdNoShow(VideoAd videoAd, String location) {
                Log.i("cocos-craft", "Video no show at " + location + " by provider " + videoAd.getAnalyticsAcronym());
            }
        };

        // Each network is built from native IDs; AdColony also receives a separate zone ID used
        // for paying users.
        AdColonyAdNetwork adColonyAdNetwork = new AdColonyAdNetwork(this.getAdColonyAppId(), this.getAdColonyZoneId(),
                this.getAdColonyPayingUserZoneId());
        UnityAdsAdNetwork unityAdsAdNetwork = new UnityAdsAdNetwork(this.getUnityAdsAppId());
        VungleAdNetwork vungleAdNetwork = new VungleAdNetwork(this.getVungleAppId());
        ChartboostAdNetwork chartboostAdNetwork = new ChartboostAdNetwork(this.getChartboostId(), this.getChartboostSignature());

        // Feature switches come from native code, while priority lists are turned on for all three
        // ad types, and paying users keep video but lose banners and interstitials.
        AdsConfig adsConfig = new AdsConfig();
        adsConfig.setEnabled(this.getEnabled());
        adsConfig.setBannersEnabled(this.getBannerEnabled());
        adsConfig.setIntersitialsEnabled(this.getInterstitialEnabled());
        adsConfig.setVideoAdEnabled(this.getVideoEnabled());
        adsConfig.setVideosAllowedOnFirstSession(this.getVideoEnabledOnFirstSession());
        adsConfig.setCrossPromoEnabled(this.getCrossPromoEnabled());
        adsConfig.setInterstitialsMinIntervalSec(this.getMinInterstitialIntervalInSec());
        adsConfig.setIntersitialsAllowedOnFirstSession(this.getInterstitialEnabledOnFirstSession());
        adsConfig.setUseBannerPriorityList(true);
        adsConfig.setUseInterstitialPriorityList(true);
        adsConfig.setUseVideoAdPriorityList(true);
        adsConfig.setVideoEnabledForPayingUser(true);
        adsConfig.setBannersEnabledForPayingUser(false);
        adsConfig.setInterstitialsShowForPayingUser(false);
        // Arrays.asList gives fixed-size list views of the native arrays in their original order,
        // one list per ad type for regular and cross-promo providers.
        adsConfig.setRegularProviders(new AdsConfig.ProvidersByAdType(
                Arrays.asList(this.getBannerProviders()),
                Arrays.asList(this.getInterstitialProviders()),
                Arrays.asList(this.getVideoProviders())));
        adsConfig.setCrossPromoProviders(new AdsConfig.ProvidersByAdType(
                Arrays.asList(this.getCrossPromoBannerProviders()),
                Arrays.asList(this.getCrossPromoInterstitialProviders()),
                Arrays.asList(this.getCrossPromoVideoProviders())));
        // Each of the four networks is also registered on the config as a provider setup.
        adsConfig.setProviderSetup(vungleAdNetwork);
        adsConfig.setProviderSetup(unityAdsAdNetwork);
        adsConfig.setProviderSetup(adColonyAdNetwork);
        adsConfig.setProviderSetup(chartboostAdNetwork);

        // Registered as the default value for the "TFGAds" key on the same RemoteConfig that the
        // builder below receives.
        remoteConfig.defineDefaultValue("TFGAds", adsConfig);

        // Video networks are ranked 1 to 4 as Vungle, Unity Ads, AdColony, Chartboost; Chartboost
        // is the only interstitial network, at rank 1, and no banner network is added here.
        final AdsController adsController = new AdsController.Builder(activity, analytics, remoteConfig)
                .setBannerConditions(bannerConditions)
                .setBannerListener(bannerEventListener)
                .setBannerSwitchingPolicy(switchingPolicy)
                .setInterstitialConditions(interstitialConditions)
                .setInterstitialListener(interstitialListeners)
                .setInterstitialSwitchingPolicy(switchingPolicy)
                .setPayingUser(payingUser)
                .setVideoAdConditions(videoAdConditions)
                .setVideoAdListener(videoAdListeners)
                .setVideoAdSwitchingPolicy(switchingPolicy)
                .useVideoAdNetwork(vungleAdNetwork, 1).useVideoAdNetwork(unityAdsAdNetwork, 2).
                        useVideoAdNetwork(adColonyAdNetwork, 3).useVideoAdNetwork(chartboostAdNetwork, 4)
                .useInterstitialNetwork(chartboostAdNetwork, 1)
                .build();

        // The field is assigned inside this Runnable, so availability checks keep returning false
        // and actions keep doing nothing until the UI thread runs it, even after startSession has
        // returned.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AdsManagerWrapper.this.adsController = adsController;
                // Runs the activity-create step that the lifecycle forwarder skipped while the
                // controller was null.
                AdsManagerWrapper.this.onActivityCreate();
                Log.d("cocos-craft", "Calling one time ad.");
                // Runs right after publication, once per process, because startSession only gets
                // this far once.
                AdsManagerWrapper.this.getAdsController().showOneTimeAd();
            }
        });
    }

    @Override
    public boolean isVideoAvailable(final String location) {
        // Returns false instead of failing when the session has not started or the controller is
        // not yet published.
        if (this.getAdsController() == null) {
            return false;
        }

        Log.d("cocos-craft", "Checking availability of videos on: " + location + ".");

        // The second argument is true here, matching the true passed by cacheVideo and showVideo.
        return this.getAdsController().isVideoAdReadyToShow(location, true);
    }

    @Override
    public void showVideo(final String location) {
        if (this.getAdsController() != null) {
            Log.d("cocos-craft", "Showing video at: " + location + ".");
            // Showing is posted to the UI thread and returns before the ad appears. The outcome
            // arrives later through notifyVideoWatched or notifyVideoFailed.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The field is re-read on the UI thread; it is never set back to null once
                    // published, so it is non-null here.
                    AdsManagerWrapper.this.getAdsController().showVideoAd(location, true, false, false, null);
                }
            });
        }
    }

    @Override
    public void cacheVideo(String location) {
        if (this.getAdsController() != null) {
            Log.d("cocos-craft", "Caching video at: " + location + ".");
            // Runs on the calling thread, unlike showVideo, which posts to the UI thread.
            this.getAdsController().cacheVideoAds(location, true);
        }
    }

    @Override
    public boolean isInterstitialAvailable(String location) {
        if (this.getAdsController() == null) {
            return false;
        }

        Log.d("cocos-craft", "Checking availability of interstitials at: " + location + ".");

        // Unlike the video check, this takes no second argument and reports readiness for the
        // location alone.
        return this.getAdsController().isInterstitialReadyToShow(location);
    }

    @Override
    public void showInterstitial(String location) {
        if (this.getAdsController() != null) {
            Log.d("cocos-craft", "Showing interstitial at: " + location + ".");
            // Called directly on the caller's thread; the result comes back only as a click or
            // close through notifyInterstitialViewed.
            this.getAdsController().showInterstitial(location);
        }
    }

    @Override
    public void cacheInterstitial(String location) {
        if (this.getAdsController() != null) {
            Log.d("cocos-craft", "Caching interstitial at: " + location + ".");
            this.getAdsController().cacheInsterstitial(location);
        }
    }
}
