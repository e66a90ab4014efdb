/*
 * Carries out share requests from native code through the Facebook share dialog, app-targeted send
 * intents, email and the clipboard. Each request's progress goes back through notifySharingResults
 * with the caller's id and one of the result codes. Intent-based shares remember their id per
 * channel and start the activity with a channel-specific request code. The hosting activity must
 * forward onActivityResult to handleActivityResult, which lets the Facebook callback manager
 * handle it first. Files are copied into the cache and exposed through a FileProvider.
 */
package com.eldatec.libs.jni;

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
import com.eldatec.libs.jni.logger.Logger;
import com.eldatec.libs.jni.util.FileUtils;

import org.cocos2dx.cpp.jni.SharingManagerJNI;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class SharingManagerWrapper implements SharingManagerJNI {
	
	/**
	 * Result codes sent to native code; OPENED is reported as soon as a dialog or activity is
	 * shown, and a later call may report the final outcome.
	 */
	private static final int UNAVAILABLE		= 0;
	private static final int	SUCCESS			= 1;
	private static final int CANCELLED			= 2;
	private static final int FAILED				= 3;
	private static final int OPENED				= 4;
	
	/**
	 * Request codes for startActivityForResult, one per channel, so handleActivityResult can tell
	 * which remembered id a result belongs to.
	 */
	private static final int TWITTER_INTENT_CODE = 100;
	private static final int WHATSAPP_INTENT_CODE = 101;
	private static final int INSTAGRAM_INTENT_CODE = 102;
	private static final int EMAIL_INTENT_CODE = 103;
	
	private static final String TWITTER_PACKAGE_NAME = "com.twitter.android";
	private static final String WHATSAPP_PACKAGE_NAME = "com.whatsapp";
	private static final String INSTAGRAM_PACKAGE_NAME = "com.instagram.android";
	
	private Activity activity;
	private CallbackManager fbCallbackManager;
	private ClipboardManager clipboardManager;
	
	/**
	 * Id of the latest request per channel, -1 until one is made; a new share on the same channel
	 * overwrites it, so an earlier pending result is reported under the newer id.
	 */
	private int lastTwitterId = -1;
	private int lastWhatsappId = -1;
	private int lastInstagramId = -1;
	private int lastEmailId = -1;
	
	public SharingManagerWrapper(Activity activity) {
		this.activity = activity;
		FacebookSdk.sdkInitialize(activity.getApplicationContext());
		clipboardManager = (ClipboardManager)activity.getSystemService(Context.CLIPBOARD_SERVICE);
		fbCallbackManager = CallbackManager.Factory.create();
	}

	/**
	 * If the copy fails, the intent is left without stream, read grant or type, and the share goes
	 * on with whatever else was set.
	 */
	private void attachStreamURI(Intent intent, String file, String mime) {
		try {
			intent.putExtra(Intent.EXTRA_STREAM, createUriForSharing(file));
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			intent.setType(mime);
		} catch (IOException ex) {
			Logger.warn("Failed to create URI for sharing file: "+file, ex);
		}
	}
	
	/**
	 * Picks the first activity that resolves the intent and whose package name starts with the
	 * prefix, and pins the intent to it; callers report a false result as UNAVAILABLE.
	 */
	private boolean configurePackage(Intent intent, String packageName) {
		boolean hasPackage = false;
		PackageManager pm = activity.getPackageManager();
		List<ResolveInfo> apps = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		for (ResolveInfo app : apps) {
		    if (app.activityInfo.packageName.startsWith(packageName)) {
		    	intent.setClassName(app.activityInfo.packageName, app.activityInfo.name);
		    	hasPackage = true;
		    	break;
		    }
		}
		return hasPackage;
	}
	
	private Bitmap createPhotoForSharing(String fileName) throws IOException {
		// Paths starting with "assets/" are read from the APK assets with that prefix removed, so
		// "assets/img/a.png" opens "img/a.png"; other paths are decoded from the file system.
		if (fileName.startsWith("assets/")) {
			try (InputStream asset = activity.getAssets().open(fileName.replaceFirst("assets/", ""))) {
				return BitmapFactory.decodeStream(asset);
			}
		} else {
			return BitmapFactory.decodeFile(fileName);
		}
	}
	
	private Uri createUriForSharing(String fileName) throws IOException {
		// Copy the file into the cache so the FileProvider can expose it
		File origin = new File(fileName);
		// Files go into a shared subfolder of the cache under their original name, so sharing two
		// files with the same name overwrites the first copy; mkdir's result is not checked, so an
		// existing folder is simply reused.
		File dir = new File(activity.getCacheDir()+"/shared");
		dir.mkdir();
		
		File temp = new File(dir, origin.getName());
		FileUtils.copyFile(origin, temp);
		// The authority must match a FileProvider declared for the app, or getUriForFile throws.
		return FileProvider.getUriForFile(activity, "com.fungames.blockcraft.ShareFileProvider", temp);
	}
	
	private void handleActivityResultFor(int requestCode, int resultCode, int targetCode, int id) {
		// Only RESULT_OK and RESULT_CANCELED are reported; any other result code for the channel
		// sends nothing.
		if (requestCode == targetCode) {
			if (resultCode == Activity.RESULT_OK) {
				notifySharingResults(id, SUCCESS);
			} else if (resultCode == Activity.RESULT_CANCELED) {
				notifySharingResults(id, CANCELLED);
			}
		}
	}
	
	private void shareOnFacebook(final int id, ShareContent content) {
		ShareDialog dialog = new ShareDialog(activity);
		if (!dialog.canShow(content)) {
			notifySharingResults(id, UNAVAILABLE);
		} else {
			dialog.registerCallback(fbCallbackManager, new FacebookCallback<Sharer.Result>() {
				@Override
				public void onCancel() {
					notifySharingResults(id, CANCELLED);
				}

				@Override
				public void onError(FacebookException error) {
					Logger.warn("Failed to share on Facebook", error);
					notifySharingResults(id, UNAVAILABLE);
				}

				@Override
				public void onSuccess(Sharer.Result result) {
					// A success without a post id sends no further result, so OPENED stays the
					// last code for the request.
					if (result != null && result.getPostId() != null) {
						notifySharingResults(id, SUCCESS);
					} 
				}
			});
			dialog.show(content, ShareDialog.Mode.AUTOMATIC);
			// OPENED is sent right after show, before any callback result.
			notifySharingResults(id, OPENED);
		}
	}

	public void handleActivityResult(int requestCode, int resultCode, Intent data) {
		// The Facebook callback manager returns true when the result belonged to a share dialog;
		// only otherwise are the intent channels checked.
		if (!fbCallbackManager.onActivityResult(requestCode, resultCode, data)) {
			handleActivityResultFor(requestCode, resultCode, TWITTER_INTENT_CODE, lastTwitterId);
			handleActivityResultFor(requestCode, resultCode, WHATSAPP_INTENT_CODE, lastWhatsappId);
			handleActivityResultFor(requestCode, resultCode, INSTAGRAM_INTENT_CODE, lastInstagramId);
			handleActivityResultFor(requestCode, resultCode, EMAIL_INTENT_CODE, lastEmailId);
		}
	}
	
	@Override
	public native void notifySharingResults(int id, int result);
	
	@Override
	public void shareLinkOnFacebook(final int id, String itemName, String itemDescription, String itemUrl, String iconUrl) {
		ShareLinkContent.Builder linkBuilder =  new ShareLinkContent.Builder();
		if (!TextUtils.isEmpty(itemName)) {
			linkBuilder.setContentTitle(itemName);
		}
		if (!TextUtils.isEmpty(itemDescription)) {
			linkBuilder.setContentDescription(itemDescription);
		}
		if (!TextUtils.isEmpty(iconUrl)) {
			linkBuilder.setImageUrl(Uri.parse(iconUrl));
		}
		if (!TextUtils.isEmpty(itemUrl)) {
			linkBuilder.setContentUrl(Uri.parse(itemUrl));
		}
		shareOnFacebook(id, linkBuilder.build());
	}
	
	@Override
	public void shareOnEmail(int id, String subject, String message, String file, boolean htmlContent) {
		// An empty file name gives ACTION_SENDTO; otherwise ACTION_SEND is used and the file is
		// attached.
		String action = (file.isEmpty()) ? Intent.ACTION_SENDTO : Intent.ACTION_SEND;
		Intent intent = new Intent(action, Uri.fromParts("mailto", "", null));
		intent.putExtra(Intent.EXTRA_TEXT, (htmlContent) ? Html.fromHtml(message) : message);
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		if (!TextUtils.isEmpty(file)) {
			attachStreamURI(intent, file, "application/image");
		}
		lastEmailId = id;
		// The chooser is started without a package check, so email never reports UNAVAILABLE.
		activity.startActivityForResult(Intent.createChooser(intent, "Email"), EMAIL_INTENT_CODE);
		notifySharingResults(id, OPENED);
	}
	
	@Override
	public void shareOnInstagram(int id, String file) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		if (!TextUtils.isEmpty(file)) {
			attachStreamURI(intent, file, "image/*");
		}
		if (!configurePackage(intent, INSTAGRAM_PACKAGE_NAME)) {
			notifySharingResults(id, UNAVAILABLE);
		} else {
			lastInstagramId = id;
			activity.startActivityForResult(intent, INSTAGRAM_INTENT_CODE);
			notifySharingResults(id, OPENED);
		}
	}
	
	@Override
	public void shareOnTwitter(final int id, String message, String extra, String file) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		StringBuilder text = new StringBuilder();
		if (!TextUtils.isEmpty(message)) {
			text.append(message);
		}
		if (!TextUtils.isEmpty(extra)) {
			// Message and extra are joined with one space, so "Hi" and "#tag" give "Hi #tag"; if
			// either is empty, the other is used alone.
			if (text.length() > 0) text.append(' ');
			text.append(extra);
		}
		intent.putExtra(Intent.EXTRA_TEXT, text.toString());
		intent.setType("text/plain");
		if (!TextUtils.isEmpty(file)) {
			attachStreamURI(intent, file, "image/*");
		}
		if (!configurePackage(intent, TWITTER_PACKAGE_NAME)) {
			notifySharingResults(id, UNAVAILABLE);
		} else {
			lastTwitterId = id;
			activity.startActivityForResult(intent, TWITTER_INTENT_CODE);
			notifySharingResults(id, OPENED);
		}
	}
	
	@Override
	public void shareOnWhatsapp(int id, String message, String file) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		if (!TextUtils.isEmpty(message)) {
			intent.putExtra(Intent.EXTRA_TEXT, message);
			intent.setType("text/plain");
		}
		if (!TextUtils.isEmpty(file)) {
			attachStreamURI(intent, file, "image/*");
		}
		if (!configurePackage(intent, WHATSAPP_PACKAGE_NAME)) {
			notifySharingResults(id, UNAVAILABLE);
		} else {
			lastWhatsappId = id;
			activity.startActivityForResult(intent, WHATSAPP_INTENT_CODE);
			notifySharingResults(id, OPENED);
		}
	}
	
	@Override
	public void sharePhotoOnFacebook(int id, String name) {
		try {
			// Asset or file read errors are reported as FAILED, while a share dialog that cannot
			// show is reported as UNAVAILABLE by shareOnFacebook.
			Bitmap photo = createPhotoForSharing(name);
			SharePhoto sharePhoto = new SharePhoto.Builder()
													.setUserGenerated(true)
													.setBitmap(photo)
													.build();
			SharePhotoContent.Builder contentBuilder = new SharePhotoContent.Builder();
			contentBuilder.addPhoto(sharePhoto);
			shareOnFacebook(id, contentBuilder.build());
		} catch (IOException ex) {
			notifySharingResults(id, FAILED);
			Logger.warn("Failed to share photo on Facebook", ex);
		}
	}
	
	@Override
	public void shareToClipboard(int id, String label, String text) {
		try {
			// An empty text copies the label as plain text; otherwise the text is parsed as a URI
			// and copied as a raw URI clip. Any exception is reported as FAILED.
			if (TextUtils.isEmpty(text)) {
				clipboardManager.setPrimaryClip(ClipData.newPlainText(label, label));
			} else {
				clipboardManager.setPrimaryClip(ClipData.newRawUri(label, Uri.parse(text)));
			}
			notifySharingResults(id, SUCCESS);
		} catch (Exception ex) {
			Logger.warn("Failed to copy to clipboard", ex);
			notifySharingResults(id, FAILED);
		}
	}
}
