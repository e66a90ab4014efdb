/*
 * Supplies the default receipt-server address for ReceiptVerifier.
 */
package com.eldatec.libs.billing.google;

/**
 * The game backend's receipt server, the default one.
 */
public class TfgReceiptVerifierServer implements ReceiptVerifierServer {

    @Override
    public String getUrl(boolean debug) {
        // Debug picks the staging host; both hosts share the same verification path.
        return (debug ? "https://iap-stag.receipts.example" : "https://iap.receipts.example") + "/android/verify";
    }
}
