/*
 * Keeps at most one banner inside a BannerContainerView and moves it between DESTROYED, PAUSED and
 * RESUMED as the host and the show flag change. Work is queued with viewContainer.post, so it runs
 * later on the view's thread. Several runnables re-check that their container is still
 * currentViewContainer before changing state. createAdView picks a factory according to the
 * SwitchingPolicy and adds its banner in PAUSED. resumeAdView, pauseAdView and show set isResumed
 * or showEnabled and let updateViewState load or stop the banner. A failure while resumed replaces
 * the banner from the next factory until every factory has been tried once, and destroyAdView
 * resets that count.
 */
package com.eldatec.libs.ads.banner;

import android.app.Activity;

import com.eldatec.libs.ads.AdsController;
import com.eldatec.libs.core.Logger;

import java.util.List;

/**
 * Manages a banner related display configuration (Activity and ViewContainer)
 *
 */
public class BannerManager {

    /**
     * DESTROYED means no banner is created, PAUSED means it exists but is stopped, and RESUMED
     * means it has been asked to load.
     */
    private enum InternalState {
        DESTROYED, PAUSED, RESUMED
    }

    private Activity activity;
    private BannerConditions conditions;
    private BannerContainerView currentViewContainer;
    private int currentIndex;
    private List<BannerFactory> bannerFactoryList;
    private AdsController.SwitchingPolicy policy;
    private InternalState currentState = InternalState.DESTROYED;
    /**
     * Mirrors the host's lifecycle, separately from currentState. updateViewState compares the
     * two.
     */
    private boolean isResumed = false;
    private boolean showEnabled = true;
    /**
     * Failures since the last destroyAdView. It also selects the factory under the PRIORITY
     * policy.
     */
    private int bannerTries = 0;
    /**
     * Wraps the outer listener, which is called without a null check, so a non-null eventListener
     * is required.
     */
    private BannerEventListener internalEventListener = new BannerEventListener() {
        @Override
        public void onBannerFail (Banner bannerView) {
            eventListener.onBannerFail (bannerView);
            if (currentState == InternalState.RESUMED) {
                ++bannerTries;

                // With 3 factories, the first and second failures each create a replacement. The
                // third failure makes bannerTries 3, and nothing more is created.
                if (bannerTries < bannerFactoryList.size() && currentViewContainer != null && activity != null) {
                    // Cached because internalDestroyAdView clears both currentViewContainer and
                    // activity.
                    BannerContainerView cachedCurrentViewContainer = currentViewContainer;
                    Activity cachedActivity = activity;
                    // Captured now because internalDestroyAdView calls pauseAdView, which sets
                    // isResumed to false.
                    boolean wasResumed = isResumed;
                    internalDestroyAdView(currentViewContainer);
                    createAdView(cachedActivity, cachedCurrentViewContainer);
                    // createAdView has just set currentViewContainer back to the cached container.
                    // A host that paused meanwhile stays paused; its resume loads the new banner.
                    if (wasResumed) resumeAdView(currentViewContainer);
                }
            }
        }

        @Override
        public void onBannerRequest (Banner bannerView) {
            eventListener.onBannerRequest (bannerView);
        }

        @Override
        public void onBannerView (Banner bannerView) {
            eventListener.onBannerView (bannerView);
        }

        @Override
        public void onBannerCache (Banner bannerView) {
            eventListener.onBannerCache (bannerView);
        }

        @Override
        public void onBannerClick (Banner bannerView) {
            eventListener.onBannerClick (bannerView);
        }
    };
    private BannerEventListener eventListener;

    /**
     * Constructor
     *
     * @param factoryList list of banner factories
     * @param policy      switching policy for banners
     */
    public BannerManager(List<BannerFactory> factoryList, AdsController.SwitchingPolicy policy, BannerEventListener eventListener, BannerConditions conditions) {
        this.currentIndex = 0;
        this.bannerFactoryList = factoryList;
        // Starts at the last index so that the first ROUND_ROBIN step wraps to 0. With 3
        // factories, (2 + 1) % 3 = 0.
        this.currentIndex = factoryList.size() > 0 ? (factoryList.size() - 1) : 0;
        this.conditions = conditions;
        this.eventListener = eventListener;
        this.policy = policy;
    }

    private BannerFactory getNextBannerViewFactory() {
        BannerFactory factory;
        if (bannerFactoryList.size() == 0) {
            factory = null;
        } else {
            switch (policy) {
                case PRIORITY:
                    // With zero failures this picks the first factory, and after one failure the
                    // second. The order follows the list.
                    currentIndex = bannerTries % bannerFactoryList.size();
                    break;
                case ROUND_ROBIN:
                    currentIndex = (currentIndex + 1) % bannerFactoryList.size();
                    break;
            }
            factory = bannerFactoryList.get(currentIndex);
        }
        return factory;
    }

