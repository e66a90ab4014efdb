/*
 * Sends each purchase's signed data to a receipt server and keeps the ones it accepts in
 * app-private preferences as a JSON array. verifyReceipt builds the request and posts it
 * asynchronously. The answer goes through deliver, which reports an error, records the purchase
 * and reports it valid, or reports it invalid. getVerifiedPurchases, removeVerifiedPurchase and
 * store all read or rewrite the same preference entry in full, and entries are matched by purchase
 * token.
 */
package com.eldatec.libs.billing.google;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.eldatec.libs.billing.CustomPlayerIdProvider;
import com.eldatec.libs.billing.PayloadBuilder;
import com.eldatec.libs.core.Logger;
import com.eldatec.libs.secnet.client.HttpRequest;
import com.eldatec.libs.secnet.client.HttpResponse;
import com.eldatec.libs.secnet.client.ResponseListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Has the receipt server check each purchase before it is delivered. The receipt (the signed
 * purchase data) goes with the player id: the custom one when the provider gives one, else the
 * install's first id. Release builds reach the server through the pinned connection, debug builds
 * through a plain one. The purchases found valid are kept in preferences across launches until
 * they are removed (consumed).
 */
public class ReceiptVerifier {

    /**
     * Each verifyReceipt call ends in one of these, unless stopVerifier has run before the answer
     * arrives, in which case none is called.
     */
    public interface ReceiptValidatorListener {
        void onValidReceipt(Purchase purchase);

        void onInvalidReceipt(Purchase purchase);

        void onException(Exception exception);
    }

    private static final String PREFS_NAME = "com.eldatec.libs.billing.receipts";
    private static final String PREF_VERIFIED = "verified";

    private final Context context;
    private final ReceiptVerifierServer server;
    private final String firstInstallId;
    private final boolean debug;
    private final SharedPreferences prefs;
    private CustomPlayerIdProvider customPlayerIdProvider;
    private PayloadBuilder payloadBuilder;
    /**
     * Set once by stopVerifier and never cleared here; requests already sent still complete, but
     * their answers are ignored.
     */
    private boolean stopped;

    public ReceiptVerifier(Context context, ReceiptVerifierServer server, String firstInstallId, CustomPlayerIdProvider provider, boolean debug) {
        this.context = context;
        this.server = server;
        this.firstInstallId = firstInstallId;
        this.customPlayerIdProvider = provider;
        this.debug = debug;
        this.prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public void setCustomPlayerIdProvider(CustomPlayerIdProvider provider) {
        customPlayerIdProvider = provider;
    }

    public void setPayloadBuilder(PayloadBuilder builder) {
        payloadBuilder = builder;
    }

    /** Answers that come after this are dropped. */
    public void stopVerifier() {
        stopped = true;
    }

    /** Sends the receipt; the listener hears the server's verdict on the main thread. */
    public void verifyReceipt(final Purchase purchase, final ReceiptValidatorListener listener) {
        // A null provider, or a null or empty id from it, falls back to firstInstallId.
        String playerId = customPlayerIdProvider == null ? null : customPlayerIdProvider.onCustomPlayerIdRequested();
        JSONObject receipt = new JSONObject();
        try {
            receipt.put("bundle_id", context.getPackageName())
                    .put("player_id", TextUtils.isEmpty(playerId) ? firstInstallId : playerId)
                    .put("type", purchase.getItemType())
                    .put("receipt", purchase.getOriginalJson())
                    .put("signature", purchase.getSignature());
        } catch (JSONException e) {
            // A JSON error means no request is sent, and the listener hears of it at once, on the
            // calling thread.
            listener.onException(e);
            return;
        }
        // The same debug flag picks the URL and, negated, the secure-networking switch, so both
        // always change together.
        HttpRequest.create(context)
                .withUrl(server.getUrl(debug))
                .withSecureNetworking(!debug)
                .withContentType("application/json")
                .withBody(receipt)
                .postAsync(new ResponseListener() {
                    @Override
                    public void onResult(HttpResponse response) {
                        // Checked when the answer arrives, not when sending, so stopping after a
                        // post still drops its answer.
                        if (!stopped) {
                            deliver(purchase, response, listener);
                        }
                    }
                });
    }

    private void deliver(Purchase purchase, HttpResponse response, ReceiptValidatorListener listener) {
        JSONObject verdict = response.getBodyAsJson();
        // A non-200 status, or no JSON body (getBodyAsJson gives null), both become an IOException
        // carrying the status code and message, e.g. "Receipt server failed: 500 ...".
        if (response.getStatusCode() != 200 || verdict == null) {
            listener.onException(new IOException("Receipt server failed: " + response.getStatusCode() + " " + response.getStatusMessage()));
        } else if (verdict.optBoolean("valid")) {
            // A missing or non-numeric "expires" keeps the purchase's current expire time, so a
            // freshly parsed one-time product stays at 0.
            purchase.setSubscriptionExpireTime(verdict.optLong("expires", purchase.getSubscriptionExpireTime()));
            // Any stored entry with the same token is dropped before this one is appended, so
            // verifying a purchase again replaces its entry instead of duplicating it and moves it
            // to the end.
            List<Purchase> verified = verifiedPurchasesBut(purchase);
            verified.add(purchase);
            store(verified);
            listener.onValidReceipt(purchase);
        } else {
            // Nothing is stored or removed for a refused receipt.
            Logger.log(this, "Receipt refused: %s", purchase);
            listener.onInvalidReceipt(purchase);
        }
    }

    /**
     * Rebuilds purchases from type, data and signature only, so their subscription expire time is
     * 0. With nothing stored, the default "[]" gives an empty list. If an entry fails to parse,
     * the entries read before it are returned and the rest are left out of this result.
     */
    public List<Purchase> getVerifiedPurchases() {
        List<Purchase> verified = new ArrayList<>();
        try {
            JSONArray stored = new JSONArray(prefs.getString(PREF_VERIFIED, "[]"));
            for (int i = 0; i < stored.length(); i++) {
                JSONObject entry = stored.getJSONObject(i);
                verified.add(new Purchase(entry.getString("type"), entry.getString("data"), entry.getString("signature")));
            }
        } catch (JSONException e) {
            Logger.warn(this, "Stored purchases unreadable", e);
        }
        return verified;
    }

    public void removeVerifiedPurchase(Purchase purchase) {
        store(verifiedPurchasesBut(purchase));
    }

    private List<Purchase> verifiedPurchasesBut(Purchase purchase) {
        List<Purchase> verified = getVerifiedPurchases();
        // Walks from the end, so removing an element doesn't shift the ones still to be visited;
        // every entry with the matching token goes, not just the first.
        for (int i = verified.size() - 1; i >= 0; i--) {
            if (verified.get(i).getId().equals(purchase.getId())) {
                verified.remove(i);
            }
        }
        return verified;
    }

    /**
     * Replaces the whole stored array with this list. If building an entry fails, the entries
     * built so far are still written and later ones drop out of storage; apply writes to disk in
     * the background.
     */
    private void store(List<Purchase> purchases) {
        JSONArray stored = new JSONArray();
        try {
            for (Purchase purchase : purchases) {
                stored.put(new JSONObject().put("type", purchase.getItemType())
                        .put("data", purchase.getOriginalJson()).put("signature", purchase.getSignature()));
            }
        } catch (JSONException e) {
            Logger.warn(this, "Purchases can't be stored", e);
        }
        prefs.edit().putString(PREF_VERIFIED, stored.toString()).apply();
    }
}
