/*
 * Decides whether monitoring is on for this install by downloading a percentage from a settings
 * URL and drawing a random number against it. The decision is then saved in the default
 * SharedPreferences. Until downloadConfig runs, isMonitoringEnable returns the last saved
 * decision, or false if none was saved. downloadConfig blocks on network I/O, which Android
 * rejects on the main thread. Any failure, from connecting to parsing the JSON, turns monitoring
 * off and saves that result.
 */
package com.eldatec.libs.monitoring;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.eldatec.libs.core.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Random;

import org.json.JSONObject;

public class MonitoringRemoteConfig {

  ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
  // Constants
  ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

  private static final String PROD_URL = "https://settings.example/prod/config";
  private static final String STAG_URL = "https://settings.example/stag/config";

  private static final String MONITORING_ENABLE_KEY = "rk3mor23jrk32o04_MONITORING_REMOTE_CONFIG_MONITORING_ENABLE";

  ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
  // Globals
  ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

  private final SharedPreferences mPreferences;
  /**
   * When true, the config is fetched from STAG_URL instead of PROD_URL.
   */
  private final boolean DEBUG;
  private final String bundleId;
  private boolean mMonitoringEnable;

  /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
  // Inizialization and Destruction
  /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

  MonitoringRemoteConfig(Context context, boolean debug){
    mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    // The saved decision is loaded at construction, so it holds before any download.
    mMonitoringEnable = readEnableKey();
    DEBUG = debug;
    bundleId = context.getPackageName();
  }

  /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
  // Private Services
  /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

  private byte[] downloadFile(HttpURLConnection connection) throws IOException {

    int downloadSize = connection.getContentLength();
    // getContentLength returns -1 when the server sends no length, so the buffer starts at 8192
    // bytes instead.
    ByteArrayOutputStream bytes = new ByteArrayOutputStream(downloadSize > 0 ? downloadSize : 8192);
    BufferedOutputStream outputStream = new BufferedOutputStream(bytes);
    try {
      byte[] data = new byte[1024];
      BufferedInputStream inputStream = new BufferedInputStream(connection.getInputStream());
      int read;

      // read returns -1 at the end of the stream, which ends the loop.
      while ((read = inputStream.read(data)) >= 0) {
        outputStream.write(data, 0, read);
      }

      // The flush moves bytes still held in the buffered stream into the byte array; without it,
      // the last part of the body could be missing from toByteArray.
      outputStream.flush();
    } finally {
      // The connection is dropped even when reading throws.
      connection.disconnect();
    }

    return bytes.toByteArray();
  }

  private boolean readEnableKey(){
    return mPreferences.getBoolean(MONITORING_ENABLE_KEY, false); // On failing, false.
  }

  private void saveEnableKey(){
    mPreferences.edit().putBoolean(MONITORING_ENABLE_KEY, mMonitoringEnable).apply();
  }

  /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
  // Package Services
  /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

  void downloadConfig(){

    Logger.log(this, "Downloading remote config from server");

      try {

        String url = PROD_URL;
        if (DEBUG) url = STAG_URL;
        Logger.log(this, "Using URL: %s", url);
        URL tfgUrl = new URL(url);
        HttpURLConnection connection = (HttpURLConnection) tfgUrl.openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(30000);

        byte[] data = downloadFile(connection);

        double percentage;
        // new String uses the platform default charset, which is UTF-8 on Android.
        JSONObject tfgJson = new JSONObject(new String(data));

        // A key equal to this app's package name overrides "global". If neither key exists,
        // getDouble throws and the catch turns monitoring off.
        if (bundleId != null && tfgJson.has(bundleId)) {
          percentage = tfgJson.getDouble(bundleId);
        } else {
          percentage = tfgJson.getDouble("global");
        }

        // Clamps the value to 0..100; for example, 150 becomes 100 and -5 becomes 0.
        percentage = Math.min(Math.max(percentage, 0), 100);
        double randomUnit = (new Random()).nextFloat();
        // For example, with percentage 25, a draw of 0.2 gives 20 < 25, so monitoring is on, while
        // 0.3 gives 30, so it is off. The draw is repeated on every download, so an install can
        // change state between runs.
        mMonitoringEnable = randomUnit * 100f < percentage;

        Logger.log(this, "Monitoring remote config downloaded successfully");

      } catch (Exception e) {
        mMonitoringEnable = false;
        Logger.warn(this, "Failed to parse config: %s. Disabling monitoring for safety.", e.getMessage() != null ? e.getMessage() : "");

      } finally {
        // Runs on both success and failure, so the saved value always matches mMonitoringEnable
        // after a download attempt.
        saveEnableKey();
      }
  }

  boolean isMonitoringEnable(){
    return mMonitoringEnable;
  }

}
