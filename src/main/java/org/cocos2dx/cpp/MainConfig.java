/*
 * Holds fixed app settings as static constants and returns them through static getters: a key
 * string, the field names used to read a push message's text, title and subtitle, and two boolean
 * flags that never change at runtime.
 */
package org.cocos2dx.cpp;

public class MainConfig {

    private static final String PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";

    private static final String PUSH_MESSAGE_KEY = "alert";

    public static String getPublicKey() {
        return PUBLIC_KEY;
    }

    public static boolean isGPGEnabled() {
        return true;
    }

    public static String getPushMessageKey() {
        return PUSH_MESSAGE_KEY;
    }

    private static final String PUSH_TITLE_KEY = "title";

    private static final String PUSH_SUBTITLE_KEY = "subtitle";

    public static String getPushTitleKey() {
        return PUSH_TITLE_KEY;
    }

    public static String getPushSubtitleKey() {
        return PUSH_SUBTITLE_KEY;
    }

    public static boolean isDebug() {
        return false;
    }
}
