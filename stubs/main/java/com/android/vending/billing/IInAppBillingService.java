package com.android.vending.billing;

import android.os.Bundle;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.List;

/**
 * Stand-in for the interface of the Play Store's in-app billing service, the service that the
 * Play Store app runs on a device (not part of this project). IabHelper binds the service with
 * BIND_ACTION in STORE_PACKAGE and finds this interface on the binder under DESCRIPTOR. Item types
 * are "inapp" and "subs"; answers carry RESPONSE_CODE, 0 for success.
 */
public interface IInAppBillingService extends IInterface {

    String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";
    String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    String STORE_PACKAGE = "com.android.vending";

    String RESPONSE_CODE = "RESPONSE_CODE";
    String BUY_INTENT = "BUY_INTENT";
    String PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    String SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    String PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    String DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";

    int RESULT_OK = 0;
    int RESULT_USER_CANCELED = 1;
    int RESULT_ITEM_UNAVAILABLE = 4;
    int RESULT_ITEM_ALREADY_OWNED = 7;
    int RESULT_ITEM_NOT_OWNED = 8;

    /**
     * Unlike the Play Store's interface, no call here takes an API version first, getSkuDetails
     * returns a list instead of a Bundle, and getPurchases takes no continuation token.
     */
    int isBillingSupported(String packageName, String type) throws RemoteException;

    /** The details (JSON) of each of the skus that the store sells as that type. */
    List<String> getSkuDetails(String packageName, String type, List<String> skus) throws RemoteException;

    /** RESPONSE_CODE and, on success, BUY_INTENT: the store's screen to start for a result. */
    Bundle getBuyIntent(String packageName, String sku, String type) throws RemoteException;

    /** RESPONSE_CODE, PURCHASE_DATA_LIST (JSON) and SIGNATURE_LIST of the owned items of that type. */
    Bundle getPurchases(String packageName, String type) throws RemoteException;

    int consumePurchase(String packageName, String purchaseToken) throws RemoteException;
}
