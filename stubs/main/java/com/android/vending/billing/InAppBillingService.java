package com.android.vending.billing;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Signature;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for the Play Store's in-app billing service (the Play Store app, not part of this
 * project). It sells what offer() lists and answers unpaid: nothing is owned, and its buy screen
 * (BuyActivity) takes no payment, so the buyer backs out. Only a caller's own call gives it a
 * purchase: own() for one made earlier, setPaying(true) for the buy screen to take payment.
 * Purchase data is signed (SHA1withRSA) with the key given to signWith(); without one it is
 * unsigned. The store's state is kept for the process.
 */
public class InAppBillingService extends Service {

    private static final class Product {
        final String type;
        final String title;
        final long micros;
        final String currency;

        Product(String type, String title, long micros, String currency) {
            this.type = type;
            this.title = title;
            this.micros = micros;
            this.currency = currency;
        }
    }

    private static final class Owned {
        final String sku;
        final String orderId;
        final String token;
        final long time = System.currentTimeMillis();
        int state;

        Owned(String sku, int order) {
            this.sku = sku;
            this.orderId = "GPA.0000-" + order;
            this.token = "token-" + sku + "-" + order;
        }
    }

    private static final Map<String, Product> catalog = new LinkedHashMap<>();
    private static final Map<String, Owned> owned = new LinkedHashMap<>();
    private static PrivateKey signingKey;
    private static boolean paying;
    private static int orders;

    public static synchronized void reset() {
        catalog.clear();
        owned.clear();
        signingKey = null;
        paying = false;
    }

    public static synchronized void offer(String sku, String type, String title, long micros, String currency) {
        catalog.put(sku, new Product(type, title, micros, currency));
    }

    public static synchronized void signWith(PrivateKey key) {
        signingKey = key;
    }

    public static synchronized void setPaying(boolean takesPayment) {
        paying = takesPayment;
    }

    /** The sku is owned, as bought on an earlier day. */
    public static synchronized void own(String sku) {
        owned.put(sku, new Owned(sku, ++orders));
    }

    /** The store cancels the owned purchase of the sku. */
    public static synchronized void cancel(String sku) {
        owned.get(sku).state = 1;
    }

    public static synchronized boolean owns(String sku) {
        return owned.containsKey(sku);
    }

    /** The signed purchase that the buy screen returns when it takes payment, else null. */
    static synchronized Intent buy(String sku) {
        if (!paying) {
            return null;
        }
        own(sku);
        String data = purchaseData(owned.get(sku));
        return new Intent().putExtra(IInAppBillingService.RESPONSE_CODE, IInAppBillingService.RESULT_OK)
                .putExtra(IInAppBillingService.PURCHASE_DATA, data)
                .putExtra(IInAppBillingService.DATA_SIGNATURE, sign(data));
    }

    private static String purchaseData(Owned purchase) {
        try {
            return new JSONObject().put("orderId", purchase.orderId).put("productId", purchase.sku)
                    .put("purchaseTime", purchase.time).put("purchaseState", purchase.state)
                    .put("purchaseToken", purchase.token).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String sign(String data) {
        if (signingKey == null) {
            // With no key set, the signature is an empty string; the Play Store signs every
            // purchase with the app's key.
            return "";
        }
        try {
            Signature signer = Signature.getInstance("SHA1withRSA");
            signer.initSign(signingKey);
            signer.update(data.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new Store();
    }

    private static final class Store extends Binder implements IInAppBillingService {

        Store() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public int isBillingSupported(String packageName, String type) {
            return RESULT_OK;
        }

        @Override
        public List<String> getSkuDetails(String packageName, String type, List<String> skus) {
            List<String> details = new ArrayList<>();
            synchronized (InAppBillingService.class) {
                for (String sku : skus) {
                    Product product = catalog.get(sku);
                    if (product != null && product.type.equals(type)) {
                        // Prices here are always formatted for the US locale; the Play Store
                        // formats them for the buyer's country.
                        NumberFormat format = NumberFormat.getCurrencyInstance(Locale.US);
                        format.setCurrency(Currency.getInstance(product.currency));
                        try {
                            details.add(new JSONObject().put("productId", sku).put("type", type)
                                    .put("title", product.title).put("price", format.format(product.micros / 1e6))
                                    .put("price_amount_micros", product.micros)
                                    .put("price_currency_code", product.currency).toString());
                        } catch (JSONException e) {
                            throw new IllegalStateException(e);
                        }
                    }
                }
            }
            return details;
        }

        @Override
        public Bundle getBuyIntent(String packageName, String sku, String type) {
            Bundle answer = new Bundle();
            synchronized (InAppBillingService.class) {
                Product product = catalog.get(sku);
                if (product == null || !product.type.equals(type)) {
                    answer.putInt(RESPONSE_CODE, RESULT_ITEM_UNAVAILABLE);
                } else if (owned.containsKey(sku)) {
                    answer.putInt(RESPONSE_CODE, RESULT_ITEM_ALREADY_OWNED);
                } else {
                    answer.putInt(RESPONSE_CODE, RESULT_OK);
                    // BUY_INTENT here is a plain Intent naming BuyActivity; the Play Store puts a
                    // PendingIntent there instead.
                    answer.putParcelable(BUY_INTENT, new Intent().setClassName(STORE_PACKAGE, BuyActivity.class.getName())
                            .putExtra(BuyActivity.EXTRA_SKU, sku));
                }
            }
            return answer;
        }

        @Override
        public Bundle getPurchases(String packageName, String type) {
            ArrayList<String> data = new ArrayList<>();
            ArrayList<String> signatures = new ArrayList<>();
            synchronized (InAppBillingService.class) {
                for (Owned purchase : owned.values()) {
                    if (catalog.get(purchase.sku).type.equals(type)) {
                        data.add(purchaseData(purchase));
                        signatures.add(sign(data.get(data.size() - 1)));
                    }
                }
            }
            Bundle answer = new Bundle();
            answer.putInt(RESPONSE_CODE, RESULT_OK);
            // This answer has no INAPP_PURCHASE_ITEM_LIST of skus, though the Play Store's answer
            // carries one beside the data and signature lists.
            answer.putStringArrayList(PURCHASE_DATA_LIST, data);
            answer.putStringArrayList(SIGNATURE_LIST, signatures);
            return answer;
        }

        @Override
        public int consumePurchase(String packageName, String purchaseToken) {
            synchronized (InAppBillingService.class) {
                for (Owned purchase : owned.values()) {
                    if (purchase.token.equals(purchaseToken)) {
                        owned.remove(purchase.sku);
                        return RESULT_OK;
                    }
                }
            }
            return RESULT_ITEM_NOT_OWNED;
        }
    }
}
