/*
 * Static helpers that read app version data from the package manager, and locale, model, OS
 * release and time zone from the platform. Each call reads afresh; nothing is cached, and only the
 * version getters can fail, which they turn into defaults.
 */
package com.eldatec.libs.core;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.Locale;
import java.util.TimeZone;

/**
 * Facts about the app and the device, sent with analytics, remote config and push registration.
 */
public class DeviceInfoRetriever {

    private DeviceInfoRetriever() {
    }

    /**
     * Looks up this app's own package; a missing package is logged and yields null, which both
     * version getters turn into a default.
     */
    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            Logger.warn(DeviceInfoRetriever.class, e);
            return null;
        }
    }

    /**
     * "" when the package can't be read.
     */
    public static String getAppVersionName(Context context) {
        PackageInfo info = getPackageInfo(context);
        // A package with no versionName also gives "".
        return info == null || info.versionName == null ? "" : info.versionName;
    }

    /**
     * 0 when the package can't be read.
     */
    public static int getAppVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? 0 : info.versionCode;
    }

    /**
     * The country of the default locale, e.g. "IT".
     */
    public static String getRegionCode() {
        // The default locale may have no country, in which case this is "".
        return Locale.getDefault().getCountry();
    }

    /**
     * The language of the default locale, e.g. "it".
     */
    public static String getLanguageCode() {
        return Locale.getDefault().getLanguage();
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    public static String getSystemVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * The id of the default time zone, e.g. "Europe/Rome".
     */
    public static String getRegionTimezone() {
        return TimeZone.getDefault().getID();
    }
}
