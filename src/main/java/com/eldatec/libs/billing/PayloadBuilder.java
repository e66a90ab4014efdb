package com.eldatec.libs.billing;

/**
 * A custom receipt payload, handed on to the Google receipt verifier.
 */
public interface PayloadBuilder {
}
