package com.melnerix.helpstack.logic;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.melnerix.helpstack.model.HSKBItem;
import com.melnerix.helpstack.model.HSUploadAttachment;
import com.melnerix.helpstack.model.HSUser;

/**
 * Stand-in for the help-desk UI library's gear (the library can't be had here): what the help
 * screens ask of a help desk.
 */
public abstract class HSGear {

    public interface TicketsUpdateCallback {
        void onUpdateFinished(int ticketsWithUpdate);
    }

    /**
     * Fetches the children of the item: the sections for null, else the articles of the section.
     */
    public abstract void fetchKBArticle(String cancelTag, HSKBItem item, RequestQueue requestQueue,
            OnFetchedArraySuccessListener successListener, Response.ErrorListener errorListener);

    public abstract void createNewTicket(String cancelTag, HSUser user, String topic, String message,
            String lastSectionSeen, String lastArticleSeen, HSUploadAttachment[] attachments, RequestQueue requestQueue,
            OnNewTicketFetchedSuccessListener successListener, Response.ErrorListener errorListener);

    /**
     * Tells the callback how many of the user's tickets have updates not seen yet.
     */
    public abstract void checkIfThereAreUpdatesOnTickets(TicketsUpdateCallback callback, RequestQueue requestQueue,
            String userEmail);
}
