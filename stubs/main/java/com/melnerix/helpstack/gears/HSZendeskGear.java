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
 * Stand-in for the help-desk UI library's Zendesk gear (the library can't be had here). It sends
 * new tickets to the help desk's REST API at the instance URL, signed in as "user/token" with the
 * API token, records them in TFGTicketUpdateStatus, and looks up the user's tickets for updates.
 * Fetching the knowledge base is left to the subclass.
 */
public abstract class HSZendeskGear extends HSGear {
    private static final String TAG = "HSZendeskGear";

    private final String instanceUrl;
    private final String staffEmail;
    private final String apiToken;

    public HSZendeskGear(String instanceUrl, String staffEmail, String apiToken) {
        this.instanceUrl = instanceUrl;
        this.staffEmail = staffEmail;
        this.apiToken = apiToken;
    }

    private void send(RequestQueue requestQueue, String cancelTag, int method, String path, JSONObject body,
            Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        final String credentials = Base64.encodeToString((staffEmail + "/token:" + apiToken)
                .getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        JsonObjectRequest request = new JsonObjectRequest(method, instanceUrl + path, body, listener, errorListener) {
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
                    .put("subject", topic)
                    .put("comment", new JSONObject().put("body", message))
                    .put("requester", new JSONObject().put("email", user.getEmail()))
                    .put("custom_fields", customFields);
            send(requestQueue, cancelTag, Request.Method.POST, "/api/v2/tickets.json", new JSONObject().put("ticket", ticket),
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            JSONObject created = response.optJSONObject("ticket");
                            if (created == null || !created.has("id")) {
                                errorListener.onErrorResponse(new ParseError(new JSONException("No ticket in " + response)));
                                return;
                            }
                            String id = created.optString("id");
                            TFGTicketUpdateStatus.getInstance().add(id, created.optString("updated_at"));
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
        String query = Uri.encode("type:ticket requester:" + userEmail);
        send(requestQueue, "updates", Request.Method.GET, "/api/v2/search.json?query=" + query, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        TFGTicketUpdateStatus status = TFGTicketUpdateStatus.getInstance();
                        JSONArray results = response.optJSONArray("results");
                        for (int i = 0; results != null && i < results.length(); i++) {
                            JSONObject ticket = results.optJSONObject(i);
                            String id = ticket.optString("id");
                            String updatedAt = ticket.optString("updated_at");
                            if (status.getListOfIDs().contains(id) && updatedAt.compareTo(status.lastTimestampOfTicket(id)) > 0) {
                                status.setHasUnseenComments(id, true);
                                status.setLastTimestamp(id, updatedAt);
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
