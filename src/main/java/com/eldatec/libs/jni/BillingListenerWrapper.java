/*
 * Connects the billing manager to native game code. Native calls register products, start a
 * session, and request data, purchases and restores. Billing callbacks come back here and are
 * passed on to the native notify methods. Billing is built only once analytics exists, and
 * billingStarted turns true only after a successful start callback, so purchase and restore
 * requests made before that are answered as unavailable. The normal cycle is start, then product
 * list, then purchase list, and each purchase success or finished consume reruns the purchase
 * list. Most callbacks post their work to the UI thread before touching the shared state.
 */
package com.eldatec.libs.jni;

import android.app.Activity;
import android.content.Intent;
import android.widget.Toast;

import com.eldatec.libs.analytics.AnalyticsManager;
import com.eldatec.libs.billing.BillingListener;
import com.eldatec.libs.billing.BillingManager;
import com.eldatec.libs.billing.CustomPlayerIdProvider;
import com.eldatec.libs.billing.ProductInfo;
import com.eldatec.libs.billing.PurchaseInfo;
import com.eldatec.libs.jni.logger.Logger;
import com.eldatec.libs.jni.util.ConnectionUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class BillingListenerWrapper implements BillingListener, StoreKitManagerJNI {
    /**
     * Null until startBilling builds it, which needs analytics to be ready.
     */
    private BillingManager billingManager;
    private Activity activity;
    private AnalyticsManagerWrapper analyticsWrapper;
    /**
     * Product ids from registerProduct, in order of registration; registerProduct adds a
     * consumable id to both lists, so consumableProductsIds holds a subset of these.
     */
    private List<String> productsIds;
    private List<String> consumableProductsIds;
    /**
     * Consumable purchases sent to be consumed, keyed by SKU, held until onConsumeFinished reports
     * them as successes; a second purchase with the same SKU replaces the first.
     */
    private Map<String,PurchaseInfo> pendingConsumablePurchases = new HashMap<>();
    /**
     * Returned by the player id provider each time it is asked, so it is empty until startSession
     * sets it.
     */
    private String userId = "";
    private boolean payingUser = false;
    private boolean debug = false;
    /**
     * While true, the purchase list is consumed entry by entry instead of being reported, which
     * clears debug purchases.
     */
    private boolean cleanup = false;
    /**
     * Set only on the UI thread by a successful onBillingStarted, and checked by nearly every
     * request and callback.
     */
    private boolean billingStarted = false;
    private String publicKey;

    public BillingListenerWrapper(Activity activity, AnalyticsManagerWrapper analyticsWrapper, String publicKey, boolean debug) {
        this.activity = activity;
        this.analyticsWrapper = analyticsWrapper;
        this.publicKey = publicKey;
        this.debug = debug;
        productsIds = new LinkedList<>();
        consumableProductsIds = new LinkedList<>();
        billingStarted = false;
        cleanup = false;
    }

    /**
     * Consumes one purchase per call, registered or not. Its onConsumeFinished reruns the purchase
     * list, which calls back here, so the loop ends with the toast once the list comes back empty.
     */
    private void cleanup(List<PurchaseInfo> purchases) {
        if (purchases.isEmpty()) {
            Toast.makeText(activity, "Cleaned!", Toast.LENGTH_LONG).show();
        } else {
            billingManager.consumeProduct(purchases.get(0).getSku());
        }
    }

    private boolean isConsumable(PurchaseInfo purchase) {
        return isConsumable(purchase.getSku());
    }

    private boolean isConsumable(String productId) {
        return consumableProductsIds.contains(productId);
    }

    private boolean isRegistered(PurchaseInfo purchase) {
        return isRegistered(purchase.getSku());
    }

    private boolean isRegistered(String productId) {
        return productsIds.contains(productId);
    }

    /**
     * Logs each product and passes the list to native code as an array; a null list only logs a
     * warning.
     */
    private void notifyProductsLoaded(List<ProductInfo> products) {
        if (products != null) {
            Logger.info("Notifying product list:");
            for (ProductInfo info: products) {
                Logger.info(info.getName() + "/" + info.getSku() + "/" + info.getPrice());
            }
            notifyProductsLoaded(products.toArray(new ProductInfo[products.size()]));
        } else {
            Logger.warn("WARN: got NULL products to notify loading.");
        }
    }

    /**
     * Maps a failed purchase result to a native message. PRODUCT_ALREADY_OWNED is reported as
     * unavailable for that SKU, and a result with no case here sends nothing.
     */
    private void notifyPurchaseFailure(BillingListener.PurchaseResult result, String sku) {
        if (result != null) {
            switch (result) {
                case SKU_INVALID:
                    notifyPurchaseFailure("Purchase failed (invalid sku).");
                    break;
                case FAILED:
                    notifyPurchaseFailure("Purchase failed (unknown reason).");
                    break;
                case PRODUCT_ALREADY_OWNED:
                    notifyUnavailablePurchase(sku);
                    break;
                case RECEIPT_INVALID:
                    notifyPurchaseFailure("Purchase failed (invalid receipt).");
                    break;
                case USER_CANCELED:
                    notifyPurchaseFailure("Purchase failed (user canceled).");
                    break;
            }
        } else {
            Logger.warn("WARN: got NULL purchase result to notify failure.");
        }
    }

    private void notifyPurchaseSuccess(PurchaseInfo purchase) {
        if (purchase!=null) {
            Logger.info("Notifying purchase success: " + purchase.getSku() + "/" + purchase.getOrderId());
            // Sends the purchase token as the receipt and always passes fromRestore as false,
            // restored purchases included.
            notifyPurchaseSuccess(purchase.getSku(), purchase.getOrderId(), purchase.getToken(), false);
        } else {
            Logger.warn("WARN: got NULL purchase to notify success.");
        }
    }

    /**
     * Does nothing when billing is already started or analytics is not ready yet, so requestData
     * can retry by calling here again. Products must be registered before this runs, because the
     * id lists are handed to the builder here. The player id provider reads the userId field when
     * asked, not a copy taken now.
     */
    private void startBilling() {
        AnalyticsManager analytics = analyticsWrapper.getAnalytics();
        if (!billingStarted && analytics!=null) {
            billingManager = BillingManager.init(activity)
                    .withDebug(debug)
                    .withAnalytics(analytics)
                    .withProducts(productsIds)
                    .withGoogle(publicKey, productsIds)
                    .withListener(this)
                    .withCustomPlayerId(new CustomPlayerIdProvider() {
                        @Override
                        public String onCustomPlayerIdRequested() {
                            return userId;
                        }
                    })
                    .withPayingUser(payingUser)
                    .build();
        }
    }

    @Override
    public void clearPurchases() {
        // Only in debug mode and after start: setting cleanup and refreshing the purchase list
        // makes onPurchasesUpdateFinished consume every owned purchase.
        if (billingStarted && debug) {
            Logger.info("Clearing debug purchases");
            cleanup = true;
            billingManager.updatePurchasesList();
        }
    }

    public BillingManager getBillingManager() {
        return billingManager;
    }

    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // An activity result may arrive before billing is built, hence the null check.
        if (billingManager != null) {
            Logger.debug("Handling activity result: " + requestCode + "/" + resultCode);
            billingManager.handleActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
   	public boolean isStarted()
   	{
   		return billingStarted;
   	}

    /**
     * The notify methods are implemented in native code and carry billing results from Java to the
     * game.
     */
    @Override
    public native void notifyProductsLoaded(ProductInfo[] products);

    @Override
    public native void notifyPurchaseCancelled(String productId);

    @Override
    public native void notifyPurchaseFailure(String error);

    @Override
    public native void notifyPurchaseSuccess(String productId, String transactionId, String receipt, boolean fromRestore);

    @Override
    public native void notifyUnavailablePurchase(String productId);

    /**
     * Native like the others but not part of StoreKitManagerJNI; sent when a restore cannot run.
     */
    public native void notifyUnavailableRestore();

    @Override
    public void onBillingStarted(final boolean success) {
        // The check runs on the calling thread, but the flag is set later on the UI thread. A
        // failed start leaves the flag false, so a later requestData builds billing again.
        if (!billingStarted) {
            Logger.info("Billing started (" + (success ? "success" : "failure") + ")");
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (success && billingManager!=null) {
                        billingStarted = success;
                        // Starts the cycle: product list first, purchase list after it.
                        billingManager.updateProductsList();
                    }
                }
            });
        }
    }

    @Override
    public void onCancelProduct(final String productId) {
        Logger.info("Cancelled product (" + productId + ")");
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (billingStarted) {
                    notifyPurchaseCancelled(productId);
                }
            }
        });
    }

    @Override
    public void onConsumeFinished(final String productId, final boolean success) {
        Logger.info("Purchase consumed (" + productId + ") (" + (success ? "success" : "failure") + ")");
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (billingStarted) {
                    // Only purchases queued by onPurchasesUpdateFinished are found here; consumes
                    // started by cleanup just log.
                    if (pendingConsumablePurchases.containsKey(productId)) {
                        PurchaseInfo purchase = pendingConsumablePurchases.get(productId);
                        pendingConsumablePurchases.remove(productId);
                        notifyPurchaseSuccess(purchase);
                    } else {
                        Logger.debug("Could not find purchase related to " + productId);
                    }

                    // Reruns the purchase list so the next pending consumable, if any, gets
                    // consumed; this repeats until none is left.
                    billingManager.updatePurchasesList();
                }
            }
        });
    }

    @Override
    public void onException(Exception error) {
        Logger.error("Got billing exception", error);
    }

    @Override
    public void onProductsUpdateFinished(final boolean success) {
        Logger.info("Finished updating products (" + (success ? "success" : "failure") + ")");
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (billingStarted) {
                    // Products go out first, then the purchase list is requested, so owned items
                    // are reported after the product list.
                    List<ProductInfo> products = billingManager.getProductsList();
                    if (products != null) {
                        notifyProductsLoaded(products);
                    }
                    billingManager.updatePurchasesList();
                }
            }
        });
    }

    @Override
    public void onPurchaseFinished(final PurchaseInfo purchase, final PurchaseResult result) {
        Logger.info("Purchase finished (" + purchase.getSku() + ") with result: " + result);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A success is not notified here. The purchase list refresh reports it, and for
                // consumables that happens only after the consume.
                if (result == PurchaseResult.SUCCESS) {
                    billingManager.updatePurchasesList();
                } else {
                    notifyPurchaseFailure(result, purchase.getSku());
                }
            }
        });
    }

    @Override
    public void onPurchasesUpdateFinished(final boolean success) {
        Logger.info("Finished updating purchases (" + (success ? "success" : "failure") + ")");
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (billingStarted) {
                    List<PurchaseInfo> purchases = billingManager.getPurchases();
                    // A null list counts as nothing pending. An empty list notifies nothing,
                    // except the cleanup toast.
                    if (purchases == null) {
                        Logger.info("No pending purchases.");
                    } else {
                        if (cleanup) {
                            cleanup(purchases);
                        } else {
                            // Consume the first registered consumable purchase; its success is notified once consumed
                            for (PurchaseInfo purchase : purchases) {
                                // Returns after the first match, so only one consume runs per
                                // round. Non-consumables are reported only on a later refresh,
                                // once no registered consumable is left in the list.
                                if (isRegistered(purchase) && isConsumable(purchase)) {
                                    Logger.info("Consuming pending purchase: " + purchase.getSku());
                                    pendingConsumablePurchases.put(purchase.getSku(), purchase);
                                    billingManager.consumeProduct(purchase.getSku());
                                    return;
                                }
                            }

                            // Notify the registered non-consumable purchases
                            for (PurchaseInfo purchase : purchases) {
                                // Runs on every purchase list refresh, so the same owned
                                // non-consumable is notified again each time.
                                if (isRegistered(purchase) && !isConsumable(purchase)) {
                                    Logger.info("Notifying purchase: " + purchase.getSku());
                                    notifyPurchaseSuccess(purchase);
                                }
                            }
                        }
                    }
                }
            }
        });
    }

    @Override
    public void onRefundProduct(String productId) {
    }

    @Override
    public void onSubscriptionExpirationUpdated(PurchaseInfo purchase) {
    }

    @Override
    public void registerProduct(String productId, boolean consumable) {
        Logger.info("Registered product: " + productId + ".");
        // Duplicates are kept, which leaves the contains checks unaffected.
        productsIds.add(productId);
        if (consumable) {
            consumableProductsIds.add(productId);
        }
    }

    @Override
    public void requestData() {
        Logger.info("Requested Billing data.");
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Before start this is the retry point: startBilling runs again, and does nothing
                // while analytics is still missing.
                if (billingStarted) {
                    billingManager.updateProductsList();
                } else {
                    startBilling();
                }
            }
        });
    }

    @Override
    public void requestPurchase(final String productId, final String shopService) {
        Logger.info("Requested purchase: " + productId + " at " + shopService + ".");
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // billingStarted becomes true only when billingManager exists, so the
                // short-circuit keeps the availability check off a null manager.
                boolean billingAvailable = billingStarted && billingManager.checkIfBillingIsAvailable();
                if (billingAvailable) {
                    // Passes no extra parameters; the outcome comes back through
                    // onPurchaseFinished.
                    billingManager.requestPurchase(productId, activity, shopService, Collections.<String, String>emptyMap());
                } else {
                    notifyUnavailablePurchase(productId);
                }
            }
        });
    }

    @Override
    public void restorePurchases() {
        Logger.info("Restored purchases.");
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A restore is only a purchase list refresh; owned items come back through
                // onPurchasesUpdateFinished.
                if (billingStarted && ConnectionUtils.isConnected(activity)) {
                    billingManager.updatePurchasesList();
                } else {
                    notifyUnavailableRestore();
                }
            }
        });
    }

    @Override
    public void startSession(String userId, boolean payingUser) {
        // Set before startBilling, so the builder gets the paying flag and the provider returns
        // this id.
        this.payingUser = payingUser;
        this.userId = userId;
        startBilling();
    }

}
