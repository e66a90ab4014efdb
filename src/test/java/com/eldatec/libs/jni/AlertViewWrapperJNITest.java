/*
 * Tests that a native alert request shows a dialog with the given title, message and up to three
 * buttons. Dismissing it must report the alert id and the chosen index back to the game on the GL
 * thread. Each test first resets the fake game and builds an activity.
 */
package com.eldatec.libs.jni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;

import org.cocos2dx.cpp.game.Game;
import org.cocos2dx.lib.Cocos2dxActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AlertViewWrapperJNITest {

    @Before
    public void setUp() {
        Game.reset();
        Robolectric.buildActivity(Cocos2dxActivity.class).setup();
    }

    @Test
    public void showsDialogAndSendsPressedButtonOnGlThread() {
        // The arguments are the message, title, button labels, a flag and a cancel index; the
        // returned id names this alert in callbacks.
        String id = AlertViewWrapperJNI.show("Lose your progress?", "Quit", new String[]{"No", "Yes", "Later"}, true, 0);
        assertFalse(id.isEmpty());

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Quit", shadowOf(dialog).getTitle().toString());
        assertEquals("Lose your progress?", shadowOf(dialog).getMessage().toString());
        // The first three labels map to the negative, positive and neutral buttons, in that order.
        assertEquals("No", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        assertEquals("Yes", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals("Later", dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());

        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        Game.Call call = Game.await("dismissed");
        assertEquals(id, call.arg(0));
        // Neutral holds the third label, so the index is 2.
        assertEquals(2, call.arg(1));
        // The callback's third argument records the name of the thread it ran on.
        assertEquals("GLThread", call.arg(2));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void cancelSendsCancelIndex() {
        String first = AlertViewWrapperJNI.show("", "Rate us", new String[]{"Never", "Rate"}, true, 0);
        String id = AlertViewWrapperJNI.show("Enjoying the game?", "", new String[]{"Never", "Rate"}, true, 1);
        // Each alert gets its own id, and only the latest dialog is cancelled below.
        assertNotEquals(first, id);

        ShadowAlertDialog.getLatestDialog().cancel();
        Game.Call call = Game.await("dismissed");
        assertEquals(id, call.arg(0));
        // Cancelling reports the cancel index given at show, here 1, rather than a button
        // position.
        assertEquals(1, call.arg(1));
    }
}
