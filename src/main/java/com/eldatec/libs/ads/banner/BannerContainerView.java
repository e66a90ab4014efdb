package com.eldatec.libs.ads.banner;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * Custom RelativeLayout thats represent a view container for a
 * {@link com.eldatec.libs.ads.banner.Banner}
 */
public class BannerContainerView extends RelativeLayout {

    /**
     * The tag marks the single banner, so a container holds at most one.
     */
    private static final String BANNER_VIEW_TAG = "BannerAd";

    public BannerContainerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Adds a {@link com.eldatec.libs.ads.banner.Banner} to the container view.
     *
     * @param bannerView
     *            {@link com.eldatec.libs.ads.banner.Banner} to add.
     */
    public void addBannerView(Banner bannerView) {
        // A second banner is ignored while one is attached.
        if (findViewWithTag(BANNER_VIEW_TAG) == null) {
            addView(bannerView, new RelativeLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            bannerView.setTag(BANNER_VIEW_TAG);
        }
    }

    /**
     * Gets the {@link Banner} inside the Container view.
     *
     * @return {@link com.eldatec.libs.ads.banner.Banner} inside the container if present, null otherwise.
     */
    public Banner getBannerView() {
        // addBannerView sets this tag only on a Banner, so the cast holds for views added through
        // it.
        return (Banner) findViewWithTag(BANNER_VIEW_TAG);
    }

    /**
     * Removes a Banner view of the container if present.
     */
    public void removeBannerView() {
        Banner view = (Banner) findViewWithTag(BANNER_VIEW_TAG);
        if (view != null) {
            this.removeView(view);
        }
    }
}
