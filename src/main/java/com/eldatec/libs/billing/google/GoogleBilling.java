/*
 * Wraps the IabHelper in-app billing client behind IBilling, covering setup, loading product
 * details, purchase and subscription flows, consuming, restoring purchases and server receipt
 * checks for whitelisted SKUs. Every asynchronous helper call is guarded by the shared
 * operationInProgress flag. It is set just before the call, and the matching listener clears it
 * and calls flagEndAsync. Consume requests go into a FIFO queue, which is drained one item at a
 * time whenever setup, a purchase, a consume or a restore finishes. Purchases are cached in memory
 * lists. Per-SKU cancel and refund flags and the subscription expiration times are kept in
 * SharedPreferences.
 */
package com.eldatec.libs.billing.google;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.eldatec.libs.billing.BillingAnalytics;
import com.eldatec.libs.billing.BillingListener;
import com.eldatec.libs.billing.BillingListener.PurchaseResult;
import com.eldatec.libs.billing.CustomPlayerIdProvider;
import com.eldatec.libs.billing.IBilling;
import com.eldatec.libs.billing.PayloadBuilder;
import com.eldatec.libs.billing.ProductInfo;
import com.eldatec.libs.billing.PurchaseInfo;
import com.eldatec.libs.billing.RequestInfo;
import com.eldatec.libs.billing.google.IabHelper.OnConsumeFinishedListener;
import com.eldatec.libs.billing.google.IabHelper.OnIabPurchaseFinishedListener;
import com.eldatec.libs.billing.google.IabHelper.OnIabSetupFinishedListener;
import com.eldatec.libs.billing.google.IabHelper.QueryInventoryFinishedListener;
import com.eldatec.libs.billing.google.ReceiptVerifier.ReceiptValidatorListener;
import com.eldatec.libs.billing.internal.BillingOperation;
import com.eldatec.libs.billing.internal.ConsumeOperation;
import com.eldatec.libs.core.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import org.json.JSONObject;

public class GoogleBilling implements IBilling {
    /**
     * Request code passed when a purchase flow is launched; handleActivityResult forwards only
     * results that carry this code to the helper.
     */
    private static final int PURCHASE_REQUEST_CODE = 5621;
    /**
     * Preferences file holding the per-SKU "Cancel"/"Refund" booleans and the JSON of subscription
     * expiration times.
     */
    private static final String BILLING_PREFS = "com.topfreegames.billing";
    /**
     * Key whose string value is a JSON object mapping product id to expiration time in
     * milliseconds.
     */
    private static final String SHARED_PREFS_KEY_SUBS_EXPIRATION_TIMES = "gbset";

    /////////////////////////// Private Fields ////////////////////////////////////////////////////////////////////////////

    private final IabHelper iabHelper;
    private final BillingAnalytics billingAnalytics;
    /**
     * Holds the caller's listener wrapped in InternalGoogleBillingListener, so every client
     * callback in this class goes through the wrapper.
     */
    private final BillingListener billingListener;
    /**
     * Pending consume requests in FIFO order; processQueue polls one per call and accepts only
     * ConsumeOperation.
     */
    private final Queue<BillingOperation> operations;
    /**
     * The same id list is passed to every inventory query made here.
     */
    private final List<String> productIds;
    /**
     * Created unconditionally in the constructor; whitelisted SKUs are verified through it, and it
     * records verified purchases that isValid searches.
     */
    private final ReceiptVerifier validator;
    /**
     * SKUs whose purchases must pass receipt verification before they are reported as successful;
     * null means no SKU is verified.
     */
    private final List<String> validatorSkuWhiteList;
    private final SharedPreferences sharedPreferences;
    private final boolean debug;
    /**
     * Custom params stored when a flow is launched and removed when that product's flow completes,
     * so analytics receives each launch's params once.
     */
    private final Map<String, Map<String, String>> customParamsByProductId;
    /**
     * Bound to the main looper, so refreshInternalPurchasesCache can re-run itself on the main
     * thread and retry after a delay.
     */
    private final Handler mainHandler;

    /**
     * Purchases exposed through getPurchases and getPurchase; a restore replaces the whole list,
     * while purchases and consumes add or remove entries keyed by order id plus SKU.
     */
    private List<PurchaseInfo> purchasedProducts = new ArrayList<>();
    /**
     * Raw helper purchases from the last inventory query, plus purchases completed since then;
     * consumes look their Purchase up here.
     */
    private List<Purchase> purchasedItems;
    /**
     * Product details from the last successful inventory; getProduct searches it, and
     * requestPurchase refuses ids missing from it.
     */
    private List<ProductInfo> productsInfos;
    /**
     * Single-flight guard for helper calls: while true, new purchases, product updates and
     * restores fail at once, and queued consumes wait.
     */
    private boolean operationInProgress;
    /**
     * Set only from the setup result; while false, every request fails fast.
     */
    private boolean isSetUp;
    /**
     * Set at launch so the purchase callback can name the product when it receives no Purchase; it
     * is cleared once used.
     */
    private RequestInfo lastRequestInfo;
    /**
     * Product id of the latest purchase or consume attempt; failure callbacks report it when no
     * Purchase object is available.
     */
    private String currentProductId = "";

    /////////////////////////// Private Listeners ////////////////////////////////////////////////////////////////////////////

