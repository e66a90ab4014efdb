/*
 * Links the app to the Play Store billing service over a bound service connection. startSetup must
 * succeed first, since it sets the service that every operation needs. Purchases go out through
 * launchPurchaseFlow and come back through handleActivityResult. Inventory queries and consumes
 * run on a new thread and report on the main thread. The asyncOperation field allows one operation
 * at a time: flagStartAsync claims it, or throws when there is no service or it is taken, and each
 * path frees it before calling its listener.
 */
package com.eldatec.libs.billing.google;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;
import com.eldatec.libs.core.Logger;

import org.json.JSONException;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Talks to the Play Store's billing service: binds it, queries products and owned purchases,
 * runs the buy screen and consumes. Every purchase that the store hands over must carry a valid
 * signature of its data by the app's key (base64 X.509 RSA); others are refused. One asynchronous
 * operation runs at a time; its listener is called on the main thread, after the operation has
 * ended (flagEndAsync also ends it).
 */
public class IabHelper {

    /** Errors on this side; the store's own response codes are 0 and up. */
    public static final int ERROR_REMOTE = -1001;
    public static final int ERROR_BAD_RESPONSE = -1002;
    public static final int ERROR_VERIFICATION = -1003;
    public static final int ERROR_USER_CANCELED = -1005;
    /**
     * Used when the list form of consumeAsync can't start; it is wrapped in an IabException.
     */
    public static final int ERROR_NOT_READY = -1010;
    /** The store's code when billing can't be had. */
    public static final int BILLING_UNAVAILABLE = 3;

