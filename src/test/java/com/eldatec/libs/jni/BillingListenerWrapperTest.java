/*
 * Tests the billing bridge against a scripted store service and a local receipt server. setUp
 * clears the recorded game calls and store state, starts analytics and makes an RSA key pair: the
 * store signs purchases with the private half, and the bridge gets the public half. setUp also
 * offers three products and serves both receipt hosts. Tests drive startSession, buy and restore,
 * then check the notify calls the game receives, what the store still owns and which receipt
 * bodies arrived. The receipts list and the receiptsValid flag are shared between the server's
 * handler thread and the test thread.
 */
package com.eldatec.libs.jni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.util.Base64;

import com.android.vending.billing.BuyActivity;
import com.android.vending.billing.InAppBillingService;
import com.eldatec.libs.billing.BillingManager;
import com.eldatec.libs.billing.ProductInfo;
import com.eldatec.libs.billing.PurchaseInfo;
import com.eldatec.libs.billing.utils.BroadcastBillingListener;
import com.eldatec.libs.testing.Device;
import com.eldatec.libs.testing.Loopback;
import com.localytics.android.LocalyticsSession;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.cocos2dx.cpp.game.Game;
import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BillingListenerWrapperTest {
    /**
     * Filled on the server's handler thread and read by the test, so it needs a list that is safe
     * for concurrent use.
     */
    private final List<String> receipts = new CopyOnWriteArrayList<>();
    /**
     * Read on every request, so a test must set it before the first receipt is posted, as
     * invalidReceiptIsNotDelivered does before started().
     */
    private volatile boolean receiptsValid = true;
    private Activity activity;
    private AnalyticsManagerWrapper analytics;
    private KeyPair keys;
    private BillingListenerWrapper billing;

    @Before
    public void setUp() throws Exception {
        Game.reset();
        InAppBillingService.reset();
        activity = Robolectric.buildActivity(Cocos2dxActivity.class).setup().get();
        analytics = new AnalyticsManagerWrapper(activity, true);
        analytics.startSession("flurry-id", "adjust-token");
        keys = keyPair();
        // The signing key must pair with the public key that bridge() passes in, or every purchase
        // fails its signature check; badSignatureIsRefused relies on this by swapping keys.
        InAppBillingService.signWith(keys.getPrivate());
        // Prices are in micros, so 990000 becomes "$0.99" in
        // requestDataLoadsTheRegisteredProductsFromTheStore. "gems" is offered but never
        // registered, so it never appears in the loaded products.
        InAppBillingService.offer("coins", "inapp", "Coins", 990000, "USD");
        InAppBillingService.offer("noads", "inapp", "No ads", 2490000, "USD");
        InAppBillingService.offer("gems", "inapp", "Gems", 4990000, "USD");
        // Both hosts are served, so in the release test an empty receipts list means the request
        // never reached this server, not that its host was left unserved.
        for (String host : new String[]{"iap-stag.receipts.example", "iap.receipts.example"}) {
            Loopback.serve(host, exchange -> {
                receipts.add(Loopback.body(exchange));
                // The verdict is built from receiptsValid at request time, not when the handler is
                // set up.
                Loopback.reply(exchange, 200, "{\"valid\": " + receiptsValid + "}");
            });
        }
    }

    /**
     * Each call makes a new 1024-bit key pair, so a second call gives a key that the bridge's
     * public key cannot verify.
     */
    private static KeyPair keyPair() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        return generator.generateKeyPair();
    }

    /** The bridge as CoreActivity builds it, with the game's products registered. */
    private BillingListenerWrapper bridge(boolean debug) {
        // Also stores the bridge in the field that available() and the tests use. The key goes in
        // as Base64 with NO_WRAP, so the encoded text has no line breaks.
        billing = new BillingListenerWrapper(activity, analytics,
                Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP), debug);
        // The flag separates coins, which the purchase test sees consumed after delivery, from
        // noads, which restores keep reporting as owned.
        billing.registerProduct("coins", true);
        billing.registerProduct("noads", false);
        return billing;
    }

    /**
     * The store is installed before the session starts. The wait for both the product load and
     * billing availability keeps later calls from racing startup.
     */
    private void started(boolean debug) {
        Device.installPlayStore(activity);
        bridge(debug).startSession("player-1", false);
        Game.awaitTrue(() -> !Game.calls("notifyProductsLoaded").isEmpty() && available());
    }

    private boolean available() {
        return billing.getBillingManager().checkIfBillingIsAvailable();
    }

    /** The store's buy screen runs; its result comes back to the activity, which hands it to billing. */
    private void buy(String sku) {
        // Runs the store's buy screen in place of the system: it takes the intent that
        // requestPurchase started for a result, and creating BuyActivity from that intent produces
        // the result. That result is passed back with the same request code, so the bridge matches
        // it to its request.
        billing.requestPurchase(sku, "shop");
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        ShadowActivity screen = shadowOf(Robolectric.buildActivity(BuyActivity.class, started.intent).create().get());
        billing.handleActivityResult(started.requestCode, screen.getResultCode(), screen.getResultIntent());
    }

    /**
     * Matches on the end of the event name, so any prefix on the recorded name is ignored.
     */
    private static long events(String name) {
        return LocalyticsSession.getEvents().stream().filter(event -> event.name.endsWith(name)).count();
    }

    @Test
    public void sessionStartsBillingOnTheStore() {
        Device.installPlayStore(activity);
        bridge(true);
        assertFalse(billing.isStarted());
        billing.startSession("player-1", true);
        Game.awaitTrue(billing::isStarted);
        assertTrue(billing.getBillingManager().isPayingUser());
    }

    @Test
    public void withoutTheStoreBillingDoesNotStartAndPurchasesAreUnavailable() {
        // No store is installed here. Idling the main looper runs any posted start work first, so
        // isStarted is checked after startup has had its chance.
        bridge(true).startSession("player-1", false);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(billing.isStarted());
        billing.requestPurchase("coins", "shop");
        assertEquals("coins", Game.await("notifyUnavailablePurchase").arg(0));
    }

    @Test
    public void requestDataLoadsTheRegisteredProductsFromTheStore() {
        started(true);
        // Clears the calls recorded during startup, so the await below can only see the notify
        // call from requestData.
        Game.reset();
        billing.requestData();
        ProductInfo[] products = (ProductInfo[]) Game.await("notifyProductsLoaded").arg(0);
        assertEquals(2, products.length);
        assertEquals("coins", products[0].getSku());
        assertEquals("Coins", products[0].getName());
        assertEquals("$0.99", products[0].getPrice());
        assertEquals("990000", products[0].getMicrosPrice());
        assertEquals("USD", products[0].getCurrencyCode());
        assertEquals("noads", products[1].getSku());
        assertEquals("$2.49", products[1].getPrice());
    }

    @Test
    public void unpaidPurchaseIsNotDelivered() {
        // The store is not set to paying, so the purchase fails before verification, and no
        // receipt is ever posted.
        started(true);
        buy("coins");
        assertEquals("Purchase failed (unknown reason).", Game.await("notifyPurchaseFailure").arg(0));
        assertTrue(Game.calls("notifyPurchaseSuccess").isEmpty());
        assertTrue(receipts.isEmpty());
    }

    @Test
    public void paidConsumableIsVerifiedConsumedThenDelivered() throws Exception {
        started(true);
        // Success passes the sku as the first argument and the purchase token as the third. That
        // token must match the one inside the receipt posted to the server, whose body also
        // carries the player id given to startSession.
        InAppBillingService.setPaying(true);
        buy("coins");
        Game.Call success = Game.await("notifyPurchaseSuccess");
        assertEquals("coins", success.arg(0));
        assertFalse(InAppBillingService.owns("coins"));
        JSONObject receipt = new JSONObject(receipts.get(0));
        assertEquals("player-1", receipt.getString("player_id"));
        assertEquals(success.arg(2), new JSONObject(receipt.getString("receipt")).getString("purchaseToken"));
    }

    @Test
    public void listenersThatRemoveThemselvesOnAPurchaseLeaveTheOthersTheirCall() {
        started(true);
        BillingManager manager = billing.getBillingManager();
        // Each listener removes itself inside its own callback. Two entries in heard show that
        // removing one during dispatch does not skip the next.
        List<String> heard = new CopyOnWriteArrayList<>();
        for (String name : new String[]{"shop", "badge"}) {
            manager.addListener(new BroadcastBillingListener(activity, null) {
                @Override
                public void onPurchaseFinished(PurchaseInfo purchase, PurchaseResult result) {
                    heard.add(name);
                    manager.removeListener(this);
                }
            });
        }
        buy("coins");
        assertNotNull(Game.await("notifyPurchaseFailure"));
        assertEquals(2, heard.size());
    }

    @Test
    public void invalidReceiptIsNotDelivered() {
        receiptsValid = false;
        started(true);
        InAppBillingService.setPaying(true);
        buy("coins");
        assertEquals("Purchase failed (invalid receipt).", Game.await("notifyPurchaseFailure").arg(0));
        // The purchases refresh that follows asks the server again, and the receipt is refused again.
        assertEquals("Purchase failed (invalid receipt).", Game.await("notifyPurchaseFailure", 2, 10000).arg(0));
        assertTrue(Game.calls("notifyPurchaseSuccess").isEmpty());
        // A refused purchase stays owned, because it is not consumed.
        assertTrue(InAppBillingService.owns("coins"));
    }

    @Test
    public void badSignatureIsRefused() throws Exception {
        started(true);
        // From here on the store signs with a key the bridge does not know.
        InAppBillingService.signWith(keyPair().getPrivate());
        InAppBillingService.setPaying(true);
        buy("coins");
        assertEquals("Purchase failed (unknown reason).", Game.await("notifyPurchaseFailure").arg(0));
        assertTrue(InAppBillingService.owns("coins"));
        // The owned purchase with the foreign signature is refused on a restore too.
        billing.restorePurchases();
        Game.awaitTrue(this::available);
        // Allows one second for a receipt post. None arrives, because the signature check refuses
        // the purchase before the server is asked.
        assertFalse(Game.until(() -> !receipts.isEmpty(), 1000));
        assertTrue(Game.calls("notifyPurchaseSuccess").isEmpty());
    }

    @Test
    public void releaseBuildPinsTheReceiptServerAndKeepsPurchases() {
        started(false);
        InAppBillingService.setPaying(true);
        // The failure count is taken before the purchase, so only a failure caused by this
        // purchase can satisfy the wait.
        long failures = events("IAP_03_FailedToValidate");
        buy("coins");
        Game.awaitTrue(() -> events("IAP_03_FailedToValidate") > failures);
        assertTrue(receipts.isEmpty());
        assertTrue(Game.calls("notifyPurchaseSuccess").isEmpty());
        // Unlike the debug build in clearPurchasesInDebugConsumesWhatIsOwned, a release build
        // shows no toast and leaves the purchase owned.
        billing.clearPurchases();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowToast.getTextOfLatestToast());
        assertTrue(InAppBillingService.owns("coins"));
    }

    @Test
    public void restoreReportsOwnedNonConsumablesAgainThenTheirCancel() {
        // Owned before the session starts, so startup itself reports noads as a success.
        InAppBillingService.own("noads");
        started(true);
        assertEquals("noads", Game.await("notifyPurchaseSuccess").arg(0));
        Game.awaitTrue(this::available);
        billing.restorePurchases();
        assertEquals("noads", Game.await("notifyPurchaseSuccess", 2, 10000).arg(0));

        Game.awaitTrue(this::available);
        InAppBillingService.cancel("noads");
        billing.restorePurchases();
        assertEquals("noads", Game.await("notifyPurchaseCancelled").arg(0));

        // With no active network, restore reports that it is unavailable instead of asking the
        // store.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        billing.restorePurchases();
        assertNotNull(Game.await("notifyUnavailableRestore"));
    }

    @Test
    public void clearPurchasesInDebugConsumesWhatIsOwned() {
        InAppBillingService.own("noads");
        started(true);
        Game.await("notifyPurchaseSuccess");
        Game.awaitTrue(this::available);
        billing.clearPurchases();
        Game.awaitTrue(() -> "Cleaned!".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(InAppBillingService.owns("noads"));
    }
}
