package com.melnerix.helpstack.logic;

import android.content.Context;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Keeps track of updates on the list of tickets. A disk cache is used as a database to store
 * the information needed in a list of key-values that is fed to a dictionary in memory.
 *
 * The individual key-values are accessed through functions of the form
 * hasUnseenComments(ticketID). Keys and values may change on the inside, but they will always
 * be consistent.
 *
 * The starting point or "anchor" timestamp is hard-coded.
 *
 * This class is not thread-safe.
 */
public class TFGTicketUpdateStatus {

    // Used for the disk cache.
    private static final String TICKETS_FILE_NAME = "TFGTicketUpdateStatus_Tickets";
    /**
     * This is the app's files directory. The cache file is
     * storagePath/TFGTicketUpdateStatus_Tickets.ser.
     */
    private String storagePath;

    // Debugging
    private static final String TAG = "TFGTicketUpdateStatus";

    // Essential storage
    public interface TicketUpdateStatusObserver {
        void onStatusHasChanged();
        void onTicketDeletion(String ticketID);
    }
    private Set<TicketUpdateStatusObserver> observers;

    // It will store a dictionary with the form: ticketID: { lastTimestamp: xxx,
    // hasUnseenComments: true/false, isClosed: true/false }.
    private Map<String, Map<String, String>> tickets;

    // Static singleton, so the same instance is shared among activities.
    private static TFGTicketUpdateStatus instance;
    public static TFGTicketUpdateStatus getInstance() {
        return instance;
    }
    /**
     * Must run before getInstance returns anything but null. The constructor reads the disk cache,
     * so state from an earlier run is restored here.
     */
    public static void init(Context ctx) {
        instance = new TFGTicketUpdateStatus(ctx);
    }

    // Standard boiler code for the fields and communication.
    private TFGTicketUpdateStatus(Context applicationContext) {
        observers = new HashSet<>();
        this.storagePath = applicationContext.getFilesDir().getAbsolutePath();
        tickets = (Map<String, Map<String, String>>)readObjectFromCache(TICKETS_FILE_NAME);
        // A missing or unreadable cache file yields null, so tracking starts from an empty map.
        if (tickets == null) {
            tickets = new HashMap<>();
        }
    }
    public void registerObserver(TicketUpdateStatusObserver obs) { observers.add(obs); }
    public void removeObserver(TicketUpdateStatusObserver obs) { observers.remove(obs); }
    public void notifyObserversOfStatusChange() {
        // Null observers are skipped. Observers are kept in a HashSet, so registering one twice
        // notifies it once, and the notification order is unspecified.
        for (TicketUpdateStatusObserver obs : observers) {
            if (obs != null)
                obs.onStatusHasChanged();
        }
    }
    // Tells the observers that a ticket has been deleted.
    private void notifyObserversOfTicketDeletion(String ticketID) {
        for (TicketUpdateStatusObserver obs : observers) {
            if (obs != null)
                obs.onTicketDeletion(ticketID);
        }
    }

    // Objects recovery code.
    private Object readObjectFromCache(String fileName) {
        Object result;
        try (FileInputStream fis = new FileInputStream(this.storagePath + "/" + fileName + ".ser");
             ObjectInputStream ois = new ObjectInputStream(fis)) {
            result = ois.readObject();
            Log.d(TAG, "Successfully loaded " + fileName);
        } catch (IOException e) {
            Log.d(TAG, "Failed to load " + fileName);
            result = null;
        } catch (ClassNotFoundException e) {
            Log.d(TAG, "Failed to load " + fileName);
            result = null;
        } catch (ClassCastException e) {
            Log.d(TAG, "Failed to load " + fileName);
            result = null;
        }
        return result;
    }

    /**
     * A write failure is only logged, and the in-memory map stays ahead of the disk copy.
     */
    private void saveObjectInCache(Object data, String fileName) {
        try (FileOutputStream fos = new FileOutputStream(this.storagePath + "/" + fileName + ".ser");
             ObjectOutputStream oos = new ObjectOutputStream(fos)) {
            oos.writeObject(data);
            // Closing here flushes the data, so a failed write is not logged as saved.
            oos.close();
            Log.d(TAG, "Successfully saved " + fileName);
        } catch (IOException e) {
            Log.d(TAG, "Failed to save " + fileName + ": " + e.getMessage());
        }
    }

