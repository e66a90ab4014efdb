package com.eldatec.libs.billing.google;

/**
 * The server that ReceiptVerifier sends receipts to. It answers a POST of the receipt (JSON) with
 * HTTP 200 and {"valid": true|false}, and "expires" (milliseconds) for a subscription.
 */
public interface ReceiptVerifierServer {

    /** The verification URL: the staging server's in debug builds. */
    String getUrl(boolean debug);
}
