package com.localytics.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Stand-in for the analytics library's session (the library and its upload server are not
 * available here). It keeps the session's state and the events tagged in it, with the header that
 * the SessionHeaderCreator gave each one, and it stores the install's identifiers in the default
 * preferences where TopazInfoRetriever reads them back: "fiu" (first install id), "last_install",
 * "activation_date" and "last_access". Nothing is uploaded.
 */
public class LocalyticsSession {

    /** One tagged event, as the session keeps it. */
    public static final class Event {
        public final String name;
        public final Map<String, String> attributes;
        public final Map<String, String> header;

        Event(String name, Map<String, String> attributes, Map<String, String> header) {
            this.name = name;
            this.attributes = attributes;
            this.header = header;
        }
    }

    private static final List<Event> events = Collections.synchronizedList(new ArrayList<Event>());

    private final SharedPreferences prefs;
    private final Map<String, String> customerData = new HashMap<>();
    private boolean open;

    /**
     * appKey and platform go unused, as no server is reached.
     */
    public LocalyticsSession(Context context, String appKey, SupportedPlatforms platform) {
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (!prefs.contains("fiu")) {
            // The first session of the install keeps the id that the install was given so far.
            String fiu = TopazInfoRetriever.getFirstInstallId(context);
            prefs.edit().putString("fiu", fiu).putString("last_install", fiu)
                    .putString("activation_date", today()).apply();
        }
    }

    private static String today() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    /** The events tagged so far in this process, oldest first. */
    public static List<Event> getEvents() {
        synchronized (events) {
            return new ArrayList<>(events);
        }
    }

    /** The events of that name tagged so far in this process, oldest first. */
    public static List<Event> getEvents(String name) {
        List<Event> named = getEvents();
        named.removeIf(event -> !event.name.equals(name));
        return named;
    }

    /** Sessions follow the calls to open and close alone here. */
    public void setIsSingleActivityApp(boolean singleActivityApp) {
    }

    /**
     * customDimensions are dropped here, as on close; the library attaches them to the session.
     */
    public void open(List<String> customDimensions) {
        if (!open) {
            open = true;
            prefs.edit().putString("last_access", today()).apply();
        }
    }

    public void close(List<String> customDimensions) {
        open = false;
    }

    /**
     * The customer data set for the identifier, else the stored install identifier of that name.
     */
    public String getInfo(String identifier) {
        String value = customerData.get(identifier);
        return value != null ? value : prefs.getString(identifier, null);
    }

    public void setCustomerData(String identifier, String value) {
        customerData.put(identifier, value);
    }

    /**
     * customDimensions and customerValueIncrease are dropped; the library records them with the
     * event.
     */
    public void tagEvent(String event, Map<String, String> attributes, List<String> customDimensions, long customerValueIncrease) {
        SessionHeaderCreator creator = TopazClient.getSessionHeaderCreator();
        Map<String, String> header = creator == null ? Collections.<String, String>emptyMap() : creator.createHeader();
        events.add(new Event(event, attributes, header));
    }

    /** Screens are not kept. */
    public void tagScreen(String screen) {
    }
}
