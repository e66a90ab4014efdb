package com.amazon.device.iap.model;

import java.util.Map;

/** Stand-in for Amazon's in-app purchasing SDK (see com.amazon.device.iap.PurchasingService). */
public class ProductDataResponse {

    /**
     * The SDK's status also has NOT_SUPPORTED, which is left out here.
     */
    public enum RequestStatus {
        SUCCESSFUL,
        FAILED
    }

    private final RequestStatus requestStatus;
    private final Map<String, Product> productData;

    public ProductDataResponse(RequestStatus requestStatus, Map<String, Product> productData) {
        this.requestStatus = requestStatus;
        this.productData = productData;
    }

    public RequestStatus getRequestStatus() {
        return requestStatus;
    }

    public Map<String, Product> getProductData() {
        return productData;
    }
}