    private QueryInventoryFinishedListener baseUpdateProductsListener = new QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inv) {
            if (inv == null) {
                Logger.warn(GoogleBilling.this, "Can't update products: no inventory");
            } else {
                // Rebuilt from scratch rather than merged, so a product missing from the new
                // inventory drops out of getProduct.
                productsInfos = new ArrayList<>();
                List<String> skulist = new ArrayList<>(inv.mSkuMap.keySet());
                // Replaces the purchase cache with the inventory's purchases, discarding any
                // purchase appended since the previous query.
                purchasedItems = inv.getAllPurchases();
                for (String sku : skulist) {
                    SkuDetails skuDetails = inv.getSkuDetails(sku);
                    ProductInfo productInfo = new ProductInfo(sku,
                                    skuDetails.getPrice(), skuDetails.getMicrosPrice(),
                                    skuDetails.getTitle(), skuDetails.getCurrencyCode()
                            );
                    productsInfos.add(productInfo);
                    // The currency is taken from the first SKU only; later SKUs never overwrite
                    // it.
                    if (!billingAnalytics.isCurrencySet()) {
                        billingAnalytics.setCurrency(skuDetails.getCurrencyCode());
                    }
                }

                Logger.log(GoogleBilling.this, "Product update finished; inventory=%s", inv);
            }
        }
    };

    /**
     * Handles updateProductsList: it frees the busy flag first, then rebuilds products, and tells
     * the client only when a result object exists.
     */
    private QueryInventoryFinishedListener updateProductListener = new QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inv) {
            // Cleared before the client callback, so a client that immediately starts another
            // request is not rejected as busy.
            operationInProgress = false;
            iabHelper.flagEndAsync();
            baseUpdateProductsListener.onQueryInventoryFinished(result, inv);
            if (result != null) {
                billingListener.onProductsUpdateFinished(result.isSuccess());
            }
        }
    };

    /**
     * Consume completion. The busy flag is cleared before the client callback and before
     * processQueue, so the next queued consume can start.
     */
    private OnConsumeFinishedListener consumeListener = new OnConsumeFinishedListener() {
        @Override
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            Logger.log(GoogleBilling.this, "Product consumed: %s", purchase);
            operationInProgress = false;
            iabHelper.flagEndAsync();
            // With no purchase object the SKU is unknown, so the failure is attributed to
            // currentProductId.
            if (purchase == null || result == null) {
                billingAnalytics.onConsumeFailed(currentProductId, "Invalid purchase or result");
                billingListener.onConsumeFinished(currentProductId, false);
            } else {
                if (result.isSuccess()) {
                    // Only whitelisted SKUs go through the verifier, so only their verified record
                    // is removed from it.
                    if (validator != null && validatorSkuWhiteList != null && validatorSkuWhiteList.contains(purchase.getSku())) {
                        validator.removeVerifiedPurchase(purchase);
                    }
                    // Drops the consumed purchase from the in-memory list, so getPurchase stops
                    // returning it.
                    removePurchaseInfo(purchase.getOrderId(), purchase.getSku());
                    billingAnalytics.onConsumeSucceeded(purchase.getSku());
                } else {
                    billingAnalytics.onConsumeFailed(purchase.getSku(), result.getMessage());
                }

                billingListener.onConsumeFinished(purchase.getSku(), result.isSuccess());
            }

            // Runs on both success and failure, so one failed consume does not stall the queue.
            processQueue();
        }
    };


    /**
     * Purchase flow completion. When result is null, only the busy flags are cleared: no
     * analytics, no client callback and no queue processing follow.
     */
    private OnIabPurchaseFinishedListener requestPurchaseListener = new OnIabPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(IabResult result, final Purchase purchase) {
            Logger.log(GoogleBilling.this, "Purchase finished: info=%s, result=%s", purchase, result);
            operationInProgress = false;
            iabHelper.flagEndAsync();
            if (result != null) {

                String status,
                        prod = "undefined";

                // No Purchase object comes back on a failed flow, so the product id is taken from
                // lastRequestInfo, falling back to "undefined".
                if (purchase == null) {
                    if (lastRequestInfo != null) {
                        prod = lastRequestInfo.getProductId();
                        lastRequestInfo = null;
                    }

                    status = "?";
                } else {
                    prod = purchase.getSku();
                    if (result.isSuccess()) {
                        // Resets the stored cancel/refund flags to false. A later restore that
                        // sees this SKU canceled or refunded then reports it once, because
                        // isCanceled and isRefunded read false.
                        cancel(prod, false);
                        refund(prod, false);
                        if (purchasedItems == null) {
                            purchasedItems = new ArrayList<>();
                        }

                        // Appended so a consume right after purchase finds the Purchase without a
                        // new inventory query.
                        purchasedItems.add(purchase);
                    }

                    // Text status for analytics from the purchase state: 0 "purchased", 1
                    // "canceled", 2 "refunded", anything else "?".
                    switch (purchase.getPurchaseState()) {
                        case 1:
                            status = "canceled";
                            break;
                        case 2:
                            status = "refunded";
                            break;
                        case 0:
                            status = "purchased";
                            break;
                        default:
                            status = "?";
                            break;
                    }
                }

                // Response codes other than 0, 7 and 4 stay FAILED. For example, response 7 yields
                // PRODUCT_ALREADY_OWNED, so the client is told FAILED-style through
                // onPurchaseFinished with that result.
                PurchaseResult purchaseResult = PurchaseResult.FAILED;
                switch (result.getResponse()) {
                    case 0:
                        purchaseResult = PurchaseResult.SUCCESS;
                        break;
                    case 7:
                        purchaseResult = PurchaseResult.PRODUCT_ALREADY_OWNED;
                        break;
                    case 4:
                        purchaseResult = PurchaseResult.SKU_INVALID;
                        break;
                    default:
                        break;
                }

                if (result.isSuccess()) {
                    billingAnalytics.onPurchaseSucceeded(prod, purchase.mOrderId, purchase.mPurchaseTime, status);
                } else {
                    // User cancellation is reported to analytics separately from other failures,
                    // which carry the response code and message.
                    if (result.getResponse() == IabHelper.ERROR_USER_CANCELED) {
                        billingAnalytics.onPurchaseFailed_UserCanceled(prod);
                    } else {
                        billingAnalytics.onPurchaseFailed_GeneralIssue(prod, result.getResponse(), result.getMessage());
                    }
                }

                // Only SUCCESS goes on to delivery. Whitelisted SKUs are reported to the client
                // only from the verifier callback; other SKUs are reported immediately.
                if (purchaseResult.equals(PurchaseResult.SUCCESS)) {
                    final String finalProdId = prod;
                    if (validatorSkuWhiteList != null && validatorSkuWhiteList.contains(finalProdId)) {
                        validator.verifyReceipt(purchase, new ReceiptVerifier.ReceiptValidatorListener() {
                            @Override
                            public void onException(Exception exception) {
                                billingAnalytics.onReceiptValidationFailed(exception.getMessage());
                                billingListener.onException(exception);
                            }

                            @Override
                            public void onInvalidReceipt(Purchase purchase) {
                                // A rejected receipt is reported as RECEIPT_INVALID and never
                                // added to purchasedProducts, though the Purchase is still in
                                // purchasedItems until the refresh below.
                                PurchaseInfo purchaseInfo = new PurchaseInfo(finalProdId,
                                        purchase.getOrderId(),
                                        purchase.getToken(),
                                        purchase.isSubscription(),
                                        purchase.getSubscriptionExpireTime());
                                billingListener.onPurchaseFinished(purchaseInfo, PurchaseResult.RECEIPT_INVALID);
                                billingAnalytics.onReceiptValidationDenied(purchase.getSku(), purchase.getOrderId());
                                refreshInternalPurchasesCache();
                            }

                            @Override
                            public void onValidReceipt(Purchase purchase) {
                                billingAnalytics.onReceiptValidationSucceeded(purchase.getSku(), purchase.getOrderId());
                                billingAnalytics.onPurchaseFlowCompleted(purchase.getSku(), purchase.getOrderId(), customParamsByProductId.remove(purchase.getSku()));
                                PurchaseInfo purchaseInfo = new PurchaseInfo(finalProdId,
                                        purchase.getOrderId(),
                                        purchase.getToken(),
                                        purchase.isSubscription(),
                                        purchase.getSubscriptionExpireTime());
                                addPurchaseInfo(purchaseInfo);
                                billingListener.onPurchaseFinished(purchaseInfo, PurchaseResult.SUCCESS);
                                if (purchase.isSubscription()) {
                                    // Cache and notify only when the new expiration is later. For
                                    // example, cached 1000 and new 5000 caches 5000 and notifies;
                                    // a new value of 800 changes nothing. A missing cache entry
                                    // reads as 0.
                                    long expirationTime = getCachedSubscriptionExpirationTime(finalProdId);
                                    if (purchase.getSubscriptionExpireTime() > expirationTime) {
                                        cacheSubscriptionExpirationTime(finalProdId, purchase.getSubscriptionExpireTime());
                                        billingListener.onSubscriptionExpirationUpdated(purchaseInfo);
                                    }
                                }

                                // Starts a background restore without client callbacks, re-syncing
                                // purchasedProducts and purchasedItems with the store.
                                refreshInternalPurchasesCache();
                            }
                        });
                    } else {
                        // Non-whitelisted SKUs are delivered at once, using the three-argument
                        // PurchaseInfo without subscription fields.
                        billingAnalytics.onPurchaseFlowCompleted(purchase.getSku(), purchase.getOrderId(), customParamsByProductId.remove(prod));

                        PurchaseInfo currentRequestedInfo = new PurchaseInfo(finalProdId, purchase.getOrderId(), purchase.getToken());
                        addPurchaseInfo(currentRequestedInfo);
                        billingListener.onPurchaseFinished(currentRequestedInfo, PurchaseResult.SUCCESS);
                        refreshInternalPurchasesCache();
                    }
                } else {
                    // Failures are reported under currentProductId rather than the purchase's SKU.
                    PurchaseInfo purchaseInfo = new PurchaseInfo(currentProductId, null, null);
                    billingListener.onPurchaseFinished(purchaseInfo, purchaseResult);
                }

                // Runs only when result was non-null; it drains the next queued consume whether or
                // not the purchase succeeded.
                processQueue();
            }
        }
    };

    private OnIabSetupFinishedListener setupListener = new OnIabSetupFinishedListener() {
        @Override
        public void onIabSetupFinished(IabResult result) {
            Logger.log(GoogleBilling.this, "Setup finished: %s", result);
            if (result != null) {
                // A failed setup leaves isSetUp false, so every later request fails fast; the
                // client still gets onBillingStarted(false).
                isSetUp = result.isSuccess();
                operationInProgress = false;
                iabHelper.flagEndAsync();
                billingListener.onBillingStarted(result.isSuccess());
                if (isSetUp) {
                    // Starts the first queued consume; consumes queued while an operation was in
                    // flight are picked up here.
                    processQueue(true);
                }
            }
        }
    };

    /////////////////////////// Constructor ////////////////////////////////////////////////////////////////////////////

    public GoogleBilling(Context context,
                         List<String> productIds,
                         String cp,
                         BillingAnalytics billingAnalytics,
                         BillingListener billingListener,
                         ReceiptVerifierServer verifyServer,
                         List<String> validatorSkuWhiteList,
                         String gpKey,
                         CustomPlayerIdProvider provider,
                         boolean isDebug) {

        Logger.log(this, "Creating Google billing");
        // Only productIds, cp and billingListener are checked; the other arguments are stored or
        // passed on as given.
        if (productIds == null) {
            throw new IllegalArgumentException("Products cannot be null!");
        }

        if (cp == null) {
            throw new IllegalArgumentException("CP cannot be null!");
        }

        if (billingListener == null) {
            throw new IllegalArgumentException("Listener cannot be null!");
        }

        // operations and the wrapped listener are assigned before startSetup, because
        // setupListener uses both when setup finishes.
        operations = new LinkedList<BillingOperation>();
        this.productIds = productIds;
        productsInfos = new ArrayList<ProductInfo>();
        this.billingAnalytics = billingAnalytics;
        this.billingListener = new InternalGoogleBillingListener(billingListener);
        this.iabHelper = new IabHelper(context, cp);
        this.iabHelper.startSetup(setupListener);
        this.iabHelper.enableDebugLogging(isDebug);
        // Copied, so later changes to the caller's list do not change which SKUs are verified.
        this.validatorSkuWhiteList = validatorSkuWhiteList == null ? null : new ArrayList<>(validatorSkuWhiteList);
        this.customParamsByProductId = new HashMap<>();
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.sharedPreferences = context.getSharedPreferences(BILLING_PREFS, Context.MODE_PRIVATE);
        this.debug = isDebug;
        // The verifier is created even when the whitelist is null, so the validator calls
        // elsewhere need no null check on it.
        validator = new ReceiptVerifier(context, verifyServer, gpKey, provider, isDebug);
    }

    /////////////////////////// Private Methods ////////////////////////////////////////////////////////////////////////////

    private void addPurchaseInfo(PurchaseInfo currentRequestedInfo) {
        boolean add = true;
        for (PurchaseInfo purchaseInfo : purchasedProducts) {
            if (purchaseInfo.getOrderId().equals(currentRequestedInfo.getOrderId()) && purchaseInfo.getSku().equals(currentRequestedInfo.getSku())) {
                add = false;
                break;
            }
        }

        if (add) {
            purchasedProducts.add(currentRequestedInfo);
        }
    }

    /**
     * Read-modify-write of the JSON map: existing {"a":1} plus product "b" at 2 becomes
     * {"a":1,"b":2}. Values of 0 or below are ignored. Debug builds rethrow parse or write errors;
     * release builds log them.
     */
    private void cacheSubscriptionExpirationTime(String productId, long millis) {
        if (millis > 0) {
            try {
                String jsonString = sharedPreferences.getString(SHARED_PREFS_KEY_SUBS_EXPIRATION_TIMES, "{}");
                JSONObject json = new JSONObject(jsonString);
                json.put(productId, millis);
                // commit writes synchronously, so a getCachedSubscriptionExpirationTime call right
                // after sees the new value.
                sharedPreferences.edit().putString(SHARED_PREFS_KEY_SUBS_EXPIRATION_TIMES, json.toString()).commit();
            } catch (Exception e) {
                if (debug) {
                    throw new RuntimeException(e);
                }

                Logger.warn(this, e);
            }
        }
    }

    /**
     * Stores the flag under the product id with "Cancel" appended; apply writes in the background.
     */
    private void cancel(String productId, boolean canceled) {
        Editor editor = sharedPreferences.edit();
        editor.putBoolean(productId + "Cancel", canceled);
        editor.apply();
    }

    /**
     * Debug-only bulk consume of every held purchase except SKUs containing "subscription", in one
     * multi-consume call. It neither updates purchasedProducts nor notifies the client.
     */
    private void consumeAllPurchases() {
        if (!debug) {
            throw new RuntimeException("This method is not supposed to be used by release builds");
        }

        if (operationInProgress) {
            Logger.warn(this, "Couldn't consume all purchases: operation already in progress");
        } else if (purchasedItems == null || purchasedItems.isEmpty()) {
            Logger.warn(this, "Couldn't consume all purchases: no purchases found");
        } else {
            // Filters a copy, so purchasedItems itself keeps the excluded subscriptions.
            List<Purchase> purchasesToConsume = new ArrayList<>(purchasedItems);
            Iterator<Purchase> iterator = purchasesToConsume.iterator();
            while (iterator.hasNext()) {
                Purchase purchase = iterator.next();
                if (purchase.getSku().contains("subscription")) {
                    iterator.remove();
                }
            }

            try {
                Logger.log(this, "Consuming all purchases");
                operationInProgress = true;
                iabHelper.consumeAsync(purchasesToConsume, new IabHelper.OnConsumeMultiFinishedListener() {
                    @Override
                    public void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results) {
                        Logger.log(this, "All purchases consumed");
                        operationInProgress = false;
                        iabHelper.flagEndAsync();
                    }
                });
            } catch (IabException e) {
                Logger.warn(this, "Couldn't consume all purchases: " + e.getMessage(), e);
                operationInProgress = false;
            }
        }
    }

    /**
     * Consumes one product. A cached Purchase in state 0 is consumed directly; otherwise the
     * inventory is queried once and the consume is retried. Every failure after the busy check
     * reports onConsumeFinished(false) and drains the queue.
     */
    private void consumeProductNow(final String productId) {
        Logger.log(this, "Consuming product; productId=%s", productId);
        // An empty id is only logged: no callback fires and the queue is not drained.
        if (TextUtils.isEmpty(productId)) {
            Logger.warn(this, "Consuming product failed: empty product ID given");
        } else if (operationInProgress || !isSetUp) {
            Logger.warn(this, "Consuming product failed: operation in progress or setup not completed");
            billingListener.onConsumeFinished(productId, false);
        } else {
            try {
                operationInProgress = true;
                // Recorded before the async call, because the consume listener and the recovery
                // path report failures under currentProductId.
                currentProductId = productId;
                Purchase purchase = null;
                if (purchasedItems != null) {
                    purchase = getGooglePurchase(productId);
                }

                // Only state 0 ("purchased" in the purchase listener's mapping) is consumable; any
                // other state triggers the inventory refresh below.
                if (purchase != null && purchase.getPurchaseState() == 0) {
                    iabHelper.consumeAsync(purchase, consumeListener);
                } else {
                    // Recovery path: fetch a fresh inventory in case the purchase was missing from
                    // the cache or stale.
                    iabHelper.queryInventoryAsync(true, productIds, new QueryInventoryFinishedListener() {
                        @Override
                        public void onQueryInventoryFinished(IabResult result, Inventory inv) {
                            // The flag is cleared so the base handler runs unguarded, then set
                            // again just before the retry consume.
                            operationInProgress = false;
                            baseUpdateProductsListener.onQueryInventoryFinished(result, inv);
                            if (purchasedItems != null) {
                                Purchase purchase = getGooglePurchase(productId);
                                if (purchase != null && purchase.getPurchaseState() == 0) {
                                    try {
                                        operationInProgress = true;
                                        iabHelper.consumeAsync(purchase, consumeListener);
                                    } catch (Exception e2) {
                                        Logger.warn(GoogleBilling.this, e2);
                                        operationInProgress = false;
                                        billingAnalytics.onConsumeFailed(productId, "Couldn't recover and initiate consume: " + e2.getMessage());
                                        billingListener.onConsumeFinished(currentProductId, false);
                                        processQueue();
                                    }
                                } else {
                                    billingAnalytics.onConsumeFailed(productId, "Unknown or invalid purchase");
                                    billingListener.onConsumeFinished(currentProductId, false);
                                    processQueue();
                                }
                            } else {
                                billingAnalytics.onConsumeFailed(productId, "No purchases found");
                                billingListener.onConsumeFinished(currentProductId, false);
                                processQueue();
                            }
                        }
                    });
                }
            } catch (Exception e) {
                Logger.warn(this, e);
                operationInProgress = false;
                billingAnalytics.onConsumeFailed(productId, "Couldn't initiate consume: " + e.getMessage());
                billingListener.onConsumeFinished(productId, false);
                processQueue();
            }
        }
    }

    /**
     * Builds the restore handler. shouldCallExternalListener separates a client-requested restore
     * (true) from the internal refresh after a purchase (false); with false, no client callbacks
     * about cancels, refunds or completion fire.
     */
    private QueryInventoryFinishedListener createRestoreListener(final boolean shouldCallExternalListener) {
        return new QueryInventoryFinishedListener() {
            @Override
            public void onQueryInventoryFinished(IabResult result, Inventory inv) {
                Logger.log(GoogleBilling.this, "Restoring inventory: inventory=%s, result=%s", inv, result);
                baseUpdateProductsListener.onQueryInventoryFinished(result, inv);
                operationInProgress = false;
                iabHelper.flagEndAsync();
                // With no result, only analytics hears of the failure: the client gets no callback
                // and the queue is not drained.
                if (result == null) {
                    billingAnalytics.onRestorePurchasesFailed(0, "No result retrieved");
                } else {
                    if (result.isSuccess()) {
                        billingAnalytics.onRestorePurchasesSucceeded();
                    } else {
                        billingAnalytics.onRestorePurchasesFailed(result.getResponse(), result.getMessage());
                    }
                    // A missing inventory fails the client callback (when enabled) and leaves
                    // purchasedProducts and the queue untouched.
                    if (inv == null) {
                        if (shouldCallExternalListener) {
                            billingListener.onPurchasesUpdateFinished(false);
                        }
                    } else {
                        List<PurchaseInfo> restoredPurchases = new ArrayList<>();
                        String sku;
                        List<String> skulist = new ArrayList<>(inv.mSkuMap.keySet());

                        for (int i = 0; i < skulist.size(); i++) {
                            Purchase purchase = inv.getPurchase(skulist.get(i));
                            // isValid tests the expiration time, so subscriptions first get the
                            // cached value, which is 0 when none was cached.
                            if (purchase != null && purchase.isSubscription()) {
                                long expirationTime = getCachedSubscriptionExpirationTime(purchase.getSku());
                                purchase.setSubscriptionExpireTime(expirationTime);
                            }

                            // Purchases that fail isValid are left out of the restored list. Their
                            // pending verification may later report them through
                            // onPurchaseFinished and add them back through addPurchaseInfo.
                            if (purchase != null && isValid(purchase)) {
                                sku = purchase.getSku();
                                switch (purchase.getPurchaseState()) {
                                    // Active purchases are kept and their cancel/refund flags
                                    // reset, so a future cancel or refund is reported again.
                                    case 0:
                                        PurchaseInfo purchaseInfo = new PurchaseInfo(
                                                sku,
                                                purchase.mOrderId,
                                                purchase.mToken,
                                                purchase.isSubscription(),
                                                purchase.getSubscriptionExpireTime());
                                        restoredPurchases.add(purchaseInfo);
                                        refund(sku, false);
                                        cancel(sku, false);
                                        break;
                                    case 1:
                                        // Reported only once. For example, a purchase completed
                                        // here stores false; the first restore seeing state 1
                                        // calls onCancelProduct and stores true, and later
                                        // restores skip it. A SKU never flagged reads true and is
                                        // not reported.
                                        if (!isCanceled(sku)) {
                                            if (shouldCallExternalListener) {
                                                billingListener.onCancelProduct(sku);
                                            }
                                            refund(sku, true);
                                            cancel(sku, true);
                                        }
                                        break;
                                    case 2:
                                        if (!isRefunded(sku)) {
                                            if (shouldCallExternalListener) {
                                                billingListener.onRefundProduct(sku);
                                            }
                                            refund(sku, true);
                                            cancel(sku, true);
                                        }
                                        break;
                                }
                            }
                        }

                        // The list is replaced wholesale, so purchases absent from this inventory
                        // disappear from getPurchases.
                        purchasedProducts = restoredPurchases;
                        if (shouldCallExternalListener) {
                            billingListener.onPurchasesUpdateFinished(result.isSuccess());
                        }

                        // The queue is drained only on this path, after a non-null result and
                        // inventory.
                        processQueue(true);
                    }
                }
            }
        };
    }

    /**
     * Returns the cached expiration in milliseconds, or 0 when the key is absent or the stored
     * JSON cannot be parsed.
     */
    private long getCachedSubscriptionExpirationTime(String productId) {
        long expirationTime = 0;
        try {
            String jsonString = sharedPreferences.getString(SHARED_PREFS_KEY_SUBS_EXPIRATION_TIMES, "{}");
            JSONObject json = new JSONObject(jsonString);
            expirationTime = json.optLong(productId, 0);
        } catch (Exception e) {
            Logger.warn(this, e);
        }

        return expirationTime;
    }

    /**
     * Returns the first cached Purchase whose SKU equals productId, or null when none matches or
     * the cache was never loaded.
     */
    private Purchase getGooglePurchase(String productId) {
        if (purchasedItems != null) {
            Purchase purchase = null;
            for (int i = 0; i < purchasedItems.size(); i++) {
                if (productId.equals(purchasedItems.get(i).getSku())) {
                    purchase = purchasedItems.get(i);
                    break;
                }
            }

            return purchase;
        } else {
            return null;
        }
    }

    private boolean isCanceled(String productId) {
        // Defaults to true, so a SKU with no stored flag counts as already canceled, and restore
        // does not report it.
        return this.sharedPreferences.getBoolean(productId + "Cancel", true);
    }

    private boolean isRefunded(String productId) {
        // Defaults to true, like isCanceled, so unflagged SKUs are never reported as refunded.
        return this.sharedPreferences.getBoolean(productId + "Refund", true);
    }

    /**
     * Non-whitelisted SKUs are valid at once. Whitelisted ones are valid only if the verifier
     * already holds a purchase with the same id, or else verification starts and false is returned
     * now. A subscription expiring within 12 hours returns false and is re-verified to refresh its
     * expiration; for example, expiry at now + 6 h gives 6 h < 12 h.
     */
    private boolean isValid(Purchase purchase) {
        boolean isValid = false;
        // The whitelist test comes first, so a null whitelist or unlisted SKU never reaches the
        // verifier.
        if (validatorSkuWhiteList == null || !validatorSkuWhiteList.contains(purchase.getSku())) {
            isValid = true;
        } else if (!purchase.isSubscription()
                || purchase.getSubscriptionExpireTime() <= 0
                || purchase.getSubscriptionExpireTime() - System.currentTimeMillis() >= AlarmManager.INTERVAL_HALF_DAY) {
            List<Purchase> verifiedPurchases = validator.getVerifiedPurchases();
            for (Iterator<Purchase> iterator = verifiedPurchases.iterator(); iterator.hasNext(); ) {
                Purchase verifiedPurchase = iterator.next();
                if (verifiedPurchase.getId().equals(purchase.getId())) {
                    isValid = true;
                    break;
                }
            }

            if (!isValid) {
                validatePurchase(purchase);
            }
        } else {
            updateSubscriptionExpiration(purchase);
        }

        return isValid;
    }

    /**
     * Drains without forcing; used after each completed operation and each new consume request.
     */
    private void processQueue() {
        processQueue(false);
    }

    /**
     * Starts at most one queued operation per call; the rest run as each completion calls back
     * here. Anything other than a ConsumeOperation throws IllegalStateException.
     */
    private void processQueue(boolean forceProcess) {
        if (!operations.isEmpty()) {
            if (operationInProgress) {
                Logger.log(this, "Cannot process queue: operation already in progress");
            } else {
                // poll removes the operation before it runs, so a failure inside consumeProductNow
                // does not re-queue it.
                BillingOperation operation = operations.poll();
                Logger.log(this, "Processing queue operation: %s", operation);
                if (operation instanceof ConsumeOperation) {
                    consumeProductNow(((ConsumeOperation) operation).getProductId());
                } else {
                    throw new IllegalStateException("Unknown operation in queue: " + operation);
                }
            }
        }
    }

    /**
     * Runs a silent restore on the main thread. If it is called from another thread, it re-posts
     * itself to the main thread. While busy or not set up, it reschedules itself 1000 ms later,
     * repeating until an inventory query can start.
     */
    private void refreshInternalPurchasesCache() {
        Logger.log(this, "Updating purchases");
        if (Looper.getMainLooper() != Looper.myLooper()) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    refreshInternalPurchasesCache();
                }
            });
        } else {
            try {
                if (!operationInProgress && isSetUp) {
                    operationInProgress = true;
                    iabHelper.queryInventoryAsync(true, productIds, createRestoreListener(false));
                } else {
                    mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            refreshInternalPurchasesCache();
                        }
                    }, 1000);
                }
            } catch (Exception e) {
                Logger.warn(this, e);
                operationInProgress = false;
            }
        }
    }

    /**
     * Stores the flag under the product id with "Refund" appended; apply writes in the background.
     */
    private void refund(String productId, boolean refunded) {
        Editor editor = sharedPreferences.edit();
        editor.putBoolean(productId + "Refund", refunded);
        editor.apply();
    }

    /**
     * Removes the first entry matching both order id and SKU; when nothing matches, the list is
     * unchanged.
     */
    private void removePurchaseInfo(String orderId, String sku) {
        PurchaseInfo found = null;
        for (PurchaseInfo purchaseInfo : purchasedProducts) {
            if (purchaseInfo.getOrderId().equals(orderId) && purchaseInfo.getSku().equals(sku)) {
                found = purchaseInfo;
                break;
            }
        }

        if (found != null) {
            purchasedProducts.remove(found);
        }
    }

    /**
     * Re-verifies a near-expiry subscription to learn its new expiration. Invalid receipts and
     * non-newer expirations change nothing. A later expiration is cached, the purchase is added to
     * purchasedProducts and the client is notified.
     */
    private void updateSubscriptionExpiration(Purchase purchase) {
        validator.verifyReceipt(purchase, new ReceiptValidatorListener() {
            @Override
            public void onException(Exception exception) {
                billingListener.onException(exception);
                billingAnalytics.onReceiptValidationFailed(exception.getMessage());
            }

            @Override
            public void onInvalidReceipt(Purchase purchase) {
                // invalid receipts are ignored here
            }

            @Override
            public void onValidReceipt(Purchase purchase) {
                PurchaseInfo purchaseInfo = new PurchaseInfo(purchase.getSku(),
                        purchase.getOrderId(),
                        purchase.getToken(),
                        purchase.isSubscription(),
                        purchase.getSubscriptionExpireTime());
                if (purchase.isSubscription()) {
                    long expirationTime = getCachedSubscriptionExpirationTime(purchase.getSku());
                    if (purchase.getSubscriptionExpireTime() > expirationTime) {
                        cacheSubscriptionExpirationTime(purchase.getSku(), purchase.getSubscriptionExpireTime());
                        addPurchaseInfo(purchaseInfo);
                        billingListener.onSubscriptionExpirationUpdated(purchaseInfo);
                    }
                }
            }
        });
    }

    /**
     * Verifies a whitelisted purchase found during restore. The result arrives after the restore
     * has finished, so a valid receipt adds the purchase back to purchasedProducts and reports
     * SUCCESS, as a fresh purchase would.
     */
    private void validatePurchase(Purchase purchase) {
        validator.verifyReceipt(purchase, new ReceiptValidatorListener() {
            @Override
            public void onException(Exception exception) {
                billingListener.onException(exception);
                billingAnalytics.onReceiptValidationFailed(exception.getMessage());
            }

            @Override
            public void onInvalidReceipt(Purchase purchase) {
                PurchaseInfo purchaseInfo = new PurchaseInfo(purchase.getSku(),
                        purchase.getOrderId(),
                        purchase.getToken(),
                        purchase.isSubscription(),
                        purchase.getSubscriptionExpireTime());
                billingListener.onPurchaseFinished(purchaseInfo, PurchaseResult.RECEIPT_INVALID);
                billingAnalytics.onReceiptValidationDenied(purchase.getSku(), purchase.getOrderId());
            }

            @Override
            public void onValidReceipt(Purchase purchase) {
                PurchaseInfo purchaseInfo = new PurchaseInfo(purchase.getSku(),
                        purchase.getOrderId(),
                        purchase.getToken(),
                        purchase.isSubscription(),
                        purchase.getSubscriptionExpireTime());
                addPurchaseInfo(purchaseInfo);
                billingListener.onPurchaseFinished(purchaseInfo, PurchaseResult.SUCCESS);
                billingAnalytics.onReceiptValidationSucceeded(purchase.getSku(), purchase.getOrderId());
                // Removes the stored custom params for this SKU, so a restore-time verification
                // also completes the analytics flow only once.
                billingAnalytics.onPurchaseFlowCompleted(purchase.getSku(), purchase.getOrderId(), customParamsByProductId.remove(purchase.getSku()));
                if (purchase.isSubscription()) {
                    long expirationTime = getCachedSubscriptionExpirationTime(purchase.getSku());
                    if (purchase.getSubscriptionExpireTime() > expirationTime) {
                        cacheSubscriptionExpirationTime(purchase.getSku(), purchase.getSubscriptionExpireTime());
                        billingListener.onSubscriptionExpirationUpdated(purchaseInfo);
                    }
                }
            }
        });
    }

    ///////////////////////////// Implementation Methods ///////////////////////////////////////////////////////////////////////////////

    @Override
    public boolean checkIfBillingIsAvailable() {
        // False while any helper operation is in flight, even after a successful setup.
        return !operationInProgress && isSetUp;
    }

    /**
     * Every consume is queued first, then drained; if another operation is in flight, it waits for
     * that operation's completion to call processQueue.
     */
    @Override
    public void consumeProduct(ConsumeOperation consumeOperation) {
        Logger.log(this, "Adding to queue: %s", consumeOperation);
        billingAnalytics.onConsumeRequested(consumeOperation.getProductId());
        operations.add(consumeOperation);
        processQueue();
    }

    @Override
    public ProductInfo getProduct(String productId) {
        // Linear search by SKU; returns null when productId is null or no loaded product matches.
        Logger.log(this, "Retrieving product; productId=" + productId);
        ProductInfo pInfo = null;
        if (productsInfos != null && productId != null) {
            for (int i = 0; i < productsInfos.size(); i++) {
                if (productId.equals(productsInfos.get(i).getSku())) {
                    pInfo = productsInfos.get(i);
                    break;
                }
            }
        }
        return pInfo;
    }

    @Override
    public List<ProductInfo> getProductsList() {
        // Returns the field itself, which is replaced rather than modified by the next inventory
        // query.
        return productsInfos;
    }

    @Override
    public PurchaseInfo getPurchase(String productId) {
        PurchaseInfo info = null;
        for (PurchaseInfo purchaseInfo : purchasedProducts) {
            if (purchaseInfo.getSku().equals(productId)) {
                info = purchaseInfo;
                break;
            }
        }
        return info;
    }

    @Override
    public List<PurchaseInfo> getPurchases() {
        // Returns the field itself; a restore swaps in a new list instead of changing this one.
        return purchasedProducts;
    }

    /**
     * Forwards only results for this class's request code to the helper, which then completes the
     * flow through requestPurchaseListener. If the helper throws, the client gets FAILED under
     * currentProductId.
     */
    @Override
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.log(this, "handleActivityResult; requestCode=%d, resultCode=%d, data=%s",
                requestCode, resultCode, data);
        if (requestCode == PURCHASE_REQUEST_CODE) {
            try {
                iabHelper.handleActivityResult(requestCode, resultCode, data);
            } catch (Exception e) {
                operationInProgress = false;
                PurchaseInfo purchaseInfo = new PurchaseInfo(currentProductId, null, null);
                billingListener.onPurchaseFinished(purchaseInfo, BillingListener.PurchaseResult.FAILED);
                Logger.warn(this, "Error handling result", e);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Stops the verifier before disposing the helper, so pending verification callbacks stop
        // before the billing client goes away.
        validator.stopVerifier();
        iabHelper.dispose();
    }

    @Override
    public void requestPurchase(String productId, Activity activity) {
        // Delegates with no developer payload and no custom params.
        requestPurchase(productId, activity, null, null);
    }

    @Override
    public void requestPurchase(String productId, Activity activity, String developerPayload, Map<String, String> customParams) {
        Logger.log(this, "Requesting purchase; productId=" + productId);
        try {
            boolean requestIt = true;
            if (!isSetUp) {
                requestIt = false;
            } else if (operationInProgress) {
                requestIt = false;
                billingAnalytics.onPurchaseFailed_AlreadyProcessing(productId, developerPayload);
            } else if (productId == null || getProduct(productId) == null) {
                requestIt = false;
                billingAnalytics.onPurchaseFailed_ProductNotFound(productId, developerPayload);
            }

            if (requestIt) {
                operationInProgress = true;
                lastRequestInfo = new RequestInfo(productId, developerPayload);
                currentProductId = productId;
                // The custom params and the initiated event are recorded only after the launch
                // call returns. If the launch throws, the catch reports FAILED and nothing is
                // stored for this product.
                iabHelper.launchPurchaseFlow(activity, productId, PURCHASE_REQUEST_CODE, requestPurchaseListener);
                customParamsByProductId.put(productId, customParams);
                billingAnalytics.onPurchaseInitiated(productId, developerPayload, customParams);
            } else {
                PurchaseInfo purchaseInfo = new PurchaseInfo(productId, null, null);
                billingListener.onPurchaseFinished(purchaseInfo, BillingListener.PurchaseResult.FAILED);
            }
        } catch (Exception e) {
            Logger.warn(this, e);
            // Frees the busy flag set above, so a launch that threw does not block later requests.
            operationInProgress = false;
            PurchaseInfo purchaseInfo = new PurchaseInfo(productId, null, null);
            billingListener.onPurchaseFinished(purchaseInfo, BillingListener.PurchaseResult.FAILED);
            billingAnalytics.onPurchaseFailed_GeneralIssue(productId, 0, e.getMessage());
        }
    }

    @Override
    public void requestSubscription(String productId, Activity activity) {
        // Delegates with no developer payload and no custom params.
        requestSubscription(productId, activity, null, null);
    }

    @Override
    public void requestSubscription(String productId, Activity activity, String developerPayload, Map<String, String> customParams) {
        Logger.log(this, "Requesting subscription; productId=" + productId);
        try {
            boolean requestIt = true;
            if (!isSetUp) {
                requestIt = false;
            } else if (operationInProgress) {
                requestIt = false;
                billingAnalytics.onPurchaseFailed_AlreadyProcessing(productId, developerPayload);
            } else if (productId == null || getProduct(productId) == null) {
                requestIt = false;
                billingAnalytics.onPurchaseFailed_ProductNotFound(productId, developerPayload);
            }

            if (requestIt) {
                operationInProgress = true;
                lastRequestInfo = new RequestInfo(productId, developerPayload);
                currentProductId = productId;
                iabHelper.launchSubscriptionPurchaseFlow(activity, productId, PURCHASE_REQUEST_CODE, requestPurchaseListener);
                customParamsByProductId.put(productId, customParams);
                billingAnalytics.onPurchaseInitiated(productId, developerPayload, customParams);
            } else {
                PurchaseInfo purchaseInfo = new PurchaseInfo(productId, null, null);
                billingListener.onPurchaseFinished(purchaseInfo, BillingListener.PurchaseResult.FAILED);
            }
        } catch (Exception e) {
            Logger.warn(this, e);
            operationInProgress = false;
            PurchaseInfo purchaseInfo = new PurchaseInfo(productId, null, null);
            billingListener.onPurchaseFinished(purchaseInfo, BillingListener.PurchaseResult.FAILED);
            billingAnalytics.onPurchaseFailed_GeneralIssue(productId, 0, e.getMessage());
        }
    }

    /**
     * Passed straight to the verifier, whose receipt requests use the provider.
     */
    public void setCustomPlayerIdProvider(@Nullable CustomPlayerIdProvider provider) {
        this.validator.setCustomPlayerIdProvider(provider);
    }

    /**
     * Passed straight to the verifier; null is accepted, as the annotation shows.
     */
    public void setPayloadBuilder(@Nullable PayloadBuilder builder) {
        this.validator.setPayloadBuilder(builder);
    }

    /**
     * Loads product details into productsInfos. If busy or not set up, the client gets
     * onProductsUpdateFinished(false) at once; otherwise updateProductListener reports the result.
     */
    @Override
    public void updateProductsList() {
        Logger.log(this, "Updating product list");
        try {
            if (operationInProgress || !isSetUp) {
                billingListener.onProductsUpdateFinished(false);
            } else {
                operationInProgress = true;
                iabHelper.queryInventoryAsync(true, productIds, updateProductListener);
            }
        } catch (Exception e) {
            operationInProgress = false;
            billingListener.onProductsUpdateFinished(false);
            Logger.warn(this, e);
        }
    }

    /**
     * Client-requested restore: analytics is told first, then either an immediate failure (busy or
     * not set up) or an inventory query. That query's listener sends cancel, refund and completion
     * callbacks to the client.
     */
    @Override
    public void updatePurchasesList() {
        Logger.log(this, "Updating purchases");
        billingAnalytics.onRestorePurchasesRequested();
        try {
            if (operationInProgress || !isSetUp) {
                billingAnalytics.onRestorePurchasesFailed(0, "Client not ready");
                billingListener.onPurchasesUpdateFinished(false);
            } else {
                operationInProgress = true;
                iabHelper.queryInventoryAsync(true, productIds, createRestoreListener(true));
            }
        } catch (Exception e) {
            Logger.warn(this, e);
            // Frees the busy flag if the helper throws synchronously, so the client can retry.
            operationInProgress = false;
            billingAnalytics.onRestorePurchasesFailed(0, "Couldn't initiate restore: " + e.getMessage());
            billingListener.onPurchasesUpdateFinished(false);
        }
    }
}
