/*
 * An immutable pair of the product id and developer payload for one purchase request; both are
 * fixed at construction.
 */
package com.eldatec.libs.billing;

/**
 * The product and developer payload of the purchase request in progress.
 */
public class RequestInfo {

    private final String productId;
    private final String developerPayload;

    public RequestInfo(String productId, String developerPayload) {
        this.productId = productId;
        this.developerPayload = developerPayload;
    }

    public String getProductId() {
        return productId;
    }
}
