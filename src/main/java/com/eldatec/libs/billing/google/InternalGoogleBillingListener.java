/*
 * Wraps another BillingListener so that each billing event is logged on the calling thread and
 * then delivered to the wrapped listener on the main thread. Delivery goes through a Handler on
 * the main Looper, so callbacks run after the reporting method returns and in the order they were
 * posted. Billing code can therefore report events from any thread.
 */
package com.eldatec.libs.billing.google;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

import com.eldatec.libs.billing.BillingListener;
import com.eldatec.libs.billing.PurchaseInfo;
import com.eldatec.libs.core.Logger;

/**
 * A <code>BillingListener</code> that propagates all events to a proxied listener using the UI thread. 
 */
class InternalGoogleBillingListener implements BillingListener
{
	/**
	 * Receives every event; it is set once in the constructor and never replaced.
	 */
	private BillingListener wrappedListener;
	/**
	 * Bound to the main Looper at construction, so the wrapper can be created on any thread and
	 * still deliver on the UI thread.
	 */
	private Handler mainHandler;
	
	public InternalGoogleBillingListener(@NonNull BillingListener listener) 
	{
		this.wrappedListener = listener;
		this.mainHandler = new Handler(Looper.getMainLooper());
	}
	
	@Override
	public void onBillingStarted(final boolean success) 
	{
		Logger.log(this, "onBillingStarted; success=" + success);
		this.mainHandler.post(new Runnable() 
		{
			@Override
			public void run() 
			{
				InternalGoogleBillingListener.this.wrappedListener.onBillingStarted(success);
			}
		});
	}

	@Override
	public void onCancelProduct(final String productIdentifier) 
	{
		Logger.log(this, "onCancelProduct; productId=" + productIdentifier);
		this.mainHandler.post(new Runnable() 
		{
			@Override
			public void run() 
			{
				InternalGoogleBillingListener.this.wrappedListener.onCancelProduct(productIdentifier);
			}
		});
	}
	
	@Override
	public void onConsumeFinished(final String productIdentifier, final boolean success) 
	{
		Logger.log(this, "onConsumeFinished; success=" + success);
		this.mainHandler.post(new Runnable() 
		{
			@Override
			public void run() 
			{
				InternalGoogleBillingListener.this.wrappedListener.onConsumeFinished(productIdentifier, success);
			}
		});
	}

	@Override
	public void onException(final Exception exc) 
	{
		Logger.warn(this, "onException", exc);
		this.mainHandler.post(new Runnable() 
		{
			@Override
			public void run() 
			{
				InternalGoogleBillingListener.this.wrappedListener.onException(exc);
			}
		});
	}

	@Override
	public void onProductsUpdateFinished(final boolean success) 
	{
		Logger.log(this, "onProductsUpdateFinished; success=" + success);
		this.mainHandler.post(new Runnable() 
		{
			@Override
			public void run() 
			{
				InternalGoogleBillingListener.this.wrappedListener.onProductsUpdateFinished(success);
			}
		});
	}

	@Override
	public void onPurchaseFinished(final PurchaseInfo purchaseInfo, final PurchaseResult result) 
	{
		Logger.log(this, "onPurchaseFinished; result=" + result);
		this.mainHandler.post(new Runnable() 
		{
			@Override
			public void run() 
			{
				InternalGoogleBillingListener.this.wrappedListener.onPurchaseFinished(purchaseInfo, result);
			}
		});
	}

	@Override
	public void onPurchasesUpdateFinished(final boolean success) 
	{
		Logger.log(this, "onPurchasesUpdateFinished; success=" + success);
		this.mainHandler.post(new Runnable() 
		{
			@Override
			public void run() 
			{
				InternalGoogleBillingListener.this.wrappedListener.onPurchasesUpdateFinished(success);
			}
		});
	}

	@Override
	public void onRefundProduct(final String productIdentifier) 
	{
		Logger.log(this, "onRefundProduct; productId=" + productIdentifier);
		this.mainHandler.post(new Runnable() 
		{
			@Override
			public void run() 
			{
				InternalGoogleBillingListener.this.wrappedListener.onRefundProduct(productIdentifier);
			}
		});
	}
	
	@Override
	public void onSubscriptionExpirationUpdated(final PurchaseInfo purchaseInfo) {
		
		Logger.log(this, "onSubscriptionExpirationUpdated");
		this.mainHandler.post(new Runnable() {
			@Override
			public void run() {
				
				InternalGoogleBillingListener.this.wrappedListener.onSubscriptionExpirationUpdated(purchaseInfo);
			}
		});
	}
}
