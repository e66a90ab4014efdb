package com.eldatec.libs.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.eldatec.libs.testing.Launch;
import com.localytics.android.TopazClient;

import org.cocos2dx.cpp.game.Game;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsInfoRetrieverTest {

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
        assertEquals(fiu, TopazClient.getInfo("fiu"));

        analytics = launch(context);
        assertFalse(analytics.isFirstRun());
        assertEquals(fiu, AnalyticsInfoRetriever.getFirstInstallId(context));
    }
}
