package com.melnerix.helpstack.logic;

import android.content.Context;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.melnerix.helpstack.R;
import com.melnerix.helpstack.model.HSTicket;

import java.util.LinkedList;
import java.util.Queue;

/**
 * The purpose of this class is to notify screens that create or persist ticket information that
 * a ticket was created.
 */
public class TFGTicketMediator {
    private static TFGTicketMediator sInstance;
    private Context mAppContext;
    private HSSource mGearSource;
    private Queue<Event> mQueuedEvents = new LinkedList<>();
    private NewTicketCallback mCallback;

    private enum EventType {
        REQUEST,
        CREATION,
        FAILURE,
    }
    /**
     * Returns null until init has run.
     */
    public static synchronized TFGTicketMediator getInstance() {
        return sInstance;
    }
    /**
     * Keeps only the application context, so the singleton holds no activity. Calling init again
     * replaces the instance, which drops the queued events and the callback.
     */
    public static void init(Context context, HSSource source) {
        sInstance = new TFGTicketMediator();
        sInstance.mAppContext = context.getApplicationContext();
        sInstance.mGearSource = source;
    }

    /**
     * Replays the queued events in the order they arrived (first in, first out) and leaves the
     * queue empty.
     */
    private void sendPastEvents() {
        while(!mQueuedEvents.isEmpty()) {
            Event event = mQueuedEvents.remove();
            if (event.type == EventType.CREATION) {
                mCallback.onNewTicketCreation(event.ticket);
            }else if (event.type == EventType.REQUEST) {
                mCallback.onNewTicketRequest();
            }else {
                mCallback.onNewTicketCreationFailure(event.error);
            }
        }
    }

    /**
     * Interface for knowing when a new ticket has been created.
     */
    public interface NewTicketCallback {
        /**
         * This is called when a new ticket has been created.
         */
        void onNewTicketCreation(HSTicket ticket);

        /**
         * Some sort of failure happened
         * @param error Error that occurred
         */
        void onNewTicketCreationFailure(VolleyError error);

        void onNewTicketRequest();

    }

    /**
     * The constructor used sets the type: no argument gives REQUEST, an error gives FAILURE and a
     * ticket gives CREATION.
     */
    private class Event {
        private HSTicket ticket;
        private VolleyError error;
        private EventType type;
        private Event() {
            type = EventType.REQUEST;
        }

        private Event(VolleyError error) {
            this.error = error;
            type = EventType.FAILURE;
        }
        private Event(HSTicket ticket) {
            this.ticket = ticket;
            type = EventType.CREATION;
        }
    }

    /**
     * Add object so we can be notified when a ticket is created.
     * Events queued while no callback was set are delivered right away.
     */
    public void addNewTicketCallback(NewTicketCallback callback) {
        // Only one callback is held, and a new one replaces the old. It is stored before the
        // replay, so broadcasts after this call go to it directly.
        mCallback = callback;
        sendPastEvents();
    }

    public void broadcastNewTicketCreation(HSTicket ticket) {
        Toast.makeText(mAppContext, mAppContext.getResources().getString(R.string.hs_issue_created_raised), Toast.LENGTH_LONG).show();
        // clear draft "cache"
        mGearSource.clearTicketDraft();

        // With no callback, the event is held until addNewTicketCallback, so a screen that
        // attaches later still receives it.
        if (mCallback != null) {
            mCallback.onNewTicketCreation(ticket);
        } else {
            mQueuedEvents.add(new Event(ticket));
        }
    }

    public void broadcastNewTicketFailure(VolleyError error) {
        Toast.makeText(mAppContext, mAppContext.getResources().getString(R.string.hs_error_reporting_issue), Toast.LENGTH_LONG).show();
        if (mCallback != null) {
            mCallback.onNewTicketCreationFailure(error);
        } else {
            mQueuedEvents.add(new Event(error));
        }
    }

    public void broadcastNewTicketRequest() {
        if (mCallback != null) {
            mCallback.onNewTicketRequest();
        } else {
            mQueuedEvents.add(new Event());
        }
    }

    /**
     * After this, broadcasts are queued again.
     */
    public void removeNewTicketCallback() {
        mCallback = null;
    }

    /**
     * Null when there is no source or no user.
     */
    public String getUserEmail() {
        return (mGearSource != null && mGearSource.getUser() != null) ? mGearSource.getUser().getEmail() : null;
    }
}
