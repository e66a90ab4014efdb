/*
 * Queues REST calls on a background thread pool, can sign them with OAuth 1.0a tokens, verifies
 * signed replies, and reports each outcome to a ResponseListener. The public verb methods go
 * through buildTask, which for GETs may answer from in-memory cache bookkeeping instead of the
 * network. They then go through enqueueTask, which drops work while the device is offline. Request
 * and access tokens are kept in fields and also, encrypted and Base64-encoded, in private shared
 * preferences; sendRequest restores or fetches them under the instance monitor, and a 401 clears
 * both. onAppOpen must run before the first request so that an executor exists.
 */
package org.cocos2dx.cpp.oauth;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.http.HttpResponseCache;
import android.os.Build;
import android.support.annotation.NonNull;
import android.util.Base64;
import android.util.Log;

import com.eldatec.libs.billing.utils.CryptoHelper;

import java.io.UnsupportedEncodingException;
import java.net.CacheResponse;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.ShortBufferException;

import org.scribe.builder.ServiceBuilder;
import org.scribe.builder.api.DefaultApi10a;
import org.scribe.model.OAuthConstants;
import org.scribe.model.OAuthRequest;
import org.scribe.model.Request;
import org.scribe.model.Response;
import org.scribe.model.Token;
import org.scribe.model.Verb;
import org.scribe.model.Verifier;
import org.scribe.oauth.OAuthService;
import org.scribe.oauth.ResponseValidator;
import org.scribe.services.SignatureService;

@SuppressLint("DefaultLocale")
public class OAuthRequestManager {

    /**
     * DISABLE sends requests unsigned. ENABLE makes sure both tokens exist, signs with the access
     * token and verifies successful replies. ENABLE_NO_TOKEN signs with the library's empty token
     * and skips both token setup and reply verification.
     */
    public enum OAuthMode {
        DISABLE,
        ENABLE,
        ENABLE_NO_TOKEN
    }

    // region Private Constants

    private static final int HTTP_CODE_UNAUTHORIZED = 401;
    /**
     * Preference keys for the encrypted token strings and their plain expiry longs; clearing
     * writes empty strings and 0 instead of removing the keys.
     */
    private static final String KEY_ACCESS_SECRET = "as";
    private static final String KEY_ACCESS_TOKEN = "at";
    private static final String KEY_ACCESS_EXPIRE = "ae";
    private static final String KEY_REQUEST_SECRET = "rs";
    private static final String KEY_REQUEST_TOKEN = "rt";
    private static final String KEY_REQUEST_EXPIRE = "re";
    /**
     * Sent with the request-token call and carries currentUserId.
     */
    private static final String PARAM_USER_ID = "userId";
    private static final String SHARED_PREFS_NAME = "oauth";

    // endregion

    private static class CacheGroupParams {
        /**
         * Epoch milliseconds after which a GET for this group must resend; 0 or less means no time
         * limit. Each successful GET sets it to now plus maxAgeMili, so maxAgeMili 60000 at time T
         * gives T+60000.
         */
        public long validUntilTime = -1;
        /**
         * A successful GET sets this to false; a successful non-GET or setLocalCacheInvalid sets
         * it to true. While it is true, the next GET for the group goes to the network.
         */
        public boolean dirty = true;
    }

    // region Members

    private Cipher decryptor;
    private Cipher encryptor;
    private Context context;
    /**
     * Null until onAppOpen; enqueueTask replaces it after a rejection.
     */
    private ExecutorService threadExecutor;
    private String currentUserId;
    private SharedPreferences sharedPrefs;
    private ConnectivityManager connectivityManager;
    /**
     * In-memory tokens that sendRequest reads and replaces under this instance's monitor; a 401
     * reply resets them.
     */
    private Token accessToken;
    private Token requestToken;
    private OAuthService oauthService;
    private String userAgent;
    private OAuthConfig config;
    /**
     * Cache bookkeeping keyed by caller-supplied tag objects through equals and hashCode; only
     * timing and dirtiness are kept, never response bodies.
     */
    private Map<Object, CacheGroupParams> cacheGroupParamsMap = Collections.synchronizedMap(new HashMap<Object, CacheGroupParams>());
    /**
     * Endpoints that recently completed with the expected code, oldest first. A GET whose endpoint
     * is absent from this list always resends.
     */
    private List<String> endpointsUsed = Collections.synchronizedList(new ArrayList<String>());

