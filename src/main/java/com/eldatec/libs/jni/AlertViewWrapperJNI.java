package com.eldatec.libs.jni;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.eldatec.libs.jni.logger.Logger;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.Cocos2dxHelper;

/**
 * A class that wraps around {@link AlertDialog}s to allow for them to be managed using 
 * JNI.
 */
public class AlertViewWrapperJNI {
	/** The next ID that will be chosen when showing an alert. */
	private static long id = 1;
	/**
	 * Called when the dialog is dismissed.
	 * @param alertID The ID of the alert being dismissed.
	 * @param buttonIndex The button index pressed.
	 */
	private static native void dismissed(String alertID, int buttonIndex);
	
	/** 
	 * Prepares a Java Runnable to broadcast the alert closure 
	 * from the UI thread to the Cocos2d.x thread. The index specifies which button was pressed. 
	 */
	private static void notifyDismissed(final String alertID, final int buttonIndex) {
		// The dismissal is handed to the GL thread, so the native callback does not run on the UI
		// thread that fires the dialog listeners.
		Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
			@Override
			public void run() {
				AlertViewWrapperJNI.dismissed(alertID, buttonIndex);
			}
		});
	}
	
	/**
	 * Shows an alert menu.
	 * @param message The message to use.
	 * @param title The title to use.
	 * @param buttonTitles The buttons (max of 3) to show.
	 * @param cancelable Whether the dialog is cancelable or not.
	 * @param cancelButtonIndex The cancel button index.
	 * @return The ID of the shown alert, or an empty string if it could not be shown.
	 */
	public static String show(final String message, final String title, final String[] buttonTitles,
			 				  final boolean cancelable, final int cancelButtonIndex) {
		// The dialog is built inside a task that runs on the UI thread. The calling thread waits
		// for its result at task.get().
		FutureTask<String> task = new FutureTask<String>(new Callable<String>() {
			@Override
			public String call() throws Exception {
				//Build the alert menu.
	    		AlertDialog.Builder builder = new AlertDialog.Builder(Cocos2dxHelper.getActivity(), AlertDialog.THEME_DEVICE_DEFAULT_DARK);
	    		
	    		//Set the title if necessary.
	    		if (title.length() > 0) {
	    			builder.setTitle(title);
	    		}
	    		//Set the message if necessary.
	    		if (message.length() > 0) {
	    			builder.setMessage(message);
	    		}
	    		
	    		//Set the ID of the alert.
	    		final String alertID = String.valueOf(AlertViewWrapperJNI.id++);

	    		//Create the cancel listener.
	    		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
	    			@Override
	    			public void onCancel(DialogInterface dialog) {
	    				// Back or a touch outside reports cancelButtonIndex, not a mapped button.
	    				AlertViewWrapperJNI.notifyDismissed(alertID, cancelButtonIndex);
	    			}
	    		};
	    		
	    		//Bind buttons.
	    		DialogInterface.OnClickListener buttonClickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						int buttonIndex = -1;
						// This maps Android's button constants back to the buttonTitles index:
						// negative holds title 0, positive title 1 and neutral title 2. Any other
						// value gives -1.
						switch(which) {
						case DialogInterface.BUTTON_NEUTRAL:
							buttonIndex = 2;
							break;
						case DialogInterface.BUTTON_NEGATIVE:
							buttonIndex = 0;
							break;
						case DialogInterface.BUTTON_POSITIVE:
							buttonIndex = 1;
							break;
						}
			    		AlertViewWrapperJNI.notifyDismissed(alertID, buttonIndex);
						dialog.dismiss();
					}
				};
				// Titles past the third are ignored.
				if (buttonTitles.length >= 1) {
					builder.setNegativeButton(buttonTitles[0], buttonClickListener);
				}
				if (buttonTitles.length >= 2) {
					builder.setPositiveButton(buttonTitles[1], buttonClickListener);
				}
				if (buttonTitles.length >= 3) {
					builder.setNeutralButton(buttonTitles[2], buttonClickListener);
				}

				//Show the alert dialog.
	    		AlertDialog alertDialog = builder.create();
	    		alertDialog.setCancelable(cancelable);
	    		alertDialog.setCanceledOnTouchOutside(cancelable);
	    		alertDialog.setOnCancelListener(cancelListener);
	    		alertDialog.show();
				return alertID;
			}
		});
		// Any failure, including a null title, message or buttonTitles that throws inside the
		// task, arrives here as an exception and yields an empty id.
		String alertID = "";
		try {
			Cocos2dxHelper.getActivity().runOnUiThread(task);
			alertID = task.get();
		}
		catch (Exception e) {
			Logger.debug("AlertViewWrapperJNI show failed: " + e);
		}
		return alertID;
	}
}
