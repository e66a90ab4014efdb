/*
 * Decides whether banners, interstitials and video ads may be shown by running checks in a fixed
 * order: network state, the AdsConfig switches, the app's own condition objects, first-run and
 * paying-user rules, and for interstitials a per-session cap and a minimum spacing. It also gates
 * the one-time cross-promo opening ad, keeping the last displayed campaign in SharedPreferences.
 * Paying status comes from the constructor and turns true when a purchase broadcast arrives. The
 * interstitial display count held by AdsListener is reset at each analytics session end. AdsConfig
 * must be supplied through updateAdsConfig before any check reads it, because the constructor
 * leaves it unset.
 */
package com.eldatec.libs.ads;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.eldatec.libs.ads.banner.BannerConditions;
import com.eldatec.libs.ads.interstitial.Interstitial;
import com.eldatec.libs.ads.interstitial.InterstitialConditions;
import com.eldatec.libs.ads.videoad.VideoAd;
import com.eldatec.libs.ads.videoad.VideoAdConditions;
import com.eldatec.libs.analytics.AnalyticsInfoRetriever;
import com.eldatec.libs.analytics.AnalyticsManager;
import com.eldatec.libs.analytics.AnalyticsSessionListener;
import com.eldatec.libs.core.Logger;

public class AdsConditions
        implements InterstitialConditions, BannerConditions, VideoAdConditions, AnalyticsSessionListener {

    private static final String PREFS_NAME = "AdsConditions";
    /**
     * The name of the last displayed one-time campaign is stored under this key, so the same
     * campaign is not shown again after the app restarts.
     */
    private static final String PREF_LAST_ONE_TIME_CAMPAIGN_DISPLAYED = "lastOneTimeCampaignDisplayed";
    /**
     * Action of the local broadcast that marks the user as paying.
     */
    private static final String PURCHASED_ACTION = "com.eldatec.libs.billing.ACTION_PURCHASED";

    private InterstitialConditions customInterstitialConditions;
    private BannerConditions customBannerConditions;
    private VideoAdConditions customVideoConditions;

    private Context context;

    // Config
    private AdsConfig config;

    private boolean payingUser;
    private boolean oneTimeAdBlocked;
    private AdsListener adsListener;
    private SharedPreferences prefs;
    private AnalyticsManager analyticsManager;
    private String lastOneTimeCampaignDisplayed;
    /**
     * Boxed so that null means no external decision was made; only an explicit false blocks the
     * one-time ad in isOneTimeAdEnabled.
     */
    private Boolean crossPromoOpeningOneTimeAdEnableExternalValue;

    /**
     * Only the three custom condition objects are checked for null, since each public check
     * delegates to them. The constructor registers this object as a session listener and as a
     * purchase receiver, and reloads the last one-time campaign from preferences.
     */
    public AdsConditions(Context context,
                         AnalyticsManager analyticsManager,
                         BannerConditions customBannerConditions,
                         InterstitialConditions customInterstitialConditions,
                         VideoAdConditions customVideoConditions,
                         AdsListener adsListener,
                         boolean payingUser) {

        if (customBannerConditions == null || customInterstitialConditions == null || customVideoConditions == null) {
            throw new IllegalStateException("All parameters are required");
        }

        this.context = context;
        this.analyticsManager = analyticsManager;
        this.analyticsManager.addSessionListener(this);
        this.customInterstitialConditions = customInterstitialConditions;
        this.customBannerConditions = customBannerConditions;
        this.customVideoConditions = customVideoConditions;
        this.adsListener = adsListener;
        this.payingUser = payingUser;
        this.prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        this.lastOneTimeCampaignDisplayed = prefs.getString(PREF_LAST_ONE_TIME_CAMPAIGN_DISPLAYED, null);
        listenForSuccessfulPurchases(context);
    }

    private boolean isOnline() {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // A network that is still connecting counts as online; no active network counts as
        // offline.
        return networkInfo != null && networkInfo.isConnectedOrConnecting();
    }

    private void listenForSuccessfulPurchases(Context context) {
        IntentFilter filter = new IntentFilter(PURCHASED_ACTION);

        // Only broadcasts sent through LocalBroadcastManager inside this process reach this
        // receiver. Any matching intent sets paying to true, and only setPayingUser can set it
        // back.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Logger.warn(AdsConditions.this, "Received: " + intent);
                setPayingUser(true);
            }
        }, filter);
    }

    public boolean areBannersEnabled() {
        return config.isEnabled() && config.isBannerEnabled();
    }

    @Override
    public boolean areInterstitialsEnabled(String tag) {
        // A one-time ad tag is enabled regardless of the global, interstitial and client switches.
        // Because && binds tighter than ||, any other tag needs all three switches to be true.
        return AdUtils.isOneTimeAdTag(tag) || config.isEnabled() && config.isInterstitialEnabled() && customInterstitialConditions.areInterstitialsEnabled(tag);
    }

    @Override
    public boolean areVideoAdsEnabled() {
        return config.isEnabled() && config.isVideoAdEnabled() && customVideoConditions.areVideoAdsEnabled();
    }

    public float getCrossPromoOpeningOneTimeAdTimeoutInSec() {
        return config.getCrossPromoOpeningOneTimeAdTimeoutInSec();
    }

    public String getOneTimeCampaignName() {
        return config.getCrossPromoOpeningOneTimeAdCurrentCampaign();
    }

    public boolean isCrossPromoModeEnabled(AdType type) {
        // Needs cross-promo switched on and providers for the given type, plus either a paying
        // user or the config's cross-promo priority flag.
        return (payingUser || config.isCrossPromoPriority()) && config.isCrossPromoEnabled() && config.hasCrossPromoProviders(type);
    }

    /**
     * Each failing rule logs its reason and returns false. The ad is allowed only if the toggle is
     * on, an interstitial cross-promo provider exists, a non-empty campaign is set that differs
     * from the last displayed one, client code has not blocked it, and no external false was
     * given. For example, if "spring" is saved as last displayed, the result stays false until the
     * config names another campaign.
     */
    public boolean isOneTimeAdEnabled() {
        if (!config.isCrossPromoOpeningOneTimeAdEnable()) {
            Logger.warn(this, "One time ad disabled: toggle not defined or not set to true");
            return false;
        }

        if (!config.hasCrossPromoProviders(AdType.INTERSTITIAL)) {
            Logger.warn(this, "One time ad disabled: no interstitial crosspromo provider found");
            return false;
        }

        if (TextUtils.isEmpty(config.getCrossPromoOpeningOneTimeAdCurrentCampaign())) {
            Logger.warn(this, "One time ad disabled: current campaign not set");
            return false;
        }

        if (config.getCrossPromoOpeningOneTimeAdCurrentCampaign().equals(lastOneTimeCampaignDisplayed)) {
            Logger.warn(this, "One time ad disabled: campaign ad already displayed");
            return false;
        }

        if (oneTimeAdBlocked) {
            Logger.warn(this, "One time ad disabled: display was blocked by the client code");
            return false;
        }

        if (crossPromoOpeningOneTimeAdEnableExternalValue != null && !crossPromoOpeningOneTimeAdEnableExternalValue) {
            Logger.warn(this, "One time ad disabled: disabled by external call");
            return false;
        }

        return true;
    }

    @Override
    public boolean isProviderEnabled(Interstitial interstitial) {
        return customInterstitialConditions.isProviderEnabled(interstitial);
    }

    @Override
    public boolean isProviderEnabled(VideoAd videoAd) {
        return customVideoConditions.isProviderEnabled(videoAd);
    }

    public void notifyOneTimeCampaignDisplayed() {
        // Save the last campaign
        String currentCampaign = config.getCrossPromoOpeningOneTimeAdCurrentCampaign();
        // The in-memory field is updated before the asynchronous apply, so isOneTimeAdEnabled sees
        // the change at once.
        lastOneTimeCampaignDisplayed = currentCampaign;
        prefs.edit().putString(PREF_LAST_ONE_TIME_CAMPAIGN_DISPLAYED, currentCampaign).apply();
    }

    @Override
    public void onSessionEnded() {
        // The interstitial display count is per session; reset it when the session ends.
        adsListener.resetInterstitialDisplayCount();
    }

    @Override
    public void onSessionStarted() {
        // don't care
    }

    public void setOneTimeAdBlocked(boolean oneTimeAdBlocked) {
        this.oneTimeAdBlocked = oneTimeAdBlocked;
    }

    /**
     * Once this has been called, the value can be switched between true and false but never
     * returns to null.
     */
    public void setOneTimeAdEnabledExternalValue(boolean crossPromoOpeningOneTimeAdEnableExternalValue) {
        this.crossPromoOpeningOneTimeAdEnableExternalValue = crossPromoOpeningOneTimeAdEnableExternalValue;
    }

    /**
     * The purchase receiver also calls this with true.
     */
    protected void setPayingUser(boolean payingUser) {
        this.payingUser = payingUser;
    }

    /**
     * The offline check runs first, before any config access. Banners have no per-session cap or
     * interval rule.
     */
    @Override
    public boolean shouldShowBanner() {
        if (!isOnline()) {
            Logger.log(this, "Won't show banner: not online");
            return false;
        }

        if (!areBannersEnabled()) {
            Logger.log(this, "Won't show banner: not enabled");
            return false;
        }

        if (!customBannerConditions.shouldShowBanner()) {
            Logger.log(this, "Won't show banner: client conditions not met");
            return false;
        }

        // Here first-run status comes from analyticsManager, while the interstitial and video
        // checks ask AnalyticsInfoRetriever with the context.
        boolean conditionOne = config.isBannersAllowedOnFirstSession() || !analyticsManager.isFirstRun();
        if (!conditionOne) {
            Logger.log(this, "Won't show banner: first run rule");
            return false;
        }

        boolean conditionTwo = !payingUser || config.isBannerEnabledForPayingUser();
        if (!conditionTwo) {
            Logger.log(this, "Won't show banner: paying user rule");
            return false;
        }

        return true;
    }

    @Override
    public boolean shouldShowInterstitial(String tag) {
        if (!isOnline()) {
            Logger.log(this, "Won't show interstitial: not online");
            return false;
        }

        //One time ads as special case. Should bypass the remaining rules.
        if(AdUtils.isOneTimeAdTag(tag)) {
            // Returning here skips the config, client, first-run, paying-user, cap and interval
            // rules, so only network state can stop a one-time ad.
            return true;
        }

        if (!areInterstitialsEnabled(tag)) {
            Logger.log(this, "Won't show interstitial: not enabled");
            return false;
        }

        if (!customInterstitialConditions.shouldShowInterstitial(tag)) {
            Logger.log(this, "Won't show interstitial: client conditions not met");
            return false;
        }

        boolean conditionOne = config.isInterstitialsAllowedOnFirstSession() || !AnalyticsInfoRetriever.isFirstRun(context);
        if (!conditionOne) {
            Logger.log(this, "Won't show interstitial: first run rule");
            return false;
        }

        boolean conditionTwo = !payingUser || config.isInterstitialEnabledForPayingUser();
        if (!conditionTwo) {
            Logger.log(this, "Won't show interstitial: paying user rule");
            return false;
        }

        final int maxInterstitialsPerSession = config.getInterstitialsMaxImpressionsPerSession();
        // A maximum below 1 turns the cap off. With a maximum of 3 and a count of 3 the check is
        // false and the interstitial is refused; with a count of 2 it passes.
        final boolean conditionThree = maxInterstitialsPerSession < 1 || maxInterstitialsPerSession > adsListener.getInterstitialDisplayCount();
        if (!conditionThree) {
            Logger.log(this, "Won't show interstitial: max impressions per session rule (%d)", maxInterstitialsPerSession);
            return false;
        }

        // For example, 30 seconds becomes 30000 ms; 12000 ms elapsed since the last interstitial
        // fails the rule, and 30000 ms or more passes it. A configured value below 1 turns the
        // rule off.
        int minIntervalMs = config.getInterstitialsMinIntervalSec() * 1000; // Conversion sec -> ms
        long elapsedTimeMs = adsListener.getInterstitialElapsedTimeMillis();
        final boolean conditionFour = minIntervalMs < 1 || elapsedTimeMs == 0L || minIntervalMs <= elapsedTimeMs; //if elapsedTimeMs is 0 that means we have never show an interstitial so no need to check.
        if (!conditionFour) {
            Logger.log(this, "Won't show interstitial: min interval rule (min=%d, elapsed=%d)", minIntervalMs, elapsedTimeMs);
            return false;
        }

        return true;
    }

    @Override
    public boolean shouldShowVideoAd(String tag) {
        if (!isOnline()) {
            Logger.log(this, "Won't show video: not online");
            return false;
        }

        if (!areVideoAdsEnabled()) {
            Logger.log(this, "Won't show video: not enabled");
            return false;
        }

        if (!customVideoConditions.shouldShowVideoAd(tag)) {
            Logger.log(this, "Won't show video: client conditions not met");
            return false;
        }

        // After the switches and client conditions, video ads face only the first-run and
        // paying-user rules.
        boolean conditionOne = config.isVideosAllowedOnFirstSession() || !AnalyticsInfoRetriever.isFirstRun(context);
        if (!conditionOne) {
            Logger.log(this, "Won't show video: first run rule");
            return false;
        }

        boolean conditionTwo = !payingUser || config.isVideoEnabledForPayingUser();
        if (!conditionTwo) {
            Logger.log(this, "Won't show video: paying user rule");
            return false;
        }

        return true;
    }

    public void updateAdsConfig(AdsConfig config) {
        // A null config is ignored, so the previous configuration stays in effect.
        if (config != null) {
            this.config = config;
        }
    }
}