    // endregion

    // region Constructor

    public OAuthRequestManager(Context context, OAuthConfig config) {
        if (context == null) {
            throw new IllegalArgumentException("Context cannot be null!");
        }

        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        sharedPrefs = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        encryptor = CryptoHelper.getEncryptor(context);
        decryptor = CryptoHelper.getDecryptor(context);
        // PushApi derives the token endpoints from the base URL; the key and secret are used for
        // signing requests and verifying replies.
        oauthService = new ServiceBuilder(context)
                .provider(new PushApi(config.getBaseUrl()))
                .apiKey(config.getKey())
                .apiSecret(config.getSecret())
                .build();
        userAgent = createCustomUserAgent(context);
        this.config = config;
        this.context = context;
    }

    /**
     * Joins the platform http.agent property and an app tag carrying the package version name,
     * separated by a space; if the package lookup fails, the app tag stays empty.
     */
    private static String createCustomUserAgent(Context context) {
        String custom = "";
        String org = "";
        try {
            org = System.getProperty("http.agent");
            custom = "ColorfyAndroid_v" + context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception ignored) {
        }
        return org + " " + custom;
    }

    /**
     * Builds the onFailed description, for example "Corrupted: OK - {...}" for a reply that failed
     * verification, or "404: Not Found - {...}" otherwise.
     */
    private static String formatResponseFailedDescription(Response response) {
        // Do a flat format of the response
        return response.wasCorrupted() ?
            String.format(
                Locale.US,
                "Corrupted: %s - %s",
                response.getMessage(),
                response.getBody()
            ) :
            String.format(
                Locale.US,
                "%d: %s - %s",
                response.getCode(),
                response.getMessage(),
                response.getBody()
            );
    }

    // endregion

    // region Public Methods

    public void delete(String endpoint, OAuthMode oauthMode, int expectedResponseCode, ResponseListener listener, Object... cacheTags) {
        // Write verbs pass -1 for maxAge because only GET updates validUntilTime; this overload
        // sends DELETE with no body.
        enqueueTask(buildTask(endpoint, null, Verb.DELETE, oauthMode, -1, expectedResponseCode, listener, cacheTags));
    }

    public void delete(String endpoint, RequestData data, OAuthMode oauthMode, int expectedResponseCode, ResponseListener listener, Object... cacheTags) {
        enqueueTask(buildTask(endpoint, data, Verb.DELETE, oauthMode, -1, expectedResponseCode, listener, cacheTags));
    }

    /**
     * Takes a single tag, which becomes a one-element array; GET is the only verb that consults
     * the cache and so the only one that can skip the network.
     */
    public void get(String endpoint, OAuthMode oauthMode, long maxAgeMili, int expectedResponseCode, ResponseListener listener, Object cacheTag) {
        enqueueTask(buildTask(endpoint, null, Verb.GET, oauthMode, maxAgeMili, expectedResponseCode, listener, cacheTag));
    }

    public void post(String endpoint, RequestData data, OAuthMode oauthMode, int expectedResponseCode, ResponseListener listener, Object... cacheTags) {
        enqueueTask(buildTask(endpoint, data, Verb.POST, oauthMode, -1, expectedResponseCode, listener, cacheTags));
    }

    public void put(String endpoint, RequestData data, OAuthMode oauthMode, int expectedResponseCode, ResponseListener listener, Object... cacheTags) {
        enqueueTask(buildTask(endpoint, data, Verb.PUT, oauthMode, -1, expectedResponseCode, listener, cacheTags));
    }

