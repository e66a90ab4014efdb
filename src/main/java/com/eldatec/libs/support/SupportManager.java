/*
 * Serves as the entry point of the support module. init returns a SupportManagerBuilder for the
 * caller to configure, and the package-private constructor records itself as the instance that
 * getInstance returns. The constructor reads the current SupportConfig from RemoteConfig, builds a
 * TopSupportProvider that receives this manager, and subscribes to config updates. Every update
 * outcome except start re-reads the config and passes it through setConfig to the provider.
 * showHelp and clearCachedData forward straight to that provider.
 */
package com.eldatec.libs.support;

import android.app.Activity;
import android.content.Context;

import com.melnerix.helpstack.logic.TFGTicketUpdateStatus;
import com.eldatec.libs.analytics.AnalyticsManager;
import com.eldatec.libs.billing.BillingManager;
import com.eldatec.libs.core.Logger;
import com.eldatec.libs.core.PlayerInfo;
import com.eldatec.libs.remoteconfig.RemoteConfig;
import com.eldatec.libs.remoteconfig.UpdateListener;
import com.eldatec.libs.support.provider.top.TopSupportProvider;

public class SupportManager {
    private static SupportManager instance;
    private final Context context;
    private final AnalyticsManager analyticsManager;
    private final BillingManager billingManager;
    private SupportConfig config;
    private final SupportMetaDataProvider metaDataProvider;
    private final RemoteConfig remoteConfig;
    private final SupportProvider provider;

    private class RemoteConfigUpdateListener implements UpdateListener {
        private RemoteConfigUpdateListener() {
        }

        /**
         * Fetches whatever RemoteConfig currently holds under the support tag, so even a failed or
         * unnecessary update re-applies the last known values.
         */
        private void retrieveConfig() {
            SupportConfig supportConfig = (SupportConfig) SupportManager.this.remoteConfig.getData(SupportConfig.REMOTE_CONFIG_TAG);
            SupportManager.this.setConfig(supportConfig);
        }

        @Override
        public void onUpdateFailed() {
            Logger.log(this, "Remote config failed to update");
            retrieveConfig();
        }

        @Override
        public void onUpdateFinished() {
            Logger.log(this, "Remote config updated successfully");
            retrieveConfig();
        }

        @Override
        public void onUpdateStarted() {
            Logger.log(this, "Remote config verification started");
        }

        @Override
        public void onUpdateUnnecessary() {
            Logger.log(this, "Remote config update unnecessary");
            retrieveConfig();
        }
    }

    SupportManager(Context context, AnalyticsManager analyticsManager, RemoteConfig remoteConfig, BillingManager billingManager, SupportMetaDataProvider supportMetaDataProvider, PlayerInfo playerInfo, SupportManagerBuilder.NewIssueReplyCallback newIssueReplyCallback) {
        this.context = context;
        this.analyticsManager = analyticsManager;
        this.billingManager = billingManager;
        this.metaDataProvider = supportMetaDataProvider;
        this.remoteConfig = remoteConfig;
        // This is read before onStart runs, so getConfig returns the stored values until the first
        // update callback calls setConfig.
        this.config = (SupportConfig) remoteConfig.getData(SupportConfig.REMOTE_CONFIG_TAG);
        this.provider = new TopSupportProvider(this, playerInfo, newIssueReplyCallback);
        TFGTicketUpdateStatus.init(context);
        Logger.log(this, "Initializing support manager");
        // The instance is published before the listener is registered and onStart is called, so
        // any update callback that leads to getInstance finds this manager.
        instance = this;
        remoteConfig.registerListener(new RemoteConfigUpdateListener());
        remoteConfig.onStart();
    }

    public static SupportManager getInstance() {
        if (instance == null) {
            throw new IllegalStateException("You must init the support manager module before calling this method. Start by calling SupportManager.init(context).");
        }
        return instance;
    }

    public static SupportManagerBuilder init(Context context) {
        // A repeated call only logs. A new builder is still returned, and any second construction
        // replaces the stored instance.
        if (instance != null) {
            Logger.log(null, "SupportManager.init is being called more than once.");
        }
        return new SupportManagerBuilder(context);
    }

    public void clearCachedData() {
        Logger.log(this, "Clearing cached help data");
        this.provider.clearCachedData();
    }

    public AnalyticsManager getAnalyticsManager() {
        return this.analyticsManager;
    }

    public BillingManager getBillingManager() {
        return this.billingManager;
    }

    public SupportConfig getConfig() {
        return this.config;
    }

    public Context getContext() {
        return this.context;
    }

    public SupportMetaDataProvider getMetaDataProvider() {
        return this.metaDataProvider;
    }

    /**
     * The provider sees the new config, including its kbConfigChanged flag, before the flags are
     * cleared. Clearing them first would hide a knowledge-base change from onConfigReady.
     */
    public void setConfig(SupportConfig supportConfig) {
        Logger.log(this, "Updating module configuration: %s", supportConfig);
        this.config = supportConfig;
        this.provider.onConfigReady(supportConfig);
        supportConfig.clearChangedFlags();
    }

    public void showHelp(Activity activity, String location) {
        Logger.log(this, "Show help requested at " + location);
        this.provider.showHelp(activity, location);
    }
}
