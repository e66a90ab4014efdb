/*
 * Wraps one ad SDK behind a common shape that holds an optional banner factory, interstitial and
 * video ad, plus the setup map for that SDK. setConfig accepts a new map only when shouldApply
 * approves it, and each accepted map re-arms init. init then calls the subclass's initInternal at
 * most once per accepted map. enableProviders switches the interstitial and video ad on or off for
 * regular and cross-promo ads, and destroy releases whichever ad objects the subclass created.
 */
package com.eldatec.libs.ads.network;

import android.app.Activity;

import com.eldatec.libs.ads.AdType;
import com.eldatec.libs.ads.AdsConfig;
import com.eldatec.libs.ads.banner.BannerFactory;
import com.eldatec.libs.ads.interstitial.Interstitial;
import com.eldatec.libs.ads.videoad.VideoAd;
import com.eldatec.libs.analytics.AnalyticsManager;
import com.eldatec.libs.core.Logger;

import java.util.Collections;
import java.util.Map;

public abstract class AdNetwork {
    protected AnalyticsManager analyticsManager;
    protected BannerFactory bannerFactory;
    /**
     * Starts as an empty map, so getConfig never returns null before the first accepted setup and
     * shouldApply has something to compare against.
     */
    protected Map<String, String> config = Collections.emptyMap();
    protected Interstitial interstitial;
    protected VideoAd videoAd;

    /**
     * Set only after initInternal returns without throwing.
     */
    protected boolean initialized;
    /**
     * True until a successful init, and set back to true by every accepted config, so init runs
     * initInternal again only after new setup arrives.
     */
    protected boolean shouldInit = true;

    /**
     * Each ad object is null-checked because a subclass may create only some ad types.
     */
    public void destroy() {
        Logger.log(this, "Destroying SDK");

        if (bannerFactory != null) {
            bannerFactory.destroy();
        }

        if (interstitial != null) {
            interstitial.destroy();
        }

        if (videoAd != null) {
            videoAd.destroy();
        }
    }

    /**
     * Each ad object gets two flags, one for the regular list and one for the cross-promo list,
     * each true when this provider's name is registered there for the object's ad type. The banner
     * factory is not touched.
     */
    public void enableProviders(AdsConfig.ProvidersByAdType regularProviders, AdsConfig.ProvidersByAdType crossPromoProviders) {
        if (interstitial != null) {
            interstitial.setRegularAdsEnabled(
                    regularProviders.isRegistered(getProviderName(), AdType.INTERSTITIAL));
            interstitial.setCrossPromoEnabled(
                    crossPromoProviders.isRegistered(getProviderName(), AdType.INTERSTITIAL));
        }

        if (videoAd != null) {
            videoAd.setRegularAdsEnabled(
                    regularProviders.isRegistered(getProviderName(), AdType.VIDEO));
            videoAd.setCrossPromoEnabled(
                    crossPromoProviders.isRegistered(getProviderName(), AdType.VIDEO));
        }
    }

    public abstract String getAnalyticsAcronym();

    public AnalyticsManager getAnalyticsManager() {
        return analyticsManager;
    }

    public BannerFactory getBannerFactory() {
        return bannerFactory;
    }

    public Map<String, String> getConfig() {
        return config;
    }

    public Interstitial getInterstitial() {
        return interstitial;
    }

    public abstract String getProviderName();

    public VideoAd getVideoAd() {
        return videoAd;
    }

    public boolean hasBanner() {
        return bannerFactory != null;
    }

    public boolean hasInterstitial() {
        return interstitial != null;
    }

    public boolean hasVideoAd() {
        return videoAd != null;
    }

    /**
     * Returns false for a null activity or when no config has been accepted since the last
     * successful init. For example, setConfig(A) then init runs initInternal, a second init
     * returns false, and after setConfig(B) the next init runs it again.
     */
    public boolean init(Activity activity) {
        Logger.log(this, "Initializing SDK");

        if (activity == null) {
            Logger.warn(this, "init failed - null activity given");
            return false;
        }

        if (!shouldInit) {
            Logger.warn(this, "init failed - no need to initialize");
            return false;
        }

        try {
            initInternal(activity);
            // Both flags change only if initInternal does not throw, so a failed attempt leaves
            // shouldInit true and the next init call retries.
            initialized = true;
            shouldInit = false;
        } catch (Exception e) {
            Logger.warn(this, "init failed", e);
        }

        return true;
    }

    protected abstract void initInternal(Activity activity);

    /**
     * Subclasses override this when their setup can carry cross-promo data.
     */
    public boolean isCrossPromoSupported() {
        return false;
    }

    public void setAnalyticsManager(AnalyticsManager analyticsManager) {
        this.analyticsManager = analyticsManager;
    }

    public void setConfig(AdsConfig adsConfig) {
        // Hands over the part of the shared AdsConfig that belongs to this network.
        setConfig(adsConfig.getProviderSetup(this));
    }

    public void setConfig(Map<String, String> config) {
        if (shouldApply(config)) {
            this.config = config;
            shouldInit = true;
        }
    }

    /**
     * Subclasses add their own checks after calling this one, so null, empty and unchanged maps
     * are rejected before any subclass check runs.
     */
    protected boolean shouldApply(Map<String, String> config) {
        Logger.log(this, "Checking provider setup: " + config);

        if (config == null || config.isEmpty()) {
            Logger.warn(this, "Can't apply: null or empty");
            return false;
        }

        // Map.equals compares entries, so a different map instance with the same keys and values
        // counts as no change and does not re-arm init.
        if (config.equals(this.config)) {
            Logger.warn(this, "Can't apply: no changes");
            return false;
        }

        return true;
    }
}
