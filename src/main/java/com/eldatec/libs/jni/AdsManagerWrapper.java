package com.eldatec.libs.jni;

import android.app.Activity;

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
import com.eldatec.libs.jni.logger.Logger;
import com.eldatec.libs.remoteconfig.RemoteConfig;

import java.util.Arrays;

import org.cocos2dx.cpp.jni.AdsManagerJNI;

/**
 * Ad system manager. This mediates between Cocos2d.x and the
 * ads system (showing interstitials and video ads). This class
 * should be instantiated after the {@link AnalyticsManagerWrapper}. This will
 * create the {@link AdsController} when {@link #startSession(boolean)} is called,
 * using the analytics manager instance from {@link AnalyticsManagerWrapper#getAnalytics()}
 * and the remote config instance from {@link RemoteConfigWrapper#getConfig()}.
 *
 */
public class AdsManagerWrapper implements AdsManagerJNI {
	/** The activity in which this running.*/
	private Activity activity;
	/** This is used to get access to the underlying {@link AnalyticsManager}
	 * that will be used to monitor ad-related events and configure the {@link AdsController}. */
	private AnalyticsManagerWrapper analyticsWrapper;
	/** The ads controller that will provide access to ads. */
	private volatile AdsController adsController;
    /** This is used to get access to the underlying {@link RemoteConfig}
     * that will be used to get ads configuration. */
    private RemoteConfigWrapper remoteConfigWrapper;
	/** Whether the system has started or not. */
	private boolean started = false;
	
	/** 
	 * Instantiates the ads manager wrapping the underlying
	 * ads controller. 
	 * @param activity The activity that is satisfying ad requests.
	 * @param analyticsWrapper The analytics wrapper that can be used
	 * to configure the ads controller with to assist with segmentation.
	 * @param remoteConfigWrapper The remote config wrapper that can be used
	 * to configure the ads controller with to assist with segmentation.
	 */
	public AdsManagerWrapper(Activity activity, AnalyticsManagerWrapper analyticsWrapper, RemoteConfigWrapper remoteConfigWrapper) {
		// Both wrappers are only stored here. They are read in startSession, so they must be ready
		// by then, not at construction.
		this.activity = activity;
		this.analyticsWrapper = analyticsWrapper;
		this.remoteConfigWrapper = remoteConfigWrapper;
	}
	
	@Override
	public void cacheInterstitial(final String location) {
		// The controller stays null until startSession has run and its UI-thread step has assigned
		// it. Until then, caching is silently skipped.
		if (this.getAdsController() == null) {
			return;
		}
		Logger.debug("Caching interstitial at: " + location + ".");
		this.getAdsController().cacheInsterstitial(location);
	}

	@Override
	public void cacheVideo(final String location) {
		if (this.getAdsController() == null) {
			return;
		}
		Logger.debug("Caching video at: " + location + ".");
		this.getAdsController().cacheVideoAds(location, true);
	}
	
	/**
	 * Gets the Ad Colony app ID to use from the configuration. This is expected
	 * to be the app ID with no paying user.
	 * @return The Ad Colony app ID to use.
	 */
	protected native String getAdColonyAppId();
	
	/**
	 * Gets the Ad Colony app ID to use from the configuration. This is expected
	 * to be the app ID with a paying user.
	 * @return The Ad Colony app ID to use.
	 */
	protected native String getAdColonyPayingUserAppId();
	
	/**
	 * Gets the Ad Colony zone ID to use from the configuration. This is expected
	 * to be the zone ID with no paying user.
	 * @return The Ad Colony zone ID to use.
	 */
	protected native String getAdColonyZoneId();
	
	/**
	 * Gets the Ad Colony zone ID to use from the configuration with a paying user.
	 * @return The Ad Colony zone ID to use.
	 */
	protected native String getAdColonyPayingUserZoneId();
	
	/**
	 * Gets the ad unit ID to use from the configuration.
	 * @return The ad unit ID to use.
	 */
	protected native String getAdMobUnitId();
	
