package com.eldatec.libs.testing;

import com.localytics.android.TopazClient;
import com.localytics.android.TopazInfoRetriever;

import java.lang.reflect.Field;

/**
 * A new launch of the app within one test: forgets what the process kept in static fields, as a
 * new process would, while the app's stored data stays.
 */
public final class Launch {
    private Launch() {
    }

    public static void next() throws Exception {
        clear(TopazInfoRetriever.class, "topazData");
        clear(TopazClient.class, "session");
    }

    private static void clear(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }
}
