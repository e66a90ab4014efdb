package com.eldatec.libs.secnet.client;

import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.eldatec.libs.core.Logger;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Filled in by HttpClient. Headers and body may be null.
 */
public class HttpResponse {
  int statusCode;
  String statusMessage;
  Map<String, List<String>> headers;
  String body;

  /**
   * Status 0 marks a failure with no HTTP status. Headers and body start null, and HttpClient may
   * fill them in afterwards.
   */
  public static HttpResponse forClientFailure(Throwable t) {
    HttpResponse response = new HttpResponse();
    response.statusCode = 0;
    response.statusMessage = "Client failure: " + t.getMessage();
    return response;
  }

  /**
   * Simple getter for the body.
   * @return the body of the response. Maybe null.
   */
  public String getBody() {
    return body;
  }

  /**
   * Inflate the JSON body. If the body cannot be parsed into JSON,
   * null is returned. You should check the status code rather than
   * check for nullness.
   * @return the body as a JSON object. Maybe null.
   */
  @Nullable
  public JSONObject getBodyAsJson() {
    JSONObject json = null;
    // A null or empty body returns null without logging. Malformed text or a JSON array logs a
    // warning and returns null.
    if (!TextUtils.isEmpty(body)) {
      try { json = new JSONObject(body); }
      catch (JSONException e) { Logger.warn(this, "Couldn't parse body", e);}
    }

    return json;
  }

  /**
   * Simple getter for the headers. This will return an unmodifiable map.
   * @return The map of headers.
   */
  public Map<String, List<String>> getHeaders() {
    // Never returns null. Missing headers give an empty map.
    return headers == null ? Collections.<String, List<String>>emptyMap() : Collections.unmodifiableMap(headers);
  }

  /**
   * Simple getter for the status code.
   * @return The status code.
   */
  public int getStatusCode() {
    return statusCode;
  }

  /**
   * Simple getter for the status message.
   * @return The status message.
   */
  public String getStatusMessage() {
    return statusMessage;
  }

  /**
   * A simple debug description. It does not include the headers
   * or the body.
   * @return A debug description.
   */
  @Override
  public String toString() {
    return "HttpResponse[code=" + statusCode + ", message='" + statusMessage + "']";
  }

}
