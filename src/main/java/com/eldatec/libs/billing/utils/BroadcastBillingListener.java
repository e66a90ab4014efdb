/*
 * Sits between the billing code and the app's listener. Every callback is forwarded unchanged, and
 * a successful purchase first triggers a local broadcast and marks the user as paying through the
 * billing manager. The manager is passed in through a setter, separate from construction.
 */
package com.eldatec.libs.billing.utils;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.eldatec.libs.billing.BillingListener;
import com.eldatec.libs.billing.BillingManager;
import com.eldatec.libs.billing.PurchaseInfo;

/**
 * Wraps the app's billing listener so the library can react first. Every callback is passed on,
 * and a null wrapped listener is allowed and skipped.
 */
public class BroadcastBillingListener implements BillingListener {

	/**
	 * Receivers of the purchase broadcast must register for this action with the same
	 * LocalBroadcastManager; the "productId" extra holds the sku.
	 */
	private static final String PURCHASED_ACTION = "com.eldatec.libs.billing.ACTION_PURCHASED";

	private BillingManager billingManager;
	private final BillingListener wrapped;
	/**
	 * Local broadcasts stay within this app's process.
	 */
	private final LocalBroadcastManager broadcastManager;

 	public BroadcastBillingListener (Context context, BillingListener wrapped) {
		// Only the broadcast manager is taken from the context; the context itself is not kept.
		this.broadcastManager = LocalBroadcastManager.getInstance(context);
		this.wrapped = wrapped;
	}

	public void setBillingManager(BillingManager billingManager) {
		this.billingManager = billingManager;
	}

	@Override
	public void onProductsUpdateFinished(boolean available) {
		// A null wrapped listener turns each forward into a no-op, as in every callback below.
		if (wrapped != null) {
			wrapped.onProductsUpdateFinished(available);
		}
	}

	@Override
	public void onPurchasesUpdateFinished(boolean success) {
		if (wrapped != null) {
			wrapped.onPurchasesUpdateFinished(success);
		}
	}

	@Override
	public void onBillingStarted(boolean success) {
		if (wrapped != null) {
			wrapped.onBillingStarted(success);
		}
	}

	@Override
	public void onPurchaseFinished(PurchaseInfo info, PurchaseResult purchaseResult) {
		// On success, components are told through a local broadcast carrying the SKU as productId,
		// and the user is marked paying, both before the wrapped listener sees the result.
		// setBillingManager must have been called before this point.
		if (purchaseResult == PurchaseResult.SUCCESS) {
			/* Notify all components of purchase */
			Intent intent = new Intent(PURCHASED_ACTION);
			intent.putExtra("productId", info.getSku());
			broadcastManager.sendBroadcast(intent);

			// Only SUCCESS results mark the user as paying; any other result goes straight to the
			// wrapped listener.
			this.billingManager.setPayingUser(true);
		}

		if (wrapped != null) {
			wrapped.onPurchaseFinished(info, purchaseResult);
		}
	}

	@Override
	public void onConsumeFinished(String sku, boolean success) {
		if (wrapped != null) {
			wrapped.onConsumeFinished(sku, success);
		}
	}

	@Override
	public void onCancelProduct(String sku) {
		if (wrapped != null) {
			wrapped.onCancelProduct(sku);
		}
	}

	@Override
	public void onRefundProduct(String sku) {
		if (wrapped != null) {
			wrapped.onRefundProduct(sku);
		}
	}

	@Override
	public void onException(Exception exception) {
		if (wrapped != null) {
			wrapped.onException(exception);
		}
	}

	@Override
	public void onSubscriptionExpirationUpdated(PurchaseInfo purchaseInfo) {
		if (wrapped != null) {
			wrapped.onSubscriptionExpirationUpdated(purchaseInfo);
		}
	}
}
