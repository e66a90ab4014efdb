/*
 * Tests the sharing bridge. Each share call takes an id, and the game hears its outcome through
 * notifySharingResults calls that carry that id and a result code. Opening a share screen reports
 * OPENED first. When handleActivityResult later receives the matching request code, it reports the
 * final result. A share that cannot start reports only UNAVAILABLE. App shares depend on a
 * matching app being installed in the shadow package manager. Those shares get the picture through
 * a file provider, and the email and clipboard paths are checked as well.
 */
package com.eldatec.libs.jni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;

import com.facebook.share.widget.ShareDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.cocos2dx.cpp.game.Game;
import org.cocos2dx.lib.Cocos2dxActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class SharingManagerWrapperTest {
    /**
     * Result codes as the bridge reports them; OPENED comes before any final result.
     */
    private static final int UNAVAILABLE = 0, SUCCESS = 1, CANCELLED = 2, OPENED = 4;

    private Activity activity;
    private SharingManagerWrapper sharing;
    private String picture;

    @Before
    public void setUp() throws Exception {
        Game.reset();
        activity = Robolectric.buildActivity(Cocos2dxActivity.class).setup().get();
        sharing = new SharingManagerWrapper(activity);
        // Writes a real 4x4 PNG into the files directory, so every share gets an existing file to
        // copy or attach.
        File file = new File(activity.getFilesDir(), "castle.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        picture = file.getPath();
    }

    /**
     * Keeps only the results for one share id, in the order they were reported.
     */
    private List<Integer> results(int id) {
        return Game.calls("notifySharingResults").stream().filter(call -> call.arg(0).equals(id))
                .map(call -> (Integer) call.arg(1)).collect(java.util.stream.Collectors.toList());
    }

    private ShadowActivity.IntentForResult started() {
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    /**
     * Adds an activity with a SEND filter for any data type, so a send intent aimed at that
     * package resolves to it.
     */
    private void install(String packageName) throws Exception {
        ComponentName component = new ComponentName(packageName, packageName + ".ShareActivity");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("*/*");
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    @Test
    public void facebookLinkAndPhotoReportWhatTheShareScreenAnswers() throws Exception {
        // A result with a post id maps to SUCCESS, and a cancel maps to CANCELLED. An OK that
        // carries an error extra maps to UNAVAILABLE. With an empty link, no screen opens and only
        // UNAVAILABLE is reported.
        sharing.shareLinkOnFacebook(1, "My castle", "Built in a day", "https://game.example/c/1", "");
        assertEquals(ShareDialog.REQUEST_CODE, started().requestCode);
        sharing.handleActivityResult(ShareDialog.REQUEST_CODE, Activity.RESULT_OK, new Intent().putExtra(ShareDialog.EXTRA_POST_ID, "42"));

        sharing.sharePhotoOnFacebook(2, picture);
        sharing.handleActivityResult(ShareDialog.REQUEST_CODE, Activity.RESULT_CANCELED, null);

        sharing.sharePhotoOnFacebook(3, picture);
        sharing.handleActivityResult(ShareDialog.REQUEST_CODE, Activity.RESULT_OK, new Intent().putExtra(ShareDialog.EXTRA_ERROR, "offline"));

        sharing.shareLinkOnFacebook(4, "No link", "", "", "");

        assertEquals(List.of(OPENED, SUCCESS), results(1));
        assertEquals(List.of(OPENED, CANCELLED), results(2));
        assertEquals(List.of(OPENED, UNAVAILABLE), results(3));
        assertEquals(List.of(UNAVAILABLE), results(4));
    }

    @Test
    public void appsGetTheFileThroughTheProviderWhenInstalled() throws Exception {
        install("com.twitter.android");
        install("com.instagram.android");

        // Text and hashtag are joined with a space. The picture is copied into cache/shared and
        // handed over as a content URI with read permission granted, so the other app can open it.
        sharing.shareOnTwitter(5, "Look", "#blocks", picture);
        ShadowActivity.IntentForResult tweet = started();
        assertEquals("com.twitter.android", tweet.intent.getComponent().getPackageName());
        assertEquals("Look #blocks", tweet.intent.getStringExtra(Intent.EXTRA_TEXT));
        Uri stream = tweet.intent.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.fungames.blockcraft.ShareFileProvider/shared/castle.png", stream.toString());
        assertTrue((tweet.intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertTrue(new File(activity.getCacheDir(), "shared/castle.png").exists());
        sharing.handleActivityResult(tweet.requestCode, Activity.RESULT_OK, null);
        assertEquals(List.of(OPENED, SUCCESS), results(5));

        sharing.shareOnInstagram(6, picture);
        assertEquals("com.instagram.android", started().intent.getComponent().getPackageName());
        // No result has come back yet, so only OPENED has been reported.
        assertEquals(List.of(OPENED), results(6));

        // No app is installed for this share, so nothing is started and it reports UNAVAILABLE.
        sharing.shareOnWhatsapp(7, "Join me", picture);
        assertNull(started());
        assertEquals(List.of(UNAVAILABLE), results(7));
    }

    @Test
    public void emailGoesThroughAChooserAndClipboardKeepsTheText() {
        // The email intent is wrapped in a chooser, and a cancelled chooser reports CANCELLED.
        sharing.shareOnEmail(8, "My castle", "<b>Look</b>", "", true);
        ShadowActivity.IntentForResult chooser = started();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        Intent email = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("My castle", email.getStringExtra(Intent.EXTRA_SUBJECT));
        sharing.handleActivityResult(chooser.requestCode, Activity.RESULT_CANCELED, null);
        assertEquals(List.of(OPENED, CANCELLED), results(8));

        // A non-empty link is put on the clipboard as a URI item. With an empty link, the title
        // goes on as text, and that share reports only SUCCESS.
        sharing.shareToClipboard(9, "Invite", "https://game.example/invite/7");
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(Uri.parse("https://game.example/invite/7"), clipboard.getPrimaryClip().getItemAt(0).getUri());
        sharing.shareToClipboard(10, "Invite", "");
        assertEquals("Invite", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(List.of(SUCCESS), results(10));
    }
}
