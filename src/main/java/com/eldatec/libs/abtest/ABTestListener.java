/*
 * One callback whose flag tells whether the test handling succeeded.
 */
package com.eldatec.libs.abtest;

/**
 * Hears when the A/B tests of a remote config update have been handled.
 */
public interface ABTestListener {
    void onTestsHandled(boolean success);
}
