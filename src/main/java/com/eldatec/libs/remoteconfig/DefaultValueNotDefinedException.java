/*
 * An unchecked exception whose message names the key that has no default value.
 */
package com.eldatec.libs.remoteconfig;

/**
 * Thrown when a config key is read before its default value was defined.
 */
public class DefaultValueNotDefinedException extends RuntimeException {
    public DefaultValueNotDefinedException(String key) {
        super("No default value defined for key: " + key);
    }
}
