/*
 * Supplies native code with a fixed build number string, a fresh uppercase random UUID on each
 * call, and a device id from DeviceID.
 */
package com.eldatec.libs.jni;

import android.content.Context;

import java.util.UUID;

import util.DeviceID;

public class SecurityWrapper implements SecurityJNI {

	private Context context;
	
	public SecurityWrapper(Context context) {
		this.context = context;
	}
	
	@Override
	public String getBuildNumber() {
		return String.valueOf(317);
	}

	@Override
	public String getRandomUUID() {
		return UUID.randomUUID().toString().toUpperCase();
	}

	@Override
	public String getUDID() {
		return DeviceID.getID(this.context);
	}
}
