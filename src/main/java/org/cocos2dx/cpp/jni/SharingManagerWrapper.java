/*
 * Carries out native share requests through the Facebook SDK, app-specific send intents, an e-mail
 * chooser and the clipboard, and reports each outcome to native code by request id. Intent-based
 * shares copy any image into the cache's shared folder and expose it through a FileProvider. Most
 * of them target an installed app whose package name starts with a fixed prefix. Each channel
 * remembers its id so handleActivityResult can map the returned request code to SUCCESS or
 * CANCELLED. A share that launches UI reports OPENED at once and may report again later. Clipboard
 * copies report SUCCESS or FAILED immediately.
 */
package org.cocos2dx.cpp.jni;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import com.eldatec.libs.jni.util.FileUtils;

public class SharingManagerWrapper implements SharingManagerJNI {

    /**
     * Result codes passed to notifySharingResults; OPENED only means a share UI was launched, not
     * that anything was sent.
     */
    private static final int UNAVAILABLE = 0;
    private static final int SUCCESS = 1;
    private static final int CANCELLED = 2;
    private static final int FAILED = 3;
    private static final int OPENED = 4;
    private static final String TWITTER_PACKAGE_NAME = "com.twitter.android";
    private static final String WHATSAPP_PACKAGE_NAME = "com.whatsapp";
    private static final String INSTAGRAM_PACKAGE_NAME = "com.instagram.android";
    /**
     * Request codes for startActivityForResult; handleActivityResult matches them back to a
     * channel, so they must stay distinct from each other.
     */
    private static final int TWITTER_INTENT_CODE = 100;
    private static final int WHATSAPP_INTENT_CODE = 101;
    private static final int INSTAGRAM_INTENT_CODE = 102;
    private static final int EMAIL_INTENT_CODE = 103;
    private Activity activity;
    private CallbackManager fbCallbackManager;
    private ClipboardManager clipboardManager;

    /**
     * Id of the most recently launched share per channel, -1 until one is launched; a newer share
     * on the same channel overwrites it.
     */
    private int lastTwitterId = -1;
    private int lastWhatsappId = -1;
    private int lastInstagramId = -1;
    private int lastEmailId = -1;

    public SharingManagerWrapper(Activity activity) {
        this.activity = activity;
        // The SDK is initialized before the callback manager is created; that single manager is
        // shared by every Facebook dialog so their results can be routed back.
        FacebookSdk.sdkInitialize(activity.getApplicationContext());
        clipboardManager = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        fbCallbackManager = CallbackManager.Factory.create();
    }

