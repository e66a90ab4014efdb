package com.eldatec.libs.secnet.client;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Fluent builder. Every with* and verb method mutates and returns this same instance. Reusing one
 * request for several calls shares its state, including the method last set.
 */
public class HttpRequest {
  private static final String CHARSET = "UTF-8";
  String url;
  HttpMethod method;
  Map<String, String> queryParams;
  Map<String, String> headers;
  String encoding;
  String body;
  int connectTimeout;
  int readTimeout;
  boolean secureNetworkingEnabled;
  boolean handleResponseInBackground;
  private HttpClient httpClient = HttpClient.instance;
  Context context;

  HttpRequest(Context context) {
	  // Keeps only the application context, so a request queued on the pool holds no shorter-lived
	  // context. A null context throws here.
	  this.context = context.getApplicationContext();
	  // Sensible defaults.
    withMethod(HttpMethod.GET);
	  // Defaults are 30 s connect and read timeouts, secure networking on, callbacks on the main
	  // thread and UTF-8 bodies. There is no default url.
	  withConnectTimeout(30000);
	  withReadTimeout(30000);
	  withSecureNetworking(true);
	  withHandleResponseInBackground(false);
	  withEncoding(CHARSET);
  }

	/**
	 * Start creating a new request.
	 * @return The request for chaining.
	 */
  public static HttpRequest create(Context context) {
    return new HttpRequest(context);
  }

	/**
	 * Build the final URL using the url and query parameters.
	 * */
  public String buildUrl() {
    // With no parameters the url is returned exactly as set.
    if (queryParams == null || queryParams.isEmpty()) {
      return url;
    }
    boolean first = true;
    StringBuilder qp = new StringBuilder();
    for (Map.Entry<String, String> entry : queryParams.entrySet()) {
      qp.append(first ? '?' : '&').append(entry.getKey()).append('=').append(entry.getValue());
      first = false;
    }
    return url + qp.toString();
  }

	/**
	 * Execute the request syncronously.
	 * @return the response.
	 */
  @WorkerThread
  public HttpResponse delete() {
    // The verb methods set the method permanently and then run the request on the calling thread.
    return withMethod(HttpMethod.DELETE).execute();
  }

	/**
	 * Execute the request asynchronously.
	 * @param listener A listener for the response. The will be on the main thread unless
	 * {@link #withHandleResponseInBackground(boolean)} is set. Maybe null.
	 */
  public void deleteAsync(@Nullable ResponseListener listener) {
    withMethod(HttpMethod.DELETE).executeAsync(listener);
  }

	/**
	 * Execute the built request.
	 * @return The response from the server.
	 */
  @WorkerThread
  HttpResponse execute() {
    return httpClient.execute(context, this);
  }

	/**
	 * Execute the built request asynchronously.
	 * @param listener The listener for the completed request.
	 */
  void executeAsync(@Nullable ResponseListener listener) {
    httpClient.executeAsync(context, this, listener);
  }

	/**
	 * Execute the request syncronously.
	 * @return the response.
	 */
  @WorkerThread
  public HttpResponse get() {
    return withMethod(HttpMethod.GET).execute();
  }

	/**
	 * Execute the request asynchronously.
	 * @param listener The listener for the response.
	 */
  public void getAsync(@Nullable ResponseListener listener) {
    withMethod(HttpMethod.GET).executeAsync(listener);
  }

	/**
	 * Execute the request syncronously.
	 * @return the response.
	 */
  @WorkerThread
  public HttpResponse head() {
    return withMethod(HttpMethod.HEAD).execute();
  }

	/**
	 * Execute the request asynchronously.
	 * @param listener The listener for the response.
	 */
  public void headAsync(@Nullable ResponseListener listener) {
    withMethod(HttpMethod.HEAD).executeAsync(listener);
  }

	/**
	 * Execute the request syncronously.
	 * @return the response.
	 */
  @WorkerThread
  public HttpResponse options() {
    return withMethod(HttpMethod.OPTIONS).execute();
  }