	/**
	 * Gets the ads controller that was initialized by this Ads Manager Wrapper.
	 * @return The ads controller or null if it was not started.
	 */
	public AdsController getAdsController() {
		// This is null before startSession, and also after it until the posted UI-thread runnable
		// assigns the field. Once set, it is never cleared.
		return this.adsController;
	}
	
	/**
	 * Gets the chartboost app ID to use from the configuration.
	 * @return The chartboost app ID to use.
	 */
	protected native String getChartboostId();
	
	/**
	 * Gets the chartboost app signature to use from the configuration.
	 * @return The chartboost app signature to use.
	 */
	protected native String getChartboostSignature();
	
	/**
	 * Determines from the configuration whether tbe ads system is enabled.
	 * @return True if it is enabled, false otherwise.
	 */
	protected native boolean getEnabled();
	
	/**
	 * Gets the InMobi banner placement ID to use from the configuration.
	 * @return The InMobi banner placement ID to use.
	 */
	protected native String getInMobiBannerPlacement();
	
	/**
	 * Gets the InMobi interstitial placement ID to use from the configuration.
	 * @return The InMobi interstitial placement ID to use.
	 */
	protected native String getInMobiInterstitialPlacement();
	
	/**
	 * Gets the app ID for Inmobi to use from the configuration.
	 * @return The app ID to use.
	 */
	protected native String getInMobiId();
	
	/**
	 * Determines from the configuration whether interstitials are
	 * enabled or not.
	 * @return True if they are enabled, false otherwise.
	 */
	protected native boolean getInterstitialEnabled();
	
	/**
	 * Determines from the configuration whether interstitials are
	 * enabled on first session or not.
	 * @return True if they are enabled, false otherwise.
	 */
	protected native boolean getInterstitialEnabledOnFirstSession();
	
	/**
	 * Gets the interstitial providers to use from the configuration.
	 * @return The interstitial providers to use.
	 */
	protected native String[] getInterstitialProviders();

	/**
	 * Gets the minimum interval to wait between interstitials from the
	 * configuration.
	 * @return The minimum interval in which to show interstitials.
	 */
	protected native int getMinInterstitialIntervalInSec();
	
	/**
	 * Gets the Unity Ads app ID to use from the configuration.
	 * @return The Unity Ads app ID to use.
	 */
	protected native String getUnityAdsAppId();
	
	/**
	 * Gets the videos providers to use from the configuration.
	 * @return The videos providers to use.
	 */
	protected native String[] getVideoProviders();
	
	/**
	 * Gets the cross promo banner providers to use from the configuration.
	 * @return The cross promo banner providers to use.
	 */
	protected native String[] getCrossPromoBannerProviders();

	/**
	 * Gets the cross promo interstitial providers to use from the configuration.
	 * @return The cross promo interstitial providers to use.
	 */
	protected native String[] getCrossPromoInterstitialProviders();

	/**
	 * Gets the cross promo video ad providers to use from the configuration.
	 * @return The cross promo video ad providers to use.
	 */
	protected native String[] getCrossPromoVideoProviders();
	
	/**
	 * Gets the banner providers to use from the configuration.
	 * @return The banner providers to use.
	 */
	protected native String[] getBannerProviders();

	/**
	 * Whether banner ads are enabled in the configuration.
	 * @return True if they are, false otherwise.
	 */
	protected native boolean getBannerEnabled();
	
	/**
	 * Whether cross promo ads are enabled in the configuration.
	 * @return True if they are, false otherwise.
	 */
	protected native boolean getCrossPromoEnabled();

	/**
	 * Gets the app ID for Vungle to use from the configuration.
	 * @return The app ID for Vungle to use.
	 */
	protected native String getVungleAppId();
	
	/**
	 * Whether video ads are enabled in the configuration.
	 * @return True if they are, false otherwise.
	 */
	protected native boolean getVideoEnabled();
	
	/**
	 * Whether video ads are enabled on first session in the configuration.
	 * @return True if they are, false otherwise.
	 */
	protected native boolean getVideoEnabledOnFirstSession();
	
