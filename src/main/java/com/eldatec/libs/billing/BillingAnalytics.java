/*
 * Turns billing lifecycle callbacks into analytics events and sends them through the
 * AnalyticsManager given at construction; every event name starts with PREFIX. Each event method
 * builds its parameter map with createParams, which copies any extra parameters and adds the
 * currency once setCurrency has stored a non-empty one. The method then puts its own keys on top.
 * The purchase source is remembered by onPurchaseInitiated and reused by the consume and
 * flow-completed events, so those report the source of the most recent initiated purchase.
 */
package com.eldatec.libs.billing;

import android.text.TextUtils;

import com.eldatec.libs.analytics.AnalyticsManager;
import com.eldatec.libs.core.Logger;

import java.util.HashMap;
import java.util.Map;

public class BillingAnalytics {

    /**
     * Prepended to every event name so all billing events share one prefix.
     */
    private static final String PREFIX = "[TFG_STORE_KIT] ";

    private AnalyticsManager analyticsManager;
    private String currency;
    /**
     * Set only by onPurchaseInitiated and null until then, so a consume event sent before any
     * purchase carries a null source.
     */
    private String source;

    public BillingAnalytics(final AnalyticsManager analyticsManager) {
        if (analyticsManager == null) throw new IllegalArgumentException("Analytics Manager cannot be null");

        this.analyticsManager = analyticsManager;
    }

    /**
     * Returns a new map, so the caller's params are never changed. Keys the caller puts afterwards
     * overwrite extras of the same name, and a set currency overwrites an extra named currency.
     * Null or empty params give a map holding at most the currency.
     */
    protected Map<String, String> createParams(Map<String, String> params) {
        final Map<String, String> param = new HashMap<>();

        if (params != null && !params.isEmpty()) {
            param.putAll(params);
        }

        if (isCurrencySet()) {
            param.put("currency", currency);
        }

        return param;
    }

    public boolean isCurrencySet() {
        return !TextUtils.isEmpty(currency);
    }

    public void onConsumeFailed(String productId, String error) {
        final Map<String, String> params = createParams(null);
        params.put("productId", productId);
        params.put("source", source);
        params.put("error", error);
        analyticsManager.sendEvent(PREFIX + "IAP_05_ConsumeFailed", params);
    }

    public void onConsumeRequested(String productId) {
        final Map<String, String> params = createParams(null);
        params.put("productId", productId);
        params.put("source", source);
        analyticsManager.sendEvent(PREFIX + "IAP_05_ConsumeRequested", params);
    }

    public void onConsumeSucceeded(String productId) {
        final Map<String, String> params = createParams(null);
        params.put("productId", productId);
        params.put("source", source);
        analyticsManager.sendEvent(PREFIX + "IAP_05_ConsumeSucceeded", params);
    }

    /**
     * Uses the source argument rather than the stored field, and leaves the stored source
     * unchanged.
     */
    public void onPurchaseFailed_AlreadyProcessing(String productId, String source) {
        final Map<String, String> params = createParams(null);
        params.put("productId", productId);
        params.put("source", source);
        analyticsManager.sendEvent(PREFIX + "IAP_01_AlreadyProcessing", params);
    }

    public void onPurchaseFailed_GeneralIssue(String productId, int errorCode, String error) {
        final Map<String, String> params = createParams(null);
        params.put("productId", productId);
        params.put("errorCode", String.valueOf(errorCode));
        params.put("error", error);
        analyticsManager.sendEvent(PREFIX + "IAP_02_PaymentFailed", params);
    }

    public void onPurchaseFailed_ProductNotFound(String productId, String source) {
        final Map<String, String> params = createParams(null);
        params.put("productId", productId);
        params.put("source", source);
        analyticsManager.sendEvent(PREFIX + "IAP_01_ProductNotLoaded", params);
    }

    public void onPurchaseFailed_UserCanceled(String productId) {
        final Map<String, String> params = createParams(null);
        params.put("productId", productId);
        analyticsManager.sendEvent(PREFIX + "IAP_01_CancelProduct", params);
    }

    /**
     * Unlike the consume events, this adds source only when it is non-empty, so a flow with no
     * earlier onPurchaseInitiated omits the key. The product id is also appended to the event
     * name: productId coins gives PREFIX + IAP_04_TransactionFinishedOK_coins.
     */
    public void onPurchaseFlowCompleted(String productId, String transactionId, Map<String, String> extraParams) {
        final Map<String, String> params = createParams(extraParams);
        params.put("productId", productId);
        params.put("transaction_id", transactionId);
        if (!TextUtils.isEmpty(source)) {
            params.put("source", source);
        }
        analyticsManager.sendEvent(PREFIX + "IAP_04_TransactionFinishedOK_" + productId, params);
    }

    public void onPurchaseInitiated(String productId, String source, Map<String, String> extraParams) {
        // Stored before sending so that later consume and completion events for this flow report
        // the same source; the next call replaces it.
        this.source = source;

        final Map<String, String> params = createParams(extraParams);
        params.put("productId", productId);
        params.put("source", source);

        analyticsManager.sendEvent(PREFIX + "IAP_01_BuyProduct", params);
    }

    public void onPurchaseSucceeded(String productId, String transactionId, long transactionDate, String transactionState) {
        final Map<String, String> params = createParams(null);
        params.put("productId", productId);
        params.put("transaction_id", transactionId);
        // Integer division truncates: a transactionDate of 1500 is sent as 1, and 999 as 0.
        params.put("transaction_date", String.valueOf(transactionDate / 1000));
        params.put("transaction_state", transactionState);
        analyticsManager.sendEvent(PREFIX + "IAP_02_PaymentOK", params);
    }

    public void onReceiptValidationDenied(String productId, String transactionId) {
        final Map<String, String> params = createParams(null);
        params.put("productId", productId);
        params.put("transaction_id", transactionId);
        analyticsManager.sendEvent(PREFIX + "IAP_03_ReceiptNotValidated", params);
    }

    public void onReceiptValidationFailed(String error) {
        final Map<String, String> params = createParams(null);
        params.put("error", error);
        analyticsManager.sendEvent(PREFIX + "IAP_03_FailedToValidate", params);
    }

    public void onReceiptValidationSucceeded(String productId, String transactionId) {
        final Map<String, String> params = createParams(null);
        params.put("productId", productId);
        params.put("transaction_id", transactionId);
        // As with the completion event, the product id becomes part of the event name, giving one
        // distinct event name per product.
        analyticsManager.sendEvent(PREFIX + "IAP_03_ReceiptValidated_" + productId, params);
    }

    public void onRestorePurchasesFailed(int errorCode, String error) {
        final Map<String, String> params = createParams(null);
        params.put("errorCode", String.valueOf(errorCode));
        params.put("error", error);
        analyticsManager.sendEvent(PREFIX + "IAP_02_RestoreFailed", params);
    }

    public void onRestorePurchasesRequested() {
        final Map<String, String> params = createParams(null);
        analyticsManager.sendEvent(PREFIX + "IAP_02_RestoreRequested", params);
    }

    public void onRestorePurchasesSucceeded() {
        final Map<String, String> params = createParams(null);
        analyticsManager.sendEvent(PREFIX + "IAP_02_RestoreCompleted", params);
    }

    /**
     * The value is logged before it is stored. Null or empty leaves isCurrencySet false, so
     * createParams then adds no currency key.
     */
    public void setCurrency(String currency) {
        Logger.log(this, "Setting currency code to: " + currency);
        this.currency = currency;
    }
}
