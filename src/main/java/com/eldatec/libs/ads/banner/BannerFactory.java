package com.eldatec.libs.ads.banner;

import android.app.Activity;

/**
 * A network's source of banner views.
 */
public interface BannerFactory {
    /**
     * Creates a banner view that reports its events to the listener.
     */
    Banner createBanner(Activity activity, BannerEventListener listener);

    /**
     * Releases what the network holds for its banners.
     */
    void destroy();
}
