/*
 * Three constants; renaming one changes the type name that analytics reports.
 */
package com.eldatec.libs.ads;

/**
 * The ad formats; toString gives the name that analytics sends as the event's type.
 */
public enum AdType {
    BANNER, INTERSTITIAL, VIDEO
}
