/*
 * Read-only holder for one purchase: SKU, order id and token, plus a subscription flag and expiry
 * time that only the five-argument constructor sets.
 */
package com.eldatec.libs.billing;

/**
 * Contains info about a purchase (SKU purchased), along with
 * its order id, token and subscription data.
 */
public class PurchaseInfo {

    private String sku;
    private String orderId;
    private String token;
    private long subscriptionExpireTime;
    private boolean isSubscription;

    /**
     * Leaves isSubscription false and subscriptionExpireTime at 0, so a zero expiry alone does not
     * show whether a purchase is a subscription.
     */
    public PurchaseInfo(String sku, String orderId, String token) {
        this.sku = sku;
        this.orderId = orderId;
        this.token = token;
    }

    public PurchaseInfo(String sku, String orderId, String token, boolean isSubscription, long subscriptionExpireTime) {
        this.sku = sku;
        this.orderId = orderId;
        this.token = token;
        this.isSubscription = isSubscription;
        this.subscriptionExpireTime = subscriptionExpireTime;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getSku() {
        return sku;
    }

    public long getSubscriptionExpireTime() {
        return subscriptionExpireTime;
    }

    public String getToken() {
        return token;
    }

    public boolean isSubscription() {
        return isSubscription;
    }
}
