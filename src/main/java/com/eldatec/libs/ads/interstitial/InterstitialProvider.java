/*
 * Base for interstitial providers bound to one ad network, holding the listener, the cross-promo
 * and regular-ad switches, and the analytics acronym logic. isSupported decides per placement and
 * records whether cross-promotion is in use. getAnalyticsAcronym reads that record, so the acronym
 * follows the most recent isSupported call.
 */
package com.eldatec.libs.ads.interstitial;

import com.eldatec.libs.ads.network.AdNetwork;

public abstract class InterstitialProvider<N extends AdNetwork>  implements Interstitial
{
    /**
     * An instance field taken from the runtime class, so each subclass logs under its own simple
     * name.
     */
    protected final String              LOG_TAG                         = getClass().getSimpleName();
    private static final String         CROSSPROMO_ANALYTICS_ACRONYM    = "xp";

    /**
     * Never null: it starts as the empty listener, and setListeners maps null back to it.
     */
    protected InterstitialListeners     interstitialListener            = EmptyInterstitialListener.SINGLETON;
    protected final N                   adNetwork;
    /**
     * Both switches start false, so isSupported returns false for every placement until the
     * matching setter is called.
     */
    private boolean                     crossPromoEnabled;
    private boolean                     regularAdsEnabled;
    private boolean                     crossPromoInUse;

    public InterstitialProvider(N adNetwork)
    {
        this.adNetwork = adNetwork;
    }


    @Override
    public String getAnalyticsAcronym()
    {
        return crossPromoInUse ? CROSSPROMO_ANALYTICS_ACRONYM : adNetwork.getAnalyticsAcronym();
    }


    @Override
    public void destroy()
    {
    }


    @Override
    public InterstitialListeners getListeners()
    {
        return interstitialListener;
    }

    @Override
    public boolean isSupported(String screenLocation)
    {
        boolean supported = true;

        // Reset on every call, so checking any other placement clears the flag set by an earlier
        // cross-promo check.
        crossPromoInUse = false;
        if (InterstitialManager.CROSSPROMO_TAG.equals(screenLocation))
        {
            // The cross-promo placement needs both this provider's switch and network support; any
            // other placement depends only on regularAdsEnabled.
            if (crossPromoEnabled && adNetwork.isCrossPromoSupported())
            {
                crossPromoInUse = true;
            }
            else
            {
                supported = false;
            }
        }
        else
        {
            supported = regularAdsEnabled;
        }

        return supported;
    }


    @Override
    public void setCrossPromoEnabled(boolean crossPromoEnabled) { this.crossPromoEnabled = crossPromoEnabled; }


    @Override
    public void setListeners(InterstitialListeners listeners)
    {
        this.interstitialListener = listeners == null ? EmptyInterstitialListener.SINGLETON : listeners;
    }

    @Override
    public void setRegularAdsEnabled(boolean regularAdsEnabled) { this.regularAdsEnabled = regularAdsEnabled; }
}
