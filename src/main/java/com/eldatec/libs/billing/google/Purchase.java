/*
 * Parses one signed purchase record from its JSON and keeps the raw JSON and signature beside the
 * parsed fields, so the exact signed text can be sent on for verification and stored again. The
 * subscription expire time is the only mutable field and starts at 0.
 */
package com.eldatec.libs.billing.google;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An owned item as the store signed it: the purchase data (JSON) and its signature. The purchase
 * state is 0 purchased, 1 canceled, 2 refunded. The subscription expire time is not in the data:
 * the receipt server or the cache sets it (0 when unknown).
 */
public class Purchase {

    final String mItemType;
    final String mOriginalJson;
    final String mSignature;
    final String mOrderId;
    final String mSku;
    final long mPurchaseTime;
    final int mPurchaseState;
    final String mToken;
    private long subscriptionExpireTime;

    /**
     * Malformed JSON or a missing productId or purchaseToken throws JSONException. A missing
     * orderId becomes "", and a missing purchaseTime or purchaseState becomes 0, so a record
     * without a state reads as purchased.
     */
    public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        mItemType = itemType;
        mOriginalJson = jsonPurchaseInfo;
        mSignature = signature;
        JSONObject data = new JSONObject(jsonPurchaseInfo);
        mOrderId = data.optString("orderId");
        mSku = data.getString("productId");
        mPurchaseTime = data.optLong("purchaseTime");
        mPurchaseState = data.optInt("purchaseState");
        mToken = data.getString("purchaseToken");
    }

    public String getItemType() {
        return mItemType;
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public String getSignature() {
        return mSignature;
    }

    public String getSku() {
        return mSku;
    }

    public String getOrderId() {
        return mOrderId;
    }

    public String getToken() {
        return mToken;
    }

    /** The purchase token, which names one purchase. */
    public String getId() {
        // ReceiptVerifier matches stored purchases by this value, so two Purchase objects with the
        // same token count as one.
        return mToken;
    }

    public int getPurchaseState() {
        return mPurchaseState;
    }

    public boolean isSubscription() {
        // Compares against IabHelper.ITEM_TYPE_SUBS, so a null item type gives false.
        return IabHelper.ITEM_TYPE_SUBS.equals(mItemType);
    }

    public long getSubscriptionExpireTime() {
        return subscriptionExpireTime;
    }

    public void setSubscriptionExpireTime(long subscriptionExpireTime) {
        this.subscriptionExpireTime = subscriptionExpireTime;
    }

    @Override
    public String toString() {
        return mItemType + " " + mOriginalJson;
    }
}
