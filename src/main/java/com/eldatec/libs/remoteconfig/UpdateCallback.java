package com.eldatec.libs.remoteconfig;

import java.util.Map;

import org.json.JSONObject;

/**
 * Takes part in every remote config update: adds parameters to the request and may refuse the
 * config that comes back.
 */
public abstract class UpdateCallback {

    /**
     * @return parameters to add to the request URL, or null for none.
     */
    public abstract Map<String, String> retrieveAdditionalParams();

    /**
     * @return false to refuse the whole downloaded config.
     */
    public abstract boolean shouldAcceptConfig(JSONObject result);
}
