/*
 * Collects a store query's results in two sku-keyed maps that code in this package fills directly;
 * readers look up one product or one purchase, or take all purchases at once.
 */
package com.eldatec.libs.billing.google;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * What a store query found: the details of the products it sells (by sku, in the order asked) and
 * the owned purchases whose signature holds (by sku).
 */
public class Inventory {

    /**
     * LinkedHashMap keeps insertion order, so iteration and toString follow the order entries were
     * added; a repeated sku replaces the value but keeps its first position.
     */
    final Map<String, SkuDetails> mSkuMap = new LinkedHashMap<>();
    final Map<String, Purchase> mPurchaseMap = new LinkedHashMap<>();

    /**
     * Both lookups return null for an sku not in the map.
     */
    public SkuDetails getSkuDetails(String sku) {
        return mSkuMap.get(sku);
    }

    public Purchase getPurchase(String sku) {
        return mPurchaseMap.get(sku);
    }

    /**
     * Returns a fresh list, so changing it leaves the inventory untouched.
     */
    public List<Purchase> getAllPurchases() {
        return new ArrayList<>(mPurchaseMap.values());
    }

    @Override
    public String toString() {
        return "products " + mSkuMap.values() + ", purchases " + mPurchaseMap.values();
    }
}
