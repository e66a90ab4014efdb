/*
 * Shows a native alert dialog on the UI thread, returns a string ID for it, and later reports
 * which button dismissed it through a native callback. show wraps dialog building in a FutureTask,
 * posts it with runOnUiThread and blocks on get until the dialog is shown, returning the ID or an
 * empty string if anything throws. Button and cancel listeners pass the ID and a button index to
 * notifyDismissed, which queues the native dismissed call on the GL surface view's event queue.
 */
package org.cocos2dx.cpp.jni;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.Cocos2dxHelper;

public class AlertViewWrapperJNI {

    /**
     * Counter for alert IDs, starting at 1; it is read and incremented only inside the UI-thread
     * task, so each shown dialog gets the next value.
     */
    private static long id = 1;

    public static String show(final String message, final String title, final String[] buttonTitles, final boolean cancelable, final int cancelButtonIndex) {

        FutureTask<String> dialogTask = new FutureTask<>(new Callable<String>() {
            @Override
            public String call() throws Exception {

                AlertDialog alertDialog;
                AlertDialog.Builder builder = new AlertDialog.Builder(Cocos2dxHelper.getActivity(),
                        AlertDialog.THEME_DEVICE_DEFAULT_DARK);

                // Title and message must be non-null; empty ones are simply left off the dialog.
                if (title.length() > 0) {
                    builder.setTitle(title);
                }
                if (message.length()>0) {
                    builder.setMessage(message);
                }

                final String alertId = String.valueOf(id++);

                DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Back presses and outside taps, allowed only when cancelable is true,
                        // report cancelButtonIndex as if that button had been pressed.
                        notifyDismissed(alertId, cancelButtonIndex);
                    }
                };

                DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // Maps the dialog button back to its position in buttonTitles; for
                        // example, with titles {"No","Yes"} a tap on "Yes" is BUTTON_POSITIVE and
                        // is reported as 1, and any unknown value stays -1.
                        int clickIndex = -1;
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                clickIndex = 1;
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                clickIndex = 0;
                                break;
                            case DialogInterface.BUTTON_NEUTRAL:
                                clickIndex = 2;
                                break;
                        }

                        notifyDismissed(alertId, clickIndex);
                        dialog.dismiss();
                    }
                };

                // Titles after the third are ignored; with an empty array the dialog has no
                // buttons and can only be closed by cancelling.
                if (buttonTitles.length >= 1) {
                    builder.setNegativeButton(buttonTitles[0], onClick);
                }
                if (buttonTitles.length >= 2) {
                    builder.setPositiveButton(buttonTitles[1], onClick);
                }
                if (buttonTitles.length >= 3) {
                    builder.setNeutralButton(buttonTitles[2], onClick);
                }

                alertDialog = builder.create();
                alertDialog.setCancelable(cancelable);
                alertDialog.setCanceledOnTouchOutside(cancelable);
                alertDialog.setOnCancelListener(onCancel);
                alertDialog.show();

                return alertId;
            }
        });

        String result = "";

        try {
            Cocos2dxHelper.getActivity().runOnUiThread(dialogTask);
            // Blocks the caller until the UI thread has run the task; when already on the UI
            // thread, runOnUiThread runs it immediately, so get does not wait.
            result = dialogTask.get();
        } catch (Exception e) {
            Log.d("cocos-craft", "AlertViewWrapperJNI show failed: " + e);
        }

        return result;
    }

    private static void notifyDismissed(final String alertId, final int buttonIndex) {
        // The native dismissed call is queued onto the GL thread instead of running on the UI
        // thread where the listener fires.
        Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {

            @Override
            public void run() {
                AlertViewWrapperJNI.dismissed(alertId, buttonIndex);
            }
        });
    }

    private static native void dismissed(String alertId, int buttonIndex);

}
