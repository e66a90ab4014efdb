/*
 * Builds the remote config download URL and the Authorization header value used by the online
 * source. get(Context, Map, boolean) picks the staging or production host from debug, then appends
 * URL-encoded app, device and analytics values plus any caller parameters. It stores the result in
 * a static field that get() returns, so get() yields null until the builder has run once.
 */
package com.eldatec.libs.remoteconfig;

import android.content.Context;
import android.os.Build;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Base64;

import com.eldatec.libs.analytics.AnalyticsInfoRetriever;
import com.eldatec.libs.core.Cipher;
import com.eldatec.libs.core.DeviceInfoRetriever;
import com.eldatec.libs.core.Logger;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

public class RemoteConfigUrl {

    private static String lastUrl;

    private RemoteConfigUrl() {
    }

    /*
     * Encodes the parameter
     */
    private static String encode(final String s) {
            // Null or empty values become an empty string, so their parameter is sent with no
            // value, for example "&adid=" when no advertising id is available.
            try {
            if (!TextUtils.isEmpty(s)) {
                return URLEncoder.encode(s, "UTF-8");
            }
        } catch (final UnsupportedEncodingException e) {
            Logger.warn(RemoteConfigUrl.class, e);
        }

        return "";
    }

    /**
     * Retrieves the stored URL string. If none is available yet, get(Context, Map, boolean)
     * must be invoked to build a new URL.
     * @return the remote config url.
     */
    public static String get() {
        return lastUrl;
    }

    /*
     * Retrieves based on standard module parameters.
     */
    static String get(final Context context, @Nullable Map<String, String> additionalParams, boolean debug) {
        final StringBuilder urlBuilder = new StringBuilder();
        urlBuilder.append(debug ? "https://rc-stag.remoteconfig.example" : "https://rc.remoteconfig.example").append("/config");

        final String pkgName = context.getPackageName();
        final int buildNumber = DeviceInfoRetriever.getAppVersionCode(context);
        final String appVersion = DeviceInfoRetriever.getAppVersionName(context);
        final String regionCode = DeviceInfoRetriever.getRegionCode();
        final String languageCode = DeviceInfoRetriever.getLanguageCode();
        final String productId = DeviceInfoRetriever.getDeviceModel();
        final String adid = AnalyticsInfoRetriever.getAdvertisingId(context);
        final String activationDate = AnalyticsInfoRetriever.getActivationDate(context);
        final String firstInstallId = AnalyticsInfoRetriever.getFirstInstallId(context);
        final boolean freshInstall = AnalyticsInfoRetriever.isFirstRun(context);
        String libraryVersion = "3.0.1";

        // Only the part before the first dash is sent as game_v, so "2.3.1-beta" becomes "2.3.1";
        // with no dash, or a dash at index 0, the whole string is kept.
        final int dashIndex = appVersion.indexOf('-');
        final String truncVersion = dashIndex > 0 ? appVersion.substring(0, dashIndex) : appVersion;

        // build_n and fresh_install are a number and a boolean appended as-is; every string value
        // goes through encode.
        urlBuilder.append("?bundle_id=" + encode(pkgName))
                .append("&platform=" + encode("android"))
                .append("&build_n=" + buildNumber)
                .append("&game_v=" + encode(truncVersion))
                .append("&lib_v=" + encode(libraryVersion))
                .append("&os_v=" + encode(Build.VERSION.RELEASE))
                .append("&region=" + encode(regionCode))
                .append("&language=" + encode(languageCode))
                .append("&device_type=" + encode(productId))
                .append("&adid=" + encode(adid))
                .append("&activation_date=" + encode(activationDate))
                .append("&fiu=" + encode(firstInstallId))
                .append("&fresh_install=" + freshInstall);

        // Extra keys are appended as given, without encoding, after the standard ones; a key equal
        // to a standard name is added a second time rather than replacing it.
        if (additionalParams != null) {
            for (final Map.Entry<String, String> param : additionalParams.entrySet()) {
                urlBuilder.append("&" + param.getKey() + '=' + encode(param.getValue()));
            }
        }

        // lastUrl is overwritten on each call, so get() always returns the most recently built
        // URL.
        lastUrl = urlBuilder.toString();
        return lastUrl;
    }

    /**
     * Retrieves the authentication property that must be set as the Authorization header.
     * @param debug
     * @return
     */
    static String getAuthProperty(boolean debug) {
        // The stored string is passed through Cipher.decrypt, and the result's bytes (platform
        // default charset) are Base64-encoded without line breaks and prefixed with "Basic ".
        String cipher = debug ? "bGe0+dYMdBe6KwUAFBA5eA==" : "DUqmyGSGcff6x3zk0IcEkUN6XP2AVFv7Ik9asTzqUus=";
        return "Basic " + Base64.encodeToString(Cipher.decrypt(cipher).getBytes(), Base64.NO_WRAP);
    }
}
