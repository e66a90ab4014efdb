/*
 * Keeps default values for remote config keys and pushes them, and later updated values, to native
 * code. map calls are buffered in defaults and are also defined on the config once it exists.
 * startSession builds the config, replays every buffered default, reports each key's value and
 * starts the config. Update callbacks end in notifySuccess or notifyFailure, and a finished update
 * first re-reports every mapped key.
 */
package com.eldatec.libs.jni;

import android.content.Context;

import com.eldatec.libs.abtest.ABTestManager;
import com.eldatec.libs.jni.logger.Logger;
import com.eldatec.libs.remoteconfig.RemoteConfig;
import com.eldatec.libs.remoteconfig.UpdateListener;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class RemoteConfigWrapper implements UpdateListener, RemoteConfigJNI {

	/**
	 * One hour in milliseconds: 3,600,000.
	 */
	private static final long UPDATE_INTERVAL = TimeUnit.MILLISECONDS.convert(60, TimeUnit.MINUTES);

	private RemoteConfig config;
	private Context context;
	private Map<String, Object> defaults;
	private ABTestManager abTestManager;
	private AnalyticsManagerWrapper analyticsWrapper;
	private boolean debug;

	public RemoteConfigWrapper(Context ctx, AnalyticsManagerWrapper analyticsWrapper, boolean debug) {
		this.context = ctx;
		this.defaults = new HashMap<String, Object>();
		this.analyticsWrapper = analyticsWrapper;
		this.debug = debug;
	}

	/**
	 * Reads the current value from config, so it is only usable after startSession.
	 */
	private void notifyUpdatedKey(String key) {
		notifyUpdatedKey(key, this.config.getData(key));
	}

	/**
	 * Dereferences config, so native code must call startSession first.
	 */
	@Override
	public void forceUpdate() {
		this.config.forceUpdate();
	}

	public RemoteConfig getConfig() {
		return this.config;
	}
	
	@Override
	public void map(String key, Object value) {
		this.defaults.put(key, value);
		if (config != null) {
			this.config.defineDefaultValue(key, value);
		}
		Logger.debug("Remote Config mapping: ("+key+","+value+").");
	}

	@Override
	public void mapBoolean(String key, boolean value) {
		this.map(key, value);
	}

	@Override
	public void mapDouble(String key, double value) {
		this.map(key, value);
	}

	@Override
	public void mapFloat(String key, float value) {
		this.map(key, value);
	}

	@Override
	public void mapInteger(String key, int value) {
		this.map(key, value);
	}

	@Override
	public native void notifyFailure();
	@Override
	public native void notifySuccess();
	@Override
	public native void notifyUpdatedKey(String key, Object data);

	@Override
	public void onUpdateFailed() {
		Logger.info("Remote Config update failed.");
		notifyFailure();
	}

	@Override
	public void onUpdateFinished() {
		Logger.info("Remote Config update finished.");
		// Only keys mapped through map are re-reported; other remote keys are not sent to native
		// code.
		for (String key : this.defaults.keySet()) {
			notifyUpdatedKey(key);
		}
		notifySuccess();
	}

	@Override
	public void onUpdateStarted() {
		Logger.info("Remote Config update started.");
	}

	@Override
	public void onUpdateUnnecessary() {
		// An unnecessary update is reported to native code as a success, like a finished one, but
		// without re-reporting keys.
		Logger.info("Remote Config update unnecessary.");
		notifySuccess();
	}

	@Override
	public void startSession(String campaignId) {
		this.config = RemoteConfig.init(this.context)
								  .withDebug(this.debug)
				  				  .withAnalyticsManager(this.analyticsWrapper.getAnalytics())
				 				  .withUpdateListener(this)
				  				  .withUpdateInterval(UPDATE_INTERVAL)
				  				  .build();

		// Defaults mapped before the session are defined here; later ones are defined directly by
		// map.
		for (Map.Entry<String, Object> entry : this.defaults.entrySet()) {
			this.config.defineDefaultValue(entry.getKey(), entry.getValue());
			notifyUpdatedKey(entry.getKey());
		}

		this.abTestManager = ABTestManager.init(context)
							.withRemoteConfig(this.config)
							.withAnalyticsManager(this.analyticsWrapper.getAnalytics())
							.build();
		this.config.onStart();
		Logger.info("Remote Config session started.");
	}
}
