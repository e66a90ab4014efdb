/*
 * Wraps the AdColony SDK, which offers only video ads here. The setup map must hold appId and
 * zoneId, and may hold xpZoneId for cross-promotion. Once initialized, the network rejects any new
 * setup, so AdColony is configured only once. The configure call is posted to the main thread with
 * one or two zone ids.
 */
package com.eldatec.libs.ads.networks.adcolony;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.adcolony.sdk.AdColony;
import com.eldatec.libs.ads.network.AdNetwork;
import com.eldatec.libs.core.Logger;

import java.util.HashMap;
import java.util.Map;

public class AdColonyAdNetwork extends AdNetwork {

    /**
     * appId and zoneId are required by shouldApply. xpZoneId is optional and turns on cross-promo
     * support.
     */
    final static String FIELD_APP_ID = "appId";
    final static String FIELD_ZONE_ID = "zoneId";
    final static String FIELD_XP_ZONE_ID = "xpZoneId";

    public AdColonyAdNetwork(String appId, String zoneId) {
        // Calls the no-argument constructor first so the video provider exists before the setup
        // goes through shouldApply. containsKey checks only keys, so a null id still passes the
        // check.
        this();
        Map<String, String> setup = new HashMap<>(2);
        setup.put(FIELD_APP_ID, appId);
        setup.put(FIELD_ZONE_ID, zoneId);
        setConfig(setup);
    }

    public AdColonyAdNetwork(String appId, String zoneId, String crossPromoZoneId) {
        this();
        Map<String, String> setup = new HashMap<>(3);
        setup.put(FIELD_APP_ID, appId);
        setup.put(FIELD_ZONE_ID, zoneId);
        setup.put(FIELD_XP_ZONE_ID, crossPromoZoneId);
        setConfig(setup);
    }

    public AdColonyAdNetwork() {
        videoAd = new AdColonyVideoAdProvider(this);
    }

    @Override
    public String getAnalyticsAcronym() {
        return "ac";
    }

    @Override
    public String getProviderName() {
        return "adcolony";
    }

    @Override
    protected void initInternal(final Activity activity) {
        // Returns without throwing, so the base init still marks the network as initialized.
        if (initialized) {
            Logger.warn(this, "init failed - this network does not support reconfiguration");
            return;
        }

        // The configure call runs later on the main thread, so initInternal returns, and init
        // marks the network initialized, before AdColony is actually configured.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                String[] zoneIds;

                // With cross-promo, both zones are registered, regular first, for example {zoneId,
                // xpZoneId}. Otherwise only the regular zone is registered.
                if (config.containsKey(FIELD_XP_ZONE_ID)) {
                    zoneIds = new String[]{
                            config.get(FIELD_ZONE_ID),
                            config.get(FIELD_XP_ZONE_ID)
                    };
                } else {
                    zoneIds = new String[]{
                            config.get(FIELD_ZONE_ID)
                    };
                }

                AdColony.configure(activity, config.get(FIELD_APP_ID), zoneIds);
            }
        });
    }

    @Override
    public boolean isCrossPromoSupported() {
        // Cross-promo is reported whenever the key is present, whatever its value.
        return config.containsKey(FIELD_XP_ZONE_ID);
    }

    @Override
    protected boolean shouldApply(Map<String, String> config) {
        if (!super.shouldApply(config)) {
            return false;
        }

        // Any setup arriving after a successful init is refused, which keeps shouldInit false so
        // init never calls initInternal again.
        if (initialized) {
            Logger.warn(this, "Can't apply config: this network does not support reconfiguration");
            return false;
        }

        if (!config.containsKey(FIELD_APP_ID) || !config.containsKey(FIELD_ZONE_ID)) {
            Logger.warn(this, "Can't apply config: missing keys");
            return false;
        }

        return true;
    }
}
