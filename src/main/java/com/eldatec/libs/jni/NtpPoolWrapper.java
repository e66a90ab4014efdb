/*
 * Runs an SNTP time query off the main thread and reports the clock offset back to native code
 * through onRequestFinished. Results are keyed by a request id that requestTime returns at once,
 * before the query finishes.
 */
package com.eldatec.libs.jni;

import android.content.Context;
import android.os.AsyncTask;

import com.eldatec.libs.jni.ntp.SntpClient;

import org.cocos2dx.cpp.jni.NtpPoolJNI;

public class NtpPoolWrapper implements NtpPoolJNI {

	private static final int TIMEOUT = 1000;
	/**
	 * Static, so ids are unique across instances; the first request gets "1".
	 */
	private static long id = 1;

	private Context context;

	public NtpPoolWrapper(Context context) {
		this.context = context;
	}

	@Override
	public String requestTime(final String[] servers) {
		AsyncTask<String, Void, Void> task = new AsyncTask<String, Void, Void>() {
			@Override
			protected Void doInBackground(String... params) {
				final String id = params[0];
				boolean done = false;
				// Servers are tried in order and the first success stops the loop; if all fail,
				// the result is failure with offset 0.
				for (String s : servers) {
					SntpClient client = new SntpClient();
					if (client.requestTime(s, TIMEOUT)) {
						done = true;
						onRequestFinished(id, true, client.getClockOffset());
						break;
					}
				}
				if (!done) {
					onRequestFinished(id, false, 0);
				}
				return null;
			}
		};

		String requestId = String.valueOf(id++);
		task.execute(requestId);
		return requestId;
	}
	
	@Override
	public native void onRequestFinished(String requestId, boolean success, long clockOffset);
}
