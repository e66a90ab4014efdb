/*
 * Coordinates interstitial ads across a list of providers. The constructor keeps only the
 * providers the conditions enable, gives each one a listener wrapper, picks a priority or
 * round-robin strategy, and registers for events. Callers must call onActivityCreate before any
 * other cache, show or lifecycle call, because checkSetup rejects them until then. Readiness
 * checks and shows go through the strategy, which moves the shared currentProvider field and asks
 * that provider to fetch when it has nothing ready. A one-time ad is tried on each activity start;
 * if none is ready, the next one-time interstitial cache event shows it, provided it arrives
 * within the configured timeout.
 */
package com.eldatec.libs.ads.interstitial;

import android.app.Activity;

import com.eldatec.libs.ads.AdRequestResult;
import com.eldatec.libs.ads.AdType;
import com.eldatec.libs.ads.AdUtils;
import com.eldatec.libs.ads.AdsConditions;
import com.eldatec.libs.ads.AdsController;
import com.eldatec.libs.ads.network.AdCacheEvent;
import com.eldatec.libs.core.EventListener;
import com.eldatec.libs.core.EventManager;
import com.eldatec.libs.core.Logger;

import java.util.ArrayList;
import java.util.List;

//PUBLIC //////////////////////////////////////////////////////////////////////

public class InterstitialManager implements EventListener
{
    /**
     * Set only by onActivityCreate; checkSetup throws until it is true.
     */
    private boolean                                hasCalledActivitySetup;
    private boolean                                hasCalledSetup;
    /**
     * The provider the strategies are working on, shared by both strategy classes and by
     * cacheInterstitial, which fetches on whatever provider this points at. The priority strategy
     * can leave it null when no provider is still enabled.
     */
    private Interstitial                           currentProvider;
    /**
     * Holds only the providers that were enabled at construction. Its order is the priority order
     * for the priority strategy and the rotation order for round robin.
     */
    private List<Interstitial>                     providersList;
    private AdsConditions                          conditions;
    private InterstitialProviderStrategy           providerStrategy;
    private InterstitialListeners                  listener;
    /**
     * Set when an activity start found no one-time ad ready. onEventReceived clears it on the
     * first matching cache event, so that event is the only retry.
     */
    private boolean                                waitingForOneTimeAdCache;
    /**
     * Wall-clock time of that failed attempt, which onEventReceived compares against the timeout.
     */
    private long                                   timeMillisWhenOneTimeAdCacheWasCalled;

    /**
     * Placement used for cross-promotion; InterstitialProvider.isSupported treats it apart from
     * every other placement.
     */
    public static final String                     CROSSPROMO_TAG = "xp_interstitial";
    /**
     * Prefix of one-time ad tags. showOneTimeAd appends '#' and the campaign name, and
     * InterstitialManagerListeners matches it anywhere in a viewed tag.
     */
    public static final String                     ONE_TIME_TAG = "one_time_ad";

    /**
     * Throws IllegalArgumentException on a null list, listener or conditions. Any policy other
     * than PRIORITY, including null, selects round robin.
     */
    public InterstitialManager(List<Interstitial>               providersList,
                               AdsController.SwitchingPolicy    switchingPolicy,
                               int                              intervalBetweenRounds, // Ignored.
                               InterstitialListeners            listener,
                               AdsConditions                    conditions)
    {
        if (providersList == null) { throw new IllegalArgumentException("List cannot be null!"); }
        if (conditions == null) { throw new IllegalArgumentException("Conditions cannot be null!"); }
        if (listener == null) { throw new IllegalArgumentException("Listener cannot be null!"); }

        this.conditions = conditions;
        this.providersList = new ArrayList<>();
        // Providers report to this wrapper rather than to the caller's listener directly, so
        // one-time ad views are also passed to the conditions.
        this.listener = new InterstitialManagerListeners(listener, conditions);
        this.providerStrategy = switchingPolicy == AdsController.SwitchingPolicy.PRIORITY ? new PriorityListProviderStrategy() : new RoundRobinProviderStrategy();

        for (int i = 0 ; i < providersList.size(); i++)
        {
            Interstitial provider = providersList.get(i);
            // Providers disabled at this point are dropped for good; enabling them later does not
            // add them back.
            if (conditions.isProviderEnabled(provider))
            {
                provider.setListeners(this.listener);
                this.providersList.add(provider);
            }
        }

        // Use the first one
        if (this.providersList.size() > 0)
        {
            // Matches the round-robin strategy's starting index of 0.
            currentProvider = this.providersList.get(0);
        }

        // Registration is what routes AdCacheEvent objects to onEventReceived.
        EventManager.get().unregister(InterstitialManager.class);
        EventManager.get().register(this);

        hasCalledSetup = true;
    }

