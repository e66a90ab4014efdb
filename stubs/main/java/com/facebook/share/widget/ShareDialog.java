package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhotoContent;

/**
 * Stand-in for the Facebook SDK's share dialog (a sign-in and sharing service that is not
 * available here). show() opens the share screen for a result; nothing is posted. What the screen
 * answers decides the outcome: RESULT_OK with EXTRA_POST_ID is a post, RESULT_OK with EXTRA_ERROR
 * an error, anything else a cancel.
 */
public class ShareDialog {
    public static final String ACTION_SHARE = "com.facebook.share.SHARE";
    public static final String EXTRA_POST_ID = "com.facebook.share.POST_ID";
    public static final String EXTRA_ERROR = "com.facebook.share.ERROR";
    public static final int REQUEST_CODE = 0xface;

    /**
     * Only AUTOMATIC here; the SDK's Mode also has NATIVE, WEB and FEED.
     */
    public enum Mode {
        AUTOMATIC
    }

    private final Activity activity;

    public ShareDialog(Activity activity) {
        this.activity = activity;
    }

    /**
     * A link needs its URL, a photo share at least one photo; the SDK must be initialized.
     */
    public boolean canShow(ShareContent content) {
        if (!FacebookSdk.isInitialized()) {
            return false;
        }
        if (content instanceof ShareLinkContent) {
            return ((ShareLinkContent) content).contentUrl != null;
        }
        return content instanceof SharePhotoContent && !((SharePhotoContent) content).photos.isEmpty();
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<Sharer.Result> callback) {
        callbackManager.registerCallback(REQUEST_CODE, new CallbackManager.Callback() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                String error = data == null ? null : data.getStringExtra(EXTRA_ERROR);
                if (resultCode != Activity.RESULT_OK) {
                    callback.onCancel();
                } else if (error != null) {
                    callback.onError(new FacebookException(error));
                } else {
                    callback.onSuccess(new Sharer.Result(data == null ? null : data.getStringExtra(EXTRA_POST_ID)));
                }
            }
        });
    }

    public void show(ShareContent content, Mode mode) {
        // The content is not put in the intent, so the share screen never sees it; the SDK's
        // dialog shares that content.
        activity.startActivityForResult(new Intent(ACTION_SHARE).putExtra("mode", mode.name()), REQUEST_CODE);
    }
}
