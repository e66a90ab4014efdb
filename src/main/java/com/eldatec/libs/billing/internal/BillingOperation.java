package com.eldatec.libs.billing.internal;

/**
 * An operation queued until the store is free to run it.
 */
public interface BillingOperation {
}
