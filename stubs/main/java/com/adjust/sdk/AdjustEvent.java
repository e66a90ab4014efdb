package com.adjust.sdk;

/**
 * Stand-in for the Adjust attribution SDK's event (the SDK is not available here).
 */
public class AdjustEvent {
    final String eventToken;

    public AdjustEvent(String eventToken) {
        this.eventToken = eventToken;
    }
}
