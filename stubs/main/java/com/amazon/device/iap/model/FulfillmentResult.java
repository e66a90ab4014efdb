package com.amazon.device.iap.model;

/** Stand-in for Amazon's in-app purchasing SDK (see com.amazon.device.iap.PurchasingService). */
public enum FulfillmentResult {
    /**
     * Only FULFILLED here; the SDK also has UNAVAILABLE.
     */
    FULFILLED
}
