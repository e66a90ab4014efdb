/*
 * Connectivity checks and SSL pinning setup, implemented by NetworkWrapper for native code.
 */
package com.eldatec.libs.jni;

public interface NetworkJNI {

    public void configureSSLPinning(String domain);

    public boolean isConnected();

    public boolean isConnectedToWifi();

}