    /**
     * Must be called from the host activity's onActivityResult. Facebook's callback manager sees
     * the result first. Only if it does not consume the result is the request code compared
     * against each channel's code, and the matching channel reports under its last stored id.
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // handle each share result
        if (!fbCallbackManager.onActivityResult(requestCode, resultCode, data)) {

            // Twitter
            handleActivityResultFor(requestCode, resultCode, TWITTER_INTENT_CODE, lastTwitterId);
            // Whatsapp
            handleActivityResultFor(requestCode, resultCode, WHATSAPP_INTENT_CODE, lastWhatsappId);
            // Instagram
            handleActivityResultFor(requestCode, resultCode, INSTAGRAM_INTENT_CODE, lastInstagramId);
            // Email
            handleActivityResultFor(requestCode, resultCode, EMAIL_INTENT_CODE, lastEmailId);
        }
    }

    @Override
    public void shareLinkOnFacebook(final int id, String title, String contentText, String contentURL, String contentImage) {
        ShareLinkContent.Builder builder = new ShareLinkContent.Builder();
        // Empty or null fields are left unset instead of being passed through; e.g. title "" and
        // no image give link content with only a description and URL.
        if (!TextUtils.isEmpty(title)) {
            builder.setContentTitle(title);
        }
        if (!TextUtils.isEmpty(contentText)) {
            builder.setContentDescription(contentText);
        }
        if (!TextUtils.isEmpty(contentImage)) {
            builder.setImageUrl(Uri.parse(contentImage));
        }
        if(!TextUtils.isEmpty(contentURL)){
            builder.setContentUrl(Uri.parse(contentURL));
        }
        ShareLinkContent shareContent = builder.build();

        shareOnFacebook(id, shareContent);
    }

    @Override
    public void sharePhotoOnFacebook(final int id, String imagePath) {
        try {
            // The photo is decoded fully into memory; an IOException while reading an asset is
            // reported as FAILED.
            Bitmap photo = createPhotoForSharing(imagePath);
            SharePhoto facebookPhoto = new SharePhoto.Builder().setUserGenerated(true).setBitmap(photo).build();
            SharePhotoContent.Builder builder = new SharePhotoContent.Builder();
            builder.addPhoto(facebookPhoto);
            SharePhotoContent shareContent = builder.build();

            shareOnFacebook(id, shareContent);
        } catch (IOException e) {
            notifySharingResults(id, FAILED);
            Log.w("cocos-craft", "Failed to share photo on Facebook", e);
        }
    }

    @Override
    public void shareToClipboard(final int id, String text, String url) {
        try {
            // Without a URL the text is both label and content; with a URL the text is only the
            // label and the parsed URI is the clip content.
            if (TextUtils.isEmpty(url)) {
                clipboardManager.setPrimaryClip(ClipData.newPlainText(text, text));
            } else {
                clipboardManager.setPrimaryClip(ClipData.newRawUri(text, Uri.parse(url)));
            }
            // Clipboard copies finish synchronously, so SUCCESS is the only report and no OPENED
            // is sent.
            notifySharingResults(id, SUCCESS);
        } catch (Exception e) {
            Log.w("cocos-craft", "Failed to copy to clipboard", e);
            notifySharingResults(id, FAILED);
        }
    }

    @Override
    public void shareOnTwitter(final int id, String text, String tag, String imagePath) {
        final Intent share = new Intent(android.content.Intent.ACTION_SEND);
        // Text and tag are joined with one space only when both are present; e.g. "Hi" and "#game"
        // give "Hi #game", while a tag alone stays "#game".
        StringBuilder tweet = new StringBuilder();
        if (!TextUtils.isEmpty(text)) {
            tweet.append(text);
        }
        if (!TextUtils.isEmpty(tag)) {
            if (tweet.length() > 0) {
                tweet.append(' ');
            }
            tweet.append(tag);
        }
        share.putExtra(android.content.Intent.EXTRA_TEXT, tweet.toString());
        share.setType("text/plain");

        if (!TextUtils.isEmpty(imagePath)) {
            attachStreamURI(share, imagePath, "image/*");
        }

        // The type must already be set here, since queryIntentActivities matches on the action and
        // type.
        if (!configurePackage(share, TWITTER_PACKAGE_NAME)) {
            notifySharingResults(id, UNAVAILABLE);
        } else {
            // The id is stored before launch so the later activity result is reported under it;
            // OPENED follows immediately, before any result.
            lastTwitterId = id;
            activity.startActivityForResult(share, TWITTER_INTENT_CODE);
            notifySharingResults(id, OPENED);
        }
    }

    @Override
    public void shareOnEmail(final int id, String subject, String message, String imagePath, boolean isHTML) {
        // if imagePath is empty only text content tags
        Intent share = new Intent(imagePath.isEmpty() ? Intent.ACTION_SENDTO : Intent.ACTION_SEND, Uri.fromParts("mailto", "", null));
        // HTML messages are converted to styled text with Html.fromHtml; plain messages go into
        // EXTRA_TEXT unchanged.
        share.putExtra(Intent.EXTRA_TEXT, isHTML ? Html.fromHtml(message) : message);
        share.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
        if (!TextUtils.isEmpty(imagePath)) {
            // The type is set only when an image is attached; attachStreamURI also grants read
            // permission on the provider URI.
            attachStreamURI(share, imagePath, "application/image");
        }

        lastEmailId = id;
        // A chooser is shown without any package check, so e-mail never reports UNAVAILABLE; its
        // result comes back under EMAIL_INTENT_CODE.
        activity.startActivityForResult(Intent.createChooser(share, "Email"), EMAIL_INTENT_CODE);
        notifySharingResults(id, OPENED);
    }

    @Override
    public void shareOnInstagram(final int id, String imagePath) {
        final Intent share = new Intent(android.content.Intent.ACTION_SEND);
        // With no image path the intent carries no content and no type.
        if (!TextUtils.isEmpty(imagePath)) {
            attachStreamURI(share, imagePath, "image/*");
        }
        if (!configurePackage(share, INSTAGRAM_PACKAGE_NAME)) {
            notifySharingResults(id, UNAVAILABLE);
        } else {
            lastInstagramId = id;
            activity.startActivityForResult(share, INSTAGRAM_INTENT_CODE);
            notifySharingResults(id, OPENED);
        }
    }

    @Override
    public void shareOnWhatsapp(final int id, String text, String photo) {
        final Intent share = new Intent(android.content.Intent.ACTION_SEND);
        // When both text and photo are given, the image type replaces text/plain while the text
        // stays in EXTRA_TEXT.
        if (!TextUtils.isEmpty(text)) {
            share.putExtra(android.content.Intent.EXTRA_TEXT, text);
            share.setType("text/plain");
        }
        if (!TextUtils.isEmpty(photo)) {
            attachStreamURI(share, photo, "image/*");
        }
        if (!configurePackage(share, WHATSAPP_PACKAGE_NAME)) {
            notifySharingResults(id, UNAVAILABLE);
        } else {
            lastWhatsappId = id;
            activity.startActivityForResult(share, WHATSAPP_INTENT_CODE);
            notifySharingResults(id, OPENED);
        }
    }

    /**
     * A new dialog is built for each share, but its callback is registered on the shared callback
     * manager so handleActivityResult can route the result to this id. If the dialog cannot show
     * the content, UNAVAILABLE is reported and no callback is registered.
     */
    private void shareOnFacebook(final int id, ShareContent shareContent) {
        ShareDialog shareDialog = new ShareDialog(activity);
        if (shareDialog.canShow(shareContent)) {
            shareDialog.registerCallback(fbCallbackManager, new FacebookCallback<Sharer.Result>() {
                @Override
                public void onSuccess(Sharer.Result result) {
                    // SUCCESS is sent only when a post id comes back; a success without one sends
                    // nothing after OPENED.
                    if (result != null && result.getPostId() != null) {
                        notifySharingResults(id, SUCCESS);
                    }
                }

                @Override
                public void onCancel() {
                    notifySharingResults(id, CANCELLED);
                }

                @Override
                public void onError(FacebookException error) {
                    Log.w("cocos-craft", "Failed to share on Facebook", error);
                    // Errors are reported as UNAVAILABLE, not FAILED.
                    notifySharingResults(id, UNAVAILABLE);
                }
            });
            shareDialog.show(shareContent, ShareDialog.Mode.AUTOMATIC);
            // Sent as soon as show returns, so native code receives OPENED before any callback
            // result.
            notifySharingResults(id, OPENED);
        } else {
            notifySharingResults(id, UNAVAILABLE);
        }
    }

