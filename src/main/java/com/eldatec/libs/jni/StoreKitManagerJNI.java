/*
 * Operations native code calls on the Java store integration, such as registering products,
 * starting a session, loading data, purchasing and restoring. It also declares the notify
 * callbacks that carry product lists and purchase outcomes back.
 */
package com.eldatec.libs.jni;

import com.eldatec.libs.billing.ProductInfo;

public interface StoreKitManagerJNI {
	void clearPurchases();
	boolean isStarted();
	void notifyProductsLoaded(ProductInfo[] productArray);
	void notifyPurchaseCancelled(String productId);
	void notifyPurchaseFailure(String error);
	void notifyPurchaseSuccess(String productId, String transactionId, String receipt, boolean consumable);
	void notifyUnavailablePurchase(String productId);
	void registerProduct(String productId, boolean consumable);
	void requestData();
	void requestPurchase(String productId, String payload);
	void restorePurchases();
	void startSession(String userId, boolean payingUser);
}