	/**
	 * Execute the request asynchronously.
	 * @param listener The listener for the response.
	 */
  public void optionsAsync(@Nullable ResponseListener listener) {
    withMethod(HttpMethod.OPTIONS).executeAsync(listener);
  }

	/**
	 * Execute the request syncronously.
	 * @return the response.
	 */
  @WorkerThread
  public HttpResponse post() {
    return withMethod(HttpMethod.POST).execute();
  }

	/**
	 * Execute the request asynchronously.
	 * @param listener The listener for the response.
	 */
  public void postAsync(@Nullable ResponseListener listener) {
    withMethod(HttpMethod.POST).executeAsync(listener);
  }

	/**
	 * Execute the request syncronously.
	 * @return the response.
	 */
  @WorkerThread
  public HttpResponse put() {
    return withMethod(HttpMethod.PUT).execute();
  }

	/**
	 * Execute the request asynchronously.
	 * @param listener The listener for the response.
	 */
  public void putAsync(@Nullable ResponseListener listener) {
    withMethod(HttpMethod.PUT).executeAsync(listener);
  }

	/**
	 * Execute the request syncronously.
	 * @return the response.
	 */
  @WorkerThread
  public HttpResponse trace() {
    return withMethod(HttpMethod.TRACE).execute();
  }

	/**
	 * Execute the request asynchronously.
	 * @param listener The listener for the response.
	 */
  public void traceAsync(@Nullable ResponseListener listener) {
    withMethod(HttpMethod.TRACE).executeAsync(listener);
  }


	/**
	 * Set the authorization header using basic authentication.
	 * @param username The username for basic auth
	 * @param password The password for basic auth
	 */
  public HttpRequest withBasicAuth(String username, String password) {
    // Not URL-encoded, since Base64 '+', '/' and '=' would be mangled. Example: "user" and "pass"
    // give "Basic dXNlcjpwYXNz". The bytes use the platform default charset.
    withHeader("Authorization", "Basic " +
	    Base64.encodeToString(username.concat(":").concat(password).getBytes(), Base64.NO_WRAP), false);
    return this;
  }

	/**
	 * Set the text of the request body. You MUST set the content-type. There is no default.
	 */
  public HttpRequest withBody(String value) {
    this.body = value;
    return this;
  }

	/**
	 * Set the JSON for the request body. The content type is not set.
	 * @param value The JSON object to stringify.
	 */
  public HttpRequest withBody(JSONObject value) {
    this.body = value.toString();
    return this;
  }

	/**
	 * Set the connection timeout in milliseconds. The default is 30000.
	 * @param connectTimeout The timeout in milliseconds for connecting.
	 */
  public HttpRequest withConnectTimeout(int connectTimeout) {
    this.connectTimeout = connectTimeout;
    return this;
  }

	/**
	 * Set the content-type header. This is equivalent to a call to #withHeader("Content-Type", x, false);
	 * @param contentType The content type to set.
	 */
  public HttpRequest withContentType(String contentType) {
    // Not URL-encoded, so "application/json; charset=utf-8" keeps its '/', ';' and '='.
    return withHeader("Content-Type", contentType, false);
  }

	/**
	 * Set the encoding for the request charset. The default is UTF-8.
	 * @param encoding The text encoding to use for this request.
	 */
  public HttpRequest withEncoding(String encoding) {
    // Applies only to the request body. Query parameters and encoded headers always use UTF-8.
    this.encoding = encoding;
    return this;
  }

	/**
	 * Should we handle the response on the background thread or the main thread?
	 * The default is false. Set this to true if it is an expensive operation.
	 * @param handleResponseInBackground Should we run response callbacks on the background thread?
	 */
  public HttpRequest withHandleResponseInBackground(boolean handleResponseInBackground) {
    this.handleResponseInBackground = handleResponseInBackground;
    return this;
  }