    /**
     * Paths starting with "assets/" are read from the app's assets with that prefix removed, e.g.
     * "assets/img/a.png" opens "img/a.png". Other paths are decoded from the file system.
     * replaceFirst takes a regex, which works here because the prefix has no special characters.
     */
    private Bitmap createPhotoForSharing(String path) throws IOException {
        Bitmap photo;
        if (path.startsWith("assets/")) {
            try (InputStream asset = activity.getAssets().open(path.replaceFirst("assets/", ""))) {
                photo = BitmapFactory.decodeStream(asset);
            }
        } else {
            photo = BitmapFactory.decodeFile(path);
        }
        return photo;
    }

    private Uri createUriForSharing(String imagePath) throws IOException {
        File imageFile = new File(imagePath);
        // Copies go to cacheDir/shared under the source file's own name, so sharing another file
        // with the same name replaces the earlier copy. mkdir's result is ignored because the
        // folder may already exist.
        File parentFolder = new File(activity.getCacheDir() + "/shared");
        parentFolder.mkdir();
        File tempFile = new File(parentFolder, imageFile.getName());
        FileUtils.copyFile(imageFile, tempFile);
        // The authority must match a FileProvider declared in the app manifest that covers this
        // folder, or getUriForFile throws.
        return FileProvider.getUriForFile(activity, "com.fungames.blockcraft.ShareFileProvider", tempFile);
    }

    /**
     * Pins the intent to the first matching activity whose package name starts with the given
     * prefix, e.g. one under "com.whatsapp". Returns false when none is found, which callers
     * report as UNAVAILABLE.
     */
    private boolean configurePackage(Intent shareIntent, String packageName) {
        List<ResolveInfo> matches = activity.getPackageManager().queryIntentActivities(shareIntent, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo match : matches) {
            if (match.activityInfo.packageName.startsWith(packageName)) {
                shareIntent.setClassName(match.activityInfo.packageName, match.activityInfo.name);
                return true;
            }
        }
        return false;
    }

    /**
     * On a copy failure the error is only logged; the intent goes out without the attachment and
     * keeps its previous type.
     */
    private void attachStreamURI(Intent shareIntent, String imagePath, String type) {
        try {
            shareIntent.putExtra(android.content.Intent.EXTRA_STREAM, createUriForSharing(imagePath));
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            shareIntent.setType(type);
        } catch (IOException ex) {
            Log.w("cocos-craft", "Failed to create URI for sharing file: " + imagePath, ex);
        }
    }

    /**
     * For a matching request only RESULT_OK and RESULT_CANCELED are reported; any other result
     * code sends nothing.
     */
    private void handleActivityResultFor(int requestCode, int resultCode, int targetCode, int id) {
        if (requestCode == targetCode) {
            if (resultCode == Activity.RESULT_OK) {
                notifySharingResults(id, SUCCESS);
            } else if (resultCode == Activity.RESULT_CANCELED) {
                notifySharingResults(id, CANCELLED);
            }
        }
    }

    //This method need to be implemented in C++
    native public void notifySharingResults(int id, int result);
}
