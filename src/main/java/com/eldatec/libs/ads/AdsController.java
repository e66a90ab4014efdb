/*
 * Coordinates banner, interstitial and video ads for an Android app, building one manager per
 * format from an AdsConfig. That config is either the remote config's existing default under the
 * key or a new one built from the networks given to the Builder. The Builder sorts each format's
 * networks by ascending order value, wraps the listeners and conditions into AdsListener and
 * AdsConditions, and then constructs the controller. The host must forward activity lifecycle
 * calls, which go to the interstitial and video managers, and fragment calls, which go to the
 * banner manager. When a remote config download finishes, restart rebuilds every manager on the UI
 * thread around the current activity.
 */
package com.eldatec.libs.ads;

import android.app.Activity;
import android.content.Context;

import com.eldatec.libs.ads.banner.BannerConditions;
import com.eldatec.libs.ads.banner.BannerContainerView;
import com.eldatec.libs.ads.banner.BannerEventListener;
import com.eldatec.libs.ads.banner.BannerManager;
import com.eldatec.libs.ads.interstitial.Interstitial;
import com.eldatec.libs.ads.interstitial.InterstitialConditions;
import com.eldatec.libs.ads.interstitial.InterstitialListeners;
import com.eldatec.libs.ads.interstitial.InterstitialManager;
import com.eldatec.libs.ads.network.AdNetwork;
import com.eldatec.libs.ads.network.AdNetworkManager;
import com.eldatec.libs.ads.videoad.VideoAd;
import com.eldatec.libs.ads.videoad.VideoAdConditions;
import com.eldatec.libs.ads.videoad.VideoAdListeners;
import com.eldatec.libs.ads.videoad.VideoAdManager;
import com.eldatec.libs.ads.videoad.VideoAdRewardDialogs;
import com.eldatec.libs.analytics.AnalyticsManager;
import com.eldatec.libs.core.Logger;
import com.eldatec.libs.remoteconfig.RemoteConfig;
import com.eldatec.libs.remoteconfig.UpdateListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class AdsController {
	
	/**
	 * Default remote config key under which the AdsConfig is stored; the Builder uses it unless
	 * setCustomRemoteConfigKey replaces it.
	 */
	public static final String ADSCONFIG_KEY = "TFGAds";
	/**
	 * Passed to InterstitialManager as its retry limit each time init builds a new one.
	 */
	private static final int INTERSTITIAL_MAX_RETRIES = 2;
	
	/**
	 * One policy is chosen per ad format; the Builder defaults all three to PRIORITY, and they
	 * only reach AdsConfig when no default config exists for the key.
	 */
	public static enum SwitchingPolicy {PRIORITY, ROUND_ROBIN};
	
	/**
	 * When true, exceptions caught by the public ad methods and onActivityDestroy are rethrown
	 * wrapped in RuntimeException instead of being logged.
	 */
	private final boolean debug;
	
	/**
	 * restart replaces this with the remote config's current data, and each init reads policies
	 * and network setup from whatever value is held here.
	 */
	private AdsConfig adsConfig;
	
	private RemoteConfig remoteConfig;
	private String remoteConfigKey;
	
	private AdNetworkManager adNetworkManager;
	
	private AdsListener listener;
	
	private BannerManager bannerManager;
	private InterstitialManager interstitialManager;
	private VideoAdManager videoManager;
	
	private AdsConditions adsConditions;
	
	/**
	 * activity is the latest one passed to onActivityCreate, and previousActivity is the one it
	 * replaced; onActivityDestroy uses both to pick the activity being closed.
	 */
	private Activity activity, previousActivity;
	
	private AdsController(List<AdNetwork> bannerNetworks, SwitchingPolicy bannerPolicy,
							List<AdNetwork> interstitialNetworks, SwitchingPolicy interstitialPolicy,
							List<AdNetwork> videoNetworks, SwitchingPolicy videoPolicy,
							RemoteConfig rc, String key, AdsConditions adsConditions,
							AdsListener listener, boolean debug) {
		
		this.remoteConfig = rc;
		this.remoteConfigKey = key;
		this.adNetworkManager = new AdNetworkManager();
		this.adsConditions = adsConditions;
		this.listener = listener;
		this.debug = debug;
		
		// Registered before the config is read, so a download that finishes later triggers
		// restart, which rereads the value under key.
		remoteConfig.registerListener(remoteConfigListener);
		
		// When a default already exists for this key, it is used as is, and the network lists and
		// policies passed here do not shape the config.
		if(rc.hasDefaultValue(key)) {
			adsConfig = (AdsConfig) rc.getData(key);
		} else {
			// Provider names keep the Builder's sorted order, so index 0 is the network with the
			// smallest order value.
			adsConfig = new AdsConfig(interstitialPolicy, bannerPolicy, videoPolicy,
					getProviderNames(interstitialNetworks), getProviderNames(bannerNetworks), getProviderNames(videoNetworks));
			
			// setProviderSetup is called once for each list a network appears in, so a network
			// used for two formats is passed twice.
			for(AdNetwork n : bannerNetworks)
				adsConfig.setProviderSetup(n);
			for(AdNetwork n : interstitialNetworks)
				adsConfig.setProviderSetup(n);
			for(AdNetwork n : videoNetworks)
				adsConfig.setProviderSetup(n);
			
			// Storing the new config as the default makes later hasDefaultValue checks for the
			// same key true.
			rc.defineDefaultValue(key, adsConfig);
		}
		
		// Must run after adsConfig is assigned, because init reads the switching policies and
		// network extensions from it.
		init();
	}
	
	/**
	 * Maps each network to its provider name in list order; an empty list gives an empty list.
	 */
	private List<String> getProviderNames(List<AdNetwork> providers) {
		List<String> providerNames = new ArrayList<String>();
		
		for(int i = 0; i < providers.size(); ++i)
			providerNames.add(providers.get(i).getProviderName());
		
		return providerNames;
	}
	
	/**
	 * Only a finished download changes anything, by calling restart; the other callbacks just log.
	 */
	private UpdateListener remoteConfigListener = new UpdateListener() {
		
		@Override
		public void onUpdateUnnecessary() {
			Logger.log(AdsController.this, "Remote config download unnecessary");
		}
		
		@Override
		public void onUpdateStarted() {
			Logger.log(AdsController.this, "Remote config download started");
		}
		
		@Override
		public void onUpdateFinished() {
			Logger.log(AdsController.this, "Remote config download finished");
			// restart has no effect until an activity has been passed to onActivityCreate.
			restart();
		}
		
		@Override
		public void onUpdateFailed() {
			Logger.log(AdsController.this, "Remote config download failed");
		}
	};
	
	/**
	 * Creates fresh managers on each call, so after restart the old manager objects are replaced
	 * and the listener is handed the new video manager.
	 */
	private void init() {
		//Initialize ad network
		AnalyticsManager am = listener.getAnalytics().getAnalyticsManager();
		// The network manager is initialized first because the three managers take their
		// extensions from it.
		adNetworkManager.init(adsConfig, am);
		
		//Update ads conditions with the current config
		adsConditions.updateAdsConfig(adsConfig);
		
		//Setup banner manager
		bannerManager = new BannerManager(adNetworkManager.getBannerExtensions(), adsConfig.getBannerSwitchingPolicy(), listener, adsConditions);
		
		//Setup video manager
		videoManager = new VideoAdManager(adNetworkManager.getVideoExtensions(), adsConfig.getVideoAdSwitchingPolicy(), listener, adsConditions);
		
		//Setup interstitial manager
		interstitialManager = new InterstitialManager(adNetworkManager.getInterstitialExtensions(), adsConfig.getInterstitialSwitchingPolicy(), INTERSTITIAL_MAX_RETRIES, listener, adsConditions);
		
		//Hand the video manager to the listener
		listener.setVideoAdManager(videoManager);
	}
	
	/**
	 * Manager calls are posted to the UI thread, but the activity fields change right away on the
	 * calling thread; a null activity skips the managers but still shifts the fields.
	 */
	public void onActivityCreate(final Activity activity) {
		if(activity != null) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					interstitialManager.onActivityCreate(activity);
					videoManager.onActivityCreate(activity);
				}
			});
		}
		
		// Example: create A, then create B, gives previousActivity = A and activity = B.
		previousActivity = this.activity;
		this.activity = activity;
	}
	
	/**
	 * Banners are managed per fragment container view, so each view gets its own create, resume,
	 * pause and destroy calls.
	 */
	public void onFragmentCreated(Activity activity, BannerContainerView view) {
		bannerManager.createAdView(activity, view);
	}
	
	public void onFragmentDestroy(BannerContainerView view) {
		bannerManager.destroyAdView(view);
	}
	
	public void onActivityStart() {
		interstitialManager.onActivityStart();
	}
	
	public void onActivityResume() {
		interstitialManager.onActivityResume();
		videoManager.onActivityResume();
	}
	
	public void onFragmentResume(BannerContainerView view) {
		bannerManager.resumeAdView(view);
	}
	
	public void onActivityPause() {
		interstitialManager.onActivityPause();
		videoManager.onActivityPause();
	}
	
	public void onFragmentPause(BannerContainerView view) {
		bannerManager.pauseAdView(view);
	}
	
	public void onActivityStop() {
		interstitialManager.onActivityStop();
	}
	
	/**
	 * Returns the interstitial manager's result unchanged.
	 */
	public boolean onActivityBackPressed() {
		return interstitialManager.onActivityBackPressed();
	}
	
	/**
	 * Managers are destroyed unless both previousActivity and activity are null. Example: after
	 * create A then create B, the first call closes A and clears previousActivity; a second call
	 * falls back to B and destroys the managers again.
	 */
	public void onActivityDestroy() {
		try {
			Activity closingActivity = previousActivity;
			
			if(previousActivity == null)
				closingActivity = activity;
			
			if(closingActivity != null) {
				interstitialManager.onActivityDestroy();
				videoManager.onActivityDestroy();
				previousActivity = null;
			}
		} catch (Exception e) {
			// In debug mode the rethrow means the warning is never logged.
			if (debug)
				throw new RuntimeException(e);
			Logger.warn(this, e);
		}
	}
	
	/**
	 * With no current activity nothing runs, so the new remote config is not applied by this call.
	 */
	public void restart() {
		
		// Captured in a final local so the posted Runnable works with the activity current at call
		// time, even if the field changes before it runs.
		final Activity activity = this.activity;
		
		if(activity != null) {
			activity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					if(activity != null) {
						// Stop and destroy go to the old managers before init replaces them.
						AdsController.this.onActivityStop();
						AdsController.this.onActivityDestroy();
					}
					
					// Reads the freshly downloaded value under the same key used at construction.
					adsConfig = (AdsConfig) remoteConfig.getData(remoteConfigKey);
					
					//Update ads conditions with the new config
					adsConditions.updateAdsConfig(adsConfig);
					
					// init builds new managers from the updated adsConfig.
					init();
					
					if(activity != null) {
						// Replays only create and start for the same activity, so previousActivity
						// and activity both end up as that activity; resume is not replayed here.
						AdsController.this.onActivityCreate(activity);
						AdsController.this.onActivityStart();
					}
				}
			});
		}
	}
	
	/**
	 * Banner management
	 */
	
	public void showBanner(boolean forcedLoad, BannerContainerView bannerView) {
		Logger.log(this, "Show banner called");
		bannerManager.show(forcedLoad, bannerView);
	}
	
	/**
	 * Interstitial management
	 */
	
	public void cacheAllInterstitials(String tag) {
		try {
			interstitialManager.cacheAllInterstitials(tag);
		} catch (Exception e) {
			if(debug)
				throw new RuntimeException(e);
			Logger.warn(this, e);
		}
	}
	
	public void cacheInsterstitial(String tag) {
		try {
			interstitialManager.cacheInterstitial(tag);
		} catch (Exception e) {
			if(debug)
				throw new RuntimeException(e);
			Logger.warn(this, e);
		}
	}
	
	/**
	 * Returns ERROR when an exception is caught outside debug mode.
	 */
	public AdRequestResult showInterstitial(String tag) {
		try {
			Logger.log(this, "Show interstitial called for tag: %s", tag);
			return interstitialManager.showInterstitial(tag);
		} catch (Exception e) {
			if(debug)
				throw new RuntimeException(e);
			Logger.warn(this, e);
			return AdRequestResult.ERROR;
		}
	}
	
	public void showOneTimeAd() {
		try {
			Logger.log(this, "Show one time ad called");
			// The manager is always called with true here.
			interstitialManager.showOneTimeAd(true);
		} catch (Exception e) {
			if(debug)
				throw new RuntimeException(e);
			Logger.warn(this, e);
		}
	}
	
	public void blockOneTimeAd() {
		Logger.log(this, "Blocking one time ad from now on");
		interstitialManager.blockOneTimeAd();
	}
	
	public boolean isInterstitialReadyToShow(String tag) {
		return interstitialManager.isInterstitialReadyToShow(tag);
	}
	
	/**
	 * Video ad management
	 */
	
	public AdRequestResult showVideoAd(String tag) {
		// Defaults: forced load, no close button, no auto close after the video finishes, and no
		// reward dialogs.
		return showVideoAd(tag, true, false, false, null);
	}
	
	public AdRequestResult showVideoAd(String tag, boolean forcedLoad, boolean closeButton, boolean autoCloseFinishedVideo, VideoAdRewardDialogs rewardDialogs) {
		try {
			Logger.log(this, "Show video called for tag: %s", tag);
			return videoManager.showVideoAd(tag, forcedLoad, closeButton, autoCloseFinishedVideo, rewardDialogs);
		} catch (Exception e) {
			if(debug)
				throw new RuntimeException(e);
			Logger.warn(this, e);
			return AdRequestResult.ERROR;
		}
	}
	
	public void cacheVideoAds(String tag, boolean reward) {
		try {
			videoManager.cacheVideoAd(tag, reward);
		} catch (Exception e) {
			if(debug)
				throw new RuntimeException(e);
			Logger.warn(this, e);
		}
	}
	
	public boolean isVideoAdReadyToShow(String tag, boolean reward) {
		return videoManager.isVideoAdReadyToShow(tag, reward);
	}

	/**
	 * Cross promo setter
	 */
	
	public void setEnableCrossPromoOpeningOneTimeAd(boolean enable) {
		// Only stores the value on the shared conditions object; nothing else happens here.
		adsConditions.setOneTimeAdEnabledExternalValue(enable);
	}
	
	/**
	 * Auxiliar methods
	 */
	
	public AdsConfig getAdsConfig() {
		// The returned object may be replaced after a restart, so callers holding it can end up
		// with an outdated config.
		return adsConfig;
	}
	
	/**
	 * Builder static class
	 */
	
	public static class Builder {
		/**
		 * payingUser is passed to AdsConditions in build; both flags default to false.
		 */
		private boolean debug, payingUser;
		
		/**
		 * Can be replaced with setCustomRemoteConfigKey, which rejects null.
		 */
		private String remoteConfigKey = ADSCONFIG_KEY;
		private SwitchingPolicy bannerPolicy, interstitialPolicy, videoAdPolicy;
		
		private BannerEventListener bannerListener;
		private InterstitialListeners interstitialListener;
		private VideoAdListeners videoAdListener;
		
		private BannerConditions bannerConditions;
		private VideoAdConditions videoConditions;
		private InterstitialConditions interstitialConditions;
		
		private RemoteConfig remoteConfig;
		private AnalyticsManager analyticsManager;
		private AdsAnalytics adsAnalytics;
		private Context context;
		
		/**
		 * Maps each network to its order value; calling a use method twice for the same network
		 * replaces its order, so a network appears once per format.
		 */
		private Map<AdNetwork, Integer> bannerMap, interstitialMap, videoAdMap;
		
		/**
		 * The default conditions all return true, so no ad is held back unless the caller replaces
		 * them.
		 */
		public Builder(Context context, AnalyticsManager am, RemoteConfig rc) {
			bannerPolicy = SwitchingPolicy.PRIORITY;
			interstitialPolicy = SwitchingPolicy.PRIORITY;
			videoAdPolicy = SwitchingPolicy.PRIORITY;
			
			bannerConditions = new BannerConditions() {
				@Override
				public boolean shouldShowBanner() {
					return true;
				}
			};
			videoConditions = new VideoAdConditions() {
				@Override
				public boolean shouldShowVideoAd(String tag) {
					return true;
				}
				
				@Override
				public boolean isProviderEnabled(VideoAd network) {
					return true;
				}

				@Override
				public boolean areVideoAdsEnabled() {
					return true;
				}
			};
			interstitialConditions = new InterstitialConditions() {
				@Override
				public boolean shouldShowInterstitial(String tag) {
					return true;
				}
				
				@Override
				public boolean isProviderEnabled(Interstitial network) {
					return true;
				}

				@Override
				public boolean areInterstitialsEnabled(String tag) {
					return true;
				}
			};
			
			bannerMap = new HashMap<AdNetwork, Integer>();
			interstitialMap = new HashMap<AdNetwork, Integer>();
			videoAdMap = new HashMap<AdNetwork, Integer>();
			
			// Checked only after the defaults are assigned; any null argument aborts construction.
			if (am == null || rc == null || context == null)
				throw new IllegalStateException("The parameters of this constructor cannot be null");
			
			this.remoteConfig = rc;
			this.analyticsManager = am;
			this.adsAnalytics = new AdsAnalytics(am);
			// Keeps the application context rather than the context that was passed in.
			this.context = context.getApplicationContext();
		}
		
		/**
		 * Listeners have no default; one that is never set stays null and is passed to AdsListener
		 * as is in build.
		 */
		public Builder setInterstitialListener(InterstitialListeners listener) {
			if (listener == null)
				throw new IllegalStateException("Interstitial listener cannot be null");
			
			this.interstitialListener = listener;
			
			return this;
		}
		
		public Builder setBannerListener(BannerEventListener listener) {
			if (listener == null)
				throw new IllegalStateException("Banner listener cannot be null");
			
			this.bannerListener = listener;
			
			return this;
		}

        public Builder setVideoAdListener(VideoAdListeners listener) {
            if (listener == null)
                throw new IllegalStateException("VideoAd listener cannot be null");

            this.videoAdListener = listener;

            return this;
        }
		
		public Builder setBannerSwitchingPolicy(SwitchingPolicy bannerPolicy) {
			if(bannerPolicy == null)
				throw new IllegalStateException("Banner switching policy cannot be null");
			this.bannerPolicy = bannerPolicy;
			return this;
		}
		
		public Builder setInterstitialSwitchingPolicy(SwitchingPolicy interstitialPolicy) {
			if(interstitialPolicy == null)
				throw new IllegalStateException("Interstitial switching policy cannot be null");
			this.interstitialPolicy = interstitialPolicy;
			return this;
		}

        public Builder setVideoAdSwitchingPolicy(SwitchingPolicy videoAdPolicy) {
            if(videoAdPolicy == null)
                throw new IllegalStateException("VideoAd switching policy cannot be null");
            this.videoAdPolicy = videoAdPolicy;
            return this;
        }
		
		public Builder setInterstitialConditions(InterstitialConditions interstitialConditions) {
			if(interstitialConditions == null)
				throw new IllegalStateException("Interstitial Conditions cannot be null");
			this.interstitialConditions = interstitialConditions;
			return this;
		}
		
		public Builder setBannerConditions(BannerConditions bannerConditions) {
			if(bannerConditions == null)
				throw new IllegalStateException("Banner Conditions cannot be null");
			this.bannerConditions = bannerConditions;
			return this;
		}
		
		public Builder setVideoAdConditions(VideoAdConditions videoConditions) {
			if(videoConditions == null)
				throw new IllegalStateException("VideoAd Conditions cannot be null");
			this.videoConditions = videoConditions;
			return this;
		}
		
		public Builder setPayingUser(boolean payingUser) {
			this.payingUser = payingUser;
			return this;
		}
		
		/**
		 * Order must be at least 1; smaller values sort earlier. A network without banner support
		 * is rejected.
		 */
		public Builder useBannerNetwork(AdNetwork network, int order) {
			if(!network.hasBanner())
				throw new IllegalStateException("Your network doesnt support banner");
			if(order < 1)
				throw new IllegalStateException("Order value cannot be smaller than one");
			bannerMap.put(network, order);
			return this;
		}
		
		public Builder useInterstitialNetwork(AdNetwork network, int order) {
			if(!network.hasInterstitial())
				throw new IllegalStateException("Your network doesnt support interstitial");
			if(order < 1)
				throw new IllegalStateException("Order value cannot be smaller than one");
			interstitialMap.put(network, order);
			return this;
		}

        public Builder useVideoAdNetwork(AdNetwork network, int order) {
            if(!network.hasVideoAd())
                throw new IllegalStateException("Your network doesnt support video ad");
            if(order < 1)
                throw new IllegalStateException("Order value cannot be smaller than one");
            videoAdMap.put(network, order);
            return this;
        }
		
		public Builder setDebug(boolean debug) {
			this.debug = debug;
			return this;
		}
		
		public Builder setCustomRemoteConfigKey(String key) {
			if(key == null)
				throw new NullPointerException();
			remoteConfigKey = key;
			return this;
		}
		
		/**
		 * Insertion sort: each network goes before the first entry whose order is greater than or
		 * equal to its own, giving an ascending list. Example: with HashMap iteration X:2, Y:1,
		 * Z:2, the list grows to [X], then [Y, X], then [Y, Z, X], so equal orders end up in
		 * reverse iteration order.
		 */
		private List<AdNetwork> getOrderedList(Map<AdNetwork, Integer> networks) {
			List<AdNetwork> orderedNetworks = new LinkedList<AdNetwork>();
			
			for(AdNetwork n : networks.keySet()) {
				int order = networks.get(n);
				
				boolean inserted = false;
				
				for(int i = 0; i < orderedNetworks.size(); ++i) {
					int orderToCompare = networks.get(orderedNetworks.get(i));
					if(order <= orderToCompare) {
						orderedNetworks.add(i, n);
						inserted = true;
						break;
					}
				}
				
				if(!inserted)
					orderedNetworks.add(n);
			}
			
			return orderedNetworks;
		}
		
		/**
		 * Each call sorts the current maps and creates a new listener, conditions and controller,
		 * so later builder changes do not affect a controller that was already built.
		 */
		public AdsController build() {
			
			List<AdNetwork> orderedBannerNetworks = getOrderedList(bannerMap);
			List<AdNetwork> orderedInterstitialNetworks = getOrderedList(interstitialMap);
			List<AdNetwork> orderedVideoAdNetworks = getOrderedList(videoAdMap);
			
			AdsListener listener = new AdsListener(adsAnalytics, interstitialListener, bannerListener, videoAdListener);
			
			// AdsConditions gets the same AdsListener that the controller gets.
			AdsConditions adsConditions = new AdsConditions(context, analyticsManager, bannerConditions, interstitialConditions, videoConditions, listener, payingUser);
			
			return new AdsController(orderedBannerNetworks, bannerPolicy, orderedInterstitialNetworks, interstitialPolicy, orderedVideoAdNetworks, videoAdPolicy, remoteConfig, remoteConfigKey, adsConditions, listener, debug);
		}
	}
}
