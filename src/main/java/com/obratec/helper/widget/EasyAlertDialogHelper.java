package com.obratec.helper.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;

/**
 * Plain AlertDialog builders for the confirm dialogs (log out, account deleted).
 */
public class EasyAlertDialogHelper {

    public interface OnDialogActionListener {
        void doCancelAction();

        void doOkAction();
    }

    /**
     * A dialog with an OK and a Cancel button; each closes it and calls the matching action.
     * Returned unshown.
     */
    public static AlertDialog createOkCancelDialog(Context context, CharSequence title, CharSequence message,
                                                   CharSequence okStr, CharSequence cancelStr, boolean cancelable,
                                                   final OnDialogActionListener listener) {
        return new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(cancelable)
                .setPositiveButton(okStr, (dialog, which) -> listener.doOkAction())
                .setNegativeButton(cancelStr, (dialog, which) -> listener.doCancelAction())
                .create();
    }

    /**
     * Shows a dialog with one button; the button closes it and calls the listener with no view.
     */
    public static void showOneButtonDialog(Context context, CharSequence title, CharSequence message,
                                           CharSequence buttonText, boolean cancelable,
                                           final View.OnClickListener listener) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(cancelable)
                .setPositiveButton(buttonText, (dialog, which) -> {
                    if (listener != null) {
                        listener.onClick(null);
                    }
                })
                .show();
    }
}
