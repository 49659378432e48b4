/*
 * Runs the login screen. On a fresh start it asks the server's version API and then either prompts
 * for an app update, opens the next screen when an API key is already stored, or lets the user log
 * in through a login fragment or a QR scan fragment. Network callbacks, dialog buttons and
 * fragment callbacks all lead into initGlassViewInner, initView or showMainActivity, which share
 * isAutoLogin, mButtonImageId and the switch button. A web login ends in verifyState, which checks
 * the returned state, trades the code for per-company tokens, saves them with the cookie and opens
 * the main screen. Alert dialogs are told apart only by tag strings, so the tags passed when
 * showing must match those tested in onPositiveClick and onNegativeClick.
 */
package jp.co.telvezo.smartfield.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.HashMap;

import jp.co.telvezo.smartfield.R;
import jp.co.telvezo.smartfield.SmartFieldApplication;
import jp.co.telvezo.smartfield.dialog.AlertDialogFragmentV7;
import jp.co.telvezo.smartfield.dialog.ProgressDialogFragment;
import jp.co.telvezo.smartfield.fragment.LoginFragment;
import jp.co.telvezo.smartfield.fragment.ScanQrFragment;
import jp.co.telvezo.smartfield.gadget.CustomFragmentActivity;
import jp.co.telvezo.smartfield.gadget.DialogMessageHelper;
import jp.co.telvezo.smartfield.net.OkHttpManager;
import jp.co.telvezo.smartfield.net.PushMessageInfo;
import jp.co.telvezo.smartfield.net.fcm.FCMHandler;
import jp.co.telvezo.smartfield.net.task.ApkDownloadTask;
import jp.co.telvezo.smartfield.net.task.FcmRegisterTask;
import jp.co.telvezo.smartfield.ocam.Constants;
import jp.co.telvezo.smartfield.util.AndroidBug5497Workaround;
import jp.co.telvezo.smartfield.util.DeviceUtils;
import jp.co.telvezo.smartfield.util.LogUtils;
import jp.co.telvezo.smartfield.util.PreferenceHelper;
import jp.co.telvezo.smartfield.util.UserPermissionUtils;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens for its own buttons, the QR fragment, the alert dialog fragments, the user-selection
 * list and the login fragment, so every one of these callbacks lands on this single instance and
 * shares its fields.
 */
