/*
 * Native-facing calls to configure support, add extra ticket data and show help.
 */
package com.eldatec.libs.jni;

public interface SupportManagerJNI {
	void putExtraData(String key, String value);
	void setup(String repoName, String proxyUser, String proxyKey, String playerId);
	void showHelp(String campaignId);
}
