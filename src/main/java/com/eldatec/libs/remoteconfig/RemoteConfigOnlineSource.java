/*
 * Downloads the remote config payload over HTTP on a background thread and hands it back through a
 * listener whose calls are reposted to the main thread. retrieve wraps the caller's listener,
 * stores it in a field and starts a Downloader. The Downloader builds the URL with
 * RemoteConfigUrl, opens a plain or secure connection depending on debug, and reads the body with
 * downloadFile. It then reports duration, size and status to a monitoring sender. The stored
 * listener is replaced on every retrieve call, so a running Downloader reports to whichever
 * wrapper was set last.
 */
package com.eldatec.libs.remoteconfig;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;

import com.eldatec.libs.core.Logger;
import com.eldatec.libs.monitoring.Monitoring;
import com.eldatec.libs.monitoring.MonitoringEventSender;
import com.eldatec.libs.secnet.TFGSecureUrlConnection;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

/**
 * Implementation that gives us the ability to download the remote config file from an online
 * host server using a HTTP request.
 */
public class RemoteConfigOnlineSource implements RemoteConfigSource {

    private RemoteConfigSource.Listener listener;
    private Handler mainHandler;
    private Context context;
    private Map<String, String> additionalUrlParams;
    private boolean debug;
    private MonitoringEventSender monitor;

    RemoteConfigOnlineSource(Context context, @Nullable Map<String, String> additionalParams, boolean debug) {
        this.context = context;
        this.additionalUrlParams = additionalParams;
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.debug = debug;
        // Monitoring.getInstance is called here, so Monitoring must already be initialised;
        // RemoteConfig's constructor does that before forceUpdate ever creates this source.
        this.monitor = Monitoring.getInstance()
                .createSender("RemoteConfig.Download", "3.0.1", null);
    }

    /**
     * Performs the necessary download from the server.
     *
     * @param connection The URL connection to be downloaded from
     * @return The file read in the form of byte array
     * @throws IOException If a connection error occurs.
     */
    private byte[] downloadFile(final HttpURLConnection connection) throws IOException {

        // The header has to be set before getInputStream opens the connection, because
        // URLConnection rejects request properties once connected.
        connection.setRequestProperty("Authorization", RemoteConfigUrl.getAuthProperty(debug));

        final int fileLen = connection.getContentLength();
        // getContentLength returns -1 when the length is unknown, so the buffer then starts at
        // 8192 bytes; a known length such as 3000 sizes it exactly, and it grows as needed either
        // way.
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(fileLen > 0 ? fileLen : 8192);
        final BufferedOutputStream out = new BufferedOutputStream(byteArrayOutputStream);

        try {
            final byte data[] = new byte[1024];
            int count;
            final BufferedInputStream in = new BufferedInputStream(connection.getInputStream());
            // read returns -1 only at end of stream, so the loop copies every chunk of up to 1024
            // bytes until then.
            while ((count = in.read(data)) >= 0) {
                out.write(data, 0, count);
            }
            // Flushing pushes the last buffered bytes into the byte array before toByteArray reads
            // it below.
            out.flush();
        } finally {
            // disconnect runs even when reading throws, and the exception still propagates to the
            // Downloader's catch block.
            connection.disconnect();
        }

        return byteArrayOutputStream.toByteArray();
    }

    private void sendMonitoringDownloadEvent(final String eventType, final long duration,
                                             final int fileSize, final String paramName,
                                             final String paramValue) {

        // Each event carries the duration in milliseconds and the file size, plus one extra pair
        // chosen by the caller: either the status code or the error message.
        final Map<String, String> params = new HashMap<>();
        params.put("duration", Long.toString(duration));
        params.put("fileSize", Integer.toString(fileSize));
        params.put(paramName, paramValue);

        monitor.send(eventType, params);
    }

    @Override
    public void retrieve(final Listener givenListener) {
        // The listener will be always dispatched in the main thread.
        this.listener = new Listener() {
            @Override
            public void onError(final Exception e) {
                RemoteConfigOnlineSource.this.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        givenListener.onError(e);
                    }
                });
            }

            @Override
            public void onSuccess(final String result) {
                RemoteConfigOnlineSource.this.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        givenListener.onSuccess(result);
                    }
                });
            }
        };

        // A new thread is started per call, so retrieve returns immediately and the result arrives
        // later through the wrapped listener.
        new Downloader().start();
    }

    private class Downloader extends Thread {
        @Override
        public void run() {

            Logger.log(this, "Downloading remote config from server");

            // duration is only assigned after the download completes, so if an exception comes
            // earlier the Error event reports 0 ms and a size of -1.
            long duration = 0;
            try {
                final String url = RemoteConfigUrl.get(context,
                        RemoteConfigOnlineSource.this.additionalUrlParams,
                        RemoteConfigOnlineSource.this.debug);

                Logger.log(this, "Using URL: %s", url);

                final long start = System.currentTimeMillis();
                final URLConnection connection;

                // If we're debugging we use a plain connection instead of the secure one.
                if (debug) {
                    connection = new URL(url).openConnection();
                } else {
                    connection = TFGSecureUrlConnection.getSecureURLConnection(context, url);
                }

                connection.setConnectTimeout(10 * 1000);
                connection.setReadTimeout(30 * 1000);

                final byte[] data = downloadFile((HttpURLConnection) connection);
                // The status code only selects the monitoring label below; the body is passed to
                // the listener whatever the code is.
                final int statusCode = ((HttpURLConnection) connection).getResponseCode();

                duration = System.currentTimeMillis() - start;

                Logger.log(this, "Payload downloaded successfully");

                // new String(data) decodes the bytes with the platform default charset.
                listener.onSuccess(new String(data));

                // Codes 500 through 599 are recorded as Failed; any other code reaching this
                // point, such as 200, is recorded as Success.
                if (statusCode >= 500 && statusCode < 600) {
                    sendMonitoringDownloadEvent("Failed", duration, data.length, "statusCode", Integer.toString(statusCode));
                } else {
                    sendMonitoringDownloadEvent("Success", duration, data.length, "statusCode", Integer.toString(statusCode));
                }

            } catch (final Exception e) {

                Logger.warn(this, "Problems while fetching payload", e);
                // The wrapper posts this to the main thread, where RemoteConfig clears its running
                // flag and notifies its update listeners of the failure.
                listener.onError(e);

                sendMonitoringDownloadEvent("Error", duration, -1, "error", e.getMessage());
            }
        }
    }
}
