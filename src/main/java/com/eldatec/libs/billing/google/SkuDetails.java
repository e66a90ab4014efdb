/*
 * Parses one product's store JSON into text fields once, at construction. Nothing is converted to
 * numbers, so the price stays as the store formatted it and the micros value stays a string.
 */
package com.eldatec.libs.billing.google;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product as the store sells it, read from the store's JSON details.
 */
public class SkuDetails {

    private final String sku;
    private final String price;
    private final String microsPrice;
    private final String title;
    private final String currencyCode;

    /**
     * Malformed JSON or a missing productId throws JSONException; every other field becomes ""
     * when absent, so callers can't tell a missing price from an empty one.
     */
    public SkuDetails(String json) throws JSONException {
        JSONObject details = new JSONObject(json);
        sku = details.getString("productId");
        price = details.optString("price");
        microsPrice = details.optString("price_amount_micros");
        title = details.optString("title");
        currencyCode = details.optString("price_currency_code");
    }

    public String getSku() {
        return sku;
    }

    public String getPrice() {
        return price;
    }

    /** The price in millionths of the currency unit, as text ("990000" for 0.99). */
    public String getMicrosPrice() {
        return microsPrice;
    }

    public String getTitle() {
        return title;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    @Override
    public String toString() {
        return sku + " " + title + " " + price;
    }
}
