/*
 * Builds AlertDialogs on whatever activity ActivityUtils reports as topmost. They cover the
 * permission rationale, the permanently denied case and general messages. Both permission dialogs
 * are not cancelable, so the user must press a button. The rationale answer goes back to
 * PermissionUtils. The settings dialog either opens the app's details settings or notifies an
 * optional listener.
 */
package com.obratec.helper.helper;

import android.app.Activity;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.blankj.utilcode.util.ActivityUtils;
import com.blankj.utilcode.util.PermissionUtils;
import com.obratec.helper.R;

public class DialogHelper {

    public static void showRationaleDialog(final PermissionUtils.OnRationaleListener.ShouldRequest shouldRequest) {
        // Each dialog is attached to the current top activity rather than a passed-in context, so
        // callers need no activity reference.
        Activity topActivity = ActivityUtils.getTopActivity();
        new AlertDialog.Builder(topActivity)
                .setTitle(android.R.string.dialog_alert_title)
                .setMessage(R.string.permission_rationale_message)
                .setPositiveButton(android.R.string.ok, (dialogInterface, i) ->
                        shouldRequest.again(true))
                .setNegativeButton(android.R.string.cancel, (dialogInterface, i) ->
                        shouldRequest.again(false))
                .setCancelable(false)
                .create()
                .show();
    }

    public static void showOpenAppSettingDialog(final PermissionHelper.OnAppSettingDialogCancelListener listener) {
        Activity topActivity = ActivityUtils.getTopActivity();
        new AlertDialog.Builder(topActivity)
                .setTitle(android.R.string.dialog_alert_title)
                .setMessage(R.string.permission_denied_forever_message)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> PermissionUtils.launchAppDetailsSettings())
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> {
                    // The listener may be null, in which case Cancel only closes the dialog.
                    if (listener != null) {
                        listener.onAppSettingCancel();
                    }
                })
                .setCancelable(false)
                .create()
                .show();
    }

    /**
     * Both buttons only dismiss the dialog; because it is cancelable, the back key closes it too.
     */
    public static void showCommonDialog(String title, String message) {
        Activity topActivity = ActivityUtils.getTopActivity();
        new AlertDialog.Builder(topActivity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> dialog.dismiss())
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> dialog.dismiss())
                .setCancelable(true)
                .create()
                .show();
    }

    /**
     * Only a positive button is shown, and the given listener handles its click; with cancelable
     * false, that button is the only way to close the dialog.
     */
    public static void showCommonDialog(String title, String message, boolean cancelable, DialogInterface.OnClickListener listener) {
        Activity topActivity = ActivityUtils.getTopActivity();
        new AlertDialog.Builder(topActivity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setCancelable(cancelable)
                .create()
                .show();
    }
}
