/*
 * Hosts the login web page in a WebView and watches its navigation to drive the activity's buttons
 * and the login flow. onCreate reads the state value, onCreateView sets up the WebView, its cookie
 * store and its clients, and onStart loads the authorize URL with device headers unless
 * mBrowserStatus says the page was handed to an external browser. The WebViewClient hides the page
 * while it loads, toggles the switch, settings and user-select buttons by URL, passes the cookie
 * to LoginActivity at the completion page, and sends callback URLs to LoginActivity.verifyState.
 * Dialog buttons clear cookies and reload the login page. saveLoginUserInfo reads the form fields
 * back through JavaScript.
 */
package jp.co.telvezo.smartfield.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import org.json.JSONObject;

import java.net.URI;
import java.util.HashMap;

import jp.co.telvezo.smartfield.R;
import jp.co.telvezo.smartfield.SmartFieldApplication;
import jp.co.telvezo.smartfield.activity.LoginActivity;
import jp.co.telvezo.smartfield.dialog.AlertDialogFragmentV7;
import jp.co.telvezo.smartfield.gadget.DialogMessageHelper;
import jp.co.telvezo.smartfield.util.CacheFileUtils;
import jp.co.telvezo.smartfield.util.DeviceUtils;
import jp.co.telvezo.smartfield.util.LogUtils;
import jp.co.telvezo.smartfield.util.PreferenceHelper;

/**
 * ログイン画面プレゼンタ
 *
 */
public class LoginFragment extends Fragment implements AlertDialogFragmentV7.OnDialogButtonClickListener {

    /**
     * ログインからのコールバックインターフェース
     */
    public interface Callback {
        /**
         * Called after both the email and the password have been read from the page and stored by
         * saveLoginUserInfo.
         */
        void onSaveUserInfoComplete();
    }

    private static final String TAG = LoginFragment.class.getSimpleName();
    /**
     * Values of mBrowserStatus. It decides whether onStart reloads the login page.
     */
    private static final int WEBVIEW_NORMAL = 0;
    /**
     * Set when the device-logout URL is handed to an external browser. The next onStart changes it
     * to WEBVIEW_TOO_MANY_DEVICE instead of reloading.
     */
    private static final int WEBVIEW_OUTSIDE_BROWSER = 1;
    /**
     * While this is set, onStart does not load the login page. onPageFinished sets it when the URL
     * contains the login_failed string, and resets it on other pages.
     */
    private static final int WEBVIEW_TOO_MANY_DEVICE = 2;

    private Context mContext;
    /**
     * Taken from the arguments. getLoginUtl stores it in preferences and appends it as the state
     * query parameter on every login load.
     */
    private String mState;
    private String mApiKey = "";
    private String mOperatorId = "";
    /**
     * Cookie of the authorization host, captured when the completion page finishes and passed to
     * LoginActivity.
     */
    private String mCookieStr = "";
    private WebView mWebView;

    private Button mSwitchBtn;
    private Button mSettingBtn;
    private Button mUserSelectBtn;

    private int mBrowserStatus = WEBVIEW_NORMAL;

    /**
     * Ensures the FCM token request in onPageFinished runs only on the first finished page of this
     * instance.
     */
    private boolean mFcmEnable = false;

    /**
     * Hold the two asynchronous JavaScript results in saveLoginUserInfo. Whichever result arrives
     * second finds the other one set and triggers the save.
     */
    private String _email = null;
    private String _password = null;


    /**
     * ログイン画面のインスタンスを取得する。
     *
     * @return LoginFragment
     */
    public static LoginFragment newInstance() {
        return new LoginFragment();
    }

