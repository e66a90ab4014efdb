/*
 * Connects the shared IBilling interface to the Amazon in-app purchasing service. Each request
 * method starts one asynchronous store call, and the inner listener receives the answer. The
 * listener then updates the cached product and purchase lists and reports to the BillingListener
 * and BillingAnalytics. One operationInProgress flag is shared by purchases, product queries and
 * purchase-update queries, so only one of them can be outstanding at a time. A second request made
 * while the flag is set is refused at once with a failure callback, and only the store response
 * handlers clear the flag. Per-product cancel flags are kept in SharedPreferences so that a
 * revocation is reported once across app runs.
 */
package com.eldatec.libs.billing.amazon;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserDataResponse;
import com.eldatec.libs.billing.BillingAnalytics;
import com.eldatec.libs.billing.BillingListener;
import com.eldatec.libs.billing.IBilling;
import com.eldatec.libs.billing.ProductInfo;
import com.eldatec.libs.billing.PurchaseInfo;
import com.eldatec.libs.billing.internal.ConsumeOperation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class AmazonBilling implements IBilling {
    /**
     * Name of the private SharedPreferences file that holds the per-product cancel flags written
     * by cancel().
     */
    private static final String BILLING_PREFERENCES = "com.topfreegames.billing";

    private List<String> productIds;
    /**
     * Custom parameters remembered by requestPurchase, keyed by product id; each entry is a copy
     * (an empty map for null), so later changes to the caller's map do not reach analytics.
     */
    private Map<String, Map<String, String>> customParamsByProductId;
    /**
     * Set when a store request starts and cleared by the matching response callback; it guards all
     * three request kinds, so a purchase requested while a product-data query is pending is
     * refused.
     */
    private boolean operationInProgress = false;
    /**
     * Product of the most recent purchase request; the response handler reports every purchase
     * outcome, including the analytics calls, against this id.
     */
    private String currentProductId = "";
    /**
     * Stays null until the first product-data response that carries product data.
     */
    private List<ProductInfo> productsInfoList;
    /**
     * Replaced as a whole, not edited, by each successful purchase-update response.
     */
    private List<PurchaseInfo> productsPurchased = new ArrayList<PurchaseInfo>();
    private BillingListener billingListener;
    private SharedPreferences sharedPreferences;
    private AmazonPurchasingListener purchasingListener;
    private final BillingAnalytics billingAnalytics;

    /**
     * Validates the required arguments and registers the inner listener, then reports billing as
     * started at once; no store call is made here, so onBillingStarted(true) does not depend on
     * the store being reachable.
     */
    public AmazonBilling(Context context, List<String> productIds, BillingAnalytics billingAnalytics,
            BillingListener billingListener) {
        if (context == null) {
            throw new IllegalArgumentException("Context cannot be null!");
        }

        if (productIds == null) {
            throw new IllegalArgumentException("Products cannot be null!");
        }

        if (billingListener == null) {
            throw new IllegalArgumentException("Listener cannot be null!");
        }

        this.billingAnalytics = billingAnalytics;
        this.billingListener = billingListener;
        this.productIds = productIds;
        purchasingListener = new AmazonPurchasingListener();
        sharedPreferences = context.getSharedPreferences(BILLING_PREFERENCES, Context.MODE_PRIVATE);
        customParamsByProductId = new HashMap<String, Map<String, String>>();

        // Registered before any request is issued so that the responses to later PurchasingService
        // calls reach the inner listener.
        PurchasingService.registerListener(context, purchasingListener);
        billingListener.onBillingStarted(true);
    }

    @Override
    public void requestPurchase(String productId, Activity activity) {
        requestPurchase(productId, activity, null, null);
    }

    @Override
    public void requestPurchase(final String productId, Activity activity, final String developerPayload, final Map<String, String> customParams) {

        boolean canPurchase = true;

        if (operationInProgress) {
            canPurchase = false;
            billingAnalytics.onPurchaseFailed_AlreadyProcessing(productId, developerPayload);
        }

        if (canPurchase) {
            operationInProgress = true;
            currentProductId = productId;
            PurchasingService.purchase(currentProductId);
            customParamsByProductId.put(currentProductId, customParams != null
                    ? new HashMap<String, String>(customParams) : new HashMap<String, String>());
            billingAnalytics.onPurchaseInitiated(productId, developerPayload, customParams);
        } else {
            PurchaseInfo purchaseInfo = new PurchaseInfo(currentProductId, null, null);
            billingListener.onPurchaseFinished(purchaseInfo, BillingListener.PurchaseResult.FAILED);
        }
    }

    @Override
    public void requestSubscription(String productId, Activity activity) {
        requestPurchase(productId, activity, null, null);
    }

    @Override
    public void requestSubscription(String productId, Activity activity, final String developerPayload, final Map<String, String> customParams) {
        requestPurchase(productId, activity, developerPayload, customParams);
    }

    @Override
    public void updateProductsList() {
        if (!operationInProgress) {
            operationInProgress = true;
            PurchasingService.getProductData(new HashSet<String>(productIds));
        } else if (billingListener != null) {
            billingListener.onProductsUpdateFinished(false);
        }
    }

    @Override
    public void updatePurchasesList() {
        if (!operationInProgress) {
            operationInProgress = true;
            PurchasingService.getPurchaseUpdates(true);
        } else if (billingListener != null) {
            billingListener.onPurchasesUpdateFinished(false);
        }
    }

    @Override
    public List<PurchaseInfo> getPurchases() {
        return productsPurchased;
    }

    @Override
    public PurchaseInfo getPurchase(String productId) {
        return null;
    }

    @Override
    public void consumeProduct(final ConsumeOperation consumeOperation) {
        // Reports consumption as successful without contacting the store.
        billingListener.onConsumeFinished(consumeOperation.getProductId(), true);
    }

    @Override
    public List<ProductInfo> getProductsList() {
        return productsInfoList;
    }

    @Override
    public ProductInfo getProduct(String productId) {
        if (productsInfoList != null) {
            for (int i = 0; i < productsInfoList.size(); i++) {
                if (productId.equals(productsInfoList.get(i))) {
                    return productsInfoList.get(i);
                }
            }
        }

        return null;
    }

    @Override
    public void handleActivityResult(int requestCode, int resultCode,
            Intent data) {
        // Do nothing.
    }

    @Override
    public boolean checkIfBillingIsAvailable() {
        return !operationInProgress;
    }

    @Override
    public void onDestroy() {
        //Do nothing.
    }

    /**
     * Stores the flag under the key productId + "Cancel"; apply() writes to disk in the
     * background, but later reads in this process see the new value at once.
     */
    private void cancel(String productId, boolean canceled) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(productId + "Cancel", canceled);
        editor.apply();
    }

    /**
     * Defaults to true when no flag is stored, so a product never recorded as bought counts as
     * already canceled and never triggers onCancelProduct.
     */
    private boolean isCanceled(String productId) {
        return sharedPreferences.getBoolean(productId + "Cancel", true);
    }

    /**
     * Receives the asynchronous PurchasingService responses; each handler that ends a request
     * clears operationInProgress before any callback, so listener code may start a new request
     * from inside its callback.
     */
    private class AmazonPurchasingListener implements PurchasingListener {

        /**
         * Accumulators for one purchase-update pass; when a successful response finds
         * productsPurchasedAux null, both lists are created afresh.
         */
        private ArrayList<PurchaseInfo> productsPurchasedAux = null;
        private ArrayList<String> productsRevoked = null;

        @Override
        public void onProductDataResponse(ProductDataResponse productDataResponse) {
            operationInProgress = false;
            ProductDataResponse.RequestStatus status = productDataResponse.getRequestStatus();

            if (status == ProductDataResponse.RequestStatus.SUCCESSFUL) {
                billingAnalytics.onRestorePurchasesSucceeded();
            } else {
                billingAnalytics.onRestorePurchasesFailed(status.ordinal(), status.name());
            }

            final Map<String, Product> productInfo = productDataResponse.getProductData();

            if (productInfo != null) {
                productsInfoList = new ArrayList<ProductInfo>();

                for (int i = 0; i < productIds.size(); i++) {
                    String id = productIds.get(i);
                    Product product = null;

                    if ((product = productInfo.get(id)) != null) {
                        ProductInfo info = new ProductInfo(id, product.getPrice(), null, product.getTitle(), "");
                        productsInfoList.add(info);
                    }
                }
            }

            boolean success = true;

            if (status.equals(ProductDataResponse.RequestStatus.FAILED)) {
                success = false;
            }

            billingListener.onProductsUpdateFinished(success);
        }

        @Override
        public void onPurchaseResponse(PurchaseResponse purchaseResponse) {
            boolean success = true;

            PurchaseInfo purchaseInfo = new PurchaseInfo(currentProductId, null, null);
            operationInProgress = false;

            if (billingListener != null) {
                if (purchaseResponse == null || purchaseResponse.getRequestStatus() == null) {
                    success = false;
                } else {
                    Receipt receipt = purchaseResponse.getReceipt();

                    switch (purchaseResponse.getRequestStatus()) {
                    case SUCCESSFUL:
                        success = true;
                        purchaseInfo = new PurchaseInfo(currentProductId, null, null);
                        billingListener.onPurchaseFinished(purchaseInfo, BillingListener.PurchaseResult.SUCCESS);
                        billingAnalytics.onPurchaseSucceeded(currentProductId, receipt.getReceiptId(), receipt
                                .getPurchaseDate().getTime(), "?");
                        billingAnalytics.onPurchaseFlowCompleted(currentProductId, receipt.getReceiptId(),
                                customParamsByProductId.remove(currentProductId));
                        cancel(currentProductId, false);
                        break;
                    case ALREADY_PURCHASED:
                        success = true;
                        billingListener.onPurchaseFinished(purchaseInfo, BillingListener.PurchaseResult.PRODUCT_ALREADY_OWNED);
                        billingAnalytics.onPurchaseFailed_GeneralIssue(currentProductId, 1, "Already purchased");
                        break;
                    case INVALID_SKU:
                        success = true;
                        billingListener.onPurchaseFinished(purchaseInfo, BillingListener.PurchaseResult.SKU_INVALID);
                        billingAnalytics.onPurchaseFailed_GeneralIssue(currentProductId, 4, "Invalid SKU");
                        break;
                    case NOT_SUPPORTED:
                        success = true;
                        billingListener.onPurchaseFinished(purchaseInfo, BillingListener.PurchaseResult.FAILED);
                        billingAnalytics.onPurchaseFailed_GeneralIssue(currentProductId, 3, "Not supported");
                        break;
                    case FAILED:
                        success = true;
                        billingListener.onPurchaseFinished(purchaseInfo, BillingListener.PurchaseResult.FAILED);
                        billingAnalytics.onPurchaseFailed_GeneralIssue(currentProductId, 2, "Failed");
                        break;
                    }
                }

                if (!success) {
                    billingListener.onPurchaseFinished(purchaseInfo, BillingListener.PurchaseResult.FAILED);
                    billingAnalytics.onPurchaseFailed_GeneralIssue(currentProductId, 0, "?");
                }
            }
        }

        @Override
        public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse purchaseUpdatesResponse) {
            operationInProgress = false;
            if (billingListener != null) {
                if (purchaseUpdatesResponse.getRequestStatus() == PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL) {
                    if (productsPurchasedAux == null) {
                        productsPurchasedAux = new ArrayList<PurchaseInfo>();
                        productsRevoked = new ArrayList<String>();
                    }

                    for (Receipt receipt : purchaseUpdatesResponse.getReceipts()) {
                        String productId = receipt.getSku();
                        if (receipt.isCanceled()) {
                            productsRevoked.add(productId);
                        } else {
                            productsPurchasedAux.add(new PurchaseInfo(productId, receipt.getReceiptId(), null));
                            cancel(productId, false);
                            // Every active receipt is acknowledged on every query, including
                            // receipts acknowledged on earlier queries.
                            PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.FULFILLED);
                        }
                    }

                    for (String revoked : productsRevoked) {
                        if (!productsPurchasedAux.contains(revoked) && !isCanceled(revoked)) {
                            billingListener.onCancelProduct(revoked);
                            cancel(revoked, true);
                        }
                    }

                    // Published before the callback so the listener already sees the new list
                    // through getPurchases.
                    productsPurchased = productsPurchasedAux;

                    // Dummy success.
                    billingListener.onPurchasesUpdateFinished(true);
                    productsPurchasedAux = null;
                } else {
                    // A failed query leaves the previously published purchase list in place.
                    productsPurchasedAux = null;
                    billingListener.onPurchasesUpdateFinished(false);
                }
            }
        }

        @Override
        public void onUserDataResponse(UserDataResponse userDataResponse) {
            //no op
        }
    }
}
