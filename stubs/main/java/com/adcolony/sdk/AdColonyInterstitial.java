package com.adcolony.sdk;

/**
 * Stand-in for an AdColony 3.x ad (see AdColony): it shows once, calling back opened, then closed,
 * and has expired from then on.
 */
public class AdColonyInterstitial {

    private final String zoneId;
    private final AdColonyInterstitialListener listener;
    private boolean expired;

    AdColonyInterstitial(String zoneId, AdColonyInterstitialListener listener) {
        this.zoneId = zoneId;
        this.listener = listener;
    }

    public String getZoneID() {
        return zoneId;
    }

    public boolean isExpired() {
        return expired;
    }

    /** @return false when the ad has already been shown. */
    public boolean show() {
        if (expired) {
            return false;
        }
        expired = true;
        listener.onOpened(this);
        // onClosed follows onOpened at once here; the real SDK calls it only when the viewer
        // closes the ad.
        listener.onClosed(this);
        return true;
    }
}
