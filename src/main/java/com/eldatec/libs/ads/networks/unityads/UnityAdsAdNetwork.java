package com.eldatec.libs.ads.networks.unityads;

import android.app.Activity;

import com.eldatec.libs.ads.network.AdNetwork;
import com.eldatec.libs.core.Logger;
import com.unity3d.ads.android.UnityAds;

import java.util.HashMap;
import java.util.Map;

/**
 * A class to integrate the Ads SDK with Unity Ads.
 */
public class UnityAdsAdNetwork extends AdNetwork {

    static final String FIELD_APP_ID = "appId";

    /**
     * Default constructor: for this instance to work you must call setConfig() with the proper
     * parameters, at least before init().
     */
    public UnityAdsAdNetwork() {
        super();
        // The provider is created here so initInternal can cast videoAd and pass its listener to
        // UnityAds.init; the appId constructor also runs this one.
        videoAd = new UnityAdsVideoAdProvider(this);
    }

    /**
     * Constructs a new UnityAdsAdNetwork for the given game ID.
     * @param appId The Unity Ads game ID.
     */
    public UnityAdsAdNetwork(String appId) {
        this();
        Map<String, String> params = new HashMap<String, String>(1);
        params.put(FIELD_APP_ID, appId);
        setConfig(params);
    }

    @Override
    public String getAnalyticsAcronym() {
        return "un";
    }

    @Override
    public String getProviderName() {
        return "unityads";
    }

    @Override
    protected void initInternal(Activity activity) {
        // The cast holds because every constructor sets videoAd to a UnityAdsVideoAdProvider.
        UnityAdsVideoAdProvider videoAd = (UnityAdsVideoAdProvider) this.videoAd;

        UnityAds.init(activity, config.get(FIELD_APP_ID), videoAd.getUnityAdsListener());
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
