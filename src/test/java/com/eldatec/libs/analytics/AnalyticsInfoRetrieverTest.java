/*
 * Robolectric tests of how the first-install id is found across launches. A fresh run makes one id
 * and keeps it, and a serialized map on shared storage supplies the id only when every class in it
 * is allowed. Launch.next simulates a new app launch between steps, and the helpers wait until the
 * analytics client has initialized before checking.
 */
package com.eldatec.libs.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.os.Environment;

import com.eldatec.libs.testing.Launch;
import com.localytics.android.TopazClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.Date;
import java.util.HashMap;

import org.cocos2dx.cpp.game.Game;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsInfoRetrieverTest {

    /**
     * Launch.next marks a new app launch, and the bounded wait for TopazClient keeps the checks
     * from running before it has initialized.
     */
    private static AnalyticsManager launch(Context context) throws Exception {
        Launch.next();
        AnalyticsManager analytics = AnalyticsManager.init(context).withTopaz(true).finishInit();
        assertTrue(Game.until(TopazClient::isInitialized, 10000));
        return analytics;
    }

    @Test
    public void firstRunEndsWithTheFirstLaunchAndTheInstallIdStays() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AnalyticsManager analytics = launch(context);
        assertTrue(analytics.isFirstRun());
        String fiu = AnalyticsInfoRetriever.getFirstInstallId(context);
        assertNotNull(fiu);
        // The same id must also reach the analytics client's info under the fiu key.
        assertEquals(fiu, TopazClient.getInfo("fiu"));

        // A second launch in the same context must no longer count as a first run and must keep
        // the same id.
        analytics = launch(context);
        assertFalse(analytics.isFirstRun());
        assertEquals(fiu, AnalyticsInfoRetriever.getFirstInstallId(context));
    }

    /** The install data that the analytics library keeps on shared storage, read on the next launch. */
    private static String firstInstallIdWithFile(Context context, HashMap<String, Object> data) throws Exception {
        // The parent folder is created first, because FileOutputStream fails when the folder is
        // missing.
        File file = new File(Environment.getExternalStorageDirectory(), "com-fungames-blockcraft/com-fungames-blockcraftshared-pref_topaz.ser");
        file.getParentFile().mkdirs();
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            out.writeObject(data);
        }
        // The file is written before the next launch, so that launch reads it.
        Launch.next();
        return AnalyticsInfoRetriever.getFirstInstallId(context);
    }

    @Test
    public void theSharedInstallFileIsReadOnlyWithTheClassesItHolds() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Read permission and a mounted storage state are both set, so the file can only be
        // skipped because of what it holds.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        HashMap<String, Object> data = new HashMap<>();
        data.put("fiu", "fiu-from-file");
        data.put("FIRSTRUN", false);
        assertEquals("fiu-from-file", firstInstallIdWithFile(context, data));

        // A class that the file does not hold is not read: the file is skipped.
        data.put("last_access", new Date());
        assertNotEquals("fiu-from-file", firstInstallIdWithFile(context, data));
    }
}
