/*
 * Turns each tagged event into one JSON-formatted text line and stores it through
 * MonitoringDatabase for later upload. send checks two switches, a local flag and an injected
 * callback. It then merges the caller's params with this sender's fixed context params and hands
 * the rest of the work to the shared executor. The queued task builds the line by hand from
 * device, app and network attributes, appends the merged params as an attrs object, and ends it
 * with a newline, which is what separates events in the stored blob. Failures inside the task are
 * logged and dropped, and the caller gets no result.
 */
package com.eldatec.libs.monitoring;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.support.annotation.NonNull;
import android.telephony.TelephonyManager;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.eldatec.libs.core.DeviceInfoRetriever;
import com.eldatec.libs.core.Logger;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import org.json.JSONObject;

public class MonitoringEventSender {

  /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
  // Resources and DI
  /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

  private final Context mContext;
  /**
   * Becomes the prefix of every stored event name, as contextName.eventName.
   */
  private final String mContextName;   // Name of the library
  /**
   * Copied into every event's attrs after the caller's params, so on a shared key the context
   * value wins.
   */
  private final Map<String, String> mContextParams;   // Extra params (dictionary)
  /**
   * Replaced by "N/A" when null, so ctxv always has a quoted value.
   */
  private final String mContextVersion;  // Internal version of the library
  /**
   * Building and storing the event run on this executor, so send returns before the event is
   * written.
   */
  private final ExecutorService mGeneralQueue;
  private final MonitoringDatabase mDatabase;
  private final CheckEnableCallback mCheckEnableCallback; // Callback to check if monitoring is enable by config

  /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
  // Internals
  /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

  private boolean mEnable; // Own disabling variable
  /**
   * Static, so one successful lookup serves every sender in the process. It stays null after a
   * failed lookup, so the lookup is tried again on the next event.
   */
  private static String mAdvertisingId; // Cache della advertising id per ottimizzare

  /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
  // Constructor and destructor
  /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

  MonitoringEventSender(@NonNull String contextName, Map<String, String> contextParams,
                        String contextVersion, @NonNull ExecutorService queue, @NonNull Context context,
                        @NonNull MonitoringDatabase database, @NonNull CheckEnableCallback checkEnableCallback){

    mContext = context;
    mContextName = contextName;
    mContextParams = (contextParams == null) ? new HashMap<String, String>() : contextParams;
    mContextVersion = (contextVersion == null) ? "N/A" : contextVersion;

    mDatabase = database;
    mGeneralQueue = queue;
    mCheckEnableCallback = checkEnableCallback;

    mEnable = true; // By default, it's enable
  }

  /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
  // Private Services
  /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

  private boolean checkWifiOnAndConnected() {
    // The application context is used for WIFI_SERVICE.
    WifiManager wifiMgr = (WifiManager) mContext.getApplicationContext()
        .getSystemService(Context.WIFI_SERVICE);

    if (wifiMgr.isWifiEnabled()) { // Wi-Fi adapter is ON

      WifiInfo wifiInfo = wifiMgr.getConnectionInfo();

      // An adapter that is on but not associated with a network reports id -1, which counts as not
      // connected.
      return wifiInfo != null && wifiInfo.getNetworkId() != -1;

    } else {
      return false; // Wi-Fi adapter is OFF
    }
  }

  /**
   * Escapes a string for use inside a JSON string literal. The builder starts at twice the input
   * length because each escaped character becomes two. For example, a quote becomes
   * backslash-quote and a tab becomes backslash-t.
   */
  private String escapedString(String string){

    StringBuilder builder = new StringBuilder(string.length() * 2);

    for (int i = 0; i < string.length(); i++) {
      char c = string.charAt(i);
      switch (c) {
        case '"':
          builder.append("\\\"");
          break;
        case '\\':
          builder.append("\\\\");
          break;
        case '\b':
          builder.append("\\b");
          break;
        case '\f':
          builder.append("\\f");
          break;
        case '\n':
          builder.append("\\n");
          break;
        case '\r':
          builder.append("\\r");
          break;
        case '\t':
          builder.append("\\t");
          break;
        default:
          if (c < ' ') {
            builder.append(String.format("\\u%04x", (int) c));
          } else {
            builder.append(c);
          }
      }
    }

    return builder.toString();
  }

  private String formatAttributeWithName(String key, String value){
    return formatAttributeWithName(key, value, false);
  }

  /**
   * Yields "key":"value", prefixed with a comma unless isFirst, and writes a bare null for a null
   * value. The value is inserted as given, so any escaping must already be done. For example,
   * ("n", "lib.open", true) gives "n":"lib.open" and ("adid", null) gives ,"adid":null.
   */
  private String formatAttributeWithName(String key, String value, boolean isFirst){
    String formatted = "";

    if (!isFirst){
      formatted += ",";
    }

    String formatKey = String.format("\"%s\"", key);
    String formatValue = (value != null) ? String.format("\"%s\"", value) : "null";
    formatted += String.format("%s:%s", formatKey, formatValue);

    return formatted;
  }

  /**
   * getAdvertisingIdInfo blocks and is refused on the main thread; here it is reached only from
   * the queued task in send.
   */
  private String getAdvertisingId(){
    if (mAdvertisingId == null){
      try {
        mAdvertisingId = AdvertisingIdClient.getAdvertisingIdInfo(mContext).getId();
      } catch (Exception e){
        Logger.log(this, "Could not get advertising id: %s", e.getMessage() != null ? e.getMessage() : "");
      }
    }

    return mAdvertisingId;
  }

