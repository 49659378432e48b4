package jp.co.telvezo.smartfield.multiEndpoint;

import android.app.Activity;
import android.app.ProgressDialog;

public class DialogUtils {
    /**
     * An indeterminate progress dialog that the back key does not close. It is not shown yet.
     *
     * @param titleResId   the title's string resource
     * @param messageResId the message's string resource, or -1 for none (set it later)
     */
    public static ProgressDialog createProgressDialog(Activity activity, int titleResId, int messageResId) {
        final ProgressDialog dialog = new ProgressDialog(activity);
        dialog.setTitle(titleResId);
        if (messageResId != -1) {
            dialog.setMessage(activity.getString(messageResId));
        }
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }
}
