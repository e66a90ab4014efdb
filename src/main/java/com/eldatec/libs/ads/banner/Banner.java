/*
 * Base view for one banner ad that picks the largest standard size that fits its laid-out space
 * and drives a subclass through a small lifecycle. The first onSizeChanged that yields a fitting
 * size converts pixels to dp, chooses a size and hands it to onSetBannerSize, which moves
 * NOT_READY to READY. loadAd and stopAd only set a flag, and loadStopAdIfNecessary then calls
 * onLoadAd or onStopAd as the state allows. A load requested before sizing is therefore deferred
 * until a size is known.
 */
package com.eldatec.libs.ads.banner;

import android.app.Activity;
import android.content.Context;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class Banner extends RelativeLayout {

    /**
     * Width and height are in dp, and they are compared against the view size after dividing by
     * display density.
     */
    public enum BannerSize {
        SMALL(320, 50),
        MEDIUM(468, 60),
        LARGE(728, 90);

        private int width;
        private int height;

        BannerSize(int width, int height) {
            this.width = width;
            this.height = height;
        }

        public int getHeight() {
            return height;
        }

        public int getWidth() {
            return width;
        }
    }

    private enum State {
        NOT_READY,
        READY,
        LOADED;
    }

    /**
     * Must stay ordered from smallest to largest, because the search stops at the first size that
     * does not fit.
     */
    private static final List<BannerSize> ORDERED_BANNER_SIZE_LIST;

    static {
        List<BannerSize> list = new ArrayList<>();
        list.add(BannerSize.SMALL);
        list.add(BannerSize.MEDIUM);
        list.add(BannerSize.LARGE);
        ORDERED_BANNER_SIZE_LIST = Collections.unmodifiableList(list);
    }

    private static BannerSize getBiggestBannerSizeForView(int width, int height,
                                                          Context context) {
        BannerSize maxBannerSize = null;
        float density = context.getResources().getDisplayMetrics().density;
        // For example, 1080x150 px at density 3.0 gives 360x50 dp. SMALL fits, MEDIUM needs 468
        // wide and fails, so the loop breaks with SMALL.
        int heightInDp = (int) (height / density);
        int widthInDp = (int) (width / density);
        for (BannerSize bannerSize : ORDERED_BANNER_SIZE_LIST) {
            if (widthInDp >= bannerSize.getWidth() && heightInDp >= bannerSize.getHeight()) {
                maxBannerSize = bannerSize;
            } else {
                break;
            }
        }
        // Returns null when even SMALL does not fit, and the caller then leaves the banner
        // unsized.
        return maxBannerSize;
    }


    private State currentState = State.NOT_READY;
    /**
     * Starts true, so the banner loads as soon as a size is set unless stopAd was called earlier.
     */
    private boolean loadEnabled = true;
    private BannerSize bannerSize = null;
    private String analyticsAcronym;
    protected final String LOG_TAG = getClass().getSimpleName();

    public Banner(Activity activity, String analyticsAcronym) {
        super(activity);
        this.analyticsAcronym = analyticsAcronym;
    }

    private void loadStopAdIfNecessary() {
        // onStopAd returns the state to READY, so a later loadAd calls onLoadAd again.
        if (currentState == State.READY && loadEnabled) {
            onLoadAd();
            currentState = State.LOADED;
        } else if (currentState == State.LOADED && !loadEnabled) {
            onStopAd();
            currentState = State.READY;
        }
    }

    private void setBannerSize(BannerSize bannerSize) {
        if (currentState == State.NOT_READY) {
            onSetBannerSize(bannerSize);
            currentState = State.READY;
            loadStopAdIfNecessary();
        }
    }

    /**
     * stopAd runs first, so a loaded ad receives onStopAd before onDestroyAd.
     */
    public final void destroy() {
        stopAd();
        if (currentState != State.NOT_READY) {
            onDestroyAd();
            currentState = State.NOT_READY;
        }
    }

    public final String getAnalyticsAcronym() {
        return analyticsAcronym;
    }

    public final void loadAd() {
        loadEnabled = true;
        loadStopAdIfNecessary();
    }

    protected abstract void onDestroyAd();

    protected abstract void onLoadAd();

    protected abstract void onSetBannerSize(Banner.BannerSize bannerSize);

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A size is chosen only once. Later resizes are ignored after a fitting size has been
        // found.
        if (bannerSize == null) {
            bannerSize = getBiggestBannerSizeForView(w, h, getContext());
            if (bannerSize != null) {
                // The cast requires the parent to give RelativeLayout parameters. The view is
                // pinned to the measured pixel size.
                RelativeLayout.LayoutParams parms = (RelativeLayout.LayoutParams) getLayoutParams();
                parms.height = h;
                parms.width = w;
                setLayoutParams(parms);
                setBannerSize(bannerSize);
            }
        }
    }

    protected abstract void onStopAd();

    public final void stopAd() {
        loadEnabled = false;
        loadStopAdIfNecessary();
    }
}
