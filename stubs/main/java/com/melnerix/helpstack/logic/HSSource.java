package com.melnerix.helpstack.logic;

import android.content.Context;
import android.content.SharedPreferences;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.melnerix.helpstack.HSHelpStack;
import com.melnerix.helpstack.model.HSTicket;
import com.melnerix.helpstack.model.HSUploadAttachment;
import com.melnerix.helpstack.model.HSUser;

/**
 * Stand-in for the help-desk UI library's data source (the library can't be had here). It keeps
 * the user (by e-mail, across launches), the draft of the ticket being written and the section and
 * article last seen, and sends a new ticket through the gear, telling TFGTicketMediator and the
 * listener how it went.
 */
public class HSSource {
    private static final String PREFS = "HSSource";
    private static final String EMAIL = "email";

    private final SharedPreferences prefs;
    private final HSHelpStack helpStack;
    private String draftSubject;
    private String draftMessage;
    private String lastSectionSeen;
    private String lastArticleSeen;

    public HSSource(Context context, HSHelpStack helpStack) {
        this.prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        this.helpStack = helpStack;
    }

    /**
     * The user of the last ticket sent; null before the first.
     */
    public HSUser getUser() {
        String email = prefs.getString(EMAIL, null);
        return email == null ? null : new HSUser(email);
    }

    public String getDraftSubject() {
        return draftSubject;
    }

    public String getDraftMessage() {
        return draftMessage;
    }

    public void clearTicketDraft() {
        draftSubject = null;
        draftMessage = null;
    }

    public void setLastSectionSeen(String sectionId) {
        lastSectionSeen = sectionId;
    }

    public void setLastArticleSeen(String articleId) {
        lastArticleSeen = articleId;
    }

    /**
     * The text stays as the draft until the ticket is created.
     */
    public void createNewTicket(String email, String subject, String message) {
        draftSubject = subject;
        draftMessage = message;
        TFGTicketMediator.getInstance().broadcastNewTicketRequest();
        helpStack.getGear().createNewTicket("ticket", new HSUser(email), subject, message, lastSectionSeen,
                lastArticleSeen, new HSUploadAttachment[0], helpStack.getRequestQueue(),
                new OnNewTicketFetchedSuccessListener() {
                    @Override
                    public void onSuccess(HSUser user, HSTicket ticket) {
                        prefs.edit().putString(EMAIL, user.getEmail()).apply();
                        TFGTicketMediator.getInstance().broadcastNewTicketCreation(ticket);
                        helpStack.getListener().onTicketSubmitted(ticket.getTicketId());
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        TFGTicketMediator.getInstance().broadcastNewTicketFailure(error);
                        helpStack.getListener().onFailedToSubmitTicket(error);
                    }
                });
    }
}
