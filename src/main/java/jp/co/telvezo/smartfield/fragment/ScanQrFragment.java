/*
 * Runs a QR code login: the camera view decodes a QR code whose JSON holds an authentication code,
 * a server URL and a login path, and the fragment posts a login request built from them and from
 * device headers. Camera permission is checked once the host activity exists. The camera view is
 * added in onResume and removed in onPause. A scan stops the preview and a progress dialog covers
 * the request; the OkHttp callback then either saves the returned per-company tokens and URLs to
 * preferences and notifies the host after a delay, or shows an alert whose buttons restart the
 * preview. While the progress or alert dialog shows, scans and new requests are ignored, so the
 * two dialogs work as a lock.
 */
package jp.co.telvezo.smartfield.fragment;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import jp.co.telvezo.smartfield.R;
import jp.co.telvezo.smartfield.activity.LoginActivity;
import jp.co.telvezo.smartfield.dialog.AlertDialogFragmentV7;
import jp.co.telvezo.smartfield.dialog.ProgressDialogFragment;
import jp.co.telvezo.smartfield.gadget.DialogMessageHelper;
import jp.co.telvezo.smartfield.gadget.ScanQrCameraView;
import jp.co.telvezo.smartfield.net.OkHttpManager;
import jp.co.telvezo.smartfield.util.CacheFileUtils;
import jp.co.telvezo.smartfield.util.DeviceUtils;
import jp.co.telvezo.smartfield.util.LogUtils;
import jp.co.telvezo.smartfield.util.PreferenceHelper;
import jp.co.telvezo.smartfield.util.UserPermissionUtils;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScanQrFragment extends Fragment implements AlertDialogFragmentV7.OnDialogButtonClickListener,
        ScanQrCameraView.ICallBack {

    static final String TAG = ScanQrFragment.class.getSimpleName();

    /**
     * Passed to requestPermissions; onRequestPermissionsResult acts only on results carrying this
     * code.
     */
    private static final int PERMISSIONS_REQUEST_CODE = 100;

    /**
     * The dialog tags are also the fragment tags the alerts are shown under, and they come back to
     * the click callbacks, where they decide whether the preview restarts.
     */
    private static final String DLG_TAG_QR_LOGIN_FAILED = "DLG_TAG_QR_LOGIN_FAILED";
    private static final String DLG_TAG_GET_OPERATOR_FAILED = "DLG_TAG_GET_OPERATOR_FAILED";
    private static final String DLG_TAG_SESSION_ERROR = "DLG_TAG_SESSION_ERROR";
    private static final String DLG_TAG_OTHER_USERS_LOGIN = "DLG_TAG_OTHER_USERS_LOGIN";

    /**
     * Key read from each entry of the login response's "tokens" array; its value becomes the key
     * in mApiKeys.
     */
    public static final String JSON_KEY_OPERATOR_COMPANY_CODE = "companyCode";
    public static final String JSON_KEY_OPERATOR_USER_ID = "userId";
    public static final String JSON_KEY_QR_AUTH_CODE = "authenticationCode";
    public static final String JSON_KEY_QR_SERVER_URL = "serverUrl";
    public static final String JSON_KEY_QR_LOGIN_PATH = "loginPath";

    Context mContext;
    View mRootView;
    String mAuthenticationCode = ""; // QRから取得した認証コード
    /**
     * Set from preferences in onActivityCreated, so it already holds a base URL if a later scan
     * fails to parse.
     */
    String mServerUrl = ""; // QRから取得したServerURL
    String mLoginPath = ""; // QRから取得したLoginPath
    /**
     * Filled by a successful login response. A repeated company code overwrites the earlier token,
     * because HashMap.put keeps only the last value.
     */
    private HashMap<String, String> mApiKeys = new HashMap<>(); // 各社のAPIキー
    ICallback mListener; // コールバックリスナー
    private ScanQrCameraView mCameraView;
    private FrameLayout mSurfaceView;
    AlertDialogFragmentV7 mAlertDialog; // アラートダイアログ
    ProgressDialogFragment mProgressDialog;
    /**
     * Set only when the 403 / "3009" alert is built, and read in onNegativeClick to decide whether
     * the browser opens.
     */
    private boolean mBrowserOutside = false; // ブラウザを起動するかの判定
    /**
     * Once true, scanQrCode returns at once without asking for another frame, so scanning ends.
     */
    private Boolean mIsLoginSuccess = false;

    public interface ICallback {
        void onSuccess();
    }

    /**
     * Plain factory; the fragment takes no arguments.
     */
    public static ScanQrFragment newInstance() {
        return new ScanQrFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.mContext = context;

        // mListener stays null when the host does not implement ICallback, and then the delayed
        // success step skips both the notification and setting mIsLoginSuccess.
        if (context instanceof ICallback) {
            mListener = (ICallback) context;
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mRootView = inflater.inflate(R.layout.fragment_scan_qr, container, false);
        mSurfaceView = mRootView.findViewById(R.id.barcode_scanner);

        // Reaches into the host activity's layout, so the host must contain these buttons and
        // dummy_area, or the calls below throw NullPointerException.
        Button switchLoginView = getActivity().findViewById(R.id.login_btn_switch_login);
        Button switchSettingView = getActivity().findViewById(R.id.login_btn_settings);
        switchLoginView.setVisibility(View.VISIBLE);
        switchSettingView.setVisibility(View.VISIBLE);

        // フロントページURL
        TextView textView = mRootView.findViewById(R.id.txt_page_url);
        // The front URL serves as both the href and the visible text of the link, and that anchor
        // is inserted into the scan_qr_page_url string resource before being parsed as HTML.
        String link = String.format(
                "<a href=\"%1$s\">%1$s</a>", PreferenceHelper.getSmartFieldFrontUrl());
        textView.setText(Html.fromHtml(String.format(getString(R.string.scan_qr_page_url), link)));

        View dummyView = getActivity().findViewById(R.id.dummy_area);
        dummyView.setVisibility(View.GONE);

        return mRootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // QRログイン連携
        mServerUrl = PreferenceHelper.getSmartFieldServerUrl();

        // Androidのバージョンが23以上の場合は、権限チェック必要
        requestCameraPermission();
    }

    @Override
    public void onResume() {
        super.onResume();

        // From API 23 on, camera permission is granted at runtime, so the view is built only once
        // it is held; on older versions install-time permission is enough.
        if (Build.VERSION.SDK_INT >= 23) {
            if (UserPermissionUtils.hasCameraPermission(mContext)) {
                setScaQrCodeView();
            }
        } else {
            setScaQrCodeView();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Releasing the preview and detaching the view leaves getParent() null, which lets
        // setScaQrCodeView build a fresh view on the next onResume.
        if (mCameraView != null) {
            mCameraView.releasePreview();
            mSurfaceView.removeView(mCameraView);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // A cancelled request yields an empty grantResults array, which the length check treats as
        // a denial.
        if (requestCode == PERMISSIONS_REQUEST_CODE) {
            // Request for camera permission.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // camera permission granted.
                showShouldRequestCameraPermission(true);
            } else {
                // camera permission is not granted.
                showShouldRequestCameraPermission(false);
            }
        }
    }

    @Override
    public void scanQrCode(String qrContent) {
        // Called for each decoded frame by ScanQrCameraView through ICallBack.
        LogUtils.getCurrentMethodName();

        // アラート or プログレス表示中の場合は、そのまま終了する
        if (isAlertShowing() || isProgressShowing()) {
            // 次のプレビューを取得する
            if (mCameraView != null) {
                // Returning without re-arming would leave the camera delivering no further frames,
                // so the next preview callback is requested first.
                mCameraView.setPreviewCallback();
            }
            return;
        }

        // The checks run in this order: dialog showing, then login already done, then the preview
        // is stopped before the request. Both the positive button and the negative button of
        // non-QR-login alerts start it again.
        if (mIsLoginSuccess) {
            Log.d(TAG, "Login is already success: return");
            return;
        } else {
            // ログイン成功が前提なので、カメラを止める
            mCameraView.stopPreview();
        }

        try {
            // getString throws JSONException when a key is absent, so a QR code missing any of the
            // three keys takes the catch path.
            JSONObject qrJsonObject = new JSONObject(qrContent);
            // QR解析データをメンバ変数に保持
            mAuthenticationCode = qrJsonObject.getString(JSON_KEY_QR_AUTH_CODE);
            mServerUrl = qrJsonObject.getString(JSON_KEY_QR_SERVER_URL);
            mLoginPath = qrJsonObject.getString(JSON_KEY_QR_LOGIN_PATH);

            // 認証コードはログに出さない
            Log.d(TAG, "mAuthenticationCode: " + (TextUtils.isEmpty(mAuthenticationCode) ? "" : "***"));
            Log.d(TAG, "mServerUrl: " + mServerUrl);
            Log.d(TAG, "mLoginPath: " + mLoginPath);
        } catch (JSONException | NullPointerException e) {
            Log.e(TAG, e.toString());
            // On a parse failure only the server URL is reset from preferences.
            // mAuthenticationCode and mLoginPath keep whatever an earlier scan stored, and start
            // out empty.
            mServerUrl = PreferenceHelper.getSmartFieldServerUrl();
        } finally {
            // Runs whether or not parsing succeeded. Content that is not JSON therefore posts to
            // the stored server URL followed by the previous login path.
            requestQRLoginApi();
        }
    }

    @Override
    public void changeCameraOrientation() {
        if (mCameraView == null) {
            return;
        }

        mCameraView.releasePreview();
        mSurfaceView.removeView(mCameraView);

        // カメラビューを作り直す
        mCameraView = new ScanQrCameraView(getActivity(), this);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        layoutParams.gravity = Gravity.CENTER;
        mCameraView.setLayoutParams(layoutParams);
        mSurfaceView.addView(mCameraView);
    }

    private void requestCameraPermission() {
        // Three outcomes: permission already held does nothing; a rationale to show brings up the
        // in-fragment request panel; otherwise the system permission dialog is requested, and its
        // answer arrives in onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= 23) {
            if (UserPermissionUtils.hasCameraPermission(mContext)) {
                // The camera permission was granted.
                return;
            } else if (UserPermissionUtils.shouldShowRequestCameraPermissionRationale(getActivity())) {
                // 権限要求の画面を表示する
                showShouldRequestCameraPermission(false);
            } else {
                // Request for camera permission.
                requestPermissions(new String[]{Manifest.permission.CAMERA}, PERMISSIONS_REQUEST_CODE);
            }
        }
    }

    private void showShouldRequestCameraPermission(boolean granted) {
        // The scanner layout and the permission panel are toggled together, so exactly one of them
        // is visible.
        mRootView.findViewById(R.id.scannerLayout).setVisibility(granted ? View.VISIBLE : View.INVISIBLE);
        mRootView.findViewById(R.id.permissionRequest).setVisibility(granted ? View.INVISIBLE : View.VISIBLE);
        if (!granted) {
            mRootView.findViewById(R.id.btn_permissionRequest).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // When the rationale check still passes, the system dialog is requested again;
                    // otherwise the button hands off to
                    // UserPermissionUtils.startDetailsSettingsActivity.
                    if (UserPermissionUtils.shouldShowRequestCameraPermissionRationale(getActivity())) {
                        requestPermissions(new String[]{android.Manifest.permission.CAMERA}, PERMISSIONS_REQUEST_CODE);
                    } else {
                        UserPermissionUtils.startDetailsSettingsActivity(getActivity());
                    }
                }
            });
        } else {
            // On a grant the camera view is built at once, because onResume may already have run
            // without permission.
            setScaQrCodeView();
        }
    }

    private void setScaQrCodeView() {
        // プログレス表示中の場合はカメラビューを作成しない
        // A view still attached, made by the permission result just before onResume, is kept.
        if (!isProgressShowing() && (mCameraView == null || mCameraView.getParent() == null)) {
            // While the progress dialog shows, no view is created. A scan stops the preview, so a
            // new view at that moment would start delivering frames during the request.
            mCameraView = new ScanQrCameraView(getActivity(), this);
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            layoutParams.gravity = Gravity.CENTER;
            mCameraView.setLayoutParams(layoutParams);
            mSurfaceView.addView(mCameraView);
        }
    }

    /**
     * QRログインAPI
     */
    void requestQRLoginApi() {
        // Reached from camera and dialog flows that can outlive the fragment. getContext and the
        // child fragment manager need an attached fragment.
        if (!isAdded()) {
            Log.d(TAG, "It's detached");
            return;
        }
        // A second scan or retry while a request or alert is up is dropped, so only one login call
        // is in flight.
        if (isProgressShowing() || isAlertShowing()) {
            Log.d(TAG, "Login is already progress: return");
            return;
        }

        // Shown before the request is queued, so the progress guard above is already closed when a
        // response arrives.
        showProgressDialog();

        // パラメータ
        JSONObject params = new JSONObject();
        // ヘッダ
        HashMap<String, String> headers = new HashMap<>();
        // The parsed authentication code travels only as a request header, and the JSON body sent
        // is empty.
        headers.put("X-Oss-Authentication-Code", mAuthenticationCode);  // QRコードから取得した認証コード
        headers.put("X-Oss-Serial-Number", DeviceUtils.getSerial(getContext()));   // シリアル番号
        headers.put("X-Oss-Device", DeviceUtils.getDeviceName());           // デバイス名(model)
        headers.put("X-Oss-Os-Type", DeviceUtils.getOsType());        // OSタイプ
        headers.put("X-Oss-Os", DeviceUtils.getOsVersion());                    // OSバージョン
        headers.put("X-Oss-App-Version", DeviceUtils.getAppVersion(getContext())); // アプリバージョン

        // QRログインApi クラス生成
        OkHttpManager.Builder.newInstance()
                .setUrl(mServerUrl + mLoginPath)
                .setHeaders(headers)
                .setParams(params)
                .setTag("okhttp_qr_login_api")
                .setCallback(okHttpCallback)
                .build()
                .postEnqueue();
    }

    /**
     * OkHttp calls these methods on its own worker threads. Every UI change is therefore posted to
     * the main looper, in showAlertDialog and saveLoginData.
     */
    private final Callback okHttpCallback = new Callback() {

        // 非同期処理であるため、スレッド注意
        @Override
        public void onFailure(Call call, IOException e) {
            Log.d(TAG, e.toString());
            // Network failures carry status 0 and no server error code; only the exception's
            // simple class name reaches the message helper.
            showAlertDialog(DLG_TAG_QR_LOGIN_FAILED, 0, "", e.getClass().getSimpleName());
        }

        // 非同期処理であるため、スレッド注意
        @Override
        public void onResponse(Call call, Response response) throws IOException {
            Log.d(TAG, LogUtils.getCurrentMethodName() + ", response = " + response.toString());

            // QRログインAPIのレスポンスが成功でない場合は、エラーにする
            if (response.isSuccessful()) {
                try {
                    // レスポンスJSON生成
                    String body = response.body().string();
                    // The body is expected to be a JSON object whose "tokens" array holds objects
                    // with companyCode and token. Any missing key, a missing body or a read error
                    // lands in the catch and shows the generic login failure.
                    JSONObject responseJsonObject = new JSONObject(body);

                    // serverTokens配列取得
                    JSONArray jsonArrayServerTokens = responseJsonObject.getJSONArray("tokens");
                    for (int i = 0; i < jsonArrayServerTokens.length(); i++) {
                        JSONObject serverToken = jsonArrayServerTokens.getJSONObject(i);
                        mApiKeys.put(serverToken.getString(JSON_KEY_OPERATOR_COMPANY_CODE), serverToken.getString("token"));
                    }

                    // Login, so save ApiKey.
                    saveLoginData();

                } catch (JSONException | NullPointerException | IOException e) {
                    Log.e(TAG, e.toString());
                    showAlertDialog(DLG_TAG_QR_LOGIN_FAILED, 0, "", "");
                }
            } else {
                // The status comes from the network response, and the error code starts from the
                // X-Oss-Error-Code header, or "" when there is none.
                int status = response.networkResponse().code();
                String ossErrorCode = response.header("X-Oss-Error-Code", "");

                try {
                    String jsonString = response.body().string();
                    JSONObject jsonObject = new JSONObject(jsonString);
                    // A JSON body with "error_code" replaces the header value. If the body is not
                    // JSON or lacks that key, the exception leaves the header value in place. For
                    // example, a 403 with body {"error_code":"3009"} leads to the device
                    // management alert.
                    ossErrorCode = jsonObject.getString("error_code"); // レスポンスデータからJSON取得
                } catch (JSONException | IOException e) {
                    e.printStackTrace();
                }
                showAlertDialog(DLG_TAG_QR_LOGIN_FAILED, status, ossErrorCode, "");
            }
        }
    };

    // QRログイン成功時のデータ保存
    private void saveLoginData() {
        // サーバURL・フロントURL・APIキー　をSharedPreferenceに保持する
        PreferenceHelper.putSmartFieldServerUrl(mServerUrl);
        // The front URL is the server URL with every "-api" removed: "sf-api.host" becomes
        // "sf.host". That URL feeds the page link and the browser path used in onNegativeClick.
        PreferenceHelper.putSmartFieldFrontUrl(mServerUrl.replace("-api", ""));
        PreferenceHelper.putApiKeys(mApiKeys);

        // 1秒待ってからログイン成功を通知する
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.d("CameraTest", "delay 1seconds: ScanQrFragment");
                // プログレスダイアログが表示されている場合は消す
                if (isProgressShowing()) {
                    mProgressDialog.dismiss();
                }
                if (mListener != null) {
                    mListener.onSuccess();
                    // Set only after the listener ran, and only when a listener exists.
                    mIsLoginSuccess = true;
                }
            }
        }, 1000);
    }

    private void showAlertDialog(String aDialogTag, int aStatusCode, String aOssErrorCode, String aErrorname) {
        // This check runs on the caller's thread and is repeated inside the posted task, because
        // an alert may appear between the two.
        if (isAlertShowing()) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // プログレスダイアログが表示されている場合は消す
                if (isProgressShowing()) {
                    mProgressDialog.dismiss();
                }

                String dialogTag = "";
                Bundle args = null;
                // Only the two failure tags build message arguments. The session error tag builds
                // none, so the show block below is skipped for it.
                switch (aDialogTag) {
                    case DLG_TAG_QR_LOGIN_FAILED:
                        dialogTag = DLG_TAG_QR_LOGIN_FAILED;
                        args = DialogMessageHelper.makeArgsForQRLoginFailed(mContext, aStatusCode, aOssErrorCode, aErrorname);
                        break;
                    case DLG_TAG_GET_OPERATOR_FAILED:
                        dialogTag = DLG_TAG_GET_OPERATOR_FAILED;
                        args = DialogMessageHelper.makeArgsGetOperatorFailed(mContext, aStatusCode, aOssErrorCode, aErrorname);
                        break;
                    case DLG_TAG_SESSION_ERROR:
                        dialogTag = DLG_TAG_SESSION_ERROR;
                        break;
                }
                // セッションエラーの場合はセッションエラーのタグで表示する
                if (CacheFileUtils.isSessionError(aOssErrorCode)) {
                    dialogTag = DLG_TAG_SESSION_ERROR;
                }

                // アラート表示中ではない場合のみ
                if (args != null && !isAlertShowing()) {
                    // Only a QR login failure with HTTP 403 and error code "3009" gets the extra
                    // "デバイス管理" negative button, which is handled in onNegativeClick.
                    if (TextUtils.equals(dialogTag, DLG_TAG_QR_LOGIN_FAILED)
                            && aStatusCode == 403 && TextUtils.equals(aOssErrorCode, "3009")) {
                        // デバイス管理ボタン付きのダイアログを表示する
                        mAlertDialog = new AlertDialogFragmentV7.Builder(mContext)
                                .setCancelable(false)
                                .setTitle(args.getString("title"))
                            .setMessage(args.getString("message"))
                            .setPositiveButtonTitle(R.string.ok)
                            .setNegativeButtonTitle("デバイス管理")
                            .create(ScanQrFragment.this);
                        mBrowserOutside = true;
                    } else {
                        mAlertDialog = new AlertDialogFragmentV7.Builder(mContext)
                            .setCancelable(false)
                            .setTitle(args.getString("title"))
                            .setMessage(args.getString("message"))
                            .setPositiveButtonTitle(R.string.ok)
                            .create(ScanQrFragment.this);
                    }

                    // Without a fragment manager the fragment is no longer attached. The reference
                    // is dropped so that isAlertShowing reports false and later alerts are not
                    // blocked.
                    if(getFragmentManager() != null) {
                        mAlertDialog.show(getFragmentManager(), dialogTag);
                    } else {
                        mAlertDialog = null;
                    }
                }

            }
        });

    }

    private void showAlertOtherUsersLogin() {
        if (isAlertShowing()) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // プログレスダイアログが表示されている場合は消す
                if (isProgressShowing()) {
                    mProgressDialog.dismiss();
                }

                // A Yes/No alert under DLG_TAG_OTHER_USERS_LOGIN; its negative click takes the
                // restart-preview branch in onNegativeClick.
                mAlertDialog = new AlertDialogFragmentV7.Builder(mContext)
                    .setCancelable(false)
                        .setTitle(R.string.other_users_cache_warning_title)
                        .setMessage(R.string.other_users_cache_warning_message)
                        .setPositiveButtonTitle(R.string.yes)
                        .setNegativeButtonTitle(R.string.no)
                        .create(ScanQrFragment.this);

                mAlertDialog.show(getFragmentManager(), DLG_TAG_OTHER_USERS_LOGIN);

            }
        });

    }

    @Override
    public void onPositiveClick(AlertDialogFragmentV7 dialog, String dialogTag) {
        // プログレスダイアログが表示されている場合は消す
        if (isProgressShowing()) {
            mProgressDialog.dismiss();
        }
        // プログレスダイアログが追加されている場合はすべて消す
        if (isProgressAdded()) {
            clearProgress();
        }
        // Clears the browser flag so a later, unrelated negative click cannot open the device
        // page.
        mBrowserOutside = false;
        // 再度カメラを再開する
        mCameraView.startPreview();
    }

    @Override
    public void onNeutralClick(AlertDialogFragmentV7 dialog, String dialogTag) {
    }

    @Override
    public void onDismiss(AlertDialogFragmentV7 dialog, String dialogTag) {
        if (getActivity() != null) {
            ((LoginActivity) getActivity()).hideNavitgation();
        }
    }

    @Override
    public void onCancel(AlertDialogFragmentV7 dialog, String dialogTag) {
    }

    @Override
    public boolean onKey(AlertDialogFragmentV7 dialog, String dialogTag, int keyCode, KeyEvent event) {
        return false;
    }

    @Override
    public void onNegativeClick(AlertDialogFragmentV7 dialog, String dialogTag) {
        // プログレスダイアログが表示されている場合は消す
        if (isProgressShowing()) {
            mProgressDialog.dismiss();
        }
        // Alerts other than the QR login failure restart scanning. The QR login failure either
        // opens the device page in a browser, when the 3009 alert set the flag, or does nothing.
        if (!dialogTag.equals(DLG_TAG_QR_LOGIN_FAILED)) {
            mCameraView.startPreview();
        } else if (mBrowserOutside) {
            mBrowserOutside = false;
            // The preview is not restarted here. Leaving for the browser runs onPause, which
            // detaches the view, and onResume builds a new one on return.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(PreferenceHelper.getSmartFieldFrontUrl() + "/ds/")));
        }
    }

    // 画面回転時、プログレス表示中の場合は閉じる
    // FragmentのonConfigurationChangedを呼ばせるためにはActivity（Manifest）にConfigChangesを記述しておく必要がある
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.d(TAG, LogUtils.getCurrentMethodName());
        // Only the dialog closes, and the login request keeps running. Its callback dismisses the
        // progress again or shows an alert when it finishes.
        if (isProgressShowing()) {
            mProgressDialog.dismiss();
        }
    }

    private boolean isProgressShowing() {
        return mProgressDialog != null && mProgressDialog.isShowing();
    }

    private boolean isProgressAdded() {
        // Checks every child fragment by type, not by tag, so it also finds progress dialogs that
        // mProgressDialog does not reference.
        for (Fragment fragment : getChildFragmentManager().getFragments()) {
            if (fragment instanceof ProgressDialogFragment) {
                return true;
            }
        }
        return false;
    }

    private void clearProgress() {
        for (Fragment fragment : getChildFragmentManager().getFragments()) {
            if (fragment instanceof ProgressDialogFragment) {
                ProgressDialogFragment progressDialogFragment = (ProgressDialogFragment) fragment;
                if (progressDialogFragment.isShowing()) {
                    progressDialogFragment.dismiss();
                }
            }
        }
    }

    private boolean isAlertShowing() {
        return mAlertDialog != null && mAlertDialog.isShowing();
    }

    private void showProgressDialog() {
        // A leftover dialog under the "progress" tag is dismissed first. mProgressDialog then
        // points to the newest instance, which isProgressShowing depends on.
        mProgressDialog = (ProgressDialogFragment) getChildFragmentManager().findFragmentByTag("progress");
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
        mProgressDialog = ProgressDialogFragment.newInstance(
                getString(R.string.progress_login));
        mProgressDialog.show(getChildFragmentManager(), "progress");
    }

}
