/*
 * Contract for native network queries: connectivity checks and SSL pinning domains.
 */
package org.cocos2dx.cpp.jni;

public interface NetworkJNI 
{
	public boolean isConnected();
	public boolean isConnectedToWifi();
	public void configureSSLPinning(String domain);
}
