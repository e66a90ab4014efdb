/*
 * The contract each ad network implements for interstitials. InterstitialManager fetches, checks
 * availability and shows ads by placement, and it passes activity lifecycle calls through. It
 * switches regular and cross-promo ads on and off and receives the seven events through the
 * listeners set here.
 */
package com.eldatec.libs.ads.interstitial;

import android.app.Activity;

/**
 * One network's interstitials, as InterstitialManager drives them.
 */
public interface Interstitial {

    /**
     * Releases the SDK's resources.
     */
    void destroy();

    /**
     * Requests an ad for the placement; the events report the tag.
     */
    void fetch(String tag, String placement);

    /**
     * The provider's short label for analytics.
     */
    String getAnalyticsAcronym();

    InterstitialListeners getListeners();

    /**
     * Whether an ad is loaded for the placement.
     */
    boolean isAvailable(String placement);

    /**
     * Whether the provider serves the placement, e.g. {@link InterstitialManager#CROSSPROMO_TAG}.
     */
    boolean isSupported(String placement);

    /**
     * @return true when the provider did not consume the back press.
     */
    boolean onActivityBackPressed();

    void onActivityCreate(Activity activity);

    void onActivityDestroy();

    void onActivityPause();

    void onActivityResume();

    void onActivityStart();

    void onActivityStop();

    void setCrossPromoEnabled(boolean enabled);

    /**
     * Replaces the receiver of all seven events.
     */
    void setListeners(InterstitialListeners listeners);

    void setRegularAdsEnabled(boolean enabled);

    /**
     * Shows the loaded ad of the placement; the events report the tag.
     */
    void show(String tag, String placement);
}
