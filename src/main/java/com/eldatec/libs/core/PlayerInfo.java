/*
 * Keeps a single instance over app-private preferences, created by the first init. The id is read
 * from and written to storage on each call, not cached in a field.
 */
package com.eldatec.libs.core;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The player's id, kept across launches.
 */
public class PlayerInfo {
    private static final String PREFS = "com.eldatec.libs.core.PlayerInfo";
    private static final String KEY_ID = "id";

    private static PlayerInfo instance;

    private final SharedPreferences prefs;

    private PlayerInfo(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static synchronized PlayerInfo init(Context context) {
        // Later calls ignore their context and return the first instance.
        if (instance == null) {
            instance = new PlayerInfo(context);
        }
        return instance;
    }

    /**
     * Null until init has run.
     */
    public static synchronized PlayerInfo getInstance() {
        return instance;
    }

    public String getId() {
        // Null when no id was ever stored.
        return prefs.getString(KEY_ID, null);
    }

    public PlayerInfo setId(String id) {
        // apply writes to disk in the background, but a getId right after already sees the new
        // value.
        prefs.edit().putString(KEY_ID, id).apply();
        return this;
    }
}
