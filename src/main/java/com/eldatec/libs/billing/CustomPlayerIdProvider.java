/*
 * A single callback; its answer may change between verifications.
 */
package com.eldatec.libs.billing;

/**
 * Gives the player id that receipts are verified for, asked again at each verification.
 */
public interface CustomPlayerIdProvider {

    String onCustomPlayerIdRequested();
}
