package com.eldatec.libs.ads.networks.vungle;

import android.app.Activity;

import com.eldatec.libs.ads.network.AdNetwork;
import com.eldatec.libs.core.Logger;
import com.vungle.publisher.VunglePub;

import java.util.HashMap;
import java.util.Map;

/**
 * A class to integrate the Ads SDK with Vungle Videos.
 */
public class VungleAdNetwork extends AdNetwork {

    static final String FIELD_APP_ID = "appId";

    /**
     * Default constructor: for this instance to work you must call setConfig() with the proper
     * parameters, at least before init().
     */
    public VungleAdNetwork() {
        super();
        // The provider is created here so initInternal can cast videoAd and register its listener;
        // the appId constructor also runs this one.
        videoAd = new VungleVideoAdProvider(this);
    }

    /**
     * Constructs a new VungleAdNetwork for the given game ID.
     * @param appId The Vungle App ID.
     */
    public VungleAdNetwork(String appId) {
        this();
        Map<String, String> params = new HashMap<String, String>(1);
        params.put(FIELD_APP_ID, appId);
        setConfig(params);
    }

    @Override
    public void destroy() {
        // The listeners registered in initInternal are cleared after the base destroy runs.
        super.destroy();
        VunglePub.getInstance().clearEventListeners();
    }

    @Override
    public String getAnalyticsAcronym() {
        return "vu";
    }

    @Override
    public String getProviderName() {
        return "vungle";
    }

    @Override
    protected void initInternal(Activity activity) {
        VunglePub instance = VunglePub.getInstance();
        // Vungle is initialised before the provider's listener is registered on the same shared
        // instance.
        instance.init(activity, config.get(FIELD_APP_ID));
        VungleVideoAdProvider videoAd = (VungleVideoAdProvider) this.videoAd;
        instance.setEventListeners(videoAd.getVungleListener());
    }

    @Override
    protected boolean shouldApply(Map<String, String> config) {
        // The config is accepted only if the base check passes and "appId" is present; otherwise a
        // warning is logged and false is returned.
        if (super.shouldApply(config)) {
            if (!config.containsKey(FIELD_APP_ID)) {
                Logger.warn(this, "Can't apply config: missing keys");
            } else {
                return true;
            }
        }
        return false;
    }
}