	/**
	 * Set a header with URLEncoding of the value.
	 * @param header The header name.
	 * @param value The value for the header. URL encoded.
	 */
  public HttpRequest withHeader(String header, Object value) {
    // Encodes by default, so "a b" is sent as "a+b".
    return withHeader(header, value, true);
  }

	/**
	 * Set a header and optionally encode the value.
	 * @param header The header name.
	 * @param value The value for the header. URL encoded if encodeValue is true.
	 * @param encodeValue Should I encode the value?
	 */
  public HttpRequest withHeader(String header, Object value, boolean encodeValue) {
    // Created lazily. A repeated name replaces the earlier value. Names are case-sensitive, so
    // "content-type" and "Content-Type" are separate entries.
    if (headers == null) headers = new HashMap<>();
    try {
      // A null value becomes the text "null".
      String stringValue = String.valueOf(value);
      if (encodeValue) {
        stringValue = URLEncoder.encode(stringValue, CHARSET);
      }
      headers.put(header, stringValue);
    } catch (UnsupportedEncodingException e) {
	    /* I don't believe this will ever happen. */
      throw new IllegalArgumentException("Invalid header: " + header + "=" + value, e);
    }
    return this;
  }

	/**
	 * Set headers from a map. The values are URLEncoded.
	 * @param headers The headers to set.
	 */
  public HttpRequest withHeaders(Map<String, Object> headers) {
    for (Map.Entry<String, Object> entry : headers.entrySet()) {
      withHeader(entry.getKey(), entry.getValue());
    }
    return this;
  }

	/**
	 * Set headers from a map. The values may be encoded.
	 * @param headers The headers to set.
	 * @param encodeValues Should I encode the values?
	 */
  public HttpRequest withHeaders(Map<String, Object> headers, boolean encodeValues) {
    for (Map.Entry<String, Object> entry : headers.entrySet()) {
      withHeader(entry.getKey(), entry.getValue(), encodeValues);
    }
    return this;
  }

	/**
	 * Allow overriding the http client. If you don't invoke it, a thread pool of four threads is used.
	 * @param httpClient The http client to use.
	 */
  public HttpRequest withHttpClient(HttpClient httpClient) {
    // Affects only this request; the shared default client is left unchanged.
    this.httpClient = httpClient;
    return this;
  }

	/**
	 * Set the method for the request.
	 * @param method The method type.
	 */
  HttpRequest withMethod(HttpMethod method) {
    this.method = method;
    return this;
  }

	/**
	 * Set a query parameter for the request. The value is URL encoded.
	 * @param param The parameter name.
	 * @param value The value to set.
	 */
  public HttpRequest withQueryParam(String param, Object value) {
    // One value per name; a repeated name replaces the earlier value. A null value is sent as
    // "null".
    if (queryParams == null) queryParams = new HashMap<>();
    try {
      queryParams.put(param, URLEncoder.encode(String.valueOf(value), CHARSET));
    } catch (UnsupportedEncodingException e) {
      /* I don't believe this will ever happen. */
      throw new IllegalArgumentException("Invalid query param: " + param + "=" + value, e);
    }
    return this;
  }

	/**
	 * Set the read timeout in milliseconds. The default is 30000.
	 * @param readTimeout The timeout in milliseconds for reading.
	 */
  public HttpRequest withReadTimeout(int readTimeout) {
    this.readTimeout = readTimeout;
    return this;
  }

	/**
	 * Should the secure connection be used? The default is true.
	 * @param secureNetworking Should I use the secure connection?
	 */
  public HttpRequest withSecureNetworking(boolean secureNetworking) {
    // True opens the connection through TFGSecureUrlConnection; false uses a plain
    // URL.openConnection.
    this.secureNetworkingEnabled = secureNetworking;
    return this;
  }

	/**
	 * Set the url for the request.
	 * @param url The url for the request.
	 */
  public HttpRequest withUrl(String url) {
    this.url = url;
    return this;
  }

}
