/*
 * A checked exception that carries the message of the IabResult it wraps.
 */
package com.eldatec.libs.billing.google;

/**
 * A store operation that could not start, with its result.
 */
public class IabException extends Exception {

    public IabException(IabResult result) {
        super(result.getMessage());
    }
}
