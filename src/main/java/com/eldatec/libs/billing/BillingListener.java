/*
 * The callbacks of the billing layer. Each operation reports back here with a success flag, a sku,
 * a PurchaseInfo or an exception.
 */
package com.eldatec.libs.billing;

/**
 * Receives the results of the billing provider: start, product and purchase updates, purchases,
 * consumes, cancels, refunds and subscription expirations.
 */
public interface BillingListener {

    /**
     * How a purchase ended, from success, through a product already owned or an invalid sku or
     * receipt, to the user cancelling.
     */
    enum PurchaseResult {
        SUCCESS,
        FAILED,
        PRODUCT_ALREADY_OWNED,
        SKU_INVALID,
        RECEIPT_INVALID,
        USER_CANCELED
    }

    void onBillingStarted(boolean success);

    void onCancelProduct(String sku);

    void onConsumeFinished(String sku, boolean success);

    void onException(Exception e);

    void onProductsUpdateFinished(boolean success);

    void onPurchaseFinished(PurchaseInfo purchase, PurchaseResult result);

    void onPurchasesUpdateFinished(boolean success);

    void onRefundProduct(String sku);

    void onSubscriptionExpirationUpdated(PurchaseInfo purchaseInfo);
}