    /**
     * The block lasts only until the next onActivityStart, which clears it through
     * showOneTimeAd(true).
     */
    public void blockOneTimeAd()
    {
        conditions.setOneTimeAdBlocked(true);
    }

    /**
     * Fetches on every provider that lacks an ad for the tag, not just the current one, and
     * reports each request to the listener first. In cross-promo mode the fetch uses the
     * cross-promo placement while the tag stays the caller's.
     */
    public void cacheAllInterstitials(final String tag) throws Exception
    {
        checkSetup();

        // Avoid loading stuff if not needed/enabled
        if (providersList.size() < 1 || !conditions.areInterstitialsEnabled(tag))
        {
            return;
        }
        final String placement = conditions.isCrossPromoModeEnabled(AdType.INTERSTITIAL) ? CROSSPROMO_TAG : tag;

        for (int i = 0; i < providersList.size(); i++)
        {
            Interstitial provider = providersList.get(i);
            if (provider != null && !provider.isAvailable(tag))
            {
                listener.onInterstitialRequest(provider, tag);
                provider.fetch(tag, placement);
            }
        }
    }

    public void cacheInterstitial(String tag) throws Exception
    {
        cacheInterstitial(tag, tag);
    }

    /**
     * Fetches only on currentProvider, so the strategies use this to refill whichever provider
     * they are looking at. Returns silently when there are no providers, when interstitials are
     * off for the tag, or when the provider already has an ad for the placement.
     */
    public void cacheInterstitial(String tag, String placement) throws Exception
    {
        Logger.log(this, "Caching interstitial; tag=" + tag + ", placement=" + placement);

        checkSetup();

        // Avoid loading stuff if not needed/enabled
        if (providersList.size() < 1 || currentProvider == null || !conditions.areInterstitialsEnabled(tag) || currentProvider.isAvailable(placement))
        {
            return;
        }

        listener.onInterstitialRequest(currentProvider, tag);
        currentProvider.fetch(tag, placement);
    }

    /**
     * Throws IllegalStateException unless both flags are set. The constructor always sets the
     * first, so this in effect requires a prior onActivityCreate.
     */
    protected void checkSetup()
    {
        if (!hasCalledSetup)
        {
            throw new IllegalStateException("Call setup() first!");
        }

        if (!hasCalledActivitySetup)
        {
            throw new IllegalStateException("Call setActivity() first!");
        }
    }

    /**
     * Never throws: any exception, including the one checkSetup raises before onActivityCreate, is
     * logged and reported as false. The check has side effects, since the strategies move
     * currentProvider and fetch on providers that are not ready.
     */
    public boolean isInterstitialReadyToShow(String tag)
    {
        try
        {
            checkSetup();

            if (!conditions.areInterstitialsEnabled(tag))
            {
                return false;
            }

            boolean result;
            if (conditions.isCrossPromoModeEnabled(AdType.INTERSTITIAL))
            {
                result = providerStrategy.isReadyToShow(tag, CROSSPROMO_TAG);
            }
            else
            {
                // Outside cross-promo mode, a ready cross-promo ad is the fallback when no regular
                // ad is ready.
                result = providerStrategy.isReadyToShow(tag, tag) || providerStrategy.isReadyToShow(tag, CROSSPROMO_TAG);
            }

            return result;
        }
        catch (Exception e)
        {
            Logger.warn(this, e);
        }

        return false;
    }

    /**
     * Returns true only if every provider returns true, and true for an empty list. Because &=
     * does not short-circuit, every provider still receives the call.
     */
    public boolean onActivityBackPressed()
    {
        checkSetup();

        boolean result = true;
        int size = providersList.size();
        for (int i = 0; i < size; i++)
        {
            result &= providersList.get(i).onActivityBackPressed();
        }
        return result;
    }

