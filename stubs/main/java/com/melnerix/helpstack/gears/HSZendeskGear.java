package com.melnerix.helpstack.gears;

import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.melnerix.helpstack.logic.HSGear;
import com.melnerix.helpstack.logic.OnNewTicketFetchedSuccessListener;
import com.melnerix.helpstack.logic.TFGTicketUpdateStatus;
import com.melnerix.helpstack.model.HSTicket;
import com.melnerix.helpstack.model.HSUploadAttachment;
import com.melnerix.helpstack.model.HSUser;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the help-desk UI library's help-desk gear (the library can't be had here). It talks
 * to the help desk at proxyUrl with a plain protocol of its own, signed in with Basic auth as
 * proxyUser:proxyKey:
 * - POST proxyUrl/tickets with {"email", "subject", "message", "custom_fields": [{"id", "value"}]}
 *   creates a ticket and is answered with {"id", "updated"};
 * - GET proxyUrl/tickets?email=... lists the user's tickets as {"tickets": [{"id", "updated"}]}.
 * "updated" is a timestamp that sorts as text, such as "2016-06-13T15:07:11Z". New tickets are
 * recorded in TFGTicketUpdateStatus. Fetching the knowledge base is left to the subclass.
 */
public abstract class HSZendeskGear extends HSGear {
    private static final String TAG = "HSZendeskGear";

    private final String proxyUrl;
    private final String proxyUser;
    private final String proxyKey;

    public HSZendeskGear(String proxyUrl, String proxyUser, String proxyKey) {
        this.proxyUrl = proxyUrl;
        this.proxyUser = proxyUser;
        this.proxyKey = proxyKey;
    }

    private void send(RequestQueue requestQueue, String cancelTag, int method, String path, JSONObject body,
            Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        final String credentials = Base64.encodeToString((proxyUser + ":" + proxyKey)
                .getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        JsonObjectRequest request = new JsonObjectRequest(method, proxyUrl + path, body, listener, errorListener) {
            @Override
            public Map<String, String> getHeaders() {
                return Collections.singletonMap("Authorization", "Basic " + credentials);
            }
        };
        request.setTag(cancelTag);
        request.setShouldCache(false);
        requestQueue.add(request);
    }

    /**
     * Sends the ticket with the given custom fields, each an {"id", "value"} object.
     */
    public void createNewTicket(String cancelTag, final HSUser user, String topic, String message,
            HSUploadAttachment[] attachments, RequestQueue requestQueue,
            final OnNewTicketFetchedSuccessListener successListener, final Response.ErrorListener errorListener,
            JSONArray customFields) {
        try {
            JSONObject ticket = new JSONObject()
                    .put("email", user.getEmail())
                    .put("subject", topic)
                    .put("message", message)
                    .put("custom_fields", customFields);
            send(requestQueue, cancelTag, Request.Method.POST, "/tickets", ticket,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject created) {
                            if (!created.has("id")) {
                                errorListener.onErrorResponse(new ParseError(new JSONException("No ticket id in " + created)));
                                return;
                            }
                            String id = created.optString("id");
                            TFGTicketUpdateStatus.getInstance().add(id, created.optString("updated"));
                            successListener.onSuccess(user, new HSTicket(id));
                        }
                    }, errorListener);
        } catch (JSONException e) {
            errorListener.onErrorResponse(new ParseError(e));
        }
    }

    /**
     * A known ticket that the help desk updated after its stored timestamp gets unseen comments.
     */
    @Override
    public void checkIfThereAreUpdatesOnTickets(final TicketsUpdateCallback callback, RequestQueue requestQueue,
            String userEmail) {
        send(requestQueue, "updates", Request.Method.GET, "/tickets?email=" + Uri.encode(userEmail), null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        TFGTicketUpdateStatus status = TFGTicketUpdateStatus.getInstance();
                        JSONArray listed = response.optJSONArray("tickets");
                        for (int i = 0; listed != null && i < listed.length(); i++) {
                            JSONObject ticket = listed.optJSONObject(i);
                            if (ticket == null) {
                                continue;
                            }
                            String id = ticket.optString("id");
                            String updated = ticket.optString("updated");
                            if (status.getListOfIDs().contains(id) && updated.compareTo(status.lastTimestampOfTicket(id)) > 0) {
                                status.setHasUnseenComments(id, true);
                                status.setLastTimestamp(id, updated);
                            }
                        }
                        int withUpdates = 0;
                        for (String id : status.getListOfIDs()) {
                            if (status.hasUnseenComments(id)) {
                                withUpdates++;
                            }
                        }
                        callback.onUpdateFinished(withUpdates);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.w(TAG, "Could not check the tickets for updates", error);
                    }
                });
    }
}
