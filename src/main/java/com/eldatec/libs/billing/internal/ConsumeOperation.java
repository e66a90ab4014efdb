/*
 * Carries the sku of one product whose owned purchase is to be consumed once the queue reaches it;
 * the sku is fixed at construction.
 */
package com.eldatec.libs.billing.internal;

/**
 * Consumes the owned purchase of one product.
 */
public class ConsumeOperation implements BillingOperation {

    private final String sku;

    public ConsumeOperation(String sku) {
        this.sku = sku;
    }

    public String getProductId() {
        return sku;
    }

    @Override
    public String toString() {
        return "Consume " + sku;
    }
}