    /**
     * Does not call checkSetup, because this is what sets hasCalledActivitySetup. Providers
     * disabled since construction are skipped here but still get the other lifecycle calls.
     */
    public void onActivityCreate(Activity act)
    {
        if (act == null) {throw new IllegalArgumentException("activity cannot be null!"); }

        int size = providersList.size();
        for (int i = 0; i < size; i++)
        {
            Interstitial provider = providersList.get(i);
            if (conditions.isProviderEnabled(provider))
            {
                provider.onActivityCreate(act);
            }
        }

        hasCalledActivitySetup = true;
    }

    public void onActivityDestroy()
    {
        checkSetup();

        int size = providersList.size();
        for (int i = 0; i < size; i++)
        {
            providersList.get(i).onActivityDestroy();
        }
    }

    public void onActivityPause()
    {
        checkSetup();

        int size = providersList.size();
        for (int i = 0; i < size; i++)
        {
            providersList.get(i).onActivityPause();
        }
    }


    public void onActivityResume()
    {
        checkSetup();

        int size = providersList.size();
        for (int i = 0; i < size; i++)
        {
            providersList.get(i).onActivityResume();
        }
    }

    /**
     * After forwarding, each start clears the one-time block and retries the one-time ad. Failures
     * are only logged, so they do not break the lifecycle call.
     */
    public void onActivityStart()
    {
        checkSetup();

        int size = providersList.size();
        for (int i = 0; i < size; i++)
        {
            providersList.get(i).onActivityStart();
        }

        // Try to show one time ad now...
        try { showOneTimeAd(true); }
        catch (Exception e) { Logger.warn(this, e); }
    }

    public void onActivityStop()
    {
        checkSetup();

        int size = providersList.size();
        for (int i = 0; i < size; i++)
        {
            providersList.get(i).onActivityStop();
        }
    }

    /**
     * Acts only on interstitial cache events with a one-time tag while a wait is pending, and
     * always returns false. The flag is cleared before the time check, so one matching event ends
     * the wait whether or not it shows the ad.
     */
    @Override
    public boolean onEventReceived(Object event)
    {
        if (event instanceof AdCacheEvent)
        {
            AdCacheEvent cacheEvent = (AdCacheEvent)event;
            if (   cacheEvent.adType == AdType.INTERSTITIAL
                && AdUtils.isOneTimeAdTag(cacheEvent.tag)
                && waitingForOneTimeAdCache)
            {
                waitingForOneTimeAdCache = false;
                // Compares elapsed milliseconds with the timeout in seconds times 1000. With a 5
                // second timeout the limit is 5000 ms: an event 3200 ms after the failed attempt
                // shows the ad, while one at 6000 ms only logs the timeout.
                if (System.currentTimeMillis() - timeMillisWhenOneTimeAdCacheWasCalled < (conditions.getCrossPromoOpeningOneTimeAdTimeoutInSec() * 1000.0F))
                {
                    try { showOneTimeAd(false); }
                    catch (Exception e) { Logger.warn(this, e); }
                }
                else
                {
                    Logger.log(this, "OneTimeAdCacheAndShow timeout");
                }
            }

        }

        return false;
    }

    /**
     * The checks run in a fixed order and the first match decides the result: disabled, no
     * providers, conditions deny, then the strategy. UNAVAILABLE is left when the strategy shows
     * nothing.
     */
    public AdRequestResult showInterstitial(String tag) throws Exception
    {
        checkSetup();
        AdRequestResult result = AdRequestResult.UNAVAILABLE;

        // Try to show it.
        if (!conditions.areInterstitialsEnabled(tag))
        {
            result = AdRequestResult.DISABLED;
            Logger.warn(this, "Won't show interstitial: feature disabled");
        }
        else if (providersList.isEmpty())
        {
            result = AdRequestResult.MISSING_PROVIDER;
            Logger.warn(this, "Won't show interstitial: no provider available");
        }
        else if (!conditions.shouldShowInterstitial(tag))
        {
            result = AdRequestResult.DENIED;
            Logger.warn(this, "Won't show interstitial: conditions unmet");
        }
        else if (conditions.isCrossPromoModeEnabled(AdType.INTERSTITIAL)
                 ? providerStrategy.showInterstitial(tag, CROSSPROMO_TAG)
                 : (providerStrategy.showInterstitial(tag, tag) || providerStrategy.showInterstitial(tag, CROSSPROMO_TAG))
                )
        {
            // Reached when the strategy showed an ad. In cross-promo mode only the cross-promo
            // placement is tried; otherwise the tag's own placement is tried first and the
            // cross-promo placement second.
            result = AdRequestResult.SUCCESS;
            Logger.log(this, "Interstitial to be displayed");
        }
        else
        {
            Logger.warn(this, "Won't show interstitial: no data available");
        }

        return result;
    }

