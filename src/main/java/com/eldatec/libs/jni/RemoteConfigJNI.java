/*
 * Calls native code makes into the remote config wrapper (defaults, session start, forced update),
 * plus the native callbacks it receives back.
 */
package com.eldatec.libs.jni;

public interface RemoteConfigJNI {
	void forceUpdate();
	void map(String key, Object value);
	void mapBoolean(String key, boolean value);
	void mapDouble(String key, double value);
	void mapFloat(String key, float value);
	void mapInteger(String key, int value);
	void notifyFailure();
	void notifySuccess();
	void notifyUpdatedKey(String key, Object data);
	void startSession(String campaignId);
}
