package com.amazon.device.iap.model;

/** Stand-in for Amazon's in-app purchasing SDK (see com.amazon.device.iap.PurchasingService). */
public class Product {

    /**
     * This stub keeps only price and title, while Amazon's Product also has getSku and
     * getDescription.
     */
    private final String price;
    private final String title;

    public Product(String price, String title) {
        this.price = price;
        this.title = title;
    }

    public String getPrice() {
        return price;
    }

    public String getTitle() {
        return title;
    }
}
