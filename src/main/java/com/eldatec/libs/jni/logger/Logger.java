/*
 * Static wrappers that write messages under one fixed tag at debug, info, warning and error level,
 * with overloads that also log a throwable's stack trace.
 */
package com.eldatec.libs.jni.logger;

import android.util.Log;

/**
 * Logging for the JNI bridges, over android.util.Log under one tag.
 */
public class Logger {
    private static final String TAG = "JNI";

    private Logger() {
    }

    public static void debug(String message) {
        Log.d(TAG, message);
    }

    public static void info(String message) {
        Log.i(TAG, message);
    }

    public static void warn(String message) {
        Log.w(TAG, message);
    }

    public static void warn(String message, Throwable t) {
        Log.w(TAG, message, t);
    }

    public static void error(String message, Throwable t) {
        Log.e(TAG, message, t);
    }
}