    /**
     * OPTIONS takes maxAgeMili and tags, but it is not GET, so it always sends and on success
     * marks its tags dirty.
     */
    public void options(String endpoint, OAuthMode oauthMode, long maxAgeMili, int expectedResponseCode, ResponseListener listener, Object... cacheTags) {
        enqueueTask(buildTask(endpoint, null, Verb.OPTIONS, oauthMode, maxAgeMili, expectedResponseCode, listener, cacheTags));
    }

    /**
     * Shutdown lets running tasks finish. A later request hits RejectedExecutionException and
     * enqueueTask builds a new executor, so this does not stop requests for good.
     */
    public void onAppClose() {
        if (threadExecutor != null) {
            threadExecutor.shutdown();
        }
    }

    /**
     * Creates the executor if it is missing or shut down. It must run before the first request:
     * with a null executor, enqueueTask only logs the resulting exception and drops the task.
     */
    public void onAppOpen() {
        setupThreadExecutor();
    }

    /**
     * Marks existing groups dirty so the next GET whose first tag matches will resend. Unknown
     * tags are ignored, since a group is created only after a successful request.
     */
    void setLocalCacheInvalid(Object... cacheTags) {
        if (cacheTags != null) {
            for (Object tag : cacheTags) {
                CacheGroupParams cacheParams = cacheGroupParamsMap.get(tag);
                if (cacheParams != null) {
                    cacheParams.dirty = true;
                }
            }
        }
    }

    // endregion

    // region Private Methods

    private Runnable buildTask(String endpoint, RequestData data, Verb verb, OAuthMode oauthMode, long maxAgeMili, int expectedResponseCode, ResponseListener listener, Object... cacheTags) {
        boolean shouldSendNewRequest = true;
        // Only a GET with at least one tag can skip the network; every other verb always sends.
        if (verb == Verb.GET) {
            if (cacheTags != null && cacheTags.length >= 1) {
                // Just send request if we don't have local cache registered for this (first)
                // cache tag, or if it is not valid (not within date and no dirty),
                // or already used this getter
                CacheGroupParams cacheParams = cacheGroupParamsMap.get(cacheTags[0]);
                // Worked case: the tag is registered, dirty is false, validUntilTime is T+60000
                // with now earlier, and the endpoint is in endpointsUsed. The result is false, so
                // the listener only gets onNoNeedToSendNewRequest. If any one of these conditions
                // changes, the request is sent.
                if (cacheParams != null) {
                    shouldSendNewRequest = cacheParams.dirty
                            || (cacheParams.validUntilTime > 0
                                && cacheParams.validUntilTime < new Date().getTime())
                            || !endpointsUsed.contains(endpoint);
                }
            }
        }

        // The decision is made at enqueue time, not when the task runs. A write that is enqueued
        // but not yet finished has not marked the group dirty.
        return shouldSendNewRequest
                ? buildSendRequestTask(endpoint, data, verb, oauthMode, maxAgeMili, expectedResponseCode, listener, cacheTags)
                : buildUseLocalCacheTask(listener);
    }

