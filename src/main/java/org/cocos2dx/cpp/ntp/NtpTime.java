/*
 * Keeps a network-synced clock. sync starts one background SNTP request, and on success stores the
 * client whose time offset now() applies. A failed request reschedules sync on the main looper,
 * and each attempt moves to the next server in the list. now() uses the device clock until some
 * request has succeeded, or while the setting persisted in shared preferences is off. sync must
 * run before setIsEnabled, because setIsEnabled needs the stored context.
 */
package org.cocos2dx.cpp.ntp;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.SystemClock;

import java.util.Date;

import com.eldatec.libs.jni.ntp.SntpClient;
import com.eldatec.libs.jni.util.ConnectionUtils;

public class NtpTime
{

    private static final int TIMEOUT = 1000;
    private static final long RETRY_DELAY_ONLINE = 5000;
    private static final long RETRY_DELAY_OFFLINE = 60000;
    private static final String SHARED_PREFS_PATH = "com.fungames.blockcraft.NTPTime";
    private static final String KEY = "ISEnabled";

    private static final String[] URL_SERVERS = {
            "0.pool.ntp.org",
            "1.pool.ntp.org",
            "2.pool.ntp.org",
            "3.pool.ntp.org"
    };
    private static int index = 0;

    private static Context context;
    private static SntpClient client = null;

    private static boolean isEnabled = true;

    public static void sync(final Context context)
    {
        NtpTime.context = context;

        isEnabled = context.getSharedPreferences(SHARED_PREFS_PATH, Context.MODE_PRIVATE).getBoolean(KEY, true);

        if (client == null)
        {
            // index is incremented before use, so the first request goes to entry 1 and each retry
            // moves on; after entry 3 it wraps to 0.
            if (++index >= URL_SERVERS.length)
            {
                index = 0;
            }

            new AsyncTask<String, Void, Void>()
            {

                @Override
                protected Void doInBackground(String... params)
                {
                    SntpClient possibleClient = new SntpClient();

                    // On failure, sync is posted again after 5 s when the device is connected, or
                    // after 60 s when it is offline.
                    if (possibleClient.requestTime(params[0], TIMEOUT))
                    {
                        synchronized (NtpTime.class)
                        {
                            // The second null check keeps the first successful client when
                            // overlapping syncs finish close together.
                            if (client == null)
                            {
                                client = possibleClient;
                            }
                        }
                    }

                    else
                    {
                        (new Handler(context.getMainLooper())).postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                NtpTime.sync(context);
                            }
                        }, ConnectionUtils.isConnected(context) ? RETRY_DELAY_ONLINE : RETRY_DELAY_OFFLINE);
                    }

                    return null;
                }

            }.execute(URL_SERVERS[index]);
        }
    }

    public static Date now()
    {
        synchronized (NtpTime.class)
        {
            if (client == null || !isEnabled)
            {
                return new Date();
            }

            // Server time at the reference point plus the elapsed realtime since then. For
            // example, server time 1,000,000 ms with reference 200 ms and elapsed realtime 5,200
            // ms gives 1,005,000 ms, whatever the device clock says.
            return new Date(client.getNtpTime() + SystemClock.elapsedRealtime() - client.getNtpTimeReference());
        }
    }

    public static boolean isEnabled()
    {
        return isEnabled;
    }

    public static void setIsEnabled(boolean isEnabled)
    {
        NtpTime.isEnabled = isEnabled;
        NtpTime.context.getSharedPreferences(SHARED_PREFS_PATH, Context.MODE_PRIVATE).edit().putBoolean(KEY, isEnabled).apply();
    }

}
