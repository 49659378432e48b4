/*
 * Fetches the Firebase Cloud Messaging instance token off the main thread and hands it to a
 * BaseTask.ICallback. doInBackground starts the asynchronous Firebase request and blocks on a
 * zero-permit semaphore until the completion listener fills _responseInfo and releases it. The
 * filled object is then delivered through onPostExecute. On success it holds status 200 and the
 * token as its body; on failure it holds error code 2. checkPlayServices is a separate static
 * check whose result is shown to the user as a dialog.
 */
package jp.co.telvezo.smartfield.net.task;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.net.HttpURLConnection;
import java.util.concurrent.Semaphore;

import jp.co.telvezo.smartfield.R;
import jp.co.telvezo.smartfield.net.ResponseInfo;

/**
 * FcmTokenを取得するタスク.
 *
 */
public class FcmRegisterTask extends AsyncTask<Void, Void, ResponseInfo> {
    private static final String TAG = FcmRegisterTask.class.getName();

    /**
     * このActivityの識別コード(任意の数値だが専用になるようにする).
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    /**
     * コールバックオブジェクト.
     */
    private BaseTask.ICallback _callback = null;
    /**
     * トークン取得完了まで待機するためのセマフォ.
     */
    final Semaphore _fcmGetLock = new Semaphore(0);
    /**
     * レスポンス情報.
     */
    private ResponseInfo _responseInfo;

    /**
     * コンテキスト.
     */
    private Context _context = null;

    /**
     * コンストラクタ.
     *
     * @param callback コールバックオブジェクト
     * @param context  コンテキスト
     */
    public FcmRegisterTask(BaseTask.ICallback callback, Context context) {
        super();

        // Both arguments are checked here, so a null one fails at construction rather than when
        // results are delivered.
        if (callback == null) {
            throw new IllegalArgumentException("callback must be not null.");
        }

        if (context == null) {
            throw new IllegalArgumentException("context must be not null.");
        }

        _callback = callback;
        _context = context;
    }

    @Override
    protected ResponseInfo doInBackground(Void... voids) {
        if (_responseInfo == null) {
            _responseInfo = new ResponseInfo();
        }

        // FCMインスタンスIDを取得
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(Task<InstanceIdResult> task) {
                        // A failed lookup sets only error code 2, with no status or body, and
                        // still releases the permit so that doInBackground can return.
                        if (!task.isSuccessful()) {
                            Log.w(TAG, "getInstanceId failed", task.getException());
                            _responseInfo.setErrorCode(2);
                            _fcmGetLock.release();
                            return;
                        }

                        // FCM UUID
                        String fcmToken = task.getResult().getToken();
                        // HTTP_OK is set so that the receiver can handle the token like a
                        // successful HTTP response whose body is the token.
                        _responseInfo.setStatusCode(HttpURLConnection.HTTP_OK);
                        _responseInfo.setBody(fcmToken);
                        _fcmGetLock.release();
                    }
                });
        // Waits for the single permit released by the listener. Because the wait ignores
        // interrupts, cancel(true) does not end it. Release and acquire also make the listener's
        // writes to _responseInfo visible to this thread.
        _fcmGetLock.acquireUninterruptibly();
        Log.d(TAG,"FCM token get complete");
        return _responseInfo;
    }

    @Override
    protected void onProgressUpdate(Void... values) {
        _callback.onProgress(0);
    }

    @Override
    protected void onPostExecute(ResponseInfo responseInfo) {
        // Runs on the main thread; the first argument is always 0.
        _callback.onResponse(0, responseInfo);
    }

    /**
     * Google Play Servicesの使用可能チェックを行う.
     * 使用可能な場合は何もせずにtrueを返す.
     * 不可能な場合はダイアログを表示してfalseを返す
     * 回復可能な場合、回復方法を促すダイアログを表示する.
     * 回復不可能な場合、Google Play Servicesが非対応であることを示すダイアログを表示する.
     *
     * @param activity アクティビティ
     * @return Google Play Services使用可フラグ : 使用可なら{@code true}、使用不可なら{@code false}
     */
    public static boolean checkPlayServices(Activity activity) {
        /**
         * PlayServiceの状態を取得.
         */
        int state = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);

        // A recoverable state shows Play Services' own resolution dialog with
        // PLAY_SERVICES_RESOLUTION_REQUEST as its request code. Any other state shows the app's
        // unsupported-device dialog. Both cases return false.
        if (state != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(state)) {
                /*
                 * 回復可能
                 */
                GooglePlayServicesUtil.getErrorDialog(state, activity,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                /*
                 * 回復不可能
                 */
                new AlertDialog.Builder(activity)
                        .setTitle(activity.getString(R.string.err_reg_fcm_title))
                        .setMessage(activity.getString(R.string.err_reg_fcm_unsupported))
                        .setPositiveButton(activity.getString(R.string.ok), null)
                        .show();
            }
            return false;
        } else {
            /*
             * 使用可能
             */
            return true;
        }
    }
}
