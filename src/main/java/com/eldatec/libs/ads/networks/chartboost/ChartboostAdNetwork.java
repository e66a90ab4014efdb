/*
 * Connects the Chartboost SDK to the ad network framework, building one interstitial provider, one
 * video provider and one shared listener that both providers use. The config needs an app id and a
 * signature; they come from the two-argument constructor or from a config map that shouldApply
 * accepts only when both keys are present. init turns off SDK auto-caching, runs the superclass
 * init, then sets logging and installs the listener as the SDK delegate.
 */
package com.eldatec.libs.ads.networks.chartboost;

import android.app.Activity;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.Libraries.CBLogging;
import com.eldatec.libs.ads.network.AdNetwork;
import com.eldatec.libs.core.Logger;

import java.util.HashMap;
import java.util.Map;

public class ChartboostAdNetwork extends AdNetwork {

	/**
	 * Single delegate shared by both providers; it keeps the screen tags they set before each
	 * fetch, cache or show.
	 */
	private ChartboostListener listener;

	static final String FIELD_APP_ID = "appId";
	static final String FIELD_SIGNATURE = "signature";

	public ChartboostAdNetwork() {
		this.interstitial = new ChartboostInterstitialProvider(this);
		this.videoAd = new ChartboostVideoAdProvider(this);
		this.listener = new ChartboostListener(this);
	}

	/**
	 * Builds the default providers first, then stores a two-entry config holding appId and
	 * signature.
	 */
	public ChartboostAdNetwork(String appId, String signature) {
		this();
		HashMap<String, String> config = new HashMap<>(2);
		config.put( FIELD_APP_ID, appId);
		config.put( FIELD_SIGNATURE, signature);
		setConfig(config);
	}

	@Override
	public String getAnalyticsAcronym() {
		return "cb";
	}

	public ChartboostListener getListener() {
		return listener;
	}

	@Override
	public String getProviderName() {
		return "chartboost";
	}

	@Override
	public boolean init(Activity activity) {
		// Auto-caching is turned off before the SDK starts, so ads load only when a provider
		// explicitly asks to cache a placement.
		Chartboost.setAutoCacheAds(false);
		boolean res = super.init(activity);
		Chartboost.setLoggingLevel(CBLogging.Level.INTEGRATION);
		Chartboost.setDelegate(listener);
		return res;
	}

	@Override
	protected void initInternal(Activity activity) {
		// Both keys are read from the config map; shouldApply is the step that checks they are
		// present.
		Chartboost.startWithAppId(activity, config.get(FIELD_APP_ID), config.get(FIELD_SIGNATURE));
	}

	@Override
	public boolean isCrossPromoSupported() {
		return true;
	}

	@Override
	protected boolean shouldApply( Map<String, String> config ) {
		boolean apply = false;
		// Both the superclass check and the presence of both keys are required; a map with only
		// one key is logged and rejected.
		if( super.shouldApply(config) ) {
			if( config.containsKey(FIELD_APP_ID) && config.containsKey(FIELD_SIGNATURE) ) {
				apply = true;
			} else {
				Logger.warn(this, "Can't apply config: missing keys");
			}
		}
		return apply;
	}

}
