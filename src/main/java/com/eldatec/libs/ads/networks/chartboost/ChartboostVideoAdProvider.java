/*
 * Handles Chartboost rewarded videos: cache and show store the screen tag on the shared listener
 * and then call the SDK's rewarded-video methods with the placement name. The reward flag passed
 * in does not change which SDK call is made. Lifecycle handling matches the interstitial provider
 * for create, destroy, pause and resume, tracking the current and previous activity, but there are
 * no start or stop overrides here. All SDK calls apart from onActivityCreate catch and log
 * exceptions.
 */
package com.eldatec.libs.ads.networks.chartboost;

import android.app.Activity;
import android.util.Log;

import com.chartboost.sdk.Chartboost;
import com.eldatec.libs.ads.videoad.VideoAd;
import com.eldatec.libs.ads.videoad.VideoAdProvider;
import com.eldatec.libs.core.Logger;

public class ChartboostVideoAdProvider extends VideoAdProvider<ChartboostAdNetwork> implements VideoAd {

	private Activity activity;
	private Activity previousActivity;

	public ChartboostVideoAdProvider(ChartboostAdNetwork adNetwork) {
		super(adNetwork);
	}

	@Override
	public void cache(String screen, String location, boolean reward ) {
		try {
			// Stores the tag before the cache request, so didCacheRewardedVideo or the fail
			// callback reports this screen.
			adNetwork.getListener().setVideoTag(screen);
			Logger.log( this, "cacheRewardedVideo: placement=%s", location );
			Chartboost.cacheRewardedVideo(location);
		} catch (Exception e) {
			Log.w(LOG_TAG, e);
		}
	}

	@Override
	public boolean isAvailable( String location, boolean reward ) {
		boolean available = false;
		try {
			// Returns false both when no video is cached and when the SDK call throws.
			available = Chartboost.hasRewardedVideo(location);
			Logger.log( this, "hasRewardedVideo: placement=%s, result=%b", location, available );
		} catch (Exception e) {
			Log.w(LOG_TAG, e);
		}
		return available;
	}

	@Override
	public void onActivityCreate(Activity activity) {
		// A null activity is rejected before network init and before the activity fields change.
		if( activity == null ) throw new IllegalArgumentException("Activity cannot be null!");
		this.adNetwork.init(activity);
		// Moves the current activity into previousActivity so that pause, resume and destroy reach
		// the older one first.
		this.previousActivity = this.activity;
		this.activity = activity;
		Chartboost.onCreate(activity);
	}

	@Override
	public void onActivityDestroy() {
		try {
			Activity activity = previousActivity == null ? this.activity : previousActivity;
			if( activity != null ) {
				Chartboost.onDestroy(activity);
				// Clears the current activity only when it was the one destroyed, meaning no
				// previous activity was pending.
				if( activity == this.activity ) this.activity = null;
				this.previousActivity = null;
			}
		} catch (Exception e) {
			Log.w(LOG_TAG, e);
		}
	}

	@Override
	public void onActivityPause() {
		try {
			Activity activity = previousActivity == null ? this.activity : previousActivity;
			if( activity != null ) {
				Chartboost.onPause(activity);
			}
		} catch (Exception e) {
			Log.w(LOG_TAG, e);
		}
	}

	@Override
	public void onActivityResume() {
		try {
			Activity activity = previousActivity == null ? this.activity : previousActivity;
			if( activity != null ) {
				Chartboost.onResume(activity);
			}
		} catch (Exception e) {
			Log.w(LOG_TAG, e);
		}
	}

	@Override
	public void show(String screen, String location, boolean reward) {
		try {
			adNetwork.getListener().setVideoTag(screen);
			Logger.log( this, "showRewardedVideo: placement=%s", location );
			// The completion flag on the listener is reset by willDisplayVideo, not by this call.
			Chartboost.showRewardedVideo(location);
		} catch (Exception e) {
			Log.w(LOG_TAG, e);
		}
	}

}
