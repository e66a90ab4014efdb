/*
 * Public entry point to in-app billing. A Builder collects options and builds one store backend,
 * either GoogleBilling or AmazonBilling, and wires it to analytics and to a listener fan-out. The
 * resulting BillingManager forwards product, purchase, consume and activity-result calls to that
 * backend. Callbacks from the backend reach the app through a BroadcastBillingListener that wraps
 * ListenersWrapper, which relays each callback to every registered BillingListener. The manager
 * also keeps a paying-user flag mirrored into SharedPreferences, and build registers a header
 * modifier that adds this flag to analytics headers.
 */
package com.eldatec.libs.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.eldatec.libs.analytics.AnalyticsHeaderModifier;
import com.eldatec.libs.analytics.AnalyticsInfoRetriever;
import com.eldatec.libs.analytics.AnalyticsManager;
import com.eldatec.libs.billing.amazon.AmazonBilling;
import com.eldatec.libs.billing.google.GoogleBilling;
import com.eldatec.libs.billing.google.ReceiptVerifierServer;
import com.eldatec.libs.billing.google.TfgReceiptVerifierServer;
import com.eldatec.libs.billing.internal.ConsumeOperation;
import com.eldatec.libs.billing.utils.BroadcastBillingListener;
import com.eldatec.libs.core.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class BillingManager {

    /**
     * SharedPreferences file name and key that persist the paying-user flag; they are
     * package-private, so the rest of the package can use the same names.
     */
    static final String PREFS_NAME = "bm";
    static final String PREF_PAYING_USER = "pu";

    private final IBilling billing;
    private final boolean debug;
    private ListenersWrapper listenersWrapper;
    private boolean payingUser;

    private final SharedPreferences sharedPrefs;


    /**
     * A null payingUser means the builder was never told, so the stored value is read, or false if
     * nothing was stored. A non-null value goes through setPayingUser, which also overwrites the
     * stored value.
     */
    private BillingManager(final Context context, final IBilling billing, @Nullable Boolean payingUser, final boolean debug, @NonNull ListenersWrapper listenersWrapper) {
        this.billing = billing;
        sharedPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        this.debug = debug;
        this.listenersWrapper = listenersWrapper;

        if (payingUser == null) {
            this.payingUser = sharedPrefs.getBoolean(PREF_PAYING_USER, false);
        } else {
            setPayingUser(payingUser);
        }
    }

    /**
     * Returns an InternalBuilder typed as Builder, so withReceiptVerifierServer is reachable only
     * after a cast or by creating an InternalBuilder directly.
     */
    public static Builder init(final Context context) {
        return new InternalBuilder(context);
    }

    public void addListener(final BillingListener listener) {
        listenersWrapper.add(listener);
    }


    /**
     * False when there is no backend; otherwise the backend decides.
     */
    public boolean checkIfBillingIsAvailable() {
        return billing != null && billing.checkIfBillingIsAvailable();
    }

    /**
     * Wraps the sku in a ConsumeOperation before handing it to the backend, and makes no call at
     * all when there is no backend.
     */
    public void consumeProduct(final String sku) {
        if (billing != null) {
            final ConsumeOperation operation = new ConsumeOperation(sku);
            billing.consumeProduct(operation);
        }
    }


    public ProductInfo getProduct(final String sku) {
        return billing != null ? billing.getProduct(sku) : null;
    }

    /**
     * Without a backend this returns a new empty list rather than null, so callers can iterate
     * without a null check.
     */
    public List<ProductInfo> getProductsList() {
        return billing != null ? billing.getProductsList() : new ArrayList<ProductInfo>();
    }

    public PurchaseInfo getPurchase(final String sku) {
        return billing != null ? billing.getPurchase(sku) : null;
    }

    /**
     * Same empty-list fallback as getProductsList.
     */
    public List<PurchaseInfo> getPurchases() {
        return billing != null ? billing.getPurchases() : new ArrayList<PurchaseInfo>();
    }

    /**
     * Forwards all three values unchanged to the backend; a no-op without a backend.
     */
    public void handleActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (billing != null) {
            billing.handleActivityResult(requestCode, resultCode, data);
        }
    }

    public boolean isPayingUser() {
        return payingUser;
    }

    /**
     * Any exception the backend throws while shutting down is swallowed, so this call never
     * propagates one.
     */
    public void onDestroy() {
        if (billing != null) {
            try {
                billing.onDestroy();
            } catch (Exception e) {
                // do nothing
            }
        }
    }

    /**
     * True only if the listener was registered; a null or unknown listener gives false.
     */
    public boolean removeListener(final BillingListener listener) {
        return listenersWrapper.remove(listener);
    }

    public void requestPurchase(final String sku, final Activity activity) {
        if (billing != null) {
            billing.requestPurchase(sku, activity);
        }
    }

    public void requestPurchase(final String sku, final Activity activity, final String source, Map<String, String> extraParams) {
        if (billing != null) {
            billing.requestPurchase(sku, activity, source, extraParams);
        }
    }

    public void requestSubscription(final String sku, final Activity activity) {
        if (billing != null) {
            billing.requestSubscription(sku, activity);
        }
    }

    public void requestSubscription(final String sku, final Activity activity, final String source, Map<String, String> extraParams) {
        if (billing != null) {
            billing.requestSubscription(sku, activity, source, extraParams);
        }
    }

    /**
     * Works only with GoogleBilling; any other backend, or none, makes this throw
     * UnsupportedOperationException. The builder's withCustomPlayerId instead hands the provider
     * to GoogleBilling at construction.
     */
    public void setCustomPlayerIdProvider(final CustomPlayerIdProvider customPlayerIdProvider) {
        if (billing instanceof GoogleBilling) {
            ((GoogleBilling) billing).setCustomPlayerIdProvider(customPlayerIdProvider);
        } else {
            throw new UnsupportedOperationException("The custom player id feature only works with Google");
        }
    }

    /**
     * The field changes at once while apply writes the preference in the background. The header
     * modifier reads the field, so analytics see the new value immediately.
     */
    public void setPayingUser(final boolean payingUser) {
        this.payingUser = payingUser;
        sharedPrefs.edit()
            .putBoolean(PREF_PAYING_USER, payingUser)
            .apply();
    }

    /**
     * Same GoogleBilling-only rule as setCustomPlayerIdProvider. Because build calls this whenever
     * withPayloadBuilder was given, combining a payload builder with withAmazon makes build throw.
     */
    public void setPayloadBuilder(final PayloadBuilder payloadBuilder) {
        if (billing instanceof GoogleBilling) {
            ((GoogleBilling) billing).setPayloadBuilder(payloadBuilder);
        } else {
            throw new UnsupportedOperationException("The custom payload feature only works with Google");
        }
    }

    public void updateProductsList() {
        if (billing != null) {
            billing.updateProductsList();
        }
    }

    public void updatePurchasesList() {
        if (billing != null) {
            billing.updatePurchasesList();
        }
    }

    /**
     * Forwards every callback to each registered listener, in the order they were added. Because a
     * set is used, a listener registered twice is called once. Each broadcast runs over the
     * listeners registered when it began, so a listener may add or remove listeners, itself
     * included, from inside a callback.
     */
    private static class ListenersWrapper implements BillingListener {

        /**
         * CopyOnWriteArraySet provides the duplicate-free, insertion-ordered snapshot iteration
         * the class relies on.
         */
        private final Set<BillingListener> listeners = new CopyOnWriteArraySet<>();

        /**
         * Null is logged and ignored rather than stored, so broadcasts never reach a null
         * listener.
         */
        private void add(final BillingListener listener) {
            if (listener == null) {
                Logger.log(this, "Tried to add a null listener");
            } else {
                listeners.add(listener);
            }
        }

        /**
         * Checks contains first so the result reports whether anything was actually removed.
         */
        private boolean remove(final BillingListener listener) {
            boolean removed = false;
            if (listener != null && listeners.contains(listener)) {
                listeners.remove(listener);
                removed = true;
            }

            return removed;
        }

        @Override
        public void onBillingStarted(boolean success) {
            for (BillingListener listener : listeners) {
                listener.onBillingStarted(success);
            }
        }

        @Override
        public void onCancelProduct(String sku) {
            for (BillingListener listener : listeners) {
                listener.onCancelProduct(sku);
            }
        }

        @Override
        public void onConsumeFinished(String sku, boolean success) {
            for (BillingListener listener : listeners) {
                listener.onConsumeFinished(sku, success);
            }
        }

        @Override
        public void onException(Exception e) {
            for (BillingListener listener : listeners) {
                listener.onException(e);
            }
        }

        @Override
        public void onProductsUpdateFinished(boolean success) {
            for (BillingListener listener : listeners) {
                listener.onProductsUpdateFinished(success);
            }
        }

        @Override
        public void onPurchaseFinished(PurchaseInfo purchase, PurchaseResult result) {
            for (BillingListener listener : listeners) {
                listener.onPurchaseFinished(purchase, result);
            }
        }

        @Override
        public void onPurchasesUpdateFinished(boolean success) {
            for (BillingListener listener : listeners) {
                listener.onPurchasesUpdateFinished(success);
            }
        }

        @Override
        public void onRefundProduct(String sku) {
            for (BillingListener listener : listeners) {
                listener.onRefundProduct(sku);
            }
        }

        @Override
        public void onSubscriptionExpirationUpdated(PurchaseInfo purchaseInfo) {
            for (BillingListener listener : listeners) {
                listener.onSubscriptionExpirationUpdated(purchaseInfo);
            }
        }
    }

    public static class Builder {

        private final Context context;
        private AnalyticsManager analyticsManager;
        private boolean amazonEnabled;
        private boolean debug;
        private boolean googleEnabled;
        private String googlePublicKey;
        private List<String> googleValidatorSkuWhiteList;
        private ListenersWrapper listenersWrapper;
        private PayloadBuilder payloadBuilder;
        private List<String> products;
        /**
         * Protected so that InternalBuilder can replace it. withGoogle fills in a
         * TfgReceiptVerifierServer only while this is still null, so a custom server is kept
         * whichever of the two calls comes first.
         */
        protected ReceiptVerifierServer receiptVerifierServer;
        /**
         * Boxed so that null can mean never set, which lets the BillingManager constructor fall
         * back to the stored flag.
         */
        private Boolean payingUser;
        private CustomPlayerIdProvider customPlayerIdProvider;

        public Builder(final Context context) {
            if (context == null) throw new IllegalArgumentException("Context cannot be null");

            this.context = context;
        }

        /**
         * Fails fast when no listener or analytics manager was given, and later when no provider
         * was chosen.
         */
        public BillingManager build() {
            if (listenersWrapper == null)
                throw new IllegalStateException("BillingListener required. Please call withListener().");

            if (analyticsManager == null)
                throw new IllegalStateException("AnalyticsManager required. Please call withAnalytics().");

            final BillingAnalytics billingAnalytics = new BillingAnalytics(analyticsManager);

            // Created before the backend because the backend takes it as its listener. It receives
            // the manager only at the end, once the manager exists.
            final BroadcastBillingListener broadcastBillingListener = new BroadcastBillingListener(context, listenersWrapper);
            final IBilling billing;
            // Only GoogleBilling receives the receipt verifier, SKU white list, first install id,
            // custom player id provider and debug flag. AmazonBilling gets just the products,
            // analytics and listener.
            if (googleEnabled) {
                billing = new GoogleBilling(context, products, googlePublicKey, billingAnalytics, broadcastBillingListener, receiptVerifierServer, googleValidatorSkuWhiteList, AnalyticsInfoRetriever.getFirstInstallId(context), customPlayerIdProvider, debug);
            } else if (amazonEnabled) {
                billing = new AmazonBilling(context, products, billingAnalytics, broadcastBillingListener);
            } else {
                throw new IllegalStateException("No billing provider specified. You need to call either withGoogle() or withAmazon().");
            }

            final BillingManager billingManager = new BillingManager(context, billing, payingUser, debug, listenersWrapper);

            if (payloadBuilder != null) {
                billingManager.setPayloadBuilder(payloadBuilder);
            }

            // The flag is read each time a header is edited rather than copied now, so later
            // setPayingUser calls appear in headers edited afterwards.
            analyticsManager.addHeaderModifier(new AnalyticsHeaderModifier() {
                @Override
                public void editHeader(final Map<String, String> params) {
                    params.put("is_paying_user", String.valueOf(billingManager.isPayingUser()));
                }
            });

            broadcastBillingListener.setBillingManager(billingManager);

            return billingManager;
        }

        /**
         * Providers are exclusive: calling withAmazon after withGoogle throws, and withGoogle
         * throws after withAmazon.
         */
        public Builder withAmazon() {
            if (googleEnabled) {
                throw new IllegalStateException("Cannot use multiple billing providers");
            }
            amazonEnabled = true;
            return this;
        }

        /**
         * Required: build throws without a non-null manager, because events and the paying-user
         * header both go through it.
         */
        public Builder withAnalytics(final AnalyticsManager analyticsManager) {
            this.analyticsManager = analyticsManager;
            return this;
        }

        public Builder withCustomPlayerId(CustomPlayerIdProvider customPlayerIdProvider) {
            this.customPlayerIdProvider = customPlayerIdProvider;
            return this;
        }


        public Builder withDebug(final boolean debug) {
            this.debug = debug;
            return this;
        }

        public Builder withGoogle(final String googlePublicKey, final List<String> validatorSkuWhiteList) {
            if (amazonEnabled) {
                throw new IllegalStateException("Cannot use multiple billing providers");
            }
            googleEnabled = true;
            this.googlePublicKey = googlePublicKey;
            googleValidatorSkuWhiteList = validatorSkuWhiteList;

            if (receiptVerifierServer == null) {
                receiptVerifierServer = new TfgReceiptVerifierServer();
            }

            return this;
        }

        /**
         * Null listeners are ignored. Each non-null listener joins the same wrapper, which is
         * created on first use. If every call passed null, build throws.
         */
        public Builder withListener(final BillingListener listener) {
            if (listener != null) {
                if (listenersWrapper == null) {
                    listenersWrapper = new ListenersWrapper();
                }

                listenersWrapper.add(listener);
            }
            return this;
        }

        public Builder withPayingUser(final boolean payingUser) {
            this.payingUser = payingUser;
            return this;
        }

        public Builder withPayloadBuilder(final PayloadBuilder payloadBuilder) {
            this.payloadBuilder = payloadBuilder;
            return this;
        }

        public Builder withProducts(final List<String> products) {
            this.products = products;
            return this;
        }
    }

    public static class InternalBuilder extends Builder {

        public InternalBuilder(final Context context) {
            super(context);
        }

        public InternalBuilder withReceiptVerifierServer(final ReceiptVerifierServer receiptVerifierServer) {
            this.receiptVerifierServer = receiptVerifierServer;
            return this;
        }
    }
}
