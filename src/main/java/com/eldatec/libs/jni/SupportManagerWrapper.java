/*
 * Builds a support manager from the objects held by the remote config, analytics and billing
 * wrappers, and shows help through it. Extra data put by native code is kept in a map. That map is
 * copied into each ticket when the manager asks for it, so values added after setup are still
 * included.
 */
package com.eldatec.libs.jni;

import android.app.Activity;

import com.eldatec.libs.analytics.AnalyticsManager;
import com.eldatec.libs.billing.BillingManager;
import com.eldatec.libs.core.PlayerInfo;
import com.eldatec.libs.remoteconfig.RemoteConfig;
import com.eldatec.libs.support.SupportManager;
import com.eldatec.libs.support.SupportMetaDataProvider;

import java.util.HashMap;
import java.util.Map;

public class SupportManagerWrapper implements SupportManagerJNI {

	private Activity activity;
	private RemoteConfigWrapper remoteConfigWrapper;
	private AnalyticsManagerWrapper analyticsManagerWrapper;
	private BillingListenerWrapper billingListenerWrapper;
	private Map<String, Object> extraData;
	private SupportManager supportManager;
	
	public SupportManagerWrapper(Activity activity, RemoteConfigWrapper remoteConfigWrapper, AnalyticsManagerWrapper analyticsManagerWrapper, BillingListenerWrapper billingListenerWrapper) {
		this.activity = activity;
		this.remoteConfigWrapper = remoteConfigWrapper;
		this.analyticsManagerWrapper = analyticsManagerWrapper;
		this.billingListenerWrapper = billingListenerWrapper;
		extraData = new HashMap<>();
	}
	
	@Override
	public void putExtraData(String key, String value) {
		extraData.put(key, value);
	}
	
	@Override
	public void setup(String repoName, String proxyUser, String proxyKey, String playerId) {
		// These getters are read once here; the remote config one returns null until its
		// startSession has run, so setup should follow it.
		AnalyticsManager analytics = analyticsManagerWrapper.getAnalytics();
		RemoteConfig remoteConfig = remoteConfigWrapper.getConfig();
		BillingManager billing = billingListenerWrapper.getBillingManager();
		// The player id is set before the builder below reads PlayerInfo.getInstance().
		PlayerInfo.init(activity).setId(playerId);
		supportManager = SupportManager.init(activity)
				.withRemoteConfig(remoteConfig)
				.withAnalytics(analytics)
				.withBilling(billing)
				.withRepoName(repoName)
				.withProxyUser(proxyUser)
				.withProxyKey(proxyKey)
				.withMetaDataProvider(new SupportMetaDataProvider() {
										@Override
										public void onTicketExtraDataRequested(Map<String, Object> extra) {
											extra.putAll(extraData);
										}
				})
				.withPlayerInfo(PlayerInfo.getInstance())
				.build();
	}
	
	@Override
	public void showHelp(String campaignCode) {
		// supportManager is only set by setup, so setup must be called first.
		supportManager.showHelp(activity, campaignCode);
	}
}
