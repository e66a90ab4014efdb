/*
 * A shared base for network video providers. It holds the network, the listeners that
 * VideoAdManager sets, and two switches, and isSupported answers from these. isSupported also
 * records whether the cross-promo placement is in use, which changes the analytics label until its
 * next call, so call isSupported before reading getAnalyticsAcronym. The lifecycle hooks do
 * nothing by default.
 */
package com.eldatec.libs.ads.videoad;

import com.eldatec.libs.ads.network.AdNetwork;

/**
 * Base of the networks' video providers, the twin of InterstitialProvider: the listeners, the
 * regular and cross-promo switches and the placement check. Pause and resume do nothing unless a
 * network needs them.
 */
public abstract class VideoAdProvider<N extends AdNetwork> implements VideoAd {

    /**
     * The label reported instead of the network's own while cross-promo is in use.
     */
    private static final String CROSSPROMO_ANALYTICS_ACRONYM = "xp";

    /**
     * Takes the runtime subclass name, so each network logs under its own class.
     */
    protected final String LOG_TAG = getClass().getSimpleName();
    protected final N adNetwork;
    /**
     * Set by VideoAdManager before it asks the provider for anything.
     */
    protected VideoAdListeners videoListener;
    /**
     * Whether the last isSupported call was for the cross-promo placement.
     */
    protected boolean crossPromoInUse;
    /**
     * Both switches stay off until set, so a new provider supports no placement.
     */
    private boolean crossPromoEnabled;
    private boolean regularAdsEnabled;

    public VideoAdProvider(N adNetwork) {
        this.adNetwork = adNetwork;
    }

    @Override
    public void destroy() {
    }

    @Override
    public String getAnalyticsAcronym() {
        return crossPromoInUse ? CROSSPROMO_ANALYTICS_ACRONYM : adNetwork.getAnalyticsAcronym();
    }

    @Override
    public VideoAdListeners getListeners() {
        return videoListener;
    }

    @Override
    public boolean isSupported(String placementId) {
        // Reset first, so a regular placement never keeps the cross-promo label from an earlier
        // call.
        crossPromoInUse = false;
        if (VideoAdManager.CROSSPROMO_TAG.equals(placementId)) {
            // Cross-promo needs both the switch here and the network's support. For example,
            // enabled but not supported by the network gives false.
            crossPromoInUse = crossPromoEnabled && adNetwork.isCrossPromoSupported();
            return crossPromoInUse;
        }
        return regularAdsEnabled;
    }

    @Override
    public void onActivityPause() {
    }

    @Override
    public void onActivityResume() {
    }

    @Override
    public void setCrossPromoEnabled(boolean enable) {
        this.crossPromoEnabled = enable;
    }

    @Override
    public void setListeners(VideoAdListeners listeners) {
        this.videoListener = listeners;
    }

    @Override
    public void setRegularAdsEnabled(boolean enable) {
        this.regularAdsEnabled = enable;
    }
}
