package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;

import java.util.Collections;
import java.util.Set;

/**
 * Stand-in for Amazon's in-app purchasing SDK and its store (not served, not part of this
 * project). It answers unpaid, on the main thread: it sells none of the skus asked for, a
 * purchase fails (nothing is paid), and nothing is owned.
 */
public final class PurchasingService {

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private static PurchasingListener listener;

    private PurchasingService() {
    }

    public static void registerListener(Context context, PurchasingListener purchasingListener) {
        listener = purchasingListener;
    }

    public static void getProductData(Set<String> skus) {
        // The map is always empty, so none of the skus asked for is sold, though the status says
        // success; the real store lists the skus it sells.
        final ProductDataResponse response = new ProductDataResponse(ProductDataResponse.RequestStatus.SUCCESSFUL,
                Collections.<String, Product>emptyMap());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onProductDataResponse(response);
            }
        });
    }

    public static void purchase(String sku) {
        // Always FAILED with no receipt, whatever the sku; the real store first shows its purchase
        // screen to the buyer.
        final PurchaseResponse response = new PurchaseResponse(PurchaseResponse.RequestStatus.FAILED, null);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onPurchaseResponse(response);
            }
        });
    }

    public static void getPurchaseUpdates(boolean reset) {
        final PurchaseUpdatesResponse response = new PurchaseUpdatesResponse(PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL,
                Collections.<Receipt>emptyList());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onPurchaseUpdatesResponse(response);
            }
        });
    }

    /** Nothing is owned, so there is nothing to mark fulfilled. */
    public static void notifyFulfillment(String receiptId, FulfillmentResult result) {
    }
}