    private void internalDestroyAdView(final BannerContainerView viewContainer) {
        // Does nothing if the manager is already destroyed or the container is null.
        if (this.currentState != InternalState.DESTROYED && viewContainer != null) {
            if (this.currentState == InternalState.RESUMED) {
                // Pausing clears isResumed and queues a state update ahead of the removal runnable
                // below.
                pauseAdView(viewContainer);
            }
            if (this.currentViewContainer == viewContainer) {
                this.currentViewContainer = null;
            }
            this.activity = null;
            viewContainer.post(new Runnable() {
                @Override
                public void run() {
                    if (viewContainer != null) {
                        Banner bannerView = viewContainer.getBannerView();
                        if (bannerView != null) {
                            bannerView.destroy();
                            viewContainer.removeBannerView();
                        }
                        // The state changes only if this container is still current, so a
                        // container that was already replaced does not reset the newer one's
                        // state.
                        if (currentViewContainer == viewContainer) {
                            currentState = InternalState.DESTROYED;
                        }
                    }
                }
            });
        }
    }

    private void updateViewState(final BannerContainerView viewContainer) {
        if (viewContainer != null) {
            viewContainer.post(new Runnable() {
                @Override
                public void run() {
                    if (viewContainer != null) {
                        // A banner is loaded only when the conditions allow it, it is paused,
                        // showing is enabled and the host is resumed.
                        if (conditions.shouldShowBanner() && currentState == InternalState.PAUSED && showEnabled && isResumed) {
                            Banner bannerView = viewContainer.getBannerView();
                            if (currentViewContainer == viewContainer) {
                                currentState = InternalState.RESUMED;
                            }
                            if (bannerView != null) {
                                bannerView.loadAd();
                            }
                        } else if (currentState == InternalState.RESUMED && (!isResumed || !showEnabled)) {
                            if (currentViewContainer == viewContainer) {
                                currentState = InternalState.PAUSED;
                            }
                            Banner bannerView = viewContainer.getBannerView();
                            if (bannerView != null) {
                                bannerView.stopAd();
                            }
                        }
                    }
                }
            });

        }
    }

    /**
     * Creates a new bannerView in a BannerConatainer
     *
     * @param activity      current activity
     * @param viewContainer bannerContainer
     */
    public void createAdView(final Activity activity, final BannerContainerView viewContainer) {
        if (viewContainer != null ) {
            this.currentViewContainer = viewContainer;
            this.activity = activity;
            // Reset so that the check in the posted runnable can pass. PAUSED is set only when a
            // banner is actually attempted.
            this.currentState = InternalState.DESTROYED;
            viewContainer.post(new Runnable() {
                @Override
                public void run() {
                    // The factory is chosen before the conditions are checked, so the ROUND_ROBIN
                    // index advances even when no banner is created.
                    BannerFactory factory = getNextBannerViewFactory();
                    if (conditions.shouldShowBanner() && currentState == InternalState.DESTROYED && viewContainer != null
                            && factory != null && viewContainer == currentViewContainer) {
                        // PAUSED is set before the factory runs. A factory exception is only
                        // logged, and no banner is added.
                        currentState = InternalState.PAUSED;
                        try {
                            Banner bannerView = factory.createBanner(activity, internalEventListener);
                            viewContainer.addBannerView(bannerView);
                        } catch (Exception e) {
                            Logger.warn(BannerManager.this, e);
                        }
                    }
                }
            });

        }
    }

    /**
     * Destroys internal resources for the AdView in a specified viewContainer.
     * It also detach the view from the viewContainer and destroy it, so it
     * can't be reused anymore.
     *
     * @param viewContainer to clean
     */
    public void destroyAdView(final BannerContainerView viewContainer) {
        // Resetting the tries makes PRIORITY start again from the first factory on the next
        // createAdView.
        bannerTries = 0;
        internalDestroyAdView(viewContainer);
    }

    /**
     * Pause a AdView reproduction
     *
     * @param viewContainer where the AdView to be suspended is
     */
    public void pauseAdView(final BannerContainerView viewContainer) {
        isResumed = false;
        updateViewState(viewContainer);
    }

    /**
     * Populate a resumed AdView if necessary
     *
     * @param viewContainer where the AdView to be resumed is
     */
    public void resumeAdView(final BannerContainerView viewContainer) {
        isResumed = true;
        updateViewState(viewContainer);
    }

    /**
     * show(false) stops a resumed banner without destroying it. show(true) reloads it once the
     * other conditions hold.
     */
    public void show(boolean enabled, BannerContainerView viewContainer) {
        this.showEnabled = enabled;
        updateViewState(viewContainer);
    }
}
