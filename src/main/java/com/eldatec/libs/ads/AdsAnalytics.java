/*
 * Builds a flat string map describing one ad event and hands it to AnalyticsManager.sendEvent. The
 * map holds the provider, the lowercase device country, the ad type and an optional placement. The
 * event name is "ads:" followed by the short code of an Action, which the enum's toString
 * supplies, so a click is sent as "ads:click".
 */
package com.eldatec.libs.ads;

import android.text.TextUtils;

import com.eldatec.libs.analytics.AnalyticsManager;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Helper class to track the common Ads events in our analytics system
 * @see AnalyticsManager
 */
class AdsAnalytics {
    private AnalyticsManager analyticsManager;

    public AdsAnalytics(AnalyticsManager analyticsManager) {
        this.analyticsManager = analyticsManager;
    }

    public AnalyticsManager getAnalyticsManager() {
        return analyticsManager;
    }

    public void track(Action action, AdType adType, String adProviderName, String placement) {
        Map<String, String> data = new HashMap<String, String>();

        data.put("provider", adProviderName);

        String country = Locale.getDefault().getCountry().toLowerCase(Locale.US);//NullCheck unnecessary as will always return country
        data.put("country", country);

        data.put("type", adType.toString());

        // A null or empty placement is left out of the map rather than sent as an empty value.
        if (!TextUtils.isEmpty(placement)) {
            data.put("placement", placement);
        }

        // String concatenation calls Action.toString, so REQUEST produces the event name "ads:req"
        // rather than "ads:REQUEST".
        analyticsManager.sendEvent("ads:" + action, data);
    }

    public enum Action {
        REQUEST("req"),
        START("start"),
        VIEW("cview"),
        SKIP("nview"),
        NO_SHOW("notimpression"),
        CACHE("cache"),
        FAIL("fail"),
        CLICK("click"),
        CLOSE("close");

        private final String actionName;

        Action(String actionName) {
            this.actionName = actionName;
        }

        @Override
        public String toString() {
            return actionName;
        }
    }
}