    // Updates the disk cache version.
    private void saveTicketsOnDisk() {
        if (tickets != null)
            saveObjectInCache(tickets, TICKETS_FILE_NAME);
    }

    // Add and Remove tickets.
    public void add(String ticketID, String timestamp) {
        Map<String, String> ticketInfo = new HashMap<>();
        ticketInfo.put("lastTimestamp", timestamp);
        ticketInfo.put("hasUnseenComments", "false");
        ticketInfo.put("isClosed", "false");

        tickets.put(ticketID, ticketInfo);
        saveTicketsOnDisk();
    }
    public void cleanCache() {
        // Writing the empty map means a restart also starts empty.
        tickets = new HashMap<>();
        saveTicketsOnDisk();
    }
    public void delete(String ticketID) {
        tickets.remove(ticketID);
        saveTicketsOnDisk();
        // Observers are told after the removal has been written.
        notifyObserversOfTicketDeletion(ticketID);
    }

    // Getter for tickets
    public Set<String> getListOfIDs() { return tickets.keySet(); }
    public String getMinimumTimestamp() {
        // The oldest ticket update is the minimum needed to fetch tickets upwards.
        String bestSoFar = null;
        for(Map<String, String> ticketInfo : tickets.values()) {
            String timestamp = ticketInfo.get("lastTimestamp");
            // Plain string comparison matches time order only when all timestamps share one fixed
            // layout, like the fallback below. For example, "2016-06-13T15:07:11Z" sorts before
            // "2016-07-01T00:00:00Z".
            if (bestSoFar == null || bestSoFar.compareTo(timestamp) > 0) {
                bestSoFar = timestamp;
            }
        }

        // Hard-coded date from where tickets are fetched when none is stored.
        if (bestSoFar == null)
            bestSoFar = "2016-06-13T15:07:11Z";

        return bestSoFar;
    }

    // Getter for the status inside tickets
    public boolean hasTicketWithUnseenUpdates() {

        for(Map<String, String> ticketInfo : tickets.values()) {
            if (ticketInfo.get("hasUnseenComments").equals("true"))
                return true;
        }

        return false;
    }
    /**
     * Unknown IDs report false.
     */
    public boolean hasUnseenComments(String ticketID) {
        if (tickets.containsKey(ticketID)) {
            Map<String, String> ticketInfo = tickets.get(ticketID);
            return (ticketInfo.get("hasUnseenComments").equals("true"));
        }
        return false;
    }
    public boolean isClosed(String ticketID) {
        if (tickets.containsKey(ticketID)) {
            Map<String, String> ticketInfo = tickets.get(ticketID);
            return (ticketInfo.get("isClosed").equals("true"));
        }
        return false;
    }
    public String lastTimestampOfTicket(String ticketID) {
        if (tickets.containsKey(ticketID)) {
            Map<String, String> ticketInfo = tickets.get(ticketID);
            return ticketInfo.get("lastTimestamp");
        }
        // An unknown ID gives an empty string rather than null.
        return "";
    }

    // Setter for the status inside tickets
    public void setHasUnseenComments(String ticketID, boolean unseen) {
        if (tickets.containsKey(ticketID)) {
            Map<String, String> ticketInfo = tickets.get(ticketID);
            ticketInfo.put("hasUnseenComments", unseen ? "true" : "false");
            saveTicketsOnDisk();
        }
    }
    public void setIsClosed(String ticketID, boolean closed) {
        if (tickets.containsKey(ticketID)) {
            Map<String, String> ticketInfo = tickets.get(ticketID);
            ticketInfo.put("isClosed", closed ? "true" : "false");
            saveTicketsOnDisk();
        }
    }
    public void setLastTimestamp(String ticketID, String timestamp) {
        if (tickets.containsKey(ticketID)) {
            Map<String, String> ticketInfo = tickets.get(ticketID);
            ticketInfo.put("lastTimestamp", timestamp);
            saveTicketsOnDisk();
        }
    }
}