    /**
     * The item type strings sent to the store for one-time products and for subscriptions.
     */
    public static final String ITEM_TYPE_INAPP = "inapp";
    public static final String ITEM_TYPE_SUBS = "subs";

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    /**
     * Receives the purchases it was given and one result for each, in the same order.
     */
    public interface OnConsumeMultiFinishedListener {
        void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results);
    }

    /**
     * Used to bind and unbind the service and to supply the package name sent with every store
     * call.
     */
    private final Context context;
    private final String publicKey;
    /**
     * Brings listener calls back to the main thread, both from worker threads and from a failed
     * bind.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private ServiceConnection connection;
    /**
     * Null until setup succeeds, and null again after a disconnect or dispose. flagStartAsync
     * refuses to start any operation while it is null.
     */
    private IInAppBillingService service;
    /**
     * Checked once at setup. When false, queries skip subscriptions and a subscription purchase is
     * refused at once with BILLING_UNAVAILABLE.
     */
    private boolean subscriptionsSupported;
    private boolean debugLogging;
    /**
     * The name of the running operation, or null when none runs; it is set and cleared under the
     * instance lock.
     */
    private String asyncOperation;
    /**
     * These three are kept from the launch of the buy screen until handleActivityResult; a null
     * listener means no purchase is waiting for a result.
     */
    private int purchaseRequestCode;
    private String purchaseItemType;
    private OnIabPurchaseFinishedListener purchaseListener;

    /**
     * The key is kept as base64 text and decoded again at each signature check.
     */
    public IabHelper(Context context, String base64PublicKey) {
        this.context = context;
        this.publicKey = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        debugLogging = enable;
    }

    private void debug(String message) {
        if (debugLogging) {
            Logger.log(this, message);
        }
    }

    /**
     * Binds the store's billing service and checks that it sells in-app items; the listener hears
     * the outcome once.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // queryLocalInterface gives the billing interface only when the binder supplies it
                // locally; a null binder or any other object ends setup as unavailable.
                IInterface local = binder == null ? null : binder.queryLocalInterface(IInAppBillingService.DESCRIPTOR);
                if (!(local instanceof IInAppBillingService)) {
                    listener.onIabSetupFinished(new IabResult(BILLING_UNAVAILABLE, "No billing service on this device"));
                    return;
                }
                try {
                    IInAppBillingService store = (IInAppBillingService) local;
                    int response = store.isBillingSupported(context.getPackageName(), ITEM_TYPE_INAPP);
                    // The service is kept only when in-app billing answers 0, so a refusal leaves
                    // every later operation unable to start.
                    if (response == 0) {
                        service = store;
                        // A second query for subscriptions; any non-zero answer turns them off
                        // without failing setup.
                        subscriptionsSupported = store.isBillingSupported(context.getPackageName(), ITEM_TYPE_SUBS) == 0;
                    }
                    debug("Billing setup: response " + response + ", subscriptions " + subscriptionsSupported);
                    // The listener gets the store's own code, for example BILLING_UNAVAILABLE when
                    // billing can't be had.
                    listener.onIabSetupFinished(new IabResult(response, response == 0 ? "Setup successful" : "In-app billing not supported"));
                } catch (RemoteException e) {
                    // A remote failure in either check is reported as ERROR_REMOTE.
                    listener.onIabSetupFinished(new IabResult(ERROR_REMOTE, "Billing service failed during setup"));
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // A lost connection clears the service, so new operations throw from
                // flagStartAsync until the service connects again.
                service = null;
            }
        };
        // The package is set on the intent, so only the store's own service is bound.
        Intent intent = new Intent(IInAppBillingService.BIND_ACTION).setPackage(IInAppBillingService.STORE_PACKAGE);
        boolean bound;
        try {
            // bindService may throw SecurityException, which is treated like a failed bind.
            bound = context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        } catch (SecurityException e) {
            bound = false;
        }
        if (!bound) {
            // Posted, so the failure reaches the listener after startSetup has returned, just like
            // the asynchronous success path.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onIabSetupFinished(new IabResult(BILLING_UNAVAILABLE, "No billing service on this device"));
                }
            });
        }
    }

    public void dispose() {
        if (connection != null) {
            try {
                // unbindService throws IllegalArgumentException for a connection that is not
                // bound; the exception is logged and dispose carries on.
                context.unbindService(connection);
            } catch (IllegalArgumentException e) {
                Logger.warn(this, e);
            }
        }
        connection = null;
        service = null;
        // With the listener dropped, a late result from the buy screen goes unhandled.
        purchaseListener = null;
    }

    /**
     * Claims the single operation slot. It throws IllegalStateException when there is no service
     * or another operation holds the slot, for example a consume during "refresh inventory".
     */
    private synchronized void flagStartAsync(String operation) {
        if (service == null) {
            throw new IllegalStateException("Billing service not connected: can't " + operation);
        }
        if (asyncOperation != null) {
            throw new IllegalStateException("Can't " + operation + " while " + asyncOperation + " runs");
        }
        asyncOperation = operation;
        debug("Starting " + operation);
    }

    /**
     * Frees the slot unconditionally. Calling it while an operation runs lets a second one start,
     * and the first one's listener still fires later.
     */
    public synchronized void flagEndAsync() {
        asyncOperation = null;
    }

    /** Runs work on a worker thread, then ends the operation and runs done on the main thread. */
    private void runAsync(final Runnable work, final Runnable done) {
        // A new thread for each operation, with no pool.
        new Thread(new Runnable() {
            @Override
            public void run() {
                work.run();
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The slot is freed before the listener runs, so the listener can start
                        // the next operation.
                        flagEndAsync();
                        done.run();
                    }
                });
            }
        }).start();
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
        launchPurchaseFlow(activity, sku, ITEM_TYPE_INAPP, requestCode, listener);
    }

    public void launchSubscriptionPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
        // Answered on the caller's thread, without claiming the slot, when setup found no
        // subscription support.
        if (!subscriptionsSupported) {
            listener.onIabPurchaseFinished(new IabResult(BILLING_UNAVAILABLE, "Subscriptions are not available"), null);
        } else {
            launchPurchaseFlow(activity, sku, ITEM_TYPE_SUBS, requestCode, listener);
        }
    }

    /**
     * Starts the store's buy screen for a result; handleActivityResult takes that result. A store
     * that refuses the sale answers the listener at once.
     */
    private void launchPurchaseFlow(Activity activity, String sku, String itemType, int requestCode, OnIabPurchaseFinishedListener listener) {
        // This throws before the try when the slot is taken or the service is gone, so the
        // listener is not called in that case.
        flagStartAsync("buy " + sku);
        try {
            Bundle answer = service.getBuyIntent(context.getPackageName(), sku, itemType);
            int response = answer.getInt(IInAppBillingService.RESPONSE_CODE);
            // A non-zero answer from the store frees the slot and passes the store's code on.
            if (response != 0) {
                flagEndAsync();
                listener.onIabPurchaseFinished(new IabResult(response, "The store refused to sell " + sku), null);
                return;
            }
            // Saved before the activity starts, so handleActivityResult can match the request code
            // and knows the item type.
            purchaseRequestCode = requestCode;
            purchaseItemType = itemType;
            purchaseListener = listener;
            activity.startActivityForResult((Intent) answer.getParcelable(IInAppBillingService.BUY_INTENT), requestCode);
        } catch (RemoteException | RuntimeException e) {
            // Runtime failures are caught too, such as a missing buy intent in the answer; the
            // saved listener is cleared so a stray result is ignored.
            purchaseListener = null;
            flagEndAsync();
            listener.onIabPurchaseFinished(new IabResult(ERROR_REMOTE, "Billing service failed to start the purchase"), null);
        }
    }

    /**
     * Takes the buy screen's result: the purchase, once its signature holds, or the failure.
     * Returns false for a result that is not the purchase's.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other request code, or no purchase waiting, leaves the result to the caller.
        if (requestCode != purchaseRequestCode || purchaseListener == null) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = purchaseListener;
        // The listener is cleared and the slot freed before the listener runs, so it can start a
        // new purchase.
        purchaseListener = null;
        flagEndAsync();
        // No data counts as a bad response, and a missing code in the data counts as 0.
        int response = data == null ? ERROR_BAD_RESPONSE : data.getIntExtra(IInAppBillingService.RESPONSE_CODE, 0);
        debug("Purchase result " + resultCode + ", response " + response);
        // Cancel is checked first, so a cancelled screen reports ERROR_USER_CANCELED whatever the
        // response code.
        if (resultCode == Activity.RESULT_CANCELED) {
            listener.onIabPurchaseFinished(new IabResult(ERROR_USER_CANCELED, "Purchase canceled by the user"), null);
        } else if (resultCode != Activity.RESULT_OK || response != 0) {
            // Any other result code, or RESULT_OK with a non-zero response, fails with that
            // response; for example, RESULT_OK with no data reports ERROR_BAD_RESPONSE.
            listener.onIabPurchaseFinished(new IabResult(response, "Purchase failed"), null);
        } else {
            String purchaseData = data.getStringExtra(IInAppBillingService.PURCHASE_DATA);
            String signature = data.getStringExtra(IInAppBillingService.DATA_SIGNATURE);
            // Uses the item type saved at launch, so the purchase records whether it is a
            // subscription.
            Purchase purchase = verifiedPurchase(purchaseItemType, purchaseData, signature);
            if (purchase == null) {
                listener.onIabPurchaseFinished(new IabResult(ERROR_VERIFICATION, "Purchase signature verification failed"), null);
            } else {
                listener.onIabPurchaseFinished(new IabResult(0, "Purchase successful"), purchase);
            }
        }
        // True even on failure, because the result belonged to the purchase and has been handled.
        return true;
    }

    /** The purchase, if its data parses and is signed by the app's key; else null. */
    private Purchase verifiedPurchase(String itemType, String purchaseData, String signature) {
        try {
            // The key is decoded and rebuilt on every call; a malformed key throws, is caught
            // below, and the purchase is refused.
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT)));
            // SHA1withRSA runs over the UTF-8 bytes of the exact data string, so any change to the
            // data breaks the match.
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            verifier.update(purchaseData.getBytes(StandardCharsets.UTF_8));
            if (verifier.verify(Base64.decode(signature, Base64.DEFAULT))) {
                return new Purchase(itemType, purchaseData, signature);
            }
            Logger.warn(this, "Signature does not match the purchase data: %s", purchaseData);
        } catch (Exception e) {
            // Null data or signature, bad base64 and crypto errors all end here and yield null.
            Logger.warn(this, "Purchase signature can't be verified", e);
        }
        return null;
    }

    /**
     * Asks the store for the owned purchases and, if querySkuDetails, the details of moreSkus and
     * of the owned skus.
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus, final QueryInventoryFinishedListener listener) {
        flagStartAsync("refresh inventory");
        // Copied into an ordered set, so each sku is asked for once and the caller's list is left
        // unchanged; null means no extra skus.
        final Set<String> skus = new LinkedHashSet<>(moreSkus == null ? Collections.<String>emptyList() : moreSkus);
        final Inventory inventory = new Inventory();
        // A one-element array lets the worker hand its result to the callback on the main thread.
        final IabResult[] result = new IabResult[1];
        runAsync(new Runnable() {
            @Override
            public void run() {
                try {
                    queryPurchases(inventory, ITEM_TYPE_INAPP);
                    if (subscriptionsSupported) {
                        queryPurchases(inventory, ITEM_TYPE_SUBS);
                    }
                    if (querySkuDetails) {
                        // Owned skus are added so their details come back too; for example, asking
                        // for [a] while owning b queries [a, b].
                        skus.addAll(inventory.mPurchaseMap.keySet());
                        querySkuDetails(inventory, ITEM_TYPE_INAPP, skus);
                        if (subscriptionsSupported) {
                            querySkuDetails(inventory, ITEM_TYPE_SUBS, skus);
                        }
                    }
                    result[0] = new IabResult(0, "Inventory refresh successful");
                } catch (RemoteException | JSONException | RuntimeException e) {
                    // Any failure stops the remaining queries and reports ERROR_REMOTE with the
                    // cause's message.
                    Logger.warn(IabHelper.this, "Inventory refresh failed", e);
                    result[0] = new IabResult(ERROR_REMOTE, "Inventory refresh failed: " + e.getMessage());
                }
            }
        }, new Runnable() {
            @Override
            public void run() {
                // The inventory is handed over only on success; partial results from a failed run
                // are dropped.
                listener.onQueryInventoryFinished(result[0], result[0].isSuccess() ? inventory : null);
            }
        });
    }

    private void queryPurchases(Inventory inventory, String itemType) throws RemoteException {
        Bundle owned = service.getPurchases(context.getPackageName(), itemType);
        int response = owned.getInt(IInAppBillingService.RESPONSE_CODE);
        // A non-zero code becomes a RemoteException, which the refresh reports as a failure.
        if (response != 0) {
            throw new RemoteException("Owned items query answered " + response);
        }
        List<String> data = owned.getStringArrayList(IInAppBillingService.PURCHASE_DATA_LIST);
        List<String> signatures = owned.getStringArrayList(IInAppBillingService.SIGNATURE_LIST);
        // The data and signature lists pair up by index. An entry that fails verification is
        // dropped without failing the query.
        for (int i = 0; i < data.size(); i++) {
            Purchase purchase = verifiedPurchase(itemType, data.get(i), signatures.get(i));
            if (purchase != null) {
                // Keyed by sku, so a later entry with the same sku replaces an earlier one.
                inventory.mPurchaseMap.put(purchase.getSku(), purchase);
            }
        }
    }

    private void querySkuDetails(Inventory inventory, String itemType, Set<String> skus) throws RemoteException, JSONException {
        // The same sku set is sent for each item type, and every returned entry is parsed into the
        // shared map by sku; a JSONException stops the refresh.
        for (String json : service.getSkuDetails(context.getPackageName(), itemType, new ArrayList<>(skus))) {
            SkuDetails details = new SkuDetails(json);
            inventory.mSkuMap.put(details.getSku(), details);
        }
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        // Unlike the list form, a busy slot or missing service throws IllegalStateException here.
        flagStartAsync("consume " + purchase.getSku());
        final IabResult[] result = new IabResult[1];
        runAsync(new Runnable() {
            @Override
            public void run() {
                // consume turns failures into results, so the worker goes on to the step that
                // frees the slot and calls the listener.
                result[0] = consume(purchase);
            }
        }, new Runnable() {
            @Override
            public void run() {
                listener.onConsumeFinished(purchase, result[0]);
            }
        });
    }

    public void consumeAsync(final List<Purchase> purchases, final OnConsumeMultiFinishedListener listener) throws IabException {
        try {
            // Here a busy slot or missing service becomes a checked IabException with
            // ERROR_NOT_READY.
            flagStartAsync("consume " + purchases.size() + " purchases");
        } catch (IllegalStateException e) {
            throw new IabException(new IabResult(ERROR_NOT_READY, e.getMessage()));
        }
        // One result is added for each purchase, in order, so the two lists line up by index.
        final List<IabResult> results = new ArrayList<>();
        runAsync(new Runnable() {
            @Override
            public void run() {
                for (Purchase purchase : purchases) {
                    results.add(consume(purchase));
                }
            }
        }, new Runnable() {
            @Override
            public void run() {
                listener.onConsumeMultiFinished(purchases, results);
            }
        });
    }

    private IabResult consume(Purchase purchase) {
        try {
            // The purchase's token identifies it to the store; response 0 means it was consumed.
            int response = service.consumePurchase(context.getPackageName(), purchase.getToken());
            debug("Consumed " + purchase.getSku() + ": response " + response);
            return new IabResult(response, response == 0 ? "Consumed " + purchase.getSku() : "Couldn't consume " + purchase.getSku());
        } catch (RemoteException | RuntimeException e) {
            // Failures become ERROR_REMOTE, so a batch goes on consuming the rest.
            return new IabResult(ERROR_REMOTE, "Billing service failed to consume " + purchase.getSku());
        }
    }
}