  private String getNetworkType() {

    // Check if the device is connected to WiFi
    if(this.checkWifiOnAndConnected()) return "Wifi"; // WiFi

    TelephonyManager teleManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
    // Any network type not listed below, including newer ones, falls through to "Unknown".
    switch (teleManager.getNetworkType()) {
      // 2G
      case TelephonyManager.NETWORK_TYPE_EDGE:
      case TelephonyManager.NETWORK_TYPE_GPRS:
      case TelephonyManager.NETWORK_TYPE_CDMA:
      case TelephonyManager.NETWORK_TYPE_1xRTT:
      case TelephonyManager.NETWORK_TYPE_IDEN:
        return "2G";
      // 3G
      case TelephonyManager.NETWORK_TYPE_UMTS:
      case TelephonyManager.NETWORK_TYPE_HSDPA:
      case TelephonyManager.NETWORK_TYPE_HSPA:
      case TelephonyManager.NETWORK_TYPE_HSPAP:
      case TelephonyManager.NETWORK_TYPE_HSUPA:
      case TelephonyManager.NETWORK_TYPE_EVDO_0:
      case TelephonyManager.NETWORK_TYPE_EVDO_A:
      case TelephonyManager.NETWORK_TYPE_EVDO_B:
      case TelephonyManager.NETWORK_TYPE_EHRPD:
        return "3G";
      // 4G
      case TelephonyManager.NETWORK_TYPE_LTE:
        return "4G";
      case TelephonyManager.NETWORK_TYPE_UNKNOWN:
      default:
        return "Unknown";
    }
  }


  /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
  // Package Services
  /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

  public boolean isEnable(){
    // Both switches must be true; the callback is consulted again on every send, so a config
    // change takes effect for the next event.
    return mEnable && mCheckEnableCallback.check();
  }

  public void send(final String eventName){
    send(eventName, null);
  }

  public void send(final String eventName, final Map<String, String> eventParams){

    if (!isEnable()) {
      Logger.log(this, "Ignoring event: %s (monitoring is disabled)", eventName);
      return;
    }

    Logger.log(this, "event: %s", eventName);

    // For example, context "lib" and event "open" give "lib.open"; a null eventName gives
    // "lib.null" here but is skipped later in the task.
    final String formattedEventName = String.format("%s.%s", mContextName, eventName);

    // Logica del parameter map
    Map<String, String> paramsMap;
    if (eventParams != null) {
      // Copying the caller's map means later changes to it do not reach the queued task.
      paramsMap = new HashMap<>(eventParams);

    } else {
      paramsMap = new HashMap<>();

    }

    // For example, event params {screen=home} with context params {screen=main} give screen=main.
    paramsMap.putAll(mContextParams);
    final Map<String, String> formattedParams = paramsMap;

    mGeneralQueue.execute(new Runnable() {
      @Override public void run() {
        try {

          // The name check runs inside the task, so an empty name is still queued and then only
          // warned about.
          if (eventName == null || eventName.length() == 0){
            Logger.warn(this, "Event tagged without a name. Skipping.");
            return;
          }

          StringBuilder builder = new StringBuilder();
          builder.append("{");
          builder.append(formatAttributeWithName("n", escapedString(formattedEventName),true)); // EVENTO NOME
          builder.append(formatAttributeWithName("lv", "android_1.0.2")); // VERSIONE DELLA LIBRERIA
          builder.append(formatAttributeWithName("au", mContext.getPackageName())); // APPLICATION ID
          builder.append(formatAttributeWithName("dp", "android")); // OS
          builder.append(formatAttributeWithName("dc", DeviceInfoRetriever.getRegionCode())); // CODICE REGIONE (es. sottoforma di IT)
          builder.append(formatAttributeWithName("dov", DeviceInfoRetriever.getSystemVersion())); // VERSIONE OS
          builder.append(formatAttributeWithName("dll", DeviceInfoRetriever.getLanguageCode())); // LINGUA
          builder.append(formatAttributeWithName("dlc", DeviceInfoRetriever.getRegionCode())); // CODICE REGIONE
          builder.append(formatAttributeWithName("av", DeviceInfoRetriever.getAppVersionName(mContext))); // APP USER VERSION (version name)
          builder.append(formatAttributeWithName("ct", Long.toString(System.currentTimeMillis()))); // TIMESTAMP DI CREAZIONE DELL'EVENT
          builder.append(formatAttributeWithName("ctxv", mContextVersion)); // VERSIONE LIBRERIA
          builder.append(formatAttributeWithName("adid", getAdvertisingId())); // ADVERTISING ID
          builder.append(formatAttributeWithName("dmo", DeviceInfoRetriever.getDeviceModel())); // MODELLO DEL DEVICE
          builder.append(formatAttributeWithName("netw", getNetworkType())); // TIPO DI CONNESSIONE

          // Add parameters if exist
          if (eventParams != null || !mContextParams.isEmpty()){
            builder.append(String.format(",\"%s\":", "attrs"));
            // JSONObject does its own escaping of the keys and values of the params.
            builder.append(new JSONObject(formattedParams).toString());
          }

          // The newline ends the event's line; the uploader splits the stored blob on it.
          builder.append("}\n");
          // false here means the row insert returned -1.
          final boolean result = mDatabase.addEventWithBlobString(builder.toString());
          Logger.log(this, result ? "Tagged event: %s" : "Failed to tag event: %s", eventName);

        } catch (Exception e){
          Logger.log(this, "Failed to create event: %s <> Exception: %s", formattedEventName, e.getMessage() != null ? e.getMessage() : "");
        }
      }
    });
  }

  /**
   * Turns off this sender only; isEnable also needs the callback to agree.
   */
  public void setEnable(boolean enable){ // Allow for manually disabling a specific event sender
    mEnable = enable;
  }
  
  /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
  // Private Classes
  /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
  
  interface CheckEnableCallback {
    /**
     * Called on the thread that calls send, once for each event.
     */
    boolean check();
  }
  
}