    /**
     * Last dialog built by showAlertDialog. It is checked so that no second dialog opens while
     * this one is showing.
     */
    private AlertDialogFragmentV7 mAlertDialog;


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.mContext = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, LogUtils.getCurrentMethodName());
        super.onCreate(savedInstanceState);
        // A retained instance keeps mBrowserStatus, mFcmEnable and the captured values across
        // configuration changes.
        setRetainInstance(true);

        // newInstance sets no arguments, so the creator must supply a bundle holding "state"
        // before the fragment is created. Otherwise getArguments() returns null here.
        mState = getArguments().getString("state");
    }

    @Override
    public void onStart() {
        Log.d(TAG, LogUtils.getCurrentMethodName());
        super.onStart();

        // These buttons belong to the activity's layout, not the fragment's. onStart runs after
        // onCreateView, so mWebView is already set when it is used below.
        mSwitchBtn =  (Button)getActivity().findViewById(R.id.login_btn_switch_login);
        mSettingBtn = (Button)getActivity().findViewById(R.id.login_btn_settings);
        mUserSelectBtn = (Button)getActivity().findViewById(R.id.login_btn_user_select);

        getActivity().findViewById(R.id.dummy_area).setVisibility(View.INVISIBLE);

        // On return from the external browser opened for device logout, the current page is kept
        // and the status moves on. Later starts also skip reloading until onPageFinished sets
        // WEBVIEW_NORMAL again.
        if(mBrowserStatus == WEBVIEW_OUTSIDE_BROWSER) {
            mBrowserStatus = WEBVIEW_TOO_MANY_DEVICE;
        }else if(mBrowserStatus != WEBVIEW_TOO_MANY_DEVICE) {
            HashMap<String, String> headers = getHeaders();
            // In the normal state, every start reloads the login page with fresh device headers.
            mWebView.loadUrl(getLoginUtl(), headers);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.d(TAG, LogUtils.getCurrentMethodName());

        View view = inflater.inflate(R.layout.fragment_login, container, false);

        init(view);

        return view;
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void init(View rootView) {
        Log.d(TAG, LogUtils.getCurrentMethodName());

        mWebView  = (WebView)rootView.findViewById(R.id.login_web_view);
        mWebView.requestFocus();
        // Cookies are wiped each time the view is built, so every login starts without an earlier
        // session. Third-party cookies are allowed for this WebView only.
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().removeAllCookies(null);
        CookieManager.getInstance().removeSessionCookies(null);
        CookieManager.getInstance().setAcceptThirdPartyCookies(mWebView, true);
        CookieManager.getInstance().flush();

        WebSettings settings = mWebView.getSettings();
        settings.setLightTouchEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setJavaScriptEnabled(true);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        // Needed so that links opening a new window reach onCreateWindow below, which sends them
        // to an external app.
        settings.setSupportMultipleWindows(true);
        // Remote debugging of the page is switched on only when the app is built debuggable.
        WebView.setWebContentsDebuggingEnabled(
                (rootView.getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);

        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // The page stays hidden while loading. onPageFinished and both onReceivedError
                // methods make it visible again.
                mWebView.setVisibility(View.GONE);

                // The approval page hides all three activity buttons.
                if (url.contains("api.optim.cloud/oauth2/authorize/approval")) {
                    mSwitchBtn.setVisibility(View.INVISIBLE);
                    mSettingBtn.setVisibility(View.INVISIBLE);
                    mUserSelectBtn.setVisibility(View.INVISIBLE);
                }
            }


            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // This overload restores the buttons and the page for any failed resource. On API
                // 21 and later, only a main-frame failure blanks the page and raises the alert.
                mSwitchBtn.setVisibility(View.VISIBLE);
                mSettingBtn.setVisibility(View.VISIBLE);

                mWebView.setVisibility(View.VISIBLE);

                boolean isExist = PreferenceHelper.existsSavedUserInfo();
                mUserSelectBtn.setVisibility(isExist? View.VISIBLE: View.INVISIBLE);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    if (!request.isForMainFrame()) {
                        return;
                    }
                }
                // Replaces the error page. The alert's close button reloads the login page through
                // onNegativeClick.
                mWebView.loadUrl("about:blank");
                showAlertAccessFailed();
            }


            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Older overload without frame information: every reported error blanks the page
                // and alerts.
                mWebView.setVisibility(View.VISIBLE);

                mWebView.loadUrl("about:blank");
                showAlertAccessFailed();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                Log.d(TAG, LogUtils.getCurrentMethodName() + ": url = " + url);
                super.onPageFinished(view, url);
                if(!mFcmEnable) {
                    if(getActivity() instanceof LoginActivity) {
                        // The token is requested only when the application does not report a
                        // unique push registration.
                        boolean isUnique = ((SmartFieldApplication)getActivity().getApplication()).getUniquePush();
                        if (!isUnique) {
                            Log.v(TAG, "FCM ENABLING");
                            ((LoginActivity) getActivity()).getFCMRegisterToken();
                        }
                    }
                    mFcmEnable = true;
                }

                // The isAdded check guards the getString calls. Outside the approval page, a URL
                // containing login_failed marks WEBVIEW_TOO_MANY_DEVICE and leaves the switch
                // button unchanged. Any other URL shows it and resets the status.
                if(!(url.contains("api.optim.cloud/oauth2/authorize/approval")) && isAdded()){
                    if(!url.contains(getString(R.string.login_failed))) {
                        mSwitchBtn.setVisibility(View.VISIBLE);
                        mBrowserStatus = WEBVIEW_NORMAL;
                    }else{
                        mBrowserStatus = WEBVIEW_TOO_MANY_DEVICE;
                    }
                    mSettingBtn.setVisibility(View.VISIBLE);

                    boolean isExist = PreferenceHelper.existsSavedUserInfo();
                    mUserSelectBtn.setVisibility(isExist? View.VISIBLE: View.INVISIBLE);
                }else{
                    mBrowserStatus = WEBVIEW_NORMAL;
                }

                try {
                    // URI.create throws on an illegal URL, which the catch below absorbs. A null
                    // host, as for about:blank, skips the completion check.
                    if(URI.create(url).getHost() != null) {
                        // Compares the WebView's current URL, not the url argument, against the
                        // server URL plus the login_complete path.
                        if (view.getUrl().startsWith(PreferenceHelper.getSmartFieldServerUrl() + getString(R.string.login_complete))) {
                            mSwitchBtn.setVisibility(View.INVISIBLE);
                            mSettingBtn.setVisibility(View.INVISIBLE);
                            mUserSelectBtn.setVisibility(View.INVISIBLE);

                            mCookieStr = CookieManager.getInstance().getCookie("api.optim.cloud");

                            if (getActivity() instanceof LoginActivity) {

                                ((LoginActivity) getActivity()).setCookie(mCookieStr);
                            }
                        }
                    }
                } catch (Exception e){
                    e.printStackTrace();
                }

                // Runs for every finished page, so each page is shown from its top-left corner.
                mWebView.scrollTo(0, 0);
                mWebView.setVisibility(View.VISIBLE);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The device-logout URL opens the front URL plus "/ds/" in an external app.
                // Returning true keeps the WebView from loading it.
                if (url.contains("api.optim.cloud/logout?#device")) {

                    mBrowserStatus = WEBVIEW_OUTSIDE_BROWSER;
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(
                            PreferenceHelper.getSmartFieldFrontUrl() + "/ds/"));
                    if(isAdded()) {
                        startActivity(intent);
                    }
                    return true;
                } else if (url.startsWith(PreferenceHelper.getSmartFieldServerUrl() + getString(R.string.logout_callback))){
                    mBrowserStatus = WEBVIEW_NORMAL;
                    view.loadUrl(getLoginUtl(), getHeaders());
                } else if(url.startsWith("smafi")
                        || url.contains(getString(R.string.api_login_callback))){

                    // Callback URLs, either with the smafi prefix or containing the
                    // api_login_callback string, store their host's cookies. LoginActivity then
                    // checks the state. The cast needs a LoginActivity host.
                    String cookies = CookieManager.getInstance().getCookie(URI.create(url).getHost());
                    PreferenceHelper.putCookie(cookies);

                    ((LoginActivity)getActivity()).verifyState(url);
                    return true;
                }

                // Any other URL loads in the WebView itself.
                return false;
            }
        });

        mWebView.setWebChromeClient(new WebChromeClient() {

            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                // Image links get their target through requestFocusNodeHref, which delivers a
                // message whose data holds "url". Other links take the URL from the hit-test
                // extra. Returning false means no new WebView window is created.
                WebView.HitTestResult hr = view.getHitTestResult();
                if(hr.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE){
                    view.requestFocusNodeHref(new Handler(new Handler.Callback() {
                        @Override
                        public boolean handleMessage(Message msg) {
                            String url = msg.getData().getString("url");
                            if(url != null){
                                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                startActivity(i);
                            }
                            return false;
                        }
                    }).obtainMessage());
                } else {
                    String url = hr.getExtra();
                    Context context = view.getContext();
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    context.startActivity(browserIntent);

                }

                return false;
            }

        });
    }


    /**
     * The dialog is built on the main looper. Only DLG_TAG_GET_OPERATOR_FAILED builds a bundle;
     * any other tag shows nothing.
     */
    private void showAlertDialog(final String aDialogTag, final int aStatusCode, final String aErrCode, final String aUrl) {

        if (mAlertDialog != null && mAlertDialog.isShowing()) {
            return;
        }
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                String dlgTag = aDialogTag;
                Bundle dlgBundle = null;
                switch (aDialogTag) {
                    case "DLG_TAG_GET_OPERATOR_FAILED":
                        dlgBundle = DialogMessageHelper.makeArgsGetOperatorFailed(
                                mContext, aStatusCode, aErrCode, aUrl);
                        break;
                }

                // A session error code keeps the same message but shows it under
                // DLG_TAG_SESSION_ERROR, which onPositiveClick handles the same way.
                if (CacheFileUtils.isSessionError(aErrCode)) {
                    dlgTag = "DLG_TAG_SESSION_ERROR";
                }

                if (dlgBundle != null) {
                    mAlertDialog = new AlertDialogFragmentV7.Builder(mContext)
                            .setCancelable(false)
                            .setTitle(dlgBundle.getString("title"))
                            .setMessage(dlgBundle.getString("message"))
                            .setPositiveButtonTitle(R.string.ok)
                            .create(LoginFragment.this);
                    // With no fragment manager the fragment is detached. Clearing mAlertDialog
                    // keeps the guard above from blocking later dialogs.
                    if (getFragmentManager() != null) {
                        mAlertDialog.show(getFragmentManager(), dlgTag);
                    } else {
                        mAlertDialog = null;
                    }
                }
            }
        });

    }

    /**
     * Has only a close button. Its tag routes the click to onNegativeClick, which reloads the
     * login page.
     */
    private void showAlertAccessFailed() {
        new AlertDialogFragmentV7.Builder(mContext)
                .setMessage(R.string.err_msg_network)
                .setNegativeButtonTitle(R.string.close)
                .showInFragment(LoginFragment.this, getFragmentManager(), "DLG_TAG_ACCESS_FAILED");
    }


    /**
     * Also writes mState to preferences on each call, so the state checked at the callback matches
     * the one just sent. Example: the server URL plus login_authorize plus "?state=" plus mState.
     */
    private String getLoginUtl(){
        PreferenceHelper.putState(mState);
        return PreferenceHelper.getSmartFieldServerUrl() + getString(R.string.login_authorize) + "?state=" + mState;
    }

    @Override
    public void onPositiveClick(AlertDialogFragmentV7 dialog, String tag) {
        // Both tags clear the cache and cookies, then reload the login page with headers.
        switch (tag) {
            case "DLG_TAG_SESSION_ERROR":
            case "DLG_TAG_GET_OPERATOR_FAILED":
                removeAllCookies();
                mWebView.loadUrl(getLoginUtl(), getHeaders());
                break;
            default:
                break;
        }
    }

    @Override
    public void onNegativeClick(AlertDialogFragmentV7 dialog, String tag) {
        // Same recovery as the positive button, for the access-failure alert's close button.
        switch (tag) {
            case "DLG_TAG_ACCESS_FAILED":
                removeAllCookies();
                mWebView.loadUrl(getLoginUtl(), getHeaders());
                break;
            default:
                break;
        }
    }

    @Override
    public void onNeutralClick(AlertDialogFragmentV7 dialog, String tag) {

    }

    @Override
    public void onCancel(AlertDialogFragmentV7 dialog, String tag) {

    }

    @Override
    public boolean onKey(AlertDialogFragmentV7 dialog, String tag, int keyCode, KeyEvent event) {
        return false;
    }

    @Override
    public void onDismiss(AlertDialogFragmentV7 dialog, String tag) {
        // Every dismissal asks the activity to hide navigation. The cast needs a LoginActivity
        // host.
        if(getActivity() != null) {
            ((LoginActivity) getActivity()).hideNavitgation();
        }
    }

    @SuppressWarnings("deprecation")
    private void removeAllCookies() {
        // API 21 and later also clear the WebView cache. Older versions clear cookies through a
        // CookieSyncManager and sync afterwards.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mWebView.clearCache(true);

            CookieManager.getInstance().removeAllCookies(null);
            CookieManager.getInstance().flush();

        } else {
            CookieSyncManager cookieSyncMngr = CookieSyncManager.createInstance(getContext());
            cookieSyncMngr.startSync();
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookie();
            cookieManager.removeSessionCookie();

            cookieSyncMngr.stopSync();
            cookieSyncMngr.sync();
        }
    }

    private HashMap<String, String> getHeaders()
    {
        // A new map on every call. It carries five device and app headers, sent with each login
        // page load.
        HashMap<String, String> extraHeaders = new HashMap<>();

        // 端末のシリアルNo
        extraHeaders.put("X-Oss-Serial-Number", DeviceUtils.getSerial(getContext()));

        // 端末モデル名
        extraHeaders.put("X-Oss-Device", DeviceUtils.getDeviceName());

        // 端末OS
        extraHeaders.put("X-Oss-Os-Type", DeviceUtils.getOsType());

        // 端末OSバージョン
        extraHeaders.put("X-Oss-Os", DeviceUtils.getOsVersion());

        // アプリバージョン
        extraHeaders.put("X-Oss-App-Version", DeviceUtils.getAppVersion(getContext()));

        return extraHeaders;
    }





    /**
     * 入力欄の値を更新する
     *
     * @param email String
     * @param password String
     */
    public void updateInputForms(String email, String password) {

        // Only the email is logged, never the password.
        Log.d(TAG, "updateInputForms email:" + email);
        // 値は JS 文字列リテラルとしてエスケープして埋め込む
        mWebView.evaluateJavascript("document.getElementById('email').value = " + JSONObject.quote(email), null);
        mWebView.evaluateJavascript("document.getElementById('password').value = " + JSONObject.quote(password), null);
    }

    /**
     * ログインユーザ情報を保存する
     *
     * @param callback 保存処理完了コールバック
     */
    public void saveLoginUserInfo(Callback callback) {

        // email値取得
        mWebView.evaluateJavascript("document.getElementById('email').value", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String s) {
                String email = s.replace("\"", "");
                _email = email;
                // Both callbacks run on the UI thread, so whichever runs second sees the other
                // field set and performs the save.
                if (_password != null) {
                    cmnSaveLoginUserInfo(_email, _password, callback);
                }
            }
        });

        // password値取得
        mWebView.evaluateJavascript("document.getElementById('password').value", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String s) {
                // Same quote stripping as the email value.
                String password = s.replace("\"", "");
                _password = password;
                if (_email != null) {
                    cmnSaveLoginUserInfo(_email, _password, callback);
                }
            }
        });
    }

    private void cmnSaveLoginUserInfo(String email, String password, Callback callback) {

        // Stores the pair first, then notifies the caller.
        PreferenceHelper.updateLoginUserInfo(email, password);
        callback.onSaveUserInfoComplete();
    }

}
