package com.eldatec.libs.billing;

/**
 * Contains info about a particular in-app product, which
 * includes sku unique id, price, currency code and name.
 */
public class ProductInfo {

    /**
     * price is the store's display string. microsPrice is the amount in millionths of the currency
     * unit, kept as text; for example, 0.99 becomes "990000".
     */
    private String price;
    private String microsPrice;
    private String name;
    private String sku;
    private String currencyCode;

    /** Constructor
     * @param sku The Store Keeping Unit
     * @param price The formatted price
     * @param microsPrice The price in micros
     * @param name The product name
     * @param currencyCode The currency code
     */
    public ProductInfo(String sku, String price, String microsPrice, String name, String currencyCode){
        this.price = price;
        this.microsPrice = microsPrice;
        this.name = name;
        this.sku = sku;
        this.currencyCode = currencyCode;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public String getMicrosPrice() {
        return microsPrice;
    }

    public String getName() {
        return name;
    }

    public String getPrice() {
        return price;
    }

    public String getSku() {
        return sku;
    }

}
