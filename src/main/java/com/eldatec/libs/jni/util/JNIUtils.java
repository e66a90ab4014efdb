/*
 * Holds one helper for the native bridge, which turns the byte arrays that native code passes in
 * into Java strings.
 */
package com.eldatec.libs.jni.util;

import java.nio.charset.StandardCharsets;

public class JNIUtils {

    private JNIUtils() {
    }

    /**
     * The game hands text over as UTF-8 bytes; this never throws, and a null array gives "".
     * Malformed sequences become the replacement character.
     */
    public static String safeConvert(byte[] bytes) {
        return bytes == null ? "" : new String(bytes, StandardCharsets.UTF_8);
    }
}