	@Override
	public boolean isInterstitialAvailable(final String location) {
		// While the controller does not exist yet, this reports false rather than raising an
		// error.
		if (this.getAdsController() == null) {
			return false;
		}
		Logger.debug("Checking availability of interstitials at: " + location + ".");
		return this.getAdsController().isInterstitialReadyToShow(location);
	}

	@Override
	public boolean isVideoAvailable(final String location) {
		if (this.getAdsController() == null) {
			return false;
		}
		Logger.debug("Checking availability of videos on: " + location + ".");
		return this.getAdsController().isVideoAdReadyToShow(location, true);
	}
	
	/**
	 * Notifies native Cocos2d-x side that an interstitial was viewed and whether it was clicked or closed.
	 * @param location The location in the game in which the interstitial was viewed.
	 * @param clicked Whether the interstitial was clicked or not (tapped).
	 * @param closed Whether the interstitial was closed or not.
	 */
	@Override
	public native void notifyInterstitialViewed(String location, boolean clicked, boolean closed);
	
	/**
	 * Notifies native Cocos2d-x side that a video ad failed.
	 * @param location The location at which the video ad failed.
	 */
	@Override
	public native void notifyVideoFailed(String location);
	
	/**
	 * Notifies native Cocos2d-x side that a video ad was watched and whether the user gave up or not.
	 * @param location The location in the game in which the video was watched.
	 * @param finished Whether the video was finished or it was given up (closed).
	 */
	@Override
	public native void notifyVideoWatched(String location, boolean finished);
	
	/**
	 * To be called when the parent activity receives a call to {@link Activity#onBackPressed()}.
	 */
	public void onActivityBackPressed() {
		if (this.getAdsController() == null) {
			return;
		}
		this.getAdsController().onActivityBackPressed();
	}
	
	/**
	 * To be called when the parent activity receives a call to {@link Activity#onCreate(android.os.Bundle)}.
	 */
	public void onActivityCreate() {
		if (this.getAdsController() == null) {
			return;
		}
		// While there is no controller, lifecycle forwards drop the call. For this reason
		// startSession replays create and start itself.
		this.getAdsController().onActivityCreate(this.activity);
	}
	
	/**
	 * To be called when the parent activity receives a call to {@link Activity#onDestroy()}.
	 */
	public void onActivityDestroy() {
		if (this.getAdsController() == null) {
			return;
		}
		this.getAdsController().onActivityDestroy();
	}
	
	/**
	 * To be called when the parent activity receives a call to {@link Activity#onPause()}.
	 */
	public void onActivityPause() {
		if (this.getAdsController() == null) {
			return;
		}
		this.getAdsController().onActivityPause();
	}

	/**
	 * To be called when the parent activity receives a call to {@link Activity#onResume()}.
	 */
	public void onActivityResume() {
		if (this.getAdsController() == null) {
			return;
		}
		this.getAdsController().onActivityResume();
	}
	
	/**
	 * To be called when the parent activity receives a call to {@link Activity#onStart()}.
	 */
	public void onActivityStart() {
		if (this.getAdsController() == null) {
			return;
		}
		this.getAdsController().onActivityStart();
	}
	
	/**
	 * To be called when the parent activity receives a call to {@link Activity#onStop()}.
	 */
	public void onActivityStop() {
		if (this.getAdsController() == null) {
			return;
		}
		this.getAdsController().onActivityStop();
	}
	
	@Override
	public void showInterstitial(final String location) {
		if (this.getAdsController() == null) {
			return;
		}
		Logger.debug("Showing interstitial at: " + location + ".");
		this.getAdsController().showInterstitial(location);
	}

