/*
 * Collects the collaborators and settings a SupportManager needs, then validates them and
 * constructs the manager in build(). Each with* setter stores one value and returns the builder
 * for chaining. withProxyKey, withProxyUser and withRepoName write into the current SupportConfig
 * rather than into a field of their own, so they must come after any withConfig call, which
 * replaces that object. build() rejects missing required parts, registers the config as the remote
 * config default when none exists yet, and hands everything else to the SupportManager
 * constructor.
 */
package com.eldatec.libs.support;

import android.content.Context;
import android.text.TextUtils;

import com.eldatec.libs.analytics.AnalyticsManager;
import com.eldatec.libs.billing.BillingManager;
import com.eldatec.libs.core.PlayerInfo;
import com.eldatec.libs.remoteconfig.RemoteConfig;
import com.eldatec.libs.support.provider.top.DefaultSupportConfig;

/**
 * Used by {@link SupportManager} to build an instance with the given configuration.
 */
@SuppressWarnings("unused")
public class SupportManagerBuilder {
    private Context context;
    private AnalyticsManager analyticsManager;
    private RemoteConfig remoteConfig;
    private BillingManager billingManager;
    private SupportConfig supportConfig;
    private SupportMetaDataProvider metaDataProvider;
    private PlayerInfo playerInfo;
    private NewIssueReplyCallback issueReplyCallback;

    SupportManagerBuilder(Context context) {
        // Keeps the application context rather than the one passed in, so the built manager does
        // not keep a shorter-lived Context such as an Activity alive.
        this.context = context.getApplicationContext();

        // Starts from a DefaultSupportConfig so the proxy and repository setters have an object to
        // write into before withConfig is ever called. Passing null to withConfig makes those
        // setters throw NullPointerException.
        this.supportConfig = new DefaultSupportConfig();
    }

    /**
     * Checks run in a fixed order and the first failure throws IllegalStateException. The billing
     * manager, metadata provider and reply callback are optional and may reach SupportManager as
     * null. The repository name, proxy user and proxy key count as missing when they are null or
     * empty.
     */
    public SupportManager build() {
        if (analyticsManager == null) {
            throw new IllegalStateException("AnalyticsManager is required. Please call withAnalytics() before build().");
        }
        if (remoteConfig == null) {
            throw new IllegalStateException("RemoteConfig is required. Please call withRemoteConfig() before build().");
        }
        if (supportConfig == null) {
            throw new IllegalStateException("SupportConfig is required. Please call withConfig() before build().");
        }
        if (playerInfo == null) {
            throw new IllegalStateException("PlayerInfo is required. Please call withPlayerInfo() before build().");
        }
        if (TextUtils.isEmpty(supportConfig.getKbRepo())) {
            throw new IllegalStateException("Repository name is required. Please call withRepoName() before build().");
        }
        if (TextUtils.isEmpty(supportConfig.getProxyUser())) {
            throw new IllegalStateException("Proxy user is required. Please call withProxyUser() before build().");
        }
        if (TextUtils.isEmpty(supportConfig.getProxyKey())) {
            throw new IllegalStateException("Proxy key is required. Please call withProxyKey() before build().");
        }

        // The config is not passed to the SupportManager constructor; here it is only registered
        // as the default under SupportConfig.REMOTE_CONFIG_TAG. An existing default under that tag
        // is kept, so a second build() with a different config leaves the first one in place.
        if (!remoteConfig.hasDefaultValue(SupportConfig.REMOTE_CONFIG_TAG)) {
            remoteConfig.defineDefaultValue(SupportConfig.REMOTE_CONFIG_TAG, supportConfig);
        }

        return new SupportManager(context, analyticsManager, remoteConfig, billingManager, metaDataProvider,
                playerInfo, issueReplyCallback);
    }

    @SuppressWarnings("WeakerAccess")
    public SupportManagerBuilder withAnalytics(AnalyticsManager analyticsManager) {
        this.analyticsManager = analyticsManager;
        return this;
    }

    @SuppressWarnings("WeakerAccess")
    public SupportManagerBuilder withBilling(BillingManager billingManager) {
        this.billingManager = billingManager;
        return this;
    }

    @SuppressWarnings("WeakerAccess")
    public SupportManagerBuilder withConfig(SupportConfig supportConfig) {
        this.supportConfig = supportConfig;
        return this;
    }

    @SuppressWarnings("WeakerAccess")
    public SupportManagerBuilder withMetaDataProvider(SupportMetaDataProvider metaDataProvider) {
        this.metaDataProvider = metaDataProvider;
        return this;
    }

    @SuppressWarnings("WeakerAccess")
    public SupportManagerBuilder withNewIssueReplyCallback(NewIssueReplyCallback issueReplyCallback) {
        this.issueReplyCallback = issueReplyCallback;
        return this;
    }

    @SuppressWarnings("WeakerAccess")
    public SupportManagerBuilder withPlayerInfo(PlayerInfo playerInfo) {
        this.playerInfo = playerInfo;
        return this;
    }

    /**
     * Writes into whichever SupportConfig is current at the time, so a later withConfig call
     * discards this value.
     */
    @SuppressWarnings("WeakerAccess")
    public SupportManagerBuilder withProxyKey(String proxyKey) {
        this.supportConfig.setProxyKey(proxyKey);
        return this;
    }

    @SuppressWarnings("WeakerAccess")
    public SupportManagerBuilder withProxyUser(String proxyUser) {
        this.supportConfig.setProxyUser(proxyUser);
        return this;
    }

    @SuppressWarnings("WeakerAccess")
    public SupportManagerBuilder withRemoteConfig(RemoteConfig remoteConfig) {
        this.remoteConfig = remoteConfig;
        return this;
    }

    @SuppressWarnings("WeakerAccess")
    public SupportManagerBuilder withRepoName(String repoName) {
        this.supportConfig.setKbRepo(repoName);
        return this;
    }

    /**
     * TopSupportProvider calls this with the number of tickets that the gear reports as having
     * updates.
     */
    public interface NewIssueReplyCallback {
        void onFoundTicketsWithUnseenUpdates(int unseenCount);
    }
}
