package com.facebook.share.model;

/**
 * Stand-in for the Facebook SDK's share content (the SDK is not available here).
 */
public abstract class ShareContent {
}
