/*
 * Declares the billing bridge. Native code starts a session, registers products with an
 * auto-consume flag, and requests or restores purchases. The notify methods carry product info,
 * receipts with signatures, failures and cancellations back to it.
 */
package org.cocos2dx.cpp.jni;

import com.eldatec.libs.billing.ProductInfo;

public interface StoreKitManagerJNI {
    void startSession(boolean payingUser);
    void requestData();
    void restorePurchases();
    void registerProduct(String productID, boolean autoConsume);
    void requestPurchase(String productID, String developerPayload);
    boolean isStarted();
    void clearPurchases();
    void notifyProductsLoaded(ProductInfo[] productsInfo);
    void notifyUnavailablePurchase(String productID);
    void notifyPurchaseSuccess(String productID, String receipt, String signature, boolean consumed);
    void notifyPurchaseFailure(String error);
    void notifyPurchaseCancelled(String productID);
}