	@Override
	public void showVideo(final String location) {
		if (this.getAdsController() == null) {
			return;
		}
		Logger.debug("Showing video at: " + location + ".");
		// The show call is posted to the UI thread, so it runs after this method returns. The
		// controller read inside is non-null because the field is never cleared once set.
		this.activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AdsManagerWrapper.this.getAdsController().showVideoAd(location, true, false, false, null);
			}
		});
	}
	
	@Override
	public void startSession(final boolean payingUser) {
		// Only the first call does anything. Later calls return at once, including ones with a
		// different payingUser.
		if (this.started) {
			return;
		}
		this.started = true;
		Logger.info("Starting ads.");
		//Access the underlying analytics manager.
		AnalyticsManager analytics = this.analyticsWrapper.getAnalytics();
        //Access the underlying remote config.
        RemoteConfig config = this.remoteConfigWrapper.getConfig();
		//Make sure that the analytics wrapper is ready.
		if (analytics == null) {
			// getAnalytics stays null until AnalyticsManagerWrapper.startSession(String, String)
			// has run, so that must happen first.
			throw new IllegalStateException("You must start analytics before starting Ads session.");
		}
        if (config == null) {
            throw new IllegalStateException("You must start remote config before starting Ads session.");
        }
		//Set up variables used for the ads manager.
		AdsController.SwitchingPolicy policy = AdsController.SwitchingPolicy.PRIORITY;
		// Every condition below returns true, so these hooks never veto a banner, interstitial or
		// video. The on/off, first-session and interval settings are set on AdsConfig further
		// down.
		BannerConditions bannerConditions = new BannerConditions() {
			@Override
			public boolean shouldShowBanner() {
				return true;
			}
		};
		InterstitialConditions interstitialConditions = new InterstitialConditions() {
			@Override
			public boolean areInterstitialsEnabled(String location) {
				return true;
			}
			@Override
			public boolean isProviderEnabled(Interstitial provider) {
				return true;
			}
			@Override
			public boolean shouldShowInterstitial(String location) {
				return true;
			}
		};
		VideoAdConditions videoAdConditions = new VideoAdConditions() {
			@Override
			public boolean areVideoAdsEnabled() {
				return true;
			}
			@Override
			public boolean isProviderEnabled(VideoAd provider) {
				return true;
			}
			@Override
			public boolean shouldShowVideoAd(String location) {
				return true;
			}
		};
        BannerEventListener bannerListener = new BannerEventListener() {
            @Override
            public void onBannerCache(Banner provider) {
                //Not currently supported by the Cocos2d-x side.
            }
            @Override
            public void onBannerClick(Banner provider) {
                //Not currently supported by the Cocos2d-x side.
            }
            @Override
            public void onBannerFail(Banner provider) {
                //Not currently supported by the Cocos2d-x side.
            }
            @Override
            public void onBannerRequest(Banner provider) {
                //Not currently supported by the Cocos2d-x side.
            }
            @Override
            public void onBannerView(Banner provider) {
                //Not currently supported by the Cocos2d-x side.
            }
        };
		// Only click and close reach native code. A click sends clicked=true, closed=false and a
		// close sends the reverse, so an ad that is tapped and then closed produces two
		// notifications.
		InterstitialListeners interstitialListeners = new InterstitialListeners() {
			@Override
			public void onInterstitialCache(Interstitial provider, String location) {
				Logger.info("Interstitial cached at " + location + " by provider " + provider.getAnalyticsAcronym());
			}
			@Override
			public void onInterstitialClick(Interstitial provider, String location) {
				Logger.info("Interstitial clicked at " + location + " by provider " + provider.getAnalyticsAcronym());
				// The native notify methods receive an empty string in place of a null location.
				// The same applies to the other notifications below.
				AdsManagerWrapper.this.notifyInterstitialViewed(location == null ? "" : location, true, false);
			}
			@Override
			public void onInterstitialClose(Interstitial provider,
					String location) {
				Logger.info("Interstitial closed at " + location + " by provider " + provider.getAnalyticsAcronym());
				AdsManagerWrapper.this.notifyInterstitialViewed(location == null ? "" : location, false, true);
			}
			@Override
			public void onInterstitialFail(Interstitial provider, String location) {
				Logger.info("Interstitial failed at " + location + " by provider " + provider.getAnalyticsAcronym());
			}
			@Override
			public void onInterstitialNoShow(final Interstitial provider, final String location) {
				Logger.info("Interstitial no show at " + location + " by provider " + provider.getAnalyticsAcronym());
			}
			@Override
			public void onInterstitialRequest(final Interstitial provider, final String location) {
				Logger.debug("Interstitial requested at " + location + " by provider " + provider.getAnalyticsAcronym());
			}

			@Override
			public void onInterstitialView(final Interstitial provider, final String location) {
				Logger.info("Interstitial viewed at " + location + " by provider " + provider.getAnalyticsAcronym());
			}
		};
		// Only finish, finish-with-reward and fail reach native code. Every other video event is
		// only logged.
		VideoAdListeners videoAdListeners = new VideoAdListeners() {
			@Override
			public void onVideoAdCache(VideoAd provider, String location) {
				Logger.debug("Video cached at " + location + " by provider " + provider.getAnalyticsAcronym());
			}
			@Override
			public void onVideoAdClick(VideoAd provider, String location) {
				Logger.info("Video clicked at " + location + " by provider " + provider.getAnalyticsAcronym());
			}
			@Override
			public void onVideoAdClose(VideoAd provider, String location) {
				Logger.info("Video closed at " + location + " by provider " + provider.getAnalyticsAcronym());
			}
			@Override
			public void onVideoAdFail(VideoAd provider, String location) {
				Logger.info("Video failed at " + location + " by provider " + provider.getAnalyticsAcronym());
				AdsManagerWrapper.this.notifyVideoFailed(location == null ? "" : location);
			}
			@Override
			public void onVideoAdFinish(VideoAd provider, String location,
					boolean fullyWatched) {
				Logger.info("Video watched at " + location + " (" + fullyWatched + ") by provider " + provider.getAnalyticsAcronym());
				// fullyWatched is passed as finished, so false means the video was closed early.
				AdsManagerWrapper.this.notifyVideoWatched(location == null ? "" : location, fullyWatched);
			}
			@Override
			public void onVideoAdFinishWithReward(VideoAd provider, String location) {
				Logger.info("Video reward watched at " + location + " by provider " + provider.getAnalyticsAcronym());
				// A rewarded finish is always reported as fully watched.
				AdsManagerWrapper.this.notifyVideoWatched(location == null ? "" : location, true);
			}
			@Override
			public void onVideoAdNoShow(VideoAd provider, String location) {
				Logger.info("Video no show at " + location + " by provider " + provider.getAnalyticsAcronym());
			}
			@Override
			public void onVideoAdRequest(VideoAd provider, String location) {
				Logger.debug("Video requested at " + location + " by provider " + provider.getAnalyticsAcronym());
			}
			@Override
			public void onVideoAdStart(VideoAd provider, String location) {
				Logger.info("Video started at " + location + " by provider " + provider.getAnalyticsAcronym());
			}
		};
        //AdColony ad network.
        AdColonyAdNetwork adColonyNetwork = new AdColonyAdNetwork(
                this.getAdColonyAppId(),
                this.getAdColonyZoneId(),
                this.getAdColonyPayingUserZoneId()
        );
		//Unity Ads ad network.
		UnityAdsAdNetwork unityAdsNetwork = new UnityAdsAdNetwork(
				this.getUnityAdsAppId()
		);
		//Vungle ad network.
		VungleAdNetwork vungleAdNetwork = new VungleAdNetwork(
				this.getVungleAppId()
		);
		//Chartboost ad network.
		ChartboostAdNetwork chartboostAdNetwork = new ChartboostAdNetwork(
				this.getChartboostId(),
				this.getChartboostSignature()
		);
		//Setup certain configuration parameters.
		AdsConfig defaultAppConfig = new AdsConfig();
		// These values come from the native configuration. The provider arrays further down go
		// through Arrays.asList, which throws NullPointerException if a native getter returns
		// null; an empty array gives an empty list.
		defaultAppConfig.setEnabled(this.getEnabled());
		defaultAppConfig.setBannersEnabled(this.getBannerEnabled());
		defaultAppConfig.setIntersitialsEnabled(this.getInterstitialEnabled());
		defaultAppConfig.setVideoAdEnabled(this.getVideoEnabled());
		defaultAppConfig.setVideosAllowedOnFirstSession(this.getVideoEnabledOnFirstSession());
		defaultAppConfig.setCrossPromoEnabled(this.getCrossPromoEnabled());
		defaultAppConfig.setInterstitialsMinIntervalSec(this.getMinInterstitialIntervalInSec());
		defaultAppConfig.setIntersitialsAllowedOnFirstSession(this.getInterstitialEnabledOnFirstSession());
		// Priority lists are used for all three ad types, alongside the PRIORITY switching policy
		// the builder gets for each.
		defaultAppConfig.setUseBannerPriorityList(true);
		defaultAppConfig.setUseInterstitialPriorityList(true);
		defaultAppConfig.setUseVideoAdPriorityList(true);
		// The paying-user flags are fixed rather than configured: videos stay on for paying users,
		// while banners and interstitials are turned off for them.
		defaultAppConfig.setVideoEnabledForPayingUser(true);
		defaultAppConfig.setBannersEnabledForPayingUser(false);
		defaultAppConfig.setInterstitialsShowForPayingUser(false);
		//Add the regular providers.
		defaultAppConfig.setRegularProviders(new AdsConfig.ProvidersByAdType(
				Arrays.asList(this.getBannerProviders()),
				Arrays.asList(this.getInterstitialProviders()),
				Arrays.asList(this.getVideoProviders())
		));
		//Add the cross promo providers.
		defaultAppConfig.setCrossPromoProviders(new AdsConfig.ProvidersByAdType(
				Arrays.asList(this.getCrossPromoBannerProviders()),
				Arrays.asList(this.getCrossPromoInterstitialProviders()),
				Arrays.asList(this.getCrossPromoVideoProviders())
		));
		//Add the provider setups.
		defaultAppConfig.setProviderSetup(vungleAdNetwork);
		// The same network instances are passed to the builder below. There, Vungle, Unity Ads,
		// AdColony and Chartboost are given 1 to 4 as video networks, and Chartboost is the only
		// interstitial network.
		defaultAppConfig.setProviderSetup(unityAdsNetwork);
		defaultAppConfig.setProviderSetup(adColonyNetwork);
		// After the last setup, the whole config is registered as the TFGAds default on the remote
		// config. This happens before the controller is built with that same config.
		defaultAppConfig.setProviderSetup(chartboostAdNetwork);
		//Register the config.
		config.defineDefaultValue("TFGAds", defaultAppConfig);
		//Create the ads manager now.
		final AdsController adsController = new AdsController.Builder(this.activity, analytics, config)
		  .setBannerConditions(bannerConditions)
          .setBannerListener(bannerListener)
		  .setBannerSwitchingPolicy(policy)
		  .setInterstitialConditions(interstitialConditions)
          .setInterstitialListener(interstitialListeners)
		  .setInterstitialSwitchingPolicy(policy)
		  .setPayingUser(payingUser)
		  .setVideoAdConditions(videoAdConditions)
          .setVideoAdListener(videoAdListeners)
		  .setVideoAdSwitchingPolicy(policy)
		  .useVideoAdNetwork(vungleAdNetwork, 1)
		  .useVideoAdNetwork(unityAdsNetwork, 2)
		  .useVideoAdNetwork(adColonyNetwork, 3)
		  .useVideoAdNetwork(chartboostAdNetwork, 4)
		  .useInterstitialNetwork(chartboostAdNetwork, 1)
		  .build();
		//Set initial session variable and notify the controller that
		//we have entered the activity in which we would like to operate.
		//This needs to be done on the UI thread.
		this.activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The field is assigned on the UI thread, so other threads see null until this
				// runs.
				AdsManagerWrapper.this.adsController = adsController;
				// Create and start are replayed here because the activity's own forwards arrived
				// while there was no controller and were dropped. Create precedes start, as in the
				// activity lifecycle.
				AdsManagerWrapper.this.onActivityCreate();
				AdsManagerWrapper.this.onActivityStart();
			}
		});
	}
}
