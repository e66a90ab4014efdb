/*
 * Device and build identifiers that native code can ask the Java side for.
 */
package com.eldatec.libs.jni;

public interface SecurityJNI {
	String getBuildNumber();
	String getRandomUUID();
	String getUDID();
}
