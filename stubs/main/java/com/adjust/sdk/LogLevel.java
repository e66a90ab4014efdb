package com.adjust.sdk;

/**
 * Stand-in for the Adjust attribution SDK's log levels (the SDK is not available here).
 */
public enum LogLevel {
    /**
     * Only DEBUG exists here; the SDK's enum has more levels, such as VERBOSE and INFO.
     */
    DEBUG
}
