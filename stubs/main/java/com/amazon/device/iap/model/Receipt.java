package com.amazon.device.iap.model;

import java.util.Date;

/** Stand-in for Amazon's in-app purchasing SDK (see com.amazon.device.iap.PurchasingService). */
public class Receipt {

    private final String receiptId;
    private final String sku;
    private final Date purchaseDate;
    /**
     * This stub stores canceled as a flag and has no getCancelDate or getProductType, both of
     * which Amazon's Receipt has.
     */
    private final boolean canceled;

    public Receipt(String receiptId, String sku, Date purchaseDate, boolean canceled) {
        this.receiptId = receiptId;
        this.sku = sku;
        this.purchaseDate = purchaseDate;
        this.canceled = canceled;
    }

    public String getReceiptId() {
        return receiptId;
    }

    public String getSku() {
        return sku;
    }

    public Date getPurchaseDate() {
        return purchaseDate;
    }

    public boolean isCanceled() {
        return canceled;
    }
}
