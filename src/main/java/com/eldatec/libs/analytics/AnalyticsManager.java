/*
 * Wraps the Topaz client. The builder gathers the options, and the constructor, only when Topaz is
 * on, installs a header creator that runs the registered modifiers and then starts Topaz. Sessions
 * open and close Topaz and tell the session listeners. Events go to Topaz with a copy of their
 * attributes, and one-time events are remembered by name in private preferences, so each is sent
 * once per install. The listener and modifier lists are copy-on-write, so entries can be added
 * while they are being iterated.
 */
package com.eldatec.libs.analytics;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.eldatec.libs.core.DeviceInfoRetriever;
import com.eldatec.libs.core.Logger;
import com.localytics.android.SessionHeaderCreator;
import com.localytics.android.SupportedPlatforms;
import com.localytics.android.TopazClient;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Sends the app's analytics events through Topaz. Every event carries the header that the
 * registered modifiers build. Create it with {@link #init(Context)} and finishInit().
 */
public class AnalyticsManager {
    /**
     * The preferences file that holds the sent flags of one-time events.
     */
    private static final String PREFS_NAME = "com.eldatec.libs.analytics.AnalyticsManager";
    /**
     * The key prefix: an event named "tutorial_done" is stored under "sent:tutorial_done".
     */
    private static final String PREF_ONE_TIME_EVENT = "sent:";

    private final Context context;
    private final boolean debug;
    private final SharedPreferences prefs;
    /**
     * Copy-on-write, so modifiers may be added while a header is being built without disturbing
     * that loop.
     */
    private final List<AnalyticsHeaderModifier> headerModifiers = new CopyOnWriteArrayList<>();
    private final List<AnalyticsSessionListener> sessionListeners = new CopyOnWriteArrayList<>();

    private AnalyticsManager(Builder builder) {
        this.context = builder.context;
        this.debug = builder.debug;
        // Taken from the application context that the builder stored, so the preferences don't tie
        // the manager to an activity.
        this.prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (builder.topaz) {
            // The creator is installed before TopazClient.init, so it is in place when Topaz
            // starts.
            TopazClient.setSessionHeaderCreator(new SessionHeaderCreator() {
                @Override
                public Map<String, String> createHeader() {
                    return buildHeader();
                }
            });
            TopazClient.init(context, builder.platform);
        }
    }

    public static Builder init(Context context) {
        return new Builder(context);
    }

    /**
     * The header of an event: what each modifier puts in, in the order they were added.
     */
    private Map<String, String> buildHeader() {
        // A new map on each call, so the modifiers start from empty and a later modifier can
        // overwrite a key set by an earlier one.
        Map<String, String> header = new HashMap<>();
        for (AnalyticsHeaderModifier modifier : headerModifiers) {
            modifier.editHeader(header);
        }
        return header;
    }

    public void addHeaderModifier(AnalyticsHeaderModifier modifier) {
        headerModifiers.add(modifier);
    }

    public void addSessionListener(AnalyticsSessionListener listener) {
        sessionListeners.add(listener);
    }

    public String getInfo(AnalyticsInfo info) {
        // The default branch also covers SYSTEM_VERSION, so any new AnalyticsInfo constant would
        // return the system version until it gets its own case.
        switch (info) {
            case VERSION:
                return DeviceInfoRetriever.getAppVersionName(context);
            case BUILD_NUMBER:
                // The version code is an int, so it is turned into text here.
                return String.valueOf(DeviceInfoRetriever.getAppVersionCode(context));
            case LANGUAGE_CODE:
                return DeviceInfoRetriever.getLanguageCode();
            case REGION_CODE:
                return DeviceInfoRetriever.getRegionCode();
            case DEVICE_MODEL:
                return DeviceInfoRetriever.getDeviceModel();
            default:
                return DeviceInfoRetriever.getSystemVersion();
        }
    }

    public boolean isFirstRun() {
        return AnalyticsInfoRetriever.isFirstRun(context);
    }

    /**
     * Opens Topaz first, then tells each listener in the order they were added.
     */
    public void startSession(Activity activity) {
        TopazClient.open();
        for (AnalyticsSessionListener listener : sessionListeners) {
            listener.onSessionStarted();
        }
    }

    public void endSession(Activity activity) {
        TopazClient.close();
        for (AnalyticsSessionListener listener : sessionListeners) {
            listener.onSessionEnded();
        }
    }

    public void sendEvent(String name) {
        sendEvent(name, null);
    }

    public void sendEvent(String name, Map<String, String> attributes) {
        if (debug) {
            Logger.log(this, "Event: %s %s", name, attributes);
        }
        // The attributes are copied, so later changes by the caller don't reach Topaz; null stays
        // null.
        TopazClient.tagEvent(name, attributes == null ? null : new HashMap<>(attributes));
    }

    public void sendEventOnce(String name) {
        sendEventOnce(name, null);
    }

    /**
     * Sends the event the first time that its name comes on this install; later calls drop it.
     */
    public synchronized void sendEventOnce(String name, Map<String, String> attributes) {
        // The method is synchronized, so two threads sending the same name can't both pass this
        // check.
        String key = PREF_ONE_TIME_EVENT + name;
        if (prefs.getBoolean(key, false)) {
            Logger.log(this, "One-time event already sent: %s", name);
            return;
        }
        // The flag is set before sending. apply saves to disk in the background, but the next call
        // already sees the new value.
        prefs.edit().putBoolean(key, true).apply();
        sendEvent(name, attributes);
    }

    /**
     * Collects the manager's options. Debug and Topaz default to off, and the platform defaults to
     * GOOGLE.
     */
    public static class Builder {
        private final Context context;
        private boolean debug;
        private String flurryId;
        private boolean topaz;
        private SupportedPlatforms platform = SupportedPlatforms.GOOGLE;

        private Builder(Context context) {
            // Null is refused at once, and the application context is kept, so the manager never
            // holds an activity.
            if (context == null) {
                throw new IllegalArgumentException("Context can't be null");
            }
            this.context = context.getApplicationContext();
        }

        public Builder withDebug(boolean debug) {
            this.debug = debug;
            return this;
        }

        public Builder withFlurry(String flurryId) {
            this.flurryId = flurryId;
            return this;
        }

        public Builder withTopaz(boolean topaz) {
            this.topaz = topaz;
            return this;
        }

        public Builder withPlatform(SupportedPlatforms platform) {
            this.platform = platform;
            return this;
        }

        /**
         * Each call builds a separate manager; with Topaz on, each one sets the header creator and
         * calls TopazClient.init again.
         */
        public AnalyticsManager finishInit() {
            AnalyticsManager manager = new AnalyticsManager(this);
            Logger.log(manager, "Analytics started (flurry id %s, topaz %b)", flurryId, topaz);
            return manager;
        }
    }
}
