/*
 * Shows a toast on the main thread and keeps one shared Toast, so each new message cancels the one
 * still showing instead of queueing behind it.
 */
package jp.co.telvezo.smartfield.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

public class ToastUtils {
    private static final String TAG = ToastUtils.class.getSimpleName();
    private static Toast _toast;

    public static void makeText(final Context context, final String text, final int duration) {

        final Handler handler = new Handler(Looper.getMainLooper());
        // UIスレッドで実行
        handler.post(() -> {
            try {
                if (_toast != null) {
                    _toast.cancel();
                    _toast = Toast.makeText(context, text, duration);
                } else {
                    _toast = Toast.makeText(context, text, duration);
                }

                _toast.show();
            } catch (NullPointerException e) {
                Log.d(TAG, "Context has null resource");
            }
        });
    }

    /**
     * Runs on the caller's thread.
     */
    public static void cancel() {
        if (_toast != null)
            _toast.cancel();
    }
}
