/*
 * Sends one HttpRequest over an HttpURLConnection and turns the outcome into an HttpResponse. It
 * opens a secure or plain connection, sets the method, headers and timeouts, writes any body, then
 * reads the status, message, body and headers. A failure while opening or writing returns a
 * client-failure response at once, with status 0. A failure while reading still yields a
 * client-failure response, filled with whatever status, headers and error body can be fetched.
 * executeAsync runs execute on a fixed thread pool and passes the result to the listener, either
 * on that pool thread or on the main thread.
 */
package com.eldatec.libs.secnet.client;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;

import com.eldatec.libs.core.Logger;
import com.eldatec.libs.secnet.TFGSecureUrlConnection;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * An HTTP client that runs requests on a fixed thread pool.
 */
public class HttpClient {
  /**
   * Shared client with four pool threads, which HttpRequest uses unless withHttpClient replaces
   * it.
   */
  static final HttpClient instance = new HttpClient(4);

  private ExecutorService executorService;
  private Handler mainThreadHandler;

  public HttpClient(int poolSize) {
    this.executorService = Executors.newFixedThreadPool(poolSize);
	  // Bound to the main looper so that listeners can be called on the UI thread.
	  this.mainThreadHandler = new Handler(Looper.getMainLooper());
  }

  @WorkerThread
  HttpResponse execute(Context context, HttpRequest request) {
	  HttpResponse httpResponse;
    String url = request.buildUrl();
    Logger.log(this, "Invoking: " + url);
	  HttpURLConnection connection;

	  try {
		  if (request.secureNetworkingEnabled) {
			  connection = (HttpURLConnection) TFGSecureUrlConnection.getSecureURLConnection(context, url);
		  } else {
			  URL urlObject = new URL(url);
			  connection = (HttpURLConnection) urlObject.openConnection();
		  }
		  // An unknown method name throws here and becomes a status-0 client failure.
		  connection.setRequestMethod(request.method.toString());
	  } catch (Exception e) {
		  Logger.warn(this, "Unable to open connection", e);
		  return HttpResponse.forClientFailure(e);
	  }

	  //set headers
    if (request.headers != null) {
	    for (Map.Entry<String, String> param : request.headers.entrySet()) {
		    // Headers must be set before getOutputStream or getResponseCode, because those calls
		    // connect.
		    connection.setRequestProperty(param.getKey(), param.getValue());
	    }
    }

    // configure it
    connection.setDoInput(true);
	  connection.setConnectTimeout(request.connectTimeout);
	  connection.setReadTimeout(request.readTimeout);

	  // write body
    if (request.body != null) {
	    // Must come before getOutputStream, or that call throws.
	    connection.setDoOutput(true);
	    Writer w = null;
	    try {
		    w = new OutputStreamWriter(connection.getOutputStream(), request.encoding);
		    w.write(request.body);
		    w.flush();
	    } catch (Exception e) {
		    Logger.warn(this, "Unable to output data", e);
		    try {
			    connection.disconnect();
		    } catch (Exception ignore) {
		    }
		    return HttpResponse.forClientFailure(e);
	    } finally {
		    if (w != null) {
			    try {
				    w.close();
			    } catch (Exception ignore) {
			    }
		    }
	    }
    }

	  //read response
	  try {
		  httpResponse = new HttpResponse();
		  // getResponseCode sends the request if it has not been sent yet.
		  httpResponse.statusCode = connection.getResponseCode();
		  httpResponse.statusMessage = connection.getResponseMessage();
		  httpResponse.body = readStream(connection.getInputStream());
		  httpResponse.headers = connection.getHeaderFields();
		  Logger.log(this, "Response: %d %s", httpResponse.getStatusCode(), httpResponse.getStatusMessage());
	  } catch (Exception e) {
		  // For example, a 404 makes getInputStream throw, so the response gets the status message
		  // "Client failure: ..." from here, status 404 read again below, and the error stream as
		  // its body.
		  httpResponse = HttpResponse.forClientFailure(e);
		  httpResponse.headers = connection.getHeaderFields();

		  try {
			  httpResponse.statusCode = connection.getResponseCode();
		  } catch (Exception ignore) {
		  }

		  try {
			  httpResponse.body = connection.getErrorStream() == null ? null : readStream(connection.getErrorStream());
		  } catch (Exception ignore) {
		  }

		  Logger.warn(this, "Response error: " + httpResponse.getStatusCode() + " " + httpResponse.getStatusMessage(), e);
	  }

	  return httpResponse;
  }

  private String readStream(InputStream is) throws IOException {
    StringBuilder sb = new StringBuilder();
    // Decodes with the platform default charset, not request.encoding.
    Reader r = new InputStreamReader(is);
    char[] buffer = new char[1024];
    int read;
    // read returns -1 at end of stream, which ends the loop.
    while ((read = r.read(buffer)) > 0) {
      sb.append(buffer, 0, read);
    }

    try { r.close(); } catch (IOException ignore) {}

    return sb.toString();
  }

  void executeAsync(final Context context, final HttpRequest request) {
	  executeAsync(context, request, null);
  }

  void executeAsync(final Context context, final HttpRequest request, @Nullable final ResponseListener listener) {
    executorService.submit(new Runnable() {
      @Override
      public void run() {
        final HttpResponse response = execute(context, request);
	      if (listener != null) {
		      // When true, the listener runs on the pool thread that did the request.
		      if (request.handleResponseInBackground) {
			      listener.onResult(response);
		      } else {
			      mainThreadHandler.post(new Runnable() {
			      @Override
			      public void run() {
				      listener.onResult(response);
			      }
		      });
		      }
	      }
      }
    });
  }
}
