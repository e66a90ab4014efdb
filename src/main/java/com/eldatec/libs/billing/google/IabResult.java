/*
 * Pairs a store response code with its message; toString renders them as "message (response N)".
 */
package com.eldatec.libs.billing.google;

/**
 * The outcome of a store operation: the store's response code (0 for success, IabHelper's negative
 * codes for failures on this side) and a message.
 */
public class IabResult {

    private final int response;
    private final String message;

    public IabResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public int getResponse() {
        return response;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Only 0 is success; any other code, positive from the store or negative from this side, is a
     * failure.
     */
    public boolean isSuccess() {
        return response == 0;
    }

    @Override
    public String toString() {
        return message + " (response " + response + ")";
    }
}
