package com.amazon.device.iap.model;

/** Stand-in for Amazon's in-app purchasing SDK (see com.amazon.device.iap.PurchasingService). */
public class PurchaseResponse {

    public enum RequestStatus {
        SUCCESSFUL,
        ALREADY_PURCHASED,
        INVALID_SKU,
        NOT_SUPPORTED,
        FAILED
    }

    /**
     * Amazon's PurchaseResponse also has getRequestId and getUserData, which this stub lacks.
     */
    private final RequestStatus requestStatus;
    private final Receipt receipt;

    public PurchaseResponse(RequestStatus requestStatus, Receipt receipt) {
        this.requestStatus = requestStatus;
        this.receipt = receipt;
    }

    public RequestStatus getRequestStatus() {
        return requestStatus;
    }

    public Receipt getReceipt() {
        return receipt;
    }
}
