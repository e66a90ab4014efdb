/*
 * Sends two kinds of authenticated JSON POST request to the TFG server: one registers a device's
 * GCM token along with device and analytics details, the other asks the server to push a named
 * message to a user. Each has a blocking Sync form that reports whether the expected status came
 * back. Each also has an Async form that runs the Sync form on one shared background thread and
 * discards the result. The debug flag selects the staging base URL and a separate password.
 */
package com.eldatec.libs.notifications;

import android.content.Context;

import com.eldatec.libs.analytics.AnalyticsInfoRetriever;
import com.eldatec.libs.core.Cipher;
import com.eldatec.libs.core.DeviceInfoRetriever;
import com.eldatec.libs.core.Logger;
import com.eldatec.libs.secnet.client.HttpRequest;
import com.eldatec.libs.secnet.client.HttpResponse;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

class NotificationApi {

    /**
     * A single thread runs queued async calls one at a time in submission order, so a token
     * registration and a push never overlap.
     */
    private static ExecutorService executorService = Executors.newSingleThreadExecutor();

    private static String getAuthUser(boolean debug) {
        return Cipher.decrypt("beHkziKiiyjkFUAfpWIlDA==");
    }

    /**
     * Credentials are stored encrypted and decrypted through Cipher on every request.
     */
    private static String getAuthPass(boolean debug) {
        return debug
                ? Cipher.decrypt("g3wCM+rTUzbyNq4bD0uogFMFkaJ0q5rLM8BzdR6m2UTUY/FUOnqXtwrYJz0Tn0vF")
                : Cipher.decrypt("zja+Uwo8X7l+bKGVFcE+Sb8OOZ24iiYxrr+RqcqHbTVeY9q3gZhO+ToV/pbaY/Po");
    }

    private static String getBaseUrl(boolean debug) {
        return debug
                ? "https://push-api.staging-service.example/"
                : "https://push-api.service.example/";
    }

    /**
     * Fire-and-forget: the boolean from registerTokenSync is discarded, so callers of this form
     * cannot see or retry a failure.
     */
    static void registerTokenAsync(final String gcmToken, final String userId, final String gcmAppName,
                                   final Context context, final boolean isDebug) {
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                NotificationApi.registerTokenSync(gcmToken, userId, gcmAppName, context, isDebug);
            }
        });
    }

    static boolean registerTokenSync(String gcmToken, String userId, String gcmAppName,
                                       Context context, boolean isDebug) {

        Logger.log(NotificationApi.class, "Registering on TFG");

        // For gcmAppName "demo", the path becomes apps/demo/notifiers/gcm/device under the chosen
        // base URL.
        String urlTemplate = getBaseUrl(isDebug) + "apps/%s/notifiers/gcm/device";
        String url = String.format(Locale.US, urlTemplate, gcmAppName);

        JSONObject body = new JSONObject();

        // Android's JSONObject.put removes the key when the value is null, so a missing
        // advertising ID is simply absent from the body. A JSONException returns false before any
        // request is made.
        try {
            body.put("token", gcmToken);
            body.put("build_n", DeviceInfoRetriever.getAppVersionCode(context));
            body.put("user_id", userId);
            body.put("locale", DeviceInfoRetriever.getLanguageCode());
            body.put("region", DeviceInfoRetriever.getRegionCode());
            body.put("tz", DeviceInfoRetriever.getRegionTimezone());
            body.put("fiu", AnalyticsInfoRetriever.getFirstInstallId(context));
            body.put("adid", AnalyticsInfoRetriever.getAdvertisingId(context));

        } catch (Exception e) {
            Logger.warn(NotificationApi.class, "Couldn't create request body", e);
            return false;
        }

        HttpResponse response = HttpRequest.create(context)
                .withUrl(url)
                .withContentType("application/json")
                .withBody(body)
                .withBasicAuth(getAuthUser(isDebug), getAuthPass(isDebug))
                .post();

        // Only 200 counts as success. Every other status, including other 2xx codes, returns
        // false, which makes GcmController's task reschedule.
        if (response.getStatusCode() == 200) {
            Logger.log(NotificationApi.class, "Successfully registered on TFG server");
            return true;
        } else {
            Logger.warn(NotificationApi.class, "Couldn't register on TFG server" +
                                    " (response=%d)", response.getStatusCode());
            return false;
        }
    }

    static void sendPushAsync(final String toUserId, final String messageName, final Map<String, String> messageParams,
                              final String gcmAppName, final Context context, final boolean isDebug) {
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                NotificationApi.sendPushSync(toUserId, messageName, messageParams, gcmAppName, context, isDebug);
            }
        });
    }

    static boolean sendPushSync(String toUserId, String messageName, Map<String, String> messageParams,
                              String gcmAppName, Context context, boolean isDebug) {

        Logger.log(NotificationApi.class, "Registering on TFG");

        // For app "demo" and user "u1", the path is apps/demo/users/u1/notifications.
        String urlTemplate = getBaseUrl(isDebug) + "apps/%s/users/%s/notifications";
        String url = String.format(Locale.US, urlTemplate, gcmAppName, toUserId);

        // Replacing null with an empty map makes "params" always an object, {} when no parameters
        // are given.
        if (messageParams == null) {
            messageParams = new HashMap<>();
        }

        JSONObject body = new JSONObject();

        try {
            JSONObject jsonMessage = new JSONObject();
            jsonMessage.put("name", messageName);
            jsonMessage.put("params", new JSONObject(messageParams));

            JSONObject jsonNotification = new JSONObject();
            jsonNotification.put("message", jsonMessage);

            // The resulting body is
            // {"notification":{"message":{"name":messageName,"params":{...}}}}.
            body.put("notification", jsonNotification);

        } catch (Exception e) {
            Logger.warn(NotificationApi.class, "Couldn't create request body", e);
            return false;
        }

        HttpResponse response = HttpRequest.create(context)
                .withUrl(url)
                .withContentType("application/json")
                .withBody(body)
                .withBasicAuth(getAuthUser(isDebug), getAuthPass(isDebug))
                .post();

        // The push endpoint signals acceptance with 202. Any other status, 200 included, is
        // reported as failure.
        if (response.getStatusCode() == 202) {
            Logger.log(NotificationApi.class, "Successfully sent push notification");
            return true;
        } else {
            Logger.warn(NotificationApi.class, "Couldn't send push notification" +
                                    " (response=%d)", response.getStatusCode());
            return false;
        }
    }

}
