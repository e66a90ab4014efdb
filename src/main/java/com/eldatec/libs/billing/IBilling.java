/*
 * A store-neutral billing API. It checks availability, refreshes the product and purchase lists
 * and reads them by id. It requests purchases or subscriptions, with an optional payload and
 * parameters, and consumes products. It also takes activity results and teardown.
 */
package com.eldatec.libs.billing;

import android.app.Activity;
import android.content.Intent;

import com.eldatec.libs.billing.internal.ConsumeOperation;

import java.util.List;
import java.util.Map;

/**
 * A store that BillingManager drives: Google Play or Amazon.
 */
public interface IBilling {

    boolean checkIfBillingIsAvailable();

    void consumeProduct(ConsumeOperation consumeOperation);

    ProductInfo getProduct(String productId);

    List<ProductInfo> getProductsList();

    PurchaseInfo getPurchase(String productId);

    List<PurchaseInfo> getPurchases();

    /**
     * Forward the activity's result here so the store can finish a purchase flow.
     */
    void handleActivityResult(int requestCode, int resultCode, Intent data);

    void onDestroy();

    void requestPurchase(String productId, Activity activity);

    void requestPurchase(String productId, Activity activity, String developerPayload, Map<String, String> customParams);

    void requestSubscription(String productId, Activity activity);

    void requestSubscription(String productId, Activity activity, String developerPayload, Map<String, String> customParams);

    void updateProductsList();

    void updatePurchasesList();
}
