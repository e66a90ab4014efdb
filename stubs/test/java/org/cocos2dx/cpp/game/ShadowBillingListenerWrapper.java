package org.cocos2dx.cpp.game;

import com.eldatec.libs.billing.ProductInfo;
import com.eldatec.libs.jni.BillingListenerWrapper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The C++ game's side of BillingListenerWrapper (see Game). */
@Implements(BillingListenerWrapper.class)
public class ShadowBillingListenerWrapper {

    @Implementation
    protected void notifyProductsLoaded(ProductInfo[] products) {
        // The cast makes the array a single argument, so arg(0) is the whole ProductInfo[] and not
        // its first product.
        Game.record("notifyProductsLoaded", (Object) products);
    }

    @Implementation
    protected void notifyPurchaseCancelled(String productId) {
        Game.record("notifyPurchaseCancelled", productId);
    }

    @Implementation
    protected void notifyPurchaseFailure(String error) {
        Game.record("notifyPurchaseFailure", error);
    }

    @Implementation
    protected void notifyPurchaseSuccess(String productId, String transactionId, String receipt, boolean fromRestore) {
        Game.record("notifyPurchaseSuccess", productId, transactionId, receipt, fromRestore);
    }

    @Implementation
    protected void notifyUnavailablePurchase(String productId) {
        Game.record("notifyUnavailablePurchase", productId);
    }

    @Implementation
    protected void notifyUnavailableRestore() {
        Game.record("notifyUnavailableRestore");
    }
}