    /**
     * With fromActivityStart the one-time block is lifted first, so a block set by blockOneTimeAd
     * lasts until the next start. The tag is ONE_TIME_TAG, '#' and the campaign name, and it is
     * always shown on the cross-promo placement.
     */
    public void showOneTimeAd(boolean fromActivityStart) throws Exception
    {
        if (fromActivityStart)
        {
            conditions.setOneTimeAdBlocked(false);
        }

        if (conditions.isOneTimeAdEnabled())
        {
            String tag = ONE_TIME_TAG + "#" + conditions.getOneTimeCampaignName();
            if (providerStrategy.isReadyToShow(tag, CROSSPROMO_TAG))
            {
                Logger.log(this, "Displaying one time ad now");
                // Clearing the wait here means a cache event arriving later does not trigger
                // another show.
                waitingForOneTimeAdCache = false;
                if (providerStrategy.showInterstitial(tag, CROSSPROMO_TAG))
                {
                    conditions.notifyOneTimeCampaignDisplayed();
                }
            }
            else
            {
                // Only the activity-start call starts a wait. The retry from onEventReceived
                // passes false, so a second miss does not wait again.
                if (fromActivityStart)
                {
                    Logger.log(this, "No one time ad available, waiting for cache");
                    timeMillisWhenOneTimeAdCacheWasCalled = System.currentTimeMillis();
                    waitingForOneTimeAdCache = true;
                }
            }
        }
    }


    //PRIVATE //////////////////////////////////////////////////////////////////////


    private class PriorityListProviderStrategy implements InterstitialProviderStrategy
    {
        /**
         * Position of the priority scan. Every public call restarts it from 0, so the first
         * enabled provider in list order that supports the placement and has an ad is the one
         * used.
         */
        private int     currentProviderIndex    = 0;

        private Interstitial firstProvider()
        {
            return nextProvider_internal(0);
        }

        private Interstitial nextProvider()
        {
            return nextProvider_internal(currentProviderIndex + 1);
        }

        /**
         * Scans forward from index for the first provider the conditions still enable and leaves
         * currentProviderIndex on it. Returns null once it runs past the end, with the index equal
         * to the list size.
         */
        private Interstitial nextProvider_internal(int index)
        {
            int size = providersList.size();
            Interstitial result = null;
            currentProviderIndex = index;
            while (currentProviderIndex < size && result == null)
            {
                Interstitial provider = providersList.get(currentProviderIndex);
                if (conditions.isProviderEnabled(provider))
                {
                    result = provider;
                    break;
                }
                currentProviderIndex++;
            }

            return result;
        }

        /**
         * Returns the conditions' verdict for the first supporting provider that has an ad. Each
         * supporting provider without one is asked to fetch along the way, through
         * cacheInterstitial acting on currentProvider. When a ready provider is found,
         * currentProvider is left on it; otherwise it is reset to the first enabled provider.
         */
        @Override
        public boolean isReadyToShow(String tag, String placement) throws Exception
        {
            currentProvider = firstProvider();
            while (currentProvider != null)
            {
                if (currentProvider.isSupported(placement))
                {
                    if (currentProvider.isAvailable(placement))
                    {
                        return conditions.shouldShowInterstitial(tag);
                    }
                    else
                    {
                        // Try to cache another interstitial for next time
                        cacheInterstitial(tag, placement);
                    }
                }
                currentProvider = nextProvider();
            }

            currentProvider = firstProvider();
            return false;
        }

