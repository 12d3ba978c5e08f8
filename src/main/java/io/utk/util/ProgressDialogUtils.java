/*
 * Builds or shows ProgressDialogs the user can't dismiss. The caller keeps the returned dialog and
 * passes it to cancel when its work ends. The int overloads resolve a string resource with
 * getText, which keeps styled text, and then go through the CharSequence versions.
 */
package io.utk.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.support.annotation.StringRes;

/**
 * Progress dialogs that can't be cancelled by the user: the task that opened one closes it.
 */
public class ProgressDialogUtils {

    /**
     * Builds the dialog without showing it. It starts indeterminate; the horizontal style lets a
     * caller switch to a determinate bar (upload progress) later.
     */
    public static ProgressDialog make(Context context, CharSequence message) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.setIndeterminate(true);
        // The back key and outside taps are both blocked, so only cancel, or a direct call on the
        // dialog, closes it.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setMessage(message);
        return dialog;
    }

    public static ProgressDialog make(Context context, @StringRes int message) {
        return make(context, context.getText(message));
    }

    public static ProgressDialog show(Context context, CharSequence message) {
        ProgressDialog dialog = make(context, message);
        dialog.show();
        return dialog;
    }

    public static ProgressDialog show(Context context, @StringRes int message) {
        return show(context, context.getText(message));
    }

    /**
     * Accepts null and dialogs that are no longer showing.
     */
    public static void cancel(ProgressDialog dialog) {
        if (dialog != null && dialog.isShowing()) {
            dialog.cancel();
        }
    }
}
