/*
 * Prefixes each message with a bracketed name taken from the tag and writes it under one shared
 * log tag at debug or warning level.
 */
package com.eldatec.libs.core;

import android.util.Log;

/**
 * Static logging over android.util.Log. The tag may be an object (its class names the line), a
 * Class, a String, or null.
 */
public class Logger {
    private static final String TAG = "Eldatec";

    private Logger() {
    }

    public static void log(Object tag, String fmt, Object... args) {
        Log.d(TAG, prefix(tag) + format(fmt, args));
    }

    public static void warn(Object tag, String fmt, Object... args) {
        Log.w(TAG, prefix(tag) + format(fmt, args));
    }

    public static void warn(Object tag, Throwable t) {
        Log.w(TAG, prefix(tag) + String.valueOf(t), t);
    }

    public static void warn(Object tag, String msg, Throwable t) {
        Log.w(TAG, prefix(tag) + msg, t);
    }

    private static String prefix(Object tag) {
        if (tag == null) {
            return "";
        }
        if (tag instanceof String) {
            return "[" + tag + "] ";
        }
        // An anonymous class has an empty simple name, so its full binary name, ending in $1 or
        // similar, is used instead.
        Class<?> type = tag instanceof Class ? (Class<?>) tag : tag.getClass();
        String name = type.getSimpleName();
        return "[" + (name.isEmpty() ? type.getName() : name) + "] ";
    }

    /**
     * Without arguments the text is taken as it is, so a '%' in a plain message does no harm.
     */
    private static String format(String fmt, Object... args) {
        // A null fmt is logged as "null", and an explicit null argument array counts as no
        // arguments.
        if (fmt == null || args == null || args.length == 0) {
            return String.valueOf(fmt);
        }
        try {
            return String.format(fmt, args);
        } catch (RuntimeException e) {
            return fmt;
        }
    }
}