        /**
         * A ready provider decides alone: if the conditions deny, false is returned without trying
         * later providers. A supporting provider with no ad is reported as failed only when the
         * conditions would have allowed showing, and is then asked to fetch.
         */
        @Override
        public boolean showInterstitial(String tag, String placement) throws Exception
        {
            currentProvider = firstProvider();
            while (currentProvider != null)
            {
                if (currentProvider.isSupported(placement))
                {
                    if (currentProvider.isAvailable(placement))
                    {
                        if (conditions.shouldShowInterstitial(tag))
                        {
                            // The refill right after the show goes to the same provider, and
                            // cacheInterstitial skips it if the provider still reports an ad for
                            // the placement.
                            currentProvider.show(tag, placement);

                            // Try to cache another interstitial for next time
                            cacheInterstitial(tag, placement);
                            return true;
                        }
                        else
                        {
                            return false;
                        }
                    }
                    else
                    {
                        if (conditions.shouldShowInterstitial(tag))
                        {
                            listener.onInterstitialFail(currentProvider, tag);
                        }
                        // Try to cache another interstitial for next time
                        cacheInterstitial(tag, placement);
                    }
                }

                currentProvider = nextProvider();
            }

            currentProvider = firstProvider();
            return false;
        }
    }

    /**
     * Keeps its position between calls through currentProvider and currentProviderIndex, so
     * searches start where the last call stopped rather than at the front.
     */
    private class RoundRobinProviderStrategy implements InterstitialProviderStrategy
    {
        private int     currentProviderIndex    = 0;

        private Interstitial nextProvider() throws Exception
        {
            // Wraps around: with 3 providers, index 2 becomes (2+1)%3 = 0. An empty list makes the
            // modulo throw ArithmeticException.
            currentProviderIndex = (currentProviderIndex + 1) % providersList.size();
            return providersList.get(currentProviderIndex);
        }


        @Override
        public boolean isReadyToShow(String tag, String placement) throws Exception
        {
            // With an empty list nextProvider throws here, and isInterstitialReadyToShow turns
            // that into false.
            if (currentProvider == null) { currentProvider = nextProvider(); }

            // Loop through all available ones until we get one..
            for (int i = 0; i < providersList.size(); i++)
            {
                // Makes at most one pass, since size steps bring currentProvider back to its
                // start: with 3 providers starting at 1 it visits 1, 2, 0 and ends on 1. Unlike
                // showInterstitial, this pass does not check isProviderEnabled.
                if (currentProvider.isSupported(placement))
                {
                    if (currentProvider.isAvailable(placement))
                    {
                        // Leaves currentProvider on the ready provider, so a following
                        // showInterstitial starts with it.
                        return conditions.shouldShowInterstitial(tag);
                    }
                    else
                    {
                        // Try to cache another interstitial for next time
                        cacheInterstitial(tag, placement);
                    }
                }

                currentProvider = nextProvider();
            }

            return false;
        }


        @Override
        public boolean showInterstitial(String tag, String placement) throws Exception
        {
            if (currentProvider == null) { currentProvider = nextProvider(); }

            // Loop through all available ones until we get one..
            for (int i = 0; i < providersList.size(); i++)
            {
                // Unlike isReadyToShow, this also skips providers the conditions no longer enable.
                if (conditions.isProviderEnabled(currentProvider) && currentProvider.isSupported(placement))
                {
                    if (currentProvider.isAvailable(placement))
                    {
                        if (conditions.shouldShowInterstitial(tag))
                        {
                            currentProvider.show(tag, placement);

                            // Try to cache another interstitial for next time
                            cacheInterstitial(tag, placement);

                            // ... and move on to the next provider
                            currentProvider = nextProvider();
                            return true;
                        }
                        else
                        {
                            // A denial from the conditions stops the search and leaves
                            // currentProvider where it is.
                            return false;
                        }
                    }
                    else
                    {
                        if (conditions.shouldShowInterstitial(tag))
                        {
                            listener.onInterstitialFail(currentProvider, tag);
                        }
                        // Try to cache another interstitial for next time
                        cacheInterstitial(tag, placement);
                    }
                }

                currentProvider = nextProvider();
            }

            return false;
        }
    }
}
