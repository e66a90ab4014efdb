/*
 * Connects native store requests with a BillingManager and passes its results back to native code
 * through the native notify methods. Products are registered first; startSession then builds the
 * manager, but only once the analytics wrapper has created its AnalyticsManager. billingStarted
 * becomes true only when onBillingStarted reports success. From there the callbacks chain:
 * onBillingStarted asks for products, onProductsUpdateFinished reports them and asks for
 * purchases, and onPurchasesUpdateFinished consumes registered consumables one at a time or
 * reports registered non-consumables. Most requests and callbacks do their work in runnables
 * posted to the activity's UI thread.
 */
package org.cocos2dx.cpp.jni;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.eldatec.libs.analytics.AnalyticsManager;
import com.eldatec.libs.billing.BillingListener;
import com.eldatec.libs.billing.BillingManager;
import com.eldatec.libs.billing.ProductInfo;
import com.eldatec.libs.billing.PurchaseInfo;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import com.eldatec.libs.jni.util.ConnectionUtils;

public class BillingListenerWrapper implements BillingListener, StoreKitManagerJNI
{

	private BillingManager billingManager;
	private Activity activity;
	private AnalyticsManagerWrapper analyticsWrapper;
	private String publicKey;
	/**
	 * Stored by startSession and handed to the builder in startBilling.
	 */
	private boolean payingUser;
	private boolean debug;
	/**
	 * Every registered id, consumables included; pending purchases whose id is not listed here are
	 * ignored in the normal purchase update path.
	 */
	private List<String> productsIds;
	/**
	 * Subset of productsIds that was marked consumable at registration.
	 */
	private List<String> consumableProductsIds;
	/**
	 * Set to true only by a successful onBillingStarted; it gates nearly every request and
	 * callback below.
	 */
	private boolean billingStarted;
	/**
	 * Set by clearPurchases in debug mode; once true, purchase updates go to cleanup() instead of
	 * the normal consume-or-notify path.
	 */
	private boolean cleanup;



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

