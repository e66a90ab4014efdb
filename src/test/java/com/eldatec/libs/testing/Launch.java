/*
 * Sets listed static fields back to null by reflection, so that the next use rebuilds them while
 * stored data stays. Each pair names a class and one of its static fields; Class.forName loads and
 * initializes the class first, and a missing class or field makes next() throw, which fails the
 * caller's setup.
 */
package com.eldatec.libs.testing;

import java.lang.reflect.Field;

/**
 * A new launch of the app within one test: forgets what the process kept in static fields, as a
 * new process would, while the app's stored data stays.
 */
public final class Launch {
    private static final String[][] PROCESS_STATE = {
            {"com.localytics.android.TopazInfoRetriever", "topazData"},
            {"com.localytics.android.TopazClient", "session"},
            {"com.eldatec.libs.notifications.NotificationManager", "instance"},
            {"com.eldatec.libs.notifications.NotificationState", "instance"},
            {"com.eldatec.libs.notifications.GcmController", "instance"},
            {"com.eldatec.libs.monitoring.Monitoring", "instance"},
    };

    private Launch() {
    }

    public static void next() throws Exception {
        for (String[] state : PROCESS_STATE) {
            Field field = Class.forName(state[0]).getDeclaredField(state[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
    }
}
