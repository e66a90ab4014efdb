/*
 * Checks that the device id is non-empty and stays the same across calls and across instances of
 * the wrapper. getRandomUUID must give a new version 4 id each time, written in upper case. The
 * build number is compared as a string.
 */
package com.eldatec.libs.jni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SecurityWrapperTest {

    @Test
    public void udidStaysAndRandomUuidChanges() {
        Activity activity = Robolectric.buildActivity(Cocos2dxActivity.class).setup().get();
        SecurityWrapper security = new SecurityWrapper(activity);

        String udid = security.getUDID();
        assertTrue(udid.length() > 0);
        assertEquals(udid, security.getUDID());
        assertEquals(udid, new SecurityWrapper(activity).getUDID());

        String uuid = security.getRandomUUID();
        // The pattern requires the version digit 4 and a variant digit from 8 to B, all in
        // upper-case hex.
        assertTrue(uuid.matches("[0-9A-F]{8}-[0-9A-F]{4}-4[0-9A-F]{3}-[89AB][0-9A-F]{3}-[0-9A-F]{12}"));
        assertNotEquals(uuid, security.getRandomUUID());

        assertEquals("317", security.getBuildNumber());
    }
}