    private Runnable buildSendRequestTask(final String endpoint, final RequestData data, final Verb verb, final OAuthMode oauthMode, final long maxAgeMili, final int expectedResponseCode, final ResponseListener listener, final Object... cacheTags) {
        return new Runnable() {
            @Override
            public void run() {
                try {
                    // Runs on a worker thread. The URL is a plain concatenation: base b and
                    // endpoint /items give b/items.
                    Response response = sendRequest(data, config.getBaseUrl() + endpoint, verb, oauthMode);
                    if (listener == null) {
                        // Returning here also skips the cache bookkeeping, so a request without a
                        // listener never updates tags or endpointsUsed.
                        return;
                    }

                    // Success needs isSuccessful, no corrupted mark from verification, and exactly
                    // the caller's expected code. For example, expecting 201 and getting 200 leads
                    // to onFailed.
                    if (response.isSuccessful() && !response.wasCorrupted() && response.getCode() == expectedResponseCode) {
                        try {
                            if (cacheTags != null) {
                                for (Object o : cacheTags) {
                                    CacheGroupParams cacheParams = cacheGroupParamsMap.get(o);
                                    if (cacheParams == null) {
                                        cacheParams = new CacheGroupParams();
                                        cacheGroupParamsMap.put(o, cacheParams);
                                    }
                                    // A successful GET refreshes the group's window; any other
                                    // verb marks the group dirty so the next GET for it resends.
                                    if (verb == Verb.GET) {
                                        cacheParams.dirty = false;
                                        cacheParams.validUntilTime = new Date().getTime() + maxAgeMili;
                                    } else {
                                        cacheParams.dirty = true;
                                    }

                                    // The size is checked before adding, so the list holds at most
                                    // 31 entries and the oldest is dropped first; the endpoint is
                                    // appended once per tag.
                                    if (endpointsUsed.size() > 30) {
                                        endpointsUsed.remove(0);
                                    }
                                    endpointsUsed.add(endpoint);
                                }
                            }
                        } catch (Exception e) {
                            Log.d("Push", "task", e);
                        }

                        // Listener exceptions are caught here, so they never reach the outer catch
                        // and never trigger onException as well.
                        try {
                            listener.onResponse(response.getBody());
                        } catch (Exception e) {
                            Log.d("Push", "task", e);
                        }
                    } else {
                        try {
                            listener.onFailed(response.getCode(), formatResponseFailedDescription(response), response.getBody());
                        } catch (Exception e) {
                            Log.d("Push", "task", e);
                        }
                    }
                } catch (Exception e) {
                    // Exceptions from token handling, signing, sending or verification land here;
                    // the listener then gets onException instead of onFailed.
                    Log.d("Push", "task", e);
                    if (listener != null) {
                        try {
                            listener.onException(e);
                        } catch (Exception ee) {
                            Log.d("Push", "task", e);
                        }
                    }
                }
            }
        };
    }

