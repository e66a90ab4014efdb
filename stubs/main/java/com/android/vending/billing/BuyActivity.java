package com.android.vending.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Stand-in for the Play Store's buy screen (part of the Play Store app, not of this project). It
 * returns at once: the signed purchase when InAppBillingService takes payment, else the buyer's
 * cancel.
 */
public class BuyActivity extends Activity {

    static final String EXTRA_SKU = "sku";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent purchase = InAppBillingService.buy(getIntent().getStringExtra(EXTRA_SKU));
        if (purchase == null) {
            setResult(RESULT_CANCELED, new Intent().putExtra(IInAppBillingService.RESPONSE_CODE,
                    IInAppBillingService.RESULT_USER_CANCELED));
        } else {
            setResult(RESULT_OK, purchase);
        }
        // Because finish runs inside onCreate, no screen is drawn; the Play Store's screen waits
        // for the buyer.
        finish();
    }
}
