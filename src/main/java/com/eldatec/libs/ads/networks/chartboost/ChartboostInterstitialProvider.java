/*
 * Handles Chartboost interstitials: fetch and show record the screen tag on the network's shared
 * listener and then call the SDK with the placement name. All results come back later through
 * ChartboostListener callbacks, not from these methods. The provider also forwards Activity
 * lifecycle events to the SDK, tracking the current and the previous activity so each call goes to
 * the right one. Every SDK call except those in onActivityCreate is wrapped so that exceptions are
 * logged rather than thrown.
 */
package com.eldatec.libs.ads.networks.chartboost;

import android.app.Activity;
import android.util.Log;

import com.chartboost.sdk.Chartboost;
import com.eldatec.libs.ads.interstitial.Interstitial;
import com.eldatec.libs.ads.interstitial.InterstitialProvider;
import com.eldatec.libs.core.Logger;

public class ChartboostInterstitialProvider extends InterstitialProvider<ChartboostAdNetwork> implements Interstitial {

	/**
	 * Most recently created activity.
	 */
	private Activity activity;
	/**
	 * Activity created before the current one; while it is set, pause, resume, stop and destroy go
	 * to it instead of the current one.
	 */
	private Activity previousActivity;

	public ChartboostInterstitialProvider(ChartboostAdNetwork adNetwork) {
		super(adNetwork);
	}

	@Override
	public void fetch(String screen, String location) {
		// The tag is set before caching, so the cache or fail callback reports this screen; a
		// later fetch or show replaces it.
		adNetwork.getListener().setInterstitialTag(screen);
		try {
			Logger.log( this, "cacheInterstitial: placement=%s", location );
			Chartboost.cacheInterstitial(location);
		} catch (Exception e) {
			Log.w(LOG_TAG, e);
		}
	}

    @Override
    public boolean isAvailable(String location) {
		boolean available = false;
        try {
			available = Chartboost.hasInterstitial(location);
			Logger.log( this, "hasInterstitial: placement=%s, result=%b", location, available );
        } catch (Exception e) {
            Log.w(LOG_TAG, e);
        }
		return available;
    }

	@Override
	public boolean onActivityBackPressed() {
		// Chartboost.onBackPressed reports whether the SDK used the press. Inverting it means true
		// tells the caller to handle back itself, and a thrown exception also gives true.
		boolean notConsumed = true;
        try {
			notConsumed = !Chartboost.onBackPressed();
        } catch (Exception e) {
            Log.w(LOG_TAG, e);
        }
		return notConsumed;
	}

	@Override
	public void onActivityCreate(Activity activity) {
		if( activity == null ) throw new IllegalArgumentException("Activity cannot be null!");
		// Initializes the network with this activity before telling the SDK about it.
		this.adNetwork.init(activity);
		// Shifts the current activity into previousActivity. Example: create(A) then create(B)
		// leaves previous=A and activity=B.
		this.previousActivity = this.activity;
		this.activity = activity;
		Chartboost.onCreate(activity);
	}

	@Override
	public void onActivityDestroy() {
		try {
			// With previous=A and activity=B, destroy goes to A, keeps activity=B and clears
			// previous, so the next destroy goes to B and sets activity to null.
			Activity activity = previousActivity == null ? this.activity : previousActivity;
			if( activity != null ) {
				Chartboost.onDestroy(activity);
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
	public void onActivityStart() {
		try {
			// Unlike the other lifecycle methods, this always targets the current activity rather
			// than the previous one.
			Chartboost.onStart(activity);
		} catch (Exception e) {
			Log.w(LOG_TAG, e);
		}
	}

	@Override
	public void onActivityStop() {
		try {
			Activity activity = previousActivity == null ? this.activity : previousActivity;
			if( activity != null ) {
				Chartboost.onStop(activity);
			}
		} catch (Exception e) {
			Log.w(LOG_TAG, e);
		}
	}

	@Override
	public void show(String screen, String location) {
		// Updates the shared tag so display, click and close callbacks report this screen.
		adNetwork.getListener().setInterstitialTag(screen);
		try {
			Logger.log( this, "showInterstitial: placement=%s", location );
			Chartboost.showInterstitial(location);
		} catch (Exception e) {
			Log.w(LOG_TAG, e);
		}
	}

}