    /**
     * Runs on the executor like a real request, so this callback also arrives on a worker thread.
     */
    private Runnable buildUseLocalCacheTask(final ResponseListener listener) {
        return new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onNoNeedToSendNewRequest();
                }
            }
        };
    }

    /**
     * Uses the same monitor as the token block in sendRequest. The empty strings and 0 are what
     * restoreAccessToken reads as no token, and commit writes them before returning.
     */
    private void clearAccessToken() {
        synchronized (this) {
            accessToken = null;
            sharedPrefs.edit()
                    .putString(KEY_ACCESS_TOKEN, "")
                    .putString(KEY_ACCESS_SECRET, "")
                    .putLong(KEY_ACCESS_EXPIRE, 0L)
                    .commit();
        }
    }

    /**
     * Same pattern as clearAccessToken, for the request-token keys.
     */
    private void clearRequestToken() {
        synchronized (this) {
            requestToken = null;
            sharedPrefs.edit()
                    .putString(KEY_REQUEST_TOKEN, "")
                    .putString(KEY_REQUEST_SECRET, "")
                    .putLong(KEY_REQUEST_EXPIRE, 0L)
                    .commit();
        }
    }

    /**
     * Reverses encryptAndEncodeBase64: trims, Base64-decodes, decrypts in one doFinal and reads
     * the result as UTF-8. Malformed data throws, and sendRequest logs that and treats it as no
     * stored token.
     */
    private String decodeBase64AndDecrypt(String encryptedStr) throws ShortBufferException, IllegalBlockSizeException, BadPaddingException, UnsupportedEncodingException {
        byte[] encryptedBytes = Base64.decode(encryptedStr.trim(), Base64.DEFAULT);
        byte[] decryptedStrBytes = decryptor.doFinal(encryptedBytes, 0, encryptedBytes.length);
        return new String(decryptedStrBytes, "UTF-8");
    }

    /**
     * The plain text is trimmed first, so leading or trailing spaces in a token are not kept; the
     * trailing newline added by Base64.DEFAULT is trimmed too.
     */
    private String encryptAndEncodeBase64(String plainStr) throws IllegalBlockSizeException, ShortBufferException, BadPaddingException, UnsupportedEncodingException {
        byte[] strBytes = plainStr.trim().getBytes("UTF-8");
        byte[] encryptedStrBytes = encryptor.doFinal(strBytes, 0, strBytes.length);
        return Base64.encodeToString(encryptedStrBytes, Base64.DEFAULT).trim();
    }

    /**
     * Synchronized on this instance, the same monitor sendRequest holds while fetching tokens, so
     * enqueuing waits for any token fetch in progress. While offline, the task is dropped and the
     * listener gets no callback.
     */
    private synchronized void enqueueTask(Runnable task) {
        if (isOnline()) {
            try {
                threadExecutor.execute(task);
            } catch (RejectedExecutionException e) {
                // If the exception is thrown, it MIGHT mean that the thread executor has been
                // shutdown recently on lifecycle events, so we're going to create a new one.
                threadExecutor.shutdownNow();
                // Setting the field to null makes setupThreadExecutor build a fresh pool.
                threadExecutor = null;
                setupThreadExecutor();

                // If the executor still exists now, try to add the task again.
                // If it is null (setupThreadExecutor could failed) or it is shutdown,
                // then just leave it.
                if (threadExecutor != null
                        && !threadExecutor.isShutdown()
                        && !threadExecutor.isTerminated()) {
                    // The retry re-enters the same monitor. A fresh pool accepts tasks until it is
                    // shut down, so the recursion ends after one retry.
                    enqueueTask(task);
                }
            } catch (Exception e) {
                // Covers other failures, including a null executor when onAppOpen was never
                // called; the task is dropped.
                Log.d("Push", "enqueue", e);
            }
        }
    }

    /**
     * A network that is still connecting counts as online, so a request may still fail by timing
     * out.
     */
    private boolean isOnline() {
        NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    /**
     * Uses the request token's own token string as the verifier. On failure, both the field and
     * the stored copy are cleared and the exception propagates out of sendRequest.
     */
    private void requestAccessToken() throws Exception {
        try {
            accessToken = oauthService.getAccessToken(requestToken, new Verifier(requestToken.getToken()));
            saveAccessToken();
        } catch (Exception e) {
            clearAccessToken();

            throw e;
        }
    }

    /**
     * Sends currentUserId as the userId parameter; on failure it clears the request token and
     * rethrows.
     */
    private void requestRequestToken() throws Exception {
        try {
            HashMap<String, String> params = new HashMap<>();
            params.put(PARAM_USER_ID, currentUserId);
            requestToken = oauthService.getRequestToken(params);
            oauthService.getAuthorizationUrl(requestToken); // Get ready for access token

            saveRequestToken();
        } catch (Exception e) {
            clearRequestToken();

            throw e;
        }
    }

    /**
     * Leaves accessToken null when either stored string is empty or the restored token is expired.
     * A decryption error throws before the field is assigned.
     */
    private void restoreAccessToken() throws IllegalBlockSizeException, ShortBufferException, BadPaddingException, UnsupportedEncodingException {
        Token token = null;
        String encryptedAccessToken = sharedPrefs.getString(KEY_ACCESS_TOKEN, "");
        if (!encryptedAccessToken.equals("")) {
            String encryptedAccessSecret = sharedPrefs.getString(KEY_ACCESS_SECRET, "");
            if (!encryptedAccessSecret.equals("")) {
                token = new Token(
                        decodeBase64AndDecrypt(encryptedAccessToken),
                        decodeBase64AndDecrypt(encryptedAccessSecret),
                        sharedPrefs.getLong(KEY_ACCESS_EXPIRE, 0));
                if (token.isExpired()) {
                    // If expired, don't use it
                    token = null;
                }
            }
        }
        accessToken = token;
    }

    /**
     * Same as restoreAccessToken, for the request-token keys.
     */
    private void restoreRequestToken() throws IllegalBlockSizeException, ShortBufferException, BadPaddingException, UnsupportedEncodingException {
        Token token = null;
        String encryptedRequestToken = sharedPrefs.getString(KEY_REQUEST_TOKEN, "");
        if (!encryptedRequestToken.equals("")) {
            String encryptedRequestSecret = sharedPrefs.getString(KEY_REQUEST_SECRET, "");
            if (!encryptedRequestSecret.equals("")) {
                token = new Token(
                        decodeBase64AndDecrypt(encryptedRequestToken),
                        decodeBase64AndDecrypt(encryptedRequestSecret),
                        sharedPrefs.getLong(KEY_REQUEST_EXPIRE, 0));
                if (token.isExpired()) {
                    // If expired, don't use it
                    token = null;
                }
            }
        }
        requestToken = token;
    }

    /**
     * Does nothing when accessToken is null. Only the token and secret are encrypted; the expiry
     * is stored as a plain long.
     */
    private void saveAccessToken() throws IllegalBlockSizeException, ShortBufferException, BadPaddingException, UnsupportedEncodingException {
        if (accessToken != null) {
            String encryptedAccessToken = encryptAndEncodeBase64(accessToken.getToken());
            String encryptedAccessSecret = encryptAndEncodeBase64(accessToken.getSecret());
            sharedPrefs.edit()
                    .putString(KEY_ACCESS_TOKEN, encryptedAccessToken)
                    .putString(KEY_ACCESS_SECRET, encryptedAccessSecret)
                    .putLong(KEY_ACCESS_EXPIRE, accessToken.getExpireDate())
                    .commit();
        }
    }

    /**
     * Same as saveAccessToken, for the request token.
     */
    private void saveRequestToken() throws IllegalBlockSizeException, ShortBufferException, BadPaddingException, UnsupportedEncodingException {
        if (requestToken != null) {
            String encryptedRequestToken = encryptAndEncodeBase64(requestToken.getToken());
            String encryptedRequestSecret = encryptAndEncodeBase64(requestToken.getSecret());
            sharedPrefs.edit()
                    .putString(KEY_REQUEST_TOKEN, encryptedRequestToken)
                    .putString(KEY_REQUEST_SECRET, encryptedRequestSecret)
                    .putLong(KEY_REQUEST_EXPIRE, requestToken.getExpireDate())
                    .commit();
        }
    }

    /**
     * Every request asks for JSON and sends the custom user agent. A JSON payload is sent as is,
     * and form data is sent as body parameters.
     */
    private static OAuthRequest createRequest(Verb verb, String url, RequestData requestData, String userAgent, Context context) {
        OAuthRequest request = new OAuthRequest(verb, url, context);
        request.addHeader("Accept", "application/json");
        request.addHeader("User-Agent", userAgent);

        // Requests without data (get, options, delete) carry no body
        if (requestData != null) {
            Set<Map.Entry<String, String>> entrySet;
            // Type has only these two values, so every RequestData reaches one branch.
            switch (requestData.getType()) {
                case JSON:
                    request.setContentType(Request.ContentType.CONTENT_JSON);
                    request.addPayload(requestData.getJson());
                    break;
                case FORM_URLENCODED:
                    request.setContentType(Request.ContentType.CONTENT_URL_FORM);
                    entrySet = requestData.getFormParams().entrySet();
                    for (Map.Entry<String, String> entry : entrySet) {
                        request.addBodyParameter(entry.getKey(), entry.getValue());
                    }
                    break;
            }
        }
        return request;
    }

    @SuppressLint("NewApi")
    private Response sendRequest(RequestData requestData, String url, Verb verb, OAuthMode oauthMode) throws Exception {
        OAuthRequest request = createRequest(verb, url, requestData, userAgent, context);

        // Sign the request
        if (oauthMode != OAuthMode.DISABLE) {
            // Checked first without the lock so requests with valid tokens do not wait, then
            // rechecked inside because another worker may have fetched tokens in the meantime.
            if (oauthMode == OAuthMode.ENABLE && (
                    (requestToken == null || requestToken.isExpired())
                            || (accessToken == null || accessToken.isExpired()))) {
                synchronized (this) {
                    if (requestToken == null || requestToken.isExpired()) {
                        try {
                            // A stored token is tried first; the network is used only when nothing
                            // usable is stored.
                            restoreRequestToken();
                        } catch (Exception e) {
                            Log.d("Push", "task", e);
                            requestToken = null;
                        }

                        if (requestToken == null) {
                            // Nothing stored, request a new one from the server (it gets saved)
                            requestRequestToken();
                        }
                    }

                    // Handled after the request token because requestAccessToken exchanges that
                    // token.
                    if (accessToken == null || accessToken.isExpired()) {
                        try {
                            restoreAccessToken();
                        } catch (Exception e) {
                            Log.d("Push", "task", e);
                            accessToken = null;
                        }

                        if (accessToken == null) {
                            // Nothing stored, request a new one from the server (it gets saved)
                            requestAccessToken();
                        }
                    }
                }
            }
            // DISABLE skips signing; ENABLE_NO_TOKEN never reads or writes the stored tokens.
            oauthService.signRequest(oauthMode == OAuthMode.ENABLE_NO_TOKEN ? OAuthConstants.EMPTY_TOKEN : accessToken, request);
        }
        // Fixed timeouts of 5 seconds to connect and 10 seconds to read, and redirects are not
        // followed.
        request.setConnectTimeout(5, TimeUnit.SECONDS);
        request.setReadTimeout(10, TimeUnit.SECONDS);
        request.setFollowRedirects(false);
        Response response = request.send();

        // Check, in case we have, whether cache is being used.
        boolean useCachedResponse = false;
        // An etag match with the installed HttpResponseCache marks the reply as served from cache.
        // Any exception, such as no installed cache or a missing etag header, leaves the flag
        // false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            try {
                HttpResponseCache cache = HttpResponseCache.getInstalled();
                URI uri = new URI(request.getUrl());
                CacheResponse cachedResponse = cache.get(uri, request.getVerb().toString(), null);
                if (cachedResponse != null && cachedResponse.getHeaders() != null) {
                    useCachedResponse = response.getHeader("etag").equals(cachedResponse.getHeaders().get("etag").get(0));
                }
            } catch (Exception e) {
            }
        }

        // Verify the response and content from server
        if (oauthMode == OAuthMode.ENABLE &&
                (!useCachedResponse && response.isSuccessful()) &&
                !oauthService.verifyResponse(accessToken, request, response)) {
            // The corrupted mark makes the task call onFailed with a "Corrupted:" description even
            // though the HTTP code succeeded.
            response.markCorrupted();
        }

        // Check unexpected/bad responses
        if (!response.isSuccessful() && oauthMode != OAuthMode.DISABLE) {
            // Only a 401 clears tokens, in either signing mode, so the next ENABLE request finds
            // nothing stored and fetches both again.
            if (response.getCode() == HTTP_CODE_UNAUTHORIZED) {
                synchronized (this) {
                    // If we get unauthorized (it is assured only when using oauth mode)
                    // clear saved and current tokens - it will request a new token on next request.
                    clearAccessToken();
                    clearRequestToken();
                }
            }
        }

        return response;
    }

    // endregion

    private static class PushApi extends DefaultApi10a {

        /**
         * Every endpoint is derived from this: request_token and access_token below it, and the
         * base URL itself as the authorization URL.
         */
        private final String baseUrl;

        PushApi(String baseUrl) {
            this.baseUrl = baseUrl;
        }

        @Override
        public String getAccessTokenEndpoint() {
            return baseUrl + "/access_token";
        }

        @Override
        public String getAuthorizationUrl(Token requestToken) {
            return baseUrl;
        }

        @Override
        public String getRequestTokenEndpoint() {
            return baseUrl + "/request_token";
        }

        /**
         * sendRequest reaches this validator through verifyResponse.
         */
        @Override
        public ResponseValidator getResponseValidator() {
            return new PushResponseValidator();
        }
    }

    /**
     * Builds a cached pool only when none is usable, so repeated calls keep the current pool.
     * Threads get priority 4, one below normal.
     */
    private void setupThreadExecutor() {
        if (threadExecutor == null
                || threadExecutor.isShutdown()
                || threadExecutor.isTerminated()) {
            threadExecutor = Executors.newCachedThreadPool(new ThreadFactory() {
                @Override
                public Thread newThread(@NonNull Runnable r) {
                    Thread t = new Thread(r);
                    t.setPriority(4);
                    return t;
                }
            });
        }
    }

    /**
     * Checks a signed reply against the Server-Authorization header. The hash signs the content
     * type and body; the mac signs the request's oauth_signature joined to that hash. Both use the
     * access token secret.
     */
    private static class PushResponseValidator extends ResponseValidator {
        private static final String HEADER_NAME = "Server-Authorization";
        /**
         * \S+ is greedy, so each quoted value must be followed by whitespace or the end of the
         * header: mac="a", hash="b" yields a and b.
         */
        private static final Pattern MAC_REGEX = Pattern.compile("mac=\"(\\S+)\"");
        private static final Pattern HASH_REGEX = Pattern.compile("hash=\"(\\S+)\"");

        private static String extractData(Response response) {
            // Content-Type "application/json; charset=UTF-8" becomes "application/json"; a missing
            // header becomes empty.
            String contentType = response.getHeader("Content-Type");
            if (contentType == null) {
                contentType = "";
            } else {
                // Discarding extra information -> charset, etc.
                contentType = contentType.split(";")[0].trim().toLowerCase();
            }

            String contentLengthHeader = response.getHeader("Content-Length");
            int contentLength = 0;
            if (contentLengthHeader != null) {
                // A non-numeric Content-Length makes parseInt throw NumberFormatException out of
                // validate.
                contentLength = Integer.parseInt(contentLengthHeader);
            }

            // Examples: a body "{}\0" becomes "{}", a body of only "\0" becomes empty, and a body
            // without a trailing NUL is left untrimmed.
            String body = response.getBody();
            // A declared length of 1 that differs from the received body is treated as a single space
            if (!(contentLength == 1 && contentLength != response.getBody().length())) {
                // Remove a trailing NUL character from the body
                if (!body.isEmpty() && body.charAt(body.length() - 1) == '\0') {
                    if (body.length() > 1) {
                        body = body.substring(0, body.length() - 1).trim();
                    } else {
                        body = "";
                    }
                }
            } else {
                body = " ";
            }

            // The signed form is the content type, a newline, then the body, for example
            // "application/json\n{}".
            return contentType + "\n" + body;
        }

        private static String extractFromAuthorization(Response response, Pattern pattern) {
            String header = response.getHeader(HEADER_NAME);
            if (header != null) {
                Matcher matcher = pattern.matcher(header);
                // Only the first match is used; a missing header or no match gives an empty
                // string.
                if (matcher.find() && matcher.groupCount() >= 1) {
                    return matcher.group(1).trim();
                }
            }

            return "";
        }

        private static String extractHash(Response response) {
            return extractFromAuthorization(response, HASH_REGEX);
        }

        private static String extractMac(Response response) {
            return extractFromAuthorization(response, MAC_REGEX);
        }

        @Override
        public boolean validate(Token accessToken, String apiSecret, OAuthRequest request, Response response, SignatureService sigServ) {
            String refMac = extractMac(response);
            String refHash = extractHash(response);
            String content = extractData(response);

            // The mac covers the signature this request was sent with, which ties the reply to
            // this specific request.
            String reqSignature = request.getOauthParameters().get("oauth_signature");
            String toCheckHash = sigServ.getSignature(content, accessToken.getSecret());
            String toCheckMac = sigServ.getSignature(reqSignature + "&" + toCheckHash, accessToken.getSecret());

            // Both values must match exactly; otherwise the reply is marked corrupted.
            return refMac.equals(toCheckMac) && refHash.equals(toCheckHash);
        }

    }
}
