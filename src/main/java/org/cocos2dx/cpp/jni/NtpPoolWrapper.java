/*
 * Queries a list of SNTP servers off the main thread and reports the clock offset back to native
 * code. requestTime hands out a numeric request id and returns it at once. It then starts an
 * AsyncTask that tries each server in order with a 1000 ms timeout. The task calls the native
 * onRequestFinished with that id: success with the first offset obtained, or failure with offset 0
 * once every server has failed.
 */
package org.cocos2dx.cpp.jni;

import android.content.Context;
import android.os.AsyncTask;

import com.eldatec.libs.jni.ntp.SntpClient;

public class NtpPoolWrapper implements NtpPoolJNI {

    private static final int TIMEOUT = 1000; //ms
    private static long id = 1;
    private Context context;

    public NtpPoolWrapper(Context context) {
        this.context = context;
    }

    @Override
    public String requestTime(final String[] servers) {
        AsyncTask<String, Void, Void> asyncTask = new AsyncTask<String, Void, Void>() {
            @Override
            protected Void doInBackground(String... params) {
                String id = params[0];
                for (String server : servers) {
                    SntpClient client = new SntpClient();
                    if (client.requestTime(server, TIMEOUT)) {
                        onRequestFinished(id, true, client.getClockOffset());
                        return null;
                    }
                }
                onRequestFinished(id, false, 0);
                return null;
            }
        };

        // The counter is static, so all instances share it and their ids stay distinct; the first
        // request returns "1", the next "2".
        String id = String.valueOf(NtpPoolWrapper.id++);
        asyncTask.execute(id);

        return id;
    }

    //This method need to be implemented in C++
    native public void onRequestFinished(String id, boolean success, long offset);

}
