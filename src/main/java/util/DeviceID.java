/*
 * Makes a random UUID once per install and returns the stored copy after that, so the id lasts
 * until the app's data is cleared.
 */
package util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * An id of this install: made once, then kept in the app's preferences.
 */
public class DeviceID {
    private static final String PREFS = "util.DeviceID";
    private static final String KEY_ID = "id";

    private DeviceID() {
    }

    /**
     * Synchronized, so two first calls cannot each generate and save a different id.
     */
    public static synchronized String getID(Context context) {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id = prefs.getString(KEY_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            // commit writes synchronously, so the id is stored before it is returned.
            prefs.edit().putString(KEY_ID, id).commit();
        }
        return id;
    }
}