public class LoginActivity extends CustomFragmentActivity implements View.OnClickListener, ScanQrFragment.ICallback,
        AlertDialogFragmentV7.OnDialogButtonClickListener, DialogInterface.OnClickListener, LoginFragment.Callback {

    private static final String TAG = LoginActivity.class.getSimpleName();
    private static final int REQUEST_PERMISSION_CODE = 1;

    /**
     * Keys read from the version API response in mGetVersionCallback; getInt and getString throw
     * if any key is missing, and the callback then carries on as if no update were needed.
     */
    private final String KEY_FORCED_UPDATE_VERSION = "forcedUpdateVersionCode";
    private final String KEY_FORCED_UPDATE_VERSION_NAME = "forcedUpdateVersionName";
    private final String KEY_LATEST_VERSION = "latestVersionCode";
    private final String KEY_DOWNLOAD_URL = "apkDownloadUrl";

    /**
     * Query parameter names read from the login redirect URL in verifyState.
     */
    private final String API_KEY_STATE = "state";
    private final String API_KEY_CODE = "code";

    public static final String JSON_KEY_OPERATOR_COMPANY_CODE = "companyCode";
    public static final String JSON_KEY_OPERATOR_USER_ID = "userId";

    /**
     * Each element of the tokens array holds one companyCode and its token; callLoginCallbackApi
     * copies them into mApiKeys.
     */
    public static final String JSON_KEY_TOKENS = "tokens";
    public static final String JSON_KEY_TOKENS_COMPANY_CODE = "companyCode";
    public static final String JSON_KEY_TOKENS_TOKEN = "token";

    /**
     * Request code used when starting SettingsActivity; onActivityResult only forwards to super,
     * so the result is not examined here.
     */
    private static final int CODE_LOGIN_ACTIVITY = 1;
    private static final int CODE_DETAILS_SETTINGS = 2;

    /**
     * Argument key under which the random state string is handed to LoginFragment.
     */
    public static final String KEY_STATE = "state";

    /**
     * The most recently shown alert; every show method returns early while it is still showing, so
     * a second message arriving meanwhile is dropped rather than stacked, and its button callbacks
     * never fire.
     */
    private AlertDialogFragmentV7 mAlertDialog;
    /**
     * Horizontal download progress, created only by showProgressDialog and updated or dismissed
     * through mDownloadCallback.
     */
    private ProgressDialog mProgressDialog;

    /**
     * Maps company code to token from the login callback; a company code repeated in the array
     * keeps its last token. The map is never cleared, so a later login in the same instance adds
     * to earlier entries.
     */
    private HashMap<String, String> mApiKeys = new HashMap<>();
    /**
     * Saved to preferences by saveLoginData; it starts empty and changes only through setCookie.
     */
    private String mCookieStr = "";

    //Flag for double tap processing
    private boolean mShowMainActivity = false;

    /**
     * True if user has refused the storage permission needed to download the update
     */
    private boolean mRejectPermission = false;

    /**
     * Download URL from the version response, used when the update download starts, either from
     * the dialog's positive button or after the storage permission is granted.
     */
    private String mApkUrl;
    private String mState;

    /**
     * Set from the launching intent; when non-null, onSaveUserInfoComplete opens
     * IncomingCallActivity instead of a main activity.
     */
    private PushMessageInfo mPushMessageInfo = null;

    Button mSettingBtn;
    Button mUserSelectBtn;
    private ProgressDialogFragment mLoginProgressDialog;

    Button mSwitchBtn;
    /**
     * Background drawable of the switch button, kept in a field so onSaveInstanceState can store
     * it and onRestoreInstanceState can reapply it.
     */
    int mButtonImageId;
    /**
     * A field rather than a local so the delayed transaction in switchDisplayFragment can read it;
     * it starts as a plain Fragment, which is what gets placed if the container held neither login
     * fragment type.
     */
    Fragment newFragment;

    /**
     * True to open the device management page in a browser from the negative button of the operator error dialog
     */
    private boolean mBrowserOutside = false;

    /**
     * Picks the next step from the version answer in this order: a logout return skips any update
     * prompt, then the forced update, then the optional update, otherwise the normal flow.
     * Example: installed 10, forced 10 with a non-empty name gives the forced dialog; installed
     * 11, forced 10, latest 12 gives the confirm dialog; installed 12, latest 12 goes on. This
     * callback may run off the main thread; initGlassViewInner moves its work to the UI thread
     * itself.
     */
    private okhttp3.Callback mGetVersionCallback = new okhttp3.Callback() {
        @Override
        public void onFailure(Call call, IOException e) {
            e.printStackTrace();
            // Offline, a stored key still opens the main screen at once.
            if (isAutoLogin) {
                initGlassViewInner();
                return;
            }
            // Without a stored key a failure stops here; the dialog's positive button falls into
            // onPositiveClick's last branch, which calls initGlassViewInner.
            showAlertDialog("DLG_TAG_SESSION_ERROR", R.string.err_get_version_title,
                    R.string.err_msg_network);
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            if (response.isSuccessful()) {
                try {
                    String resBody = response.body().string();
                    JSONObject jsonObject = new JSONObject(resBody);
                    Log.d(TAG, jsonObject.toString());

                    // getAppVersionCode returns -1 when the package lookup fails, which is below
                    // or equal to any non-negative forced version.
                    int currentVer = getAppVersionCode();
                    int forcedUpdateVersion = jsonObject.getInt(KEY_FORCED_UPDATE_VERSION);
                    String forcedUpdateVersionName = jsonObject.getString(KEY_FORCED_UPDATE_VERSION_NAME);
                    int latestVersion = jsonObject.getInt(KEY_LATEST_VERSION);
                    mApkUrl = jsonObject.getString(KEY_DOWNLOAD_URL);

                    // Returning from a logout skips both update prompts.
                    if (getIntent().getBooleanExtra(Constants.RETURN_LOGOUT, false)) {
                        initGlassViewInner();
                    } else if (currentVer <= forcedUpdateVersion && !TextUtils.isEmpty(forcedUpdateVersionName)) {
                        // Version is not updated and update is forced
                        showAlertDialog("DLG_TAG_UPDATE", R.string.version_update_title,
                                R.string.version_update_forced);
                    } else if (currentVer < latestVersion) {
                        showConfirmDialog();
                    } else {
                        initGlassViewInner();
                    }
                } catch (JSONException | IOException e) {
                    // A malformed body or a missing key is treated as no update needed.
                    initGlassViewInner();
                }
            } else {
                // The body is not read on this path, so it is closed here before moving on.
                response.close();
                initGlassViewInner();
            }
        }
    };

    /**
     * Drives the download progress dialog. isProgressShowing guards against mProgressDialog being
     * null, as when onRequestPermissionsResult starts the download without creating one.
     */
    private ApkDownloadTask.DownloadTaskCallback mDownloadCallback = new ApkDownloadTask.DownloadTaskCallback() {
        @Override
        public void onError() {
            // The error dialog's positive button reaches onPositiveClick's last branch and
            // continues with initGlassViewInner.
            showAlertDialog("DLG_TAG_DOWNLOAD_ERROR", R.string.err_download_title,
                    R.string.err_download);
        }

        @Override
        public void onProgressDownload(int progress) {
            if (isProgressShowing()) {
                mProgressDialog.setProgress(progress);
            }
        }

        @Override
        public void onPostDownload() {
            if (isProgressShowing()) {
                mProgressDialog.dismiss();
            }
        }
    };

    /**
     * True when a non-empty API key is stored; recomputed in initView and onRestoreInstanceState.
     * It decides whether a failed version check still proceeds and whether showMainActivity skips
     * LoginFragment's save step.
     */
    private boolean isAutoLogin = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);

        // Refreshed first because requestGetVersionApi builds its URL from the stored server URL.
        PreferenceHelper.refreshServerUrl(this);

        // Only a fresh start builds the views and asks for the version; after recreation
        // onRestoreInstanceState rewires the buttons and the fragment manager restores the shown
        // fragment.
        if (savedInstanceState == null) {
            initView();
            requestGetVersionApi();
        }

        final SmartFieldApplication app =
                (SmartFieldApplication) this.getApplicationContext();
        app.getInstanceCacheUploadServiceClient();

        //Keep screen on
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        //Workaround for Full Screen IME Problem (when keyboard is open, only one line of EditText is displayed)
        AndroidBug5497Workaround.assistActivity(this);

        // Without Play Services the app switches to unique push and uses ANDROID_ID as its device
        // token; with them, the token is left for getFCMRegisterToken to store.
        boolean hasFCMService = FcmRegisterTask.checkPlayServices(this);
        app.setUniquePush(!hasFCMService);
        if (!hasFCMService) {
            Log.v(TAG, "NO FCM");
            PreferenceHelper.putDeviceToken(Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
        }

        app.setChangeState(0);

        mPushMessageInfo = null;
        Intent intent = getIntent();
        if (intent != null) {
            // A push message passed in the launching intent is remembered so that, after login,
            // the incoming-call screen opens instead of a main activity.
            PushMessageInfo pushMessageInfo = (PushMessageInfo) intent.getSerializableExtra(PushMessageInfo.KEY);
            if (pushMessageInfo != null) {
                mPushMessageInfo = pushMessageInfo;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void handleUIEvent(int eventId, @Nullable Bundle params) {
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Only the switch button's background is saved; the fragment in the container is restored
        // by the fragment manager.
        outState.putInt("button_image", mButtonImageId);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        if (savedInstanceState == null || savedInstanceState.isEmpty()) {
            return;
        }

        mSettingBtn = (Button) findViewById(R.id.login_btn_settings);
        mSettingBtn.setOnClickListener(this);
        // initView did not run on this path, so the auto-login flag is recomputed from
        // preferences.
        isAutoLogin = !TextUtils.isEmpty(PreferenceHelper.getApiKey());
        mSwitchBtn = (Button) findViewById(R.id.login_btn_switch_login);
        mSwitchBtn.setOnClickListener(this);
        mUserSelectBtn = (Button) findViewById(R.id.login_btn_user_select);
        mUserSelectBtn.setOnClickListener(this);

        // getInt returns 0 when the key is absent, and setBackgroundResource(0) removes the
        // background; in auto-login initView never sets mButtonImageId, so 0 is what gets saved.
        mButtonImageId = savedInstanceState.getInt("button_image");
        mSwitchBtn.setBackgroundResource(mButtonImageId);
    }

    // OnClickListener
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.login_btn_settings:
                showSettingsActivity();
                break;
            case R.id.login_btn_switch_login:
                switchDisplayFragment();
                break;
            case R.id.login_btn_user_select:
                showUserSelection();
            default:
                break;
        }
    }

    /**
     * Reached from saveLoginData once the tokens and cookie are stored.
     */
    public void onLoginComplete() {
        showMainActivity();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request result of permission to write data to external storage
        if (requestCode == REQUEST_PERMISSION_CODE) {
            // grantResults can be empty when the request is interrupted, so both the length and
            // the first result are checked before downloading.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                ApkDownloadTask apkDownloadTask = new ApkDownloadTask(this, mDownloadCallback);
                apkDownloadTask.execute(mApkUrl);
            } else {
                mRejectPermission = true;
            }
        }
    }

    /**
     * Wires the three buttons and either prepares auto-login or adds a LoginFragment carrying a
     * fresh state value. It is also re-run from dialog buttons after a failed login, which rewires
     * listeners and recomputes isAutoLogin from preferences.
     */
    private void initView() {
        mSettingBtn = (Button) findViewById(R.id.login_btn_settings);
        mUserSelectBtn = (Button) findViewById(R.id.login_btn_user_select);
        mSwitchBtn = (Button) findViewById(R.id.login_btn_switch_login);
        mSettingBtn.setOnClickListener(this);
        mUserSelectBtn.setOnClickListener(this);
        mSwitchBtn.setOnClickListener(this);

        String apiKey = PreferenceHelper.getApiKey();
        isAutoLogin = !TextUtils.isEmpty(apiKey);

        // A stored API key means auto-login. No login fragment is added, and the version check's
        // answer opens the main activity through initGlassViewInner, unless an update comes first.
        if (isAutoLogin) {
            // Seeds the per-company token map with the single stored key under the stored company
            // code.
            if (PreferenceHelper.getApiKeys().isEmpty()) {
                //After update, tokens is empty.
                PreferenceHelper.putApiKey(PreferenceHelper.getCompanyCode(), PreferenceHelper.getApiKey());
            }
            return;
        }

        if (findViewById(R.id.fragment_container) != null) {
            LoginFragment loginFragment = LoginFragment.newInstance();
            Bundle args = getLoginFragmentBundle();
            loginFragment.setArguments(args);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, loginFragment)
                    .commit();
        }
        // The login fragment is showing, so the switch button gets the QR image; pressing it swaps
        // in ScanQrFragment.
        mButtonImageId = R.drawable.btn_login_qrcode;
        mSwitchBtn.setNextFocusLeftId(R.id.login_web_view);
        mSwitchBtn.setBackgroundResource(mButtonImageId);
    }

    /**
     * Hides the three login buttons before leaving the screen.
     */
    void showMainDisplay() {
        mSettingBtn.setVisibility(View.GONE);
        mUserSelectBtn.setVisibility(View.GONE);
        mSwitchBtn.setVisibility(View.GONE);

        showMainActivity();
    }

    /**
     * Posts to the main looper so callers on network threads and on the UI thread run in order on
     * one thread, where mShowMainActivity is read and written; the first call wins and later ones
     * only log. The flag is never reset. For manual login with LoginFragment showing, the fragment
     * saves the user info and is given this activity to call back; otherwise
     * onSaveUserInfoComplete runs directly.
     */
    void showMainActivity() {
        Handler handler = new Handler(this.getMainLooper());
        handler.post(() -> {
            if (mShowMainActivity) {
                Log.d(TAG, "Duplicate main activity caller shown");
                return; // Duplicate main activity caller shown. Don't do anything.
            }
            mShowMainActivity = true;

            if (isAutoLogin) {
                onSaveUserInfoComplete();
            } else {
                Fragment loginFragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
                if (loginFragment instanceof LoginFragment) {
                    ((LoginFragment) loginFragment).saveLoginUserInfo(this);
                } else {
                    onSaveUserInfoComplete();
                }
            }
        });
    }

    /**
     * Chooses the next screen, brings an existing instance forward instead of stacking a new one
     * because of the reorder and single-top flags, then finishes so Back does not return to login.
     */
    @Override
    public void onSaveUserInfoComplete() {
        Log.d(TAG, LogUtils.getCurrentMethodName());
        Intent intent = null;
        if (mPushMessageInfo != null) {
            // Launched from a push message
            intent = new Intent(getApplicationContext(), IncomingCallActivity.class);
            intent.putExtra(PushMessageInfo.KEY, mPushMessageInfo);
        } else {
            // The two device models checked by DeviceUtils get MainActivity; every other device
            // gets MainActivity2.
            intent = new Intent(getApplicationContext(), (DeviceUtils.isVuzixM300() || DeviceUtils.isVuzixM400()) ? MainActivity.class : MainActivity2.class);
        }

        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivityIfNeeded(intent, 0);

        finish();
    }

    /**
     * Closes the keyboard first so it does not stay over the settings screen.
     */
    private void showSettingsActivity() {
        hideInputMethod();
        hideNavitgation();
        Intent intent = new Intent(getApplicationContext(), SettingsActivity.class);
        startActivityForResult(intent, CODE_LOGIN_ACTIVITY);
    }

    /**
     * Each call makes a new random state, keeps it in mState and hands it to the fragment.
     * verifyState later reloads mState from PreferenceHelper rather than using this value.
     */
    private Bundle getLoginFragmentBundle() {
        mState = getState();

        Bundle bundle = new Bundle();
        bundle.putString(KEY_STATE, mState);

        return bundle;
    }

    /**
     * Decimal text of a random 64-bit value, so it may be negative and is at most 20 characters
     * long, such as a leading minus sign followed by 19 digits.
     */
    private String getState() {
        SecureRandom secureRandom = new SecureRandom();
        return Long.valueOf(secureRandom.nextLong()).toString();
    }

    /**
     * Toggles between LoginFragment and ScanQrFragment. The button image, focus target and
     * user-select visibility change at once, while the fragment swap is posted 100 ms later and
     * reads newFragment when it runs.
     */
    private void switchDisplayFragment() {
        hideInputMethod();
        hideNavitgation();
        // Set temporary dummy
        newFragment = new Fragment();
        // Switch to QR code/PC site screen as soon as the button is pressed
        Fragment loginFragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);

        if (loginFragment instanceof ScanQrFragment) {
            newFragment = LoginFragment.newInstance();
            // Only the local alias changes here; the fragment gets its new state arguments before
            // the delayed replace commits it.
            loginFragment = newFragment;
            Bundle args = getLoginFragmentBundle();
            loginFragment.setArguments(args);
            mButtonImageId = R.drawable.btn_login_qrcode;
            mSwitchBtn.setNextFocusLeftId(R.id.login_web_view);
            mSwitchBtn.setBackgroundResource(mButtonImageId);

            mUserSelectBtn.setVisibility(View.VISIBLE);

        } else if (loginFragment instanceof LoginFragment) {
            newFragment = ScanQrFragment.newInstance();
            loginFragment = newFragment;
            mButtonImageId = R.drawable.btn_login_login;
            mSwitchBtn.setNextFocusLeftId(R.id.txt_page_url);
            mSwitchBtn.setBackgroundResource(mButtonImageId);

            // INVISIBLE keeps the user-select button's layout space while QR scanning is shown.
            mUserSelectBtn.setVisibility(View.INVISIBLE);
        }

        // Created on the click's thread, which is the main thread, so the delayed transaction also
        // runs there.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.fragment_container, newFragment)
                        .commit();
            }
        },100);
        mSwitchBtn.requestFocus();
    }

    private void hideInputMethod() {
        // Needs a focused view to supply the window token; with nothing focused there is no
        // keyboard to hide.
        if (getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Sends this success callback through the same guarded path as the other login completions.
     */
    @Override
    public void onSuccess() {
        showMainActivity();
    }

    /**
     * Posts to the UI thread because the version callbacks may arrive on a network thread. It
     * rechecks the stored API key when it runs rather than trusting isAutoLogin: with no key the
     * QR scanner replaces the container and the switch button offers the login form, otherwise the
     * main display opens.
     */
    private void initGlassViewInner() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Show the QR scan screen when not logged in yet
                String apiKey = PreferenceHelper.getApiKey();
                if (TextUtils.isEmpty(apiKey)) {
                    ScanQrFragment scanQrFragment;
                    if (findViewById(R.id.fragment_container) != null) {
                        scanQrFragment = ScanQrFragment.newInstance();
                        getSupportFragmentManager().beginTransaction()
                                .replace(R.id.fragment_container, scanQrFragment)
                                .commit();
                    }
                    mButtonImageId = R.drawable.btn_login_login;
                    mSwitchBtn.setBackgroundResource(mButtonImageId);
                    mSwitchBtn.setNextFocusLeftId(R.id.txt_page_url);
                    mSwitchBtn.requestFocus();
                } else {
                    showMainDisplay();
                }
            }
        });
    }

    // Execute the Android release version check WebAPI
    private void requestGetVersionApi() {
        HashMap<String, String> header = new HashMap<>();
        OkHttpManager okHttpManager = OkHttpManager.Builder.newInstance()
                .setUrl(PreferenceHelper.getSmartFieldServerUrl() + getString(R.string.api_get_version))
                .setHeaders(header)
                .setTag("okhttp_get_storage_api")
                .setCallback(mGetVersionCallback)
                .build();
        okHttpManager.getEnqueue();
    }

    /**
     * Returns the installed versionCode, or -1 when the package lookup fails.
     */
    private int getAppVersionCode() {
        int versionCode = -1;

        try {
            PackageManager pm = getPackageManager();
            PackageInfo pi = pm.getPackageInfo(getPackageName(), PackageManager.GET_META_DATA);
            versionCode = pi.versionCode;

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return versionCode;
    }

    /**
     * Yes/No prompt for an optional update. It shares the DLG_TAG_UPDATE tag with the
     * forced-update alert, which has only a positive button, so only the optional one can be
     * declined.
     */
    private void showConfirmDialog() {
        if (mAlertDialog != null && mAlertDialog.isShowing()) {
            return;
        }

        mAlertDialog = new AlertDialogFragmentV7.Builder(this)
                .setCancelable(false)
                .setTitle(R.string.version_update_title)
                .setMessage(R.string.version_update_confirm)
                .setPositiveButtonTitle(R.string.yes)
                .setNegativeButtonTitle(R.string.no)
                .create();

        mAlertDialog.show(getSupportFragmentManager(), "DLG_TAG_UPDATE");
    }

    /**
     * Single-button alert; the button is labelled yes and its click is routed by dialogTag.
     */
    private void showAlertDialog(String dialogTag, int titleResId, int msgResId) {
        if (mAlertDialog != null && mAlertDialog.isShowing()) {
            return;
        }
        mAlertDialog = new AlertDialogFragmentV7.Builder(this)
                .setCancelable(false)
                .setTitle(titleResId)
                .setMessage(msgResId)
                .setPositiveButtonTitle(R.string.yes)
                .create();

        mAlertDialog.show(getSupportFragmentManager(), dialogTag);
    }

    /**
     * Message texts come from DialogMessageHelper, but the bundle is built only for
     * DLG_TAG_GET_OPERATOR_FAILED, which every caller in this class passes. Example: a network
     * failure passes status 0 and gets a single OK button, while status 403 with error code 3009
     * adds a second button and sets mBrowserOutside, which onNegativeClick checks before opening
     * the browser.
     */
    private void showAlertDialog(String dialogTag, int statusCode, String errorCode, String exceptionStr) {
        if (mAlertDialog != null && mAlertDialog.isShowing()) {
            return;
        }

        Bundle bundle = null;
        switch (dialogTag) {
            case "DLG_TAG_GET_OPERATOR_FAILED":
                bundle = DialogMessageHelper.makeArgsGetOperatorFailed(this, statusCode, errorCode, exceptionStr);
                break;
            default:
                break;
        }

        if (TextUtils.equals(dialogTag, "DLG_TAG_GET_OPERATOR_FAILED") && statusCode == 403
                && TextUtils.equals(errorCode, "3009")) {
            mAlertDialog = new AlertDialogFragmentV7.Builder(this)
                    .setCancelable(false)
                    .setTitle(bundle.getString("title"))
                    .setMessage(bundle.getString("message"))
                    .setPositiveButtonTitle(R.string.ok)
                    .setNegativeButtonTitle("\u30c7\u30d0\u30a4\u30b9\u7ba1\u7406")
                    .create();
            mBrowserOutside = true;
        } else {
            mAlertDialog = new AlertDialogFragmentV7.Builder(this)
                    .setCancelable(false)
                    .setTitle(bundle.getString("title"))
                    .setMessage(bundle.getString("message"))
                    .setPositiveButtonTitle(R.string.ok)
                    .create();
        }

        mAlertDialog.show(getSupportFragmentManager(), dialogTag);
    }

    @Override
    public void onCancel(AlertDialogFragmentV7 dialogFragment, String tag) {

    }

    @Override
    public void onDismiss(AlertDialogFragmentV7 dialogFragment, String tag) {

    }

    @Override
    public boolean onKey(AlertDialogFragmentV7 dialogFragment, String tag, int keyCode, KeyEvent event) {
        return false;
    }

    /**
     * Routes by tag: an update starts the download at once when the storage permission is present,
     * otherwise asks for it and continues in onRequestPermissionsResult; a failed login rebuilds
     * the login form through initView; every other tag, such as the session and download errors,
     * continues with initGlassViewInner.
     */
    @Override
    public void onPositiveClick(AlertDialogFragmentV7 dialogFragment, String tag) {
        if (TextUtils.equals(tag, "DLG_TAG_UPDATE")) {
            Log.d(TAG, "**DownloadStart");
            if (UserPermissionUtils.hasWriteExternalStorage(this)) {
                showProgressDialog();
                ApkDownloadTask apkDownloadTask = new ApkDownloadTask(this, mDownloadCallback);
                apkDownloadTask.execute(mApkUrl);
            } else {
                UserPermissionUtils.requestWriteExternalStorage(this, REQUEST_PERMISSION_CODE);
            }
        } else if (TextUtils.equals(tag, "DLG_TAG_GET_OPERATOR_FAILED")) {
            initView();
        } else {
            initGlassViewInner();
        }
    }

    /**
     * Declining the optional update continues normally. For a failed login the browser opens only
     * when the 403 dialog set mBrowserOutside, which is cleared first so it does not carry over to
     * a later dialog.
     */
    @Override
    public void onNegativeClick(AlertDialogFragmentV7 dialogFragment, String tag) {
        if (TextUtils.equals(tag, "DLG_TAG_UPDATE")) {
            initGlassViewInner();
        } else if (TextUtils.equals(tag, "DLG_TAG_OTHER_USERS_LOGIN")) {
            initView();
        } else if(TextUtils.equals(tag, "DLG_TAG_GET_OPERATOR_FAILED")) {
            //403 Equipment Administration Browser linkage
            if (mBrowserOutside) {
                mBrowserOutside = false;
                // Opens the device management path under the stored front URL in an external
                // browser.
                Intent smartfield_ds_browser = new Intent(Intent.ACTION_VIEW, Uri.parse(PreferenceHelper.getSmartFieldFrontUrl() + "/ds/"));
                startActivity(smartfield_ds_browser);
            }
        }
    }

    @Override
    public void onNeutralClick(AlertDialogFragmentV7 dialogFragment, String tag) {

    }

    /**
     * Enables FCM and fetches the instance id without blocking. On failure it falls back to unique
     * push with ANDROID_ID, the same setup onCreate uses without Play Services; on success it
     * stores the FCM token as the device token.
     */
    public void getFCMRegisterToken() {
        FCMHandler fcmHandler = new FCMHandler();
        fcmHandler.enableFCM();
        FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
            @Override
            public void onComplete(@NonNull Task<InstanceIdResult> task) {
                if (!task.isSuccessful()) {
                    Log.w(TAG, "getInstanceId failed", task.getException());
                    setUseUniquePush();
                    return;
                }

                PreferenceHelper.putDeviceToken(task.getResult().getToken());
            }
        });
    }

    /**
     * Exchanges the redirect code, URL-encoded, for tokens. A Cookie header is sent only when a
     * cookie is already stored. Every failure path dismisses mLoginProgressDialog, which
     * verifyState creates through showProgressDialogLogin before calling this.
     */
    private void callLoginCallbackApi(String code) {
        HashMap<String, String> header = new HashMap<>();
        if (!TextUtils.isEmpty(PreferenceHelper.getCookie())) {
            header.put("Cookie", getCookieStr());
        }
        OkHttpManager okHttpManager = OkHttpManager.Builder.newInstance()
                .setUrl(PreferenceHelper.getSmartFieldServerUrl() + getString(R.string.api_login_callback) + "?code=" + Uri.encode(code))
                .setHeaders(header)
                .setCallback(new okhttp3.Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        mLoginProgressDialog.dismiss();
                        showAlertDialog("DLG_TAG_GET_OPERATOR_FAILED", 0, "", e.getClass().getSimpleName());
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        if (response.isSuccessful()) {
                            try {
                                String resBody = response.body().string();
                                JSONObject jsonObject = new JSONObject(resBody);

                                // API response result is stored in preferences
                                JSONArray jsonArray = jsonObject.getJSONArray(JSON_KEY_TOKENS);
                                // An empty tokens array adds nothing, but login still goes ahead
                                // with whatever mApiKeys already holds.
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject obj = jsonArray.getJSONObject(i);
                                    mApiKeys.put(obj.getString(JSON_KEY_TOKENS_COMPANY_CODE),
                                            obj.getString(JSON_KEY_TOKENS_TOKEN));
                                }

                                mLoginProgressDialog.dismiss();
                                saveLoginData();
                            } catch (JSONException | NullPointerException | IOException e) {
                                mLoginProgressDialog.dismiss();
                                mLoginProgressDialog.dismiss();
                                showAlertDialog("DLG_TAG_GET_OPERATOR_FAILED", 0, "", e.getClass().getSimpleName());
                            }
                        } else {
                            mLoginProgressDialog.dismiss();
                            // Stays empty when the error body is not JSON or has no error_code.
                            // Example: status 403 with error_code 3009 leads to the dialog with
                            // the device-management button.
                            String errorCode = "";
                            try {
                                String resBody = response.body().string();
                                JSONObject jsonObject = new JSONObject(resBody);
                                errorCode = jsonObject.getString("error_code");
                            } catch (JSONException | IOException e) {
                                e.printStackTrace();
                            }
                            mLoginProgressDialog.dismiss();
                            showAlertDialog("DLG_TAG_GET_OPERATOR_FAILED", response.networkResponse().code(), errorCode, "");
                        }
                    }
                })
                .build();
        okHttpManager.getEnqueue();
    }

    /**
     * Appends five device-info pairs to the stored cookie. Each value is Base64 with no padding or
     * line wraps, so it contains no equals sign or newline; for example "ab" becomes "YWI".
     */
    private String getCookieStr() {
        return PreferenceHelper.getCookie()
                + "; deviceInfo1=" + base64encode(DeviceUtils.getSerial(this))
                + "; deviceInfo2=" + base64encode(DeviceUtils.getDeviceName())
                + "; deviceInfo3=" + base64encode(DeviceUtils.getOsType())
                + "; deviceInfo4=" + base64encode(DeviceUtils.getOsVersion())
                + "; deviceInfo5=" + base64encode(DeviceUtils.getAppVersion(this));
    }

    private String base64encode(String str) {
        // getBytes uses the platform default charset, which is UTF-8 on Android.
        return Base64.encodeToString(str.getBytes(), Base64.NO_PADDING | Base64.NO_WRAP);
    }

    /**
     * Sets the value that saveLoginData stores; the Cookie header sent in callLoginCallbackApi is
     * read from preferences instead.
     */
    public void setCookie(String cookie) {
        mCookieStr = cookie;
    }

    /**
     * Tokens and cookie are written before onLoginComplete starts leaving the screen, so the next
     * screen finds them in preferences.
     */
    private void saveLoginData() {
        PreferenceHelper.putApiKeys(mApiKeys);
        PreferenceHelper.putCookie(mCookieStr);
        onLoginComplete();
    }

    /**
     * Accepts the redirect only when its state parameter equals the stored state; a missing or
     * different state shows the login error and makes no request. Example: a URL with state=123
     * and code=abc against a stored 123 shows progress and calls callLoginCallbackApi with abc.
     * The stored state is cleared on both paths, so a given redirect can be accepted only once.
     */
    public void verifyState(String url) {
        Uri uri = Uri.parse(url);
        mState = PreferenceHelper.getState();

        String state = uri.getQueryParameter(API_KEY_STATE);
        String code = uri.getQueryParameter(API_KEY_CODE);

        if (state != null && state.equals(mState)) {
            showProgressDialogLogin();
            callLoginCallbackApi(code);
        } else {
            showAlertDialog("DLG_TAG_GET_OPERATOR_FAILED", 0, "", "");
        }
        PreferenceHelper.putState("");
    }

    /**
     * Fallback when no FCM token is available: unique push is turned on and ANDROID_ID becomes the
     * device token.
     */
    private void setUseUniquePush() {
        SmartFieldApplication app =
                (SmartFieldApplication) this.getApplicationContext();
        app.setUniquePush(true);

        PreferenceHelper.putDeviceToken(Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
    }

    /**
     * Non-cancelable, so the user cannot leave the download while it runs; mDownloadCallback
     * updates and dismisses it.
     */
    private void showProgressDialog() {
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage(getString(R.string.version_update_progress));
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
    }

    private void showProgressDialogLogin() {
        // Any spinner left under the same tag is dismissed first, so only one login progress
        // dialog is shown at a time.
        mLoginProgressDialog = (ProgressDialogFragment) getSupportFragmentManager().findFragmentByTag("progress");
        if (mLoginProgressDialog != null) {
            mLoginProgressDialog.dismiss();
        }
        mLoginProgressDialog = ProgressDialogFragment.newInstance(getString(R.string.progress_login));
        mLoginProgressDialog.show(getSupportFragmentManager(), "progress");
    }

    private boolean isProgressShowing() {
        return mProgressDialog != null && mProgressDialog.isShowing();
    }

    /**
     * Lists the stored users; picking one calls onClick(DialogInterface, int) on this activity.
     */
    private void showUserSelection() {
        Log.d(TAG, LogUtils.getCurrentMethodName());
        CharSequence[] mItems = PreferenceHelper.getLoginUserSelection();
        showUserSelectDialog(mItems);
    }

    private void showUserSelectDialog(CharSequence[] mItems) {
        Log.d(TAG, LogUtils.getCurrentMethodName());
        UserSelectDialog fragment = new UserSelectDialog(mItems);
        fragment.show(getSupportFragmentManager(), "DLG_TAG_USER_SELECT");
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Log.d(TAG, LogUtils.getCurrentMethodName());

        // which is the index of the chosen list item; the matching company code and user id are
        // read from preferences.
        @SuppressWarnings("unchecked")
        Pair<String, String> pair = PreferenceHelper.getUserInfoIndexOf(which);
        String companyCode = pair.first;
        String userId = pair.second;

        Fragment loginFragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // The form is filled only while LoginFragment is showing; in QR mode the user-select
        // button is invisible.
        if (loginFragment instanceof LoginFragment) {
            ((LoginFragment) loginFragment).updateInputForms(companyCode, userId);
        }
    }

    /**
     * Lists stored users. The framework recreates it through the empty constructor, so the items
     * are saved in onSaveInstanceState and reloaded in onCreateDialog when _items is still null.
     * The host activity is cast to DialogInterface.OnClickListener, so any host that does not
     * implement it fails with ClassCastException.
     */
    @SuppressLint("ValidFragment")
    public static class UserSelectDialog extends AlertDialogFragmentV7 {
        private CharSequence[] _items = null;

        public UserSelectDialog() {
        }

        public UserSelectDialog(CharSequence[] items) {
            Log.d(LoginActivity.TAG, LogUtils.getCurrentMethodName());
            _items = items;
        }

        @Override
        public void onSaveInstanceState(@NonNull Bundle outState) {
            super.onSaveInstanceState(outState);
            outState.putCharSequenceArray("items", _items);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Log.d(LoginActivity.TAG, LogUtils.getCurrentMethodName());
            if (_items == null && savedInstanceState != null) {
                _items = savedInstanceState.getCharSequenceArray("items");
            }
            FragmentActivity activity = getActivity();

            DialogInterface.OnClickListener listener = (DialogInterface.OnClickListener) activity;

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(R.string.dialog_title_user_info)
                    .setItems(_items, listener);
            return builder.create();
        }
    }
}
