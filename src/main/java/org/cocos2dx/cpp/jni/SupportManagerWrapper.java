/*
 * Builds the in-app support manager from the remote-config, analytics and billing objects held by
 * other wrappers, and forwards help requests to it. setup reads those objects once at build time,
 * so it must run after the other wrappers have created them. setup must also run before showHelp,
 * because supportManager is null until then. Pairs collected through putExtraData are kept in a
 * map and copied into each ticket's data when the support library asks for it, so pairs added
 * after setup are still included.
 */
package org.cocos2dx.cpp.jni;

import android.app.Activity;

import com.eldatec.libs.analytics.AnalyticsManager;
import com.eldatec.libs.billing.BillingManager;
import com.eldatec.libs.core.PlayerInfo;
import com.eldatec.libs.remoteconfig.RemoteConfig;
import com.eldatec.libs.support.SupportListener;
import com.eldatec.libs.support.SupportManager;

import java.util.HashMap;
import java.util.Map;

public class SupportManagerWrapper implements SupportManagerJNI {

    private Activity activity;
    private RemoteConfigWrapper remoteConfigWrapper;
    private AnalyticsManagerWrapper analyticsManagerWrapper;
    private BillingListenerWrapper billingListenerWrapper;
    private SupportManager supportManager;
    private Map<String, Object> extraData;

    public SupportManagerWrapper(Activity activity, RemoteConfigWrapper remoteConfigWrapper, AnalyticsManagerWrapper analyticsManagerWrapper, BillingListenerWrapper billingListenerWrapper) {
        this.activity = activity;
        this.remoteConfigWrapper = remoteConfigWrapper;
        this.analyticsManagerWrapper = analyticsManagerWrapper;
        this.billingListenerWrapper = billingListenerWrapper;
        this.extraData = new HashMap<>();
    }

    @Override
    public void setup(final String repoName, String proxyUser, String proxyKey) {
        AnalyticsManager analyticsManager = analyticsManagerWrapper.getAnalytics();
        // getConfig returns null until RemoteConfigWrapper.startSession has run.
        RemoteConfig remoteConfig = remoteConfigWrapper.getConfig();
        BillingManager billingManager = billingListenerWrapper.getBillingManager();
        supportManager = SupportManager.init(activity)
                .withRemoteConfig(remoteConfig)
                .withAnalytics(analyticsManager)
                .withBilling(billingManager)
                .withMetaDataProvider(new SupportListener() {
                    @Override
                    public void onTicketExtraDataRequested(Map<String, Object> data) {
                        // Copies the map as it is at request time, overwriting any entries in data
                        // that have the same keys.
                        data.putAll(extraData);
                    }
                })
                .withRepoName(repoName)
                .withProxyUser(proxyUser)
                .withProxyKey(proxyKey)
                .withPlayerInfo(PlayerInfo.init(activity))
                .build();
    }

    @Override
    public void showHelp(String category) {
        supportManager.showHelp(activity, category);
    }

    @Override
    public void putExtraData(String key, String value) {
        extraData.put(key, value);
    }
}