	public BillingManager getBillingManager()
	{
		return billingManager;
	}

	
	/**
	 * Forwards results from the purchase flow activity; it does nothing while startBilling has not
	 * yet built a manager.
	 */
	public void handleActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (billingManager != null) {
			Log.d("cocos-craft", "Handling activity result: " + requestCode + "/" + resultCode);
			billingManager.handleActivityResult(requestCode, resultCode, data);
		}
	}

	// region Methods called from native code.

	@Override
	public void registerProduct(String product, boolean consumable)
	{
		Log.i("cocos-craft", "Registered product: " + product + ".");

		// Register products before startSession, because startBilling passes this list to the
		// manager's builder.
		productsIds.add(product);
		if (consumable) consumableProductsIds.add(product);
	}

	@Override
	public void startSession(boolean payingUser)
	{
		// If analytics is not ready yet, startBilling builds nothing; a later requestData calls
		// startBilling again.
		this.payingUser = payingUser;
		startBilling();
	}


	@Override
	public void requestPurchase(final String productId, final String location)
	{
		Log.i("cocos-craft", "Requested purchase: " + productId + " at " + location + ".");

		activity.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				// Billing must have started and the manager must report billing available;
				// otherwise native code gets notifyUnavailablePurchase right away. The empty map
				// is the extra-parameters argument.
				if (billingStarted && billingManager.checkIfBillingIsAvailable())
					billingManager.requestPurchase(productId, activity, location, Collections.<String, String>emptyMap());
				else
					notifyUnavailablePurchase(productId);
			}
		});
	}


	@Override
	public void requestData()
	{
		Log.i("cocos-craft", "Requested Billing data.");

		activity.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				// Before billing starts, this retries startBilling. After that, it refreshes
				// products, which leads to a purchases update through onProductsUpdateFinished.
				if (billingStarted)
					billingManager.updateProductsList();
				else
					startBilling();
			}
		});
	}

	
	@Override
	public void restorePurchases()
	{
		Log.i("cocos-craft", "Restored purchases.");

		activity.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				// Needs both a started billing session and a network connection; restored
				// purchases come back later through onPurchasesUpdateFinished.
				if (billingStarted && ConnectionUtils.isConnected(activity))
					billingManager.updatePurchasesList();
				else
					notifyUnavailableRestore();
			}
		});
	}

	// endregion


	// region BillingListener

	@Override
	public void onProductsUpdateFinished(final boolean success) {
		Log.i("cocos-craft", "Finished updating products (" + (success ? "success" : "failure") + ")");

		activity.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				if (billingStarted) {
					// A null product list is skipped, but purchases are still refreshed; the
					// success flag is only logged.
					List<ProductInfo> products = billingManager.getProductsList();
					if (products != null) notifyProductsLoaded(products);
					billingManager.updatePurchasesList();
				}
			}
		});
	}

	@Override
	public void onPurchasesUpdateFinished(final boolean success) {
		Log.i("cocos-craft", "Finished updating purchases (" + (success ? "success" : "failure") + ")");

		activity.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				if (billingStarted) {
					List<PurchaseInfo> pendingPurchases = billingManager.getPurchases();
					if (pendingPurchases != null) {
						if (cleanup) {
							cleanup(pendingPurchases);
						} else {
							// Only the first registered consumable is consumed, then the method
							// returns. onConsumeFinished notifies success and asks for another
							// update, which consumes the next one. Example: with pending [coinsA,
							// coinsB, premium] and both coins consumable, coinsA is consumed now
							// and coinsB on the next update. premium is reported on the update
							// after that, once no consumable remains.
							for (PurchaseInfo pendingPurchase : pendingPurchases) {
								if (isRegistered(pendingPurchase) && isConsumable(pendingPurchase)) {
									Log.i("cocos-craft", "Consuming pending purchase: " + pendingPurchase.getSku());
									billingManager.consumeProduct(pendingPurchase.getSku());
									return;
								}
							}

							// Non-consumables stay owned, so they are reported again on every
							// update that finds no consumable.
							for (PurchaseInfo pendingPurchase : pendingPurchases) {
								if (isRegistered(pendingPurchase) && !isConsumable(pendingPurchase)) {
									Log.i("cocos-craft", "Notifying purchase: " + pendingPurchase.getSku());
									notifyPurchaseSuccess(pendingPurchase);
								}
							}
						}
					} else {
						Log.i("cocos-craft", "No pending purchases.");
					}
				}
			}
		});
	}

	@Override
	public void onBillingStarted(final boolean success) {
		// Start reports that arrive after a success are ignored. A failure leaves billingStarted
		// false, so a later requestData runs startBilling, which builds a new manager.
		if (!billingStarted) {
			Log.i("cocos-craft", "Billing started (" + (success ? "success" : "failure") + ")");

			activity.runOnUiThread(new Runnable(){
				@Override
				public void run() {
					// Inside this branch success is true, so billingStarted becomes true, and the
					// product refresh starts the callback chain.
					if (success && billingManager != null) {
						billingStarted = success;
						billingManager.updateProductsList();
					}
				}
			});
		}
	}

	@Override
	public void onPurchaseFinished(final PurchaseInfo purchaseInfo, final PurchaseResult result) {
		Log.i("cocos-craft", "Purchase finished (" + purchaseInfo.getSku() + ") with result: " + result);

		activity.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				// A successful purchase is not reported here; the purchases refresh finds it and
				// onPurchasesUpdateFinished consumes or reports it.
				if (result == PurchaseResult.SUCCESS)
					billingManager.updatePurchasesList();
				else
					notifyPurchaseFailure(result, purchaseInfo.getSku());
			}
		});
	}

	@Override
	public void onConsumeFinished(final String product, final boolean success) {
		Log.i("cocos-craft", "Purchase consumed (" + product + ") (" + (success ? "success" : "failure") + ")");

		activity.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				if (billingStarted) {
					if (success) {
						// Looks up the consumed purchase by id; notifyPurchaseSuccess logs a
						// warning and skips a null result. The refresh below runs whether or not
						// consuming worked, and it drives the one-at-a-time consume loop.
						notifyPurchaseSuccess(billingManager.getPurchase(product));
					}
					billingManager.updatePurchasesList();
				}
			}
		});
	}

	@Override
	public void onCancelProduct(final String product)
	{
		Log.i("cocos-craft", "Cancelled product (" + product + ")");

		activity.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				// Cancellations that arrive before billing has started are dropped.
				if (billingStarted) notifyPurchaseCancelled(product);
			}
		});
	}

	@Override
	public void onRefundProduct(String product) {
	}

	@Override
	public void onSubscriptionExpirationUpdated(PurchaseInfo purchaseInfo) {
	}
	
	
	@Override
	public void onException(Exception e) {
		Log.w("cocos-craft", "Got billing exception", e);
	}

	// endregion

	// region Debug

	@Override
	public void clearPurchases()
	{
		// Works only with billing started and debug on; the purchases update it triggers is
		// handled by cleanup().
		if (billingStarted && debug) {
			Log.i("cocos-craft", "Clearing debug purchases");
			cleanup = true;
			billingManager.updatePurchasesList();
		}
	}

	// endregion

	@Override
	public boolean isStarted()
	{
		return billingStarted;
	}

	// region Internal
	

	private void notifyProductsLoaded(List<ProductInfo> products)
	{
		if (products != null)
		{
			Log.i("cocos-craft", "Notifying product list:");
			for (ProductInfo product : products) {
				Log.i("cocos-craft", product.getName() + "/" + product.getSku() + "/" + product.getPrice());
			}
			// Native code receives an array, so the list is copied into one of the same size.
			notifyProductsLoaded(products.toArray(new ProductInfo[products.size()]));
		} else {
			Log.w("cocos-craft", "WARN: got NULL products to notify loading.");
		}
	}
	
	private void notifyPurchaseSuccess(PurchaseInfo purchase)
	{
		if (purchase != null)
		{
			Log.i("cocos-craft", "Notifying purchase success: " + purchase.getSku() + "/" + purchase.getOrderId());
			// The restored flag is false for every purchase reported from this class.
			notifyPurchaseSuccess(purchase.getSku(), purchase.getOrderId(), purchase.getToken(), false);
		} else {
			Log.w("cocos-craft", "WARN: got NULL purchase to notify success.");
		}
	}

	private void notifyPurchaseFailure(PurchaseResult result, String sku)
	{
		if (result != null)
		{
			// PRODUCT_ALREADY_OWNED sends the unavailable-purchase notice with the sku, not a
			// failure message. Any other value, SUCCESS included, sends nothing.
			switch (result) {
			case USER_CANCELED:
				notifyPurchaseFailure("Purchase failed (user canceled).");
				break;
			case SKU_INVALID:
				notifyPurchaseFailure("Purchase failed (invalid sku).");
				break;
			case RECEIPT_INVALID:
				notifyPurchaseFailure("Purchase failed (invalid receipt).");
				break;
			case PRODUCT_ALREADY_OWNED:
				notifyUnavailablePurchase(sku);
				break;
			case FAILED:
				notifyPurchaseFailure("Purchase failed (unknown reason).");
				break;
			default:
				break;
			}
		} else {
			Log.w("cocos-craft", "WARN: got NULL purchase result to notify failure.");
		}
	}

	private boolean isConsumable(PurchaseInfo pendingPurchase)
	{
		return isConsumable(pendingPurchase.getSku());
	}

	private boolean isRegistered(PurchaseInfo pendingPurchase)
	{
		return isRegistered(pendingPurchase.getSku());
	}


	/**
	 * Builds a manager only while billing has not started and the analytics wrapper already has an
	 * AnalyticsManager. billingStarted changes only in onBillingStarted, so each call before then
	 * builds a new manager.
	 */
	private void startBilling()
	{
		AnalyticsManager analytics = analyticsWrapper.getAnalytics();

		if (!billingStarted && analytics != null)
			billingManager = BillingManager.init(activity).withDebug(debug)
											.withAnalytics(analytics)
											.withProducts(productsIds)
											.withGoogle(publicKey, productsIds)
											.withListener(this)
											.withPayingUser(payingUser)
											.build();
	}

	private boolean isConsumable(String product) {
		return consumableProductsIds.contains(product);
	}

	private boolean isRegistered(String product) {
		return productsIds.contains(product);
	}

	// Consumes pending purchases one at a time; each consume triggers a new purchases update.
	private void cleanup(List<PurchaseInfo> pendingPurchases)
	{
		// An empty list ends the loop with a toast. Otherwise only the first item is consumed,
		// whether or not it is registered or consumable, and its onConsumeFinished asks for the
		// next update.
		if (pendingPurchases.isEmpty())
		{
			Toast.makeText(activity, "Cleaned!", Toast.LENGTH_LONG).show();
		} else {
			billingManager.consumeProduct(pendingPurchases.get(0).getSku());
		}
	}

	// endregion

	// region Native

	public native void notifyProductsLoaded(ProductInfo[] products);
	/**
	 * Implemented in native code; for the posted callbacks above they are called on the UI thread.
	 */
	public native void notifyPurchaseSuccess(String sku, String orderId, String token, boolean restored);
	public native void notifyPurchaseFailure(String error);
	public native void notifyPurchaseCancelled(String sku);
	public native void notifyUnavailablePurchase(String sku);
	public native void notifyUnavailableRestore();

	// endregion
}
