/*
 * Backs the app's settings screen. It inflates the preference rows, enables or disables them
 * depending on whether an API key is stored and whether location can be used, and sends each row
 * click or value change to a dialog, an activity or a network request. Error dialogs and toasts
 * raised from OkHttp callbacks, the location service callback and the upload broadcast always go
 * through a main-looper post or runOnUiThread. Logout is chained: while location sending is active
 * it is switched off first, and _isNextLogoutApi makes the location callback issue the logout
 * request. Tag master refresh is a two-request chain that shares mPendingTagMasterInfo, and the
 * video quality row is rebuilt on each resume.
 */
package jp.co.telvezo.smartfield.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreferenceCompat;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import jp.co.telvezo.smartfield.ILocationUpdateServiceCallback;
import jp.co.telvezo.smartfield.R;
import jp.co.telvezo.smartfield.SmartFieldApplication;
import jp.co.telvezo.smartfield.activity.EulaActivity;
import jp.co.telvezo.smartfield.activity.LicenseActivity;
import jp.co.telvezo.smartfield.activity.SettingsActivity;
import jp.co.telvezo.smartfield.dialog.AlertDialogFragmentV7;
import jp.co.telvezo.smartfield.dialog.ProgressDialogFragment;
import jp.co.telvezo.smartfield.dialog.TextEditDialogFragment;
import jp.co.telvezo.smartfield.gadget.DatabaseAdapter;
import jp.co.telvezo.smartfield.gadget.DialogMessageHelper;
import jp.co.telvezo.smartfield.net.OkHttpManager;
import jp.co.telvezo.smartfield.net.task.BaseTask;
import jp.co.telvezo.smartfield.net.task.CacheUploadTask;
import jp.co.telvezo.smartfield.util.CacheFileUtils;
import jp.co.telvezo.smartfield.util.LogUtils;
import jp.co.telvezo.smartfield.util.PreferenceHelper;
import jp.co.telvezo.smartfield.util.TagManager;
import jp.co.telvezo.smartfield.util.TagMasterUtil;
import jp.co.telvezo.smartfield.util.UserPermissionUtils;
import jp.co.telvezo.smartfield.util.VideoRecordingQuality;
import jp.co.telvezo.smartfield.view.ValueReadableListPreference;
import jp.co.telvezo.smartfield.view.ValueReadablePreference;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment is its own listener for preference clicks and changes, text-edit dialog results and
 * alert dialog buttons, so every callback dispatches on a preference key or a dialog tag string,
 * and those strings must match the ones used when the rows or dialogs are created.
 */
public class SettingsFragment extends PreferenceFragmentCompat implements Preference.OnPreferenceClickListener,
        Preference.OnPreferenceChangeListener, TextEditDialogFragment.ICallback,
        AlertDialogFragmentV7.OnDialogButtonClickListener {
    private static final String TAG = "SettingsFragment";

    /**
     * Assigned in onCreatePreferences, so every other method assumes that has already run. Network
     * callbacks use it for strings and toasts instead of the fragment's own context, which is null
     * once the fragment is detached.
     */
    private SmartFieldApplication mApp;

    /**
     * Set by requestAndOrApi when logout has to wait for the location-off response. The location
     * callback clears it and calls requestLogoutApi, ignoring that response's status.
     */
    private Boolean _isNextLogoutApi = false;

    /**
     * Set in showAlertDialog when the error code is "3010". The next positive click on any alert
     * then ends in doOnSuccessfulLogout and resets the flag, whatever that dialog's tag.
     */
    private boolean mDeviceRemoved = false;
    /**
     * Created and shown by requestAndOrApi and dismissed by both logout callbacks, so
     * requestLogoutApi must only run after requestAndOrApi has set it.
     */
    private ProgressDialogFragment mProgressDialog;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // The rows must be inflated before any findPreference call below. Each key is assumed to
        // exist in the XML, otherwise the listener setup throws NullPointerException.
        addPreferencesFromResource(R.xml.settings);
        mApp = (SmartFieldApplication) getActivity().getApplication();

        // The location switch gets only a change listener, because its effect is to start or stop
        // sending rather than to open anything.
        Preference pref0 = findPreference("send_location_info");
        pref0.setOnPreferenceChangeListener(this);
        Preference pref1 = findPreference("eula");
        pref1.setOnPreferenceClickListener(this);
        Preference pref2 = findPreference("license");
        pref2.setOnPreferenceClickListener(this);
        Preference pref4 = findPreference("version");
        pref4.setOnPreferenceClickListener(this);
        Preference pref7 = findPreference("auto_start");
        pref7.setOnPreferenceChangeListener(this);
        Preference pref8 = findPreference("logout");
        pref8.setOnPreferenceClickListener(this);
        Preference pref9 = findPreference("smart_field_url");
        pref9.setOnPreferenceClickListener(this);
        Preference pref10 = findPreference("support_buttons_display_siwtching");
        pref10.setOnPreferenceClickListener(this);
        Preference pref11 = findPreference("blackboard_title");
        pref11.setOnPreferenceClickListener(this);
        Preference pref12 = findPreference("blackboard_subtitle");
        pref12.setOnPreferenceClickListener(this);
        Preference pref13 = findPreference("blackboard_reset");
        pref13.setOnPreferenceClickListener(this);
        Preference pref14 = findPreference("tag_master_update");
        pref14.setOnPreferenceClickListener(this);
        // The video quality row gets both listeners: a click rebuilds its entry list from the
        // current camera, and a change persists the chosen value to the separate video quality
        // store.
        Preference pref15 = findPreference("video_recording_quality");
        pref15.setOnPreferenceClickListener(this);
        pref15.setOnPreferenceChangeListener(this);

        // Location enablement is decided once here, not on resume, so granting permission or
        // turning on a provider only takes effect when the screen is recreated.
        setLocationEnabled(pref0);

        // With an empty API key the user info row is hidden, and logout, support button switching
        // and tag update are disabled. The server URL row is editable only in this state, and the
        // other branch is the exact mirror.
        if (TextUtils.isEmpty(PreferenceHelper.getApiKey())) {
            findPreference("user_info").setVisible(false);
            pref8.setEnabled(false);
            pref9.setEnabled(true);
            pref10.setEnabled(false);
            pref14.setEnabled(false);
        } else {
            findPreference("user_info").setVisible(true);
            pref8.setEnabled(true);
            pref9.setEnabled(false);
            pref10.setEnabled(true);
            pref14.setEnabled(true);
        }

        // 端末種別に応じて黒板サイズの選択肢をセットする
        ListPreference listPref = (ListPreference)findPreference(getString(R.string.setting_key_blackboard_size));
        // The tablet flag comes from a resource boolean, so which blackboard size arrays apply is
        // decided by the resource qualifiers, not by code.
        if (getResources().getBoolean(R.bool.is_tablet)) {
            listPref.setEntries(R.array.tb_blackboard_size_entries);
            listPref.setEntryValues(R.array.tb_blackboard_size_values);
        } else {
            listPref.setEntries(R.array.sp_blackboard_size_entries);
            listPref.setEntryValues(R.array.sp_blackboard_size_values);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The version summary is filled in after the view exists, using the release version string
        // resource.
        Preference pref4 = findPreference("version");
        pref4.setSummary(getString(R.string.appinfo_release_version));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with the unregister calls in onPause, so location responses and upload broadcasts
        // reach this fragment only while it is resumed; a response arriving while paused is not
        // handled here.
        mApp.registerLocationUpdateServiceCallback(mLocationUpdateServiceCallback);
        LocalBroadcastManager.getInstance(getActivity())
                .registerReceiver(mUploadResponseReceiver, new IntentFilter(CacheUploadTask.NOTIFICATION_CACHE_UPLOAD_RESPONSE));
        // 保存されている黒板のPrefの値をセットする
        String title = PreferenceHelper.getString("blackboard_title", "\u5de5\u4e8b\u540d");
        // Title and subtitle are re-read from storage on every resume. The fallback literals here
        // must stay identical to those in the two edit dialogs and in resetKokubanSettings.
        ValueReadablePreference editTextPreference0 = (ValueReadablePreference) findPreference("blackboard_title");
        editTextPreference0.setValue(title);
        String subtitle = PreferenceHelper.getString("blackboard_subtitle", "\u5de5\u7a2e");
        ValueReadablePreference editTextPreference1 = (ValueReadablePreference) findPreference("blackboard_subtitle");
        editTextPreference1.setValue(subtitle);

        // Recomputed on every resume, so a camera permission change or a switch of the current
        // camera made while away is reflected when the screen returns.
        updateVideoRecordingQuality();
    }

    @Override
    public void onPause() {
        super.onPause();
        mApp.unregisterLocationUpdateServiceCallback(mLocationUpdateServiceCallback);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mUploadResponseReceiver);
    }

    /**
     * Runs on whatever thread the location service calls it from. All handling is posted to the
     * main looper because it touches switch state, preferences and dialogs.
     */
    ILocationUpdateServiceCallback mLocationUpdateServiceCallback = new ILocationUpdateServiceCallback.Stub() {
        @Override
        public void onResponse(final boolean onOff, final int statusCode, final String ossErrorCode, final String exceptionName) throws RemoteException {
            Log.d(TAG, "ILocationUpdateServiceCallback#" + LogUtils.getCurrentMethodName());
            (new Handler(Looper.getMainLooper())).post(new Runnable() {
                @Override
                public void run() {
                    // ログアウト処理の前に位置情報送信OFFの処理をした場合の処理
                    if (_isNextLogoutApi) {
                        // Cleared before the logout request so that a later location response
                        // cannot start a second logout.
                        _isNextLogoutApi = false;
                        requestLogoutApi();
                        return;
                    }

                    // 成功時は何もしない
                    if(statusCode == HttpURLConnection.HTTP_OK) return;

                    // A failed request to switch sending off leaves sending on, so the stored
                    // flag, the service request and the switch are all set back to on before the
                    // error is shown. Example: the user turns the switch off, the server answers
                    // 500, the switch is checked again and the location failure dialog appears.
                    if (!onOff) {
                        PreferenceHelper.putSendLocationInfo(true);
                        mApp.requestSendLocation(true);
                        PreferenceHelper.putSendLocationInfo(true);
                        ((SwitchPreferenceCompat) findPreference("send_location_info")).setChecked(true);
                        showAlertDialog(DLG_TAG_LOCATION_UPLOAD_FAILED, statusCode, ossErrorCode, exceptionName);
                    } else {
                        // A failure while switching on only raises a dialog for session errors.
                        // Other errors leave the switch as the user set it, without any message.
                        if (CacheFileUtils.isSessionError(ossErrorCode)) {
                            showAlertDialog(DLG_TAG_LOCATION_UPLOAD_FAILED, statusCode, ossErrorCode, exceptionName);
                        }
                    }
                }
            });
        }
    };

    /**
     * Registered only between onResume and onPause for the cache upload response action that
     * CacheUploadTask broadcasts locally.
     */
    private BroadcastReceiver mUploadResponseReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only codes that CacheFileUtils flags raise a dialog. API type FAILER_TYPE_UPLOAD maps
            // to the file upload tag and any other value to the usage tag.
            String ossErrorCode = intent.getStringExtra(CacheUploadTask.KEY_OSS_ERROR_CODE);
            if (CacheFileUtils.isShowErrorDialog(ossErrorCode)) {
                // A missing status extra becomes 0, and a missing API type also becomes 0, which
                // selects the usage tag unless FAILER_TYPE_UPLOAD is 0.
                int statusCode = intent.getIntExtra(CacheUploadTask.KEY_STATUS_CODE, 0);
                // APIの種別に応じてダイアログのタグを切り替える
                String dialogTag = intent.getIntExtra(CacheUploadTask.KEY_API_TYPE, 0) == BaseTask.FAILER_TYPE_UPLOAD ? "DLG_TAG_FILE_UPLOAD_FAILED"
                        : "DLG_TAG_GET_USAGE_FAILED";
                // An empty exception name is passed because the broadcast carries none.
                showAlertDialog(dialogTag, statusCode, ossErrorCode, "");
            }
        }
    };

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // A preference without a key would make the string switch throw, so only keyed rows may
        // use this fragment as their listener.
        String key = preference.getKey();
        Log.d(TAG, "onPreferenceClick key:" + preference.getKey());
        switch (key) {
            case "eula": {
                Intent intent = new Intent(getContext(), EulaActivity.class);
                startActivity(intent);
                break;
            }
            case "logout": {
                // Counts cached rows of every type. Because a successful logout deletes all cache
                // rows and files, the user is asked to confirm when any exist, and logout runs
                // directly when none do.
                int count = new DatabaseAdapter(getActivity()).getAllCache(DatabaseAdapter.TYPE_ALL).size();
                if (count > 0) {
                    showAlertConfirmLogout();
                } else {
                    requestAndOrApi();
                }
                break;
            }
            case "license": {
                Intent intent = new Intent(getContext(), LicenseActivity.class);
                startActivity(intent);
                break;
            }
            case "smart_field_url": {
                showServerSettingDialog();
                break;
            }
            case "blackboard_title": {
                showKokubanTitleDialog();
                break;
            }
            case "blackboard_subtitle": {
                showKokubanSubtitleDialog();
                break;
            }
            case "blackboard_reset": {
                confirmResetKokubanSetitngs();
                break;
            }
            case "version": {
                showVersionFragment();
                break;
            }
            case "tag_master_update": {
                requestGetTagSettingApi();
                break;
            }
            case "video_recording_quality": {
                showVideoRecordingQualityDialog();
                break;
            }
            default:
                break;
        }
        // Returning false lets the framework's own click handling go on after the action above
        // instead of consuming the click.
        return false;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        String key = preference.getKey();
        switch (key) {
            case "send_location_info":
                // Boolean.valueOf yields true only for the text "true", ignoring case; any other
                // value counts as off.
                boolean isChecked = Boolean.valueOf(newValue.toString());
                Log.d("***" + "onPreferenceChange", String.valueOf(isChecked));
                // The choice is stored and sent to the service at once. The service's response
                // comes back through mLocationUpdateServiceCallback, which may set the switch
                // back.
                PreferenceHelper.putSendLocationInfo(isChecked);
                mApp.requestSendLocation(isChecked);
                break;
            case "video_recording_quality": {
                String newEntryValue = (String)newValue;
                // Persists to the separate video quality store; the ListPreference keeps its own
                // value because this method returns true.
                setVideoRecordingQualityPrefEntryValue(newEntryValue);
                break;
            }
            default:
                break;
        }
        // Every change is accepted. Reverting, as for a failed location request, is done later by
        // setting the row directly.
        return true;
    }

    private static final String DIALOG_TAG_RESET_KOKUBAN_SETTINGS = "reset_kokuban_settings";

    /**
     * 黒版タイトルを設定するためのダイアログを表示する
     */
    private void showKokubanTitleDialog() {
        // The result comes back through onEdit with the tag used below. The dialog is
        // non-cancelable, so only its two buttons end it, and the negative one reaches onCancel,
        // which leaves the title unchanged.
        String title = getString(R.string.setting_dialog_title_blackboard_title);
        String value = PreferenceHelper.getString("blackboard_title", "\u5de5\u4e8b\u540d");

        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("value", value);
        args.putString("positive", getString(R.string.sever_setting_button));
        args.putString("negative", getString(R.string.cancel));

        TextEditDialogFragment dialog = new TextEditDialogFragment();
        dialog.setCancelable(false);
        dialog.setListener(this);
        // This tag string must match the case in onEdit, or the edited title is silently dropped.
        dialog.show(getFragmentManager(), "DLG_TAG_EDIT_KOKUBAN_TITLE", args, null);
    }

    /**
     * 黒版サブタイトルを設定するためのダイアログを表示する
     */
    private void showKokubanSubtitleDialog() {
        String title = getString(R.string.setting_dialog_title_blackboard_subtitle);
        String value = PreferenceHelper.getString("blackboard_subtitle", "\u5de5\u7a2e");

        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("value", value);
        args.putString("positive", getString(R.string.sever_setting_button));
        args.putString("negative", getString(R.string.cancel));

        TextEditDialogFragment dialog = new TextEditDialogFragment();
        dialog.setCancelable(false);
        dialog.setListener(this);
        // This tag string must match the case in onEdit, or the edited subtitle is silently
        // dropped.
        dialog.show(getFragmentManager(), "DLG_TAG_EDIT_KOKUBAN_SUBTITLE", args, null);
    }

    /**
     * 黒版設定のリセットを確認するダイアログを表示する
     */
    private void confirmResetKokubanSetitngs() {
        Context context = getContext();
        FragmentManager fragmentManager = getFragmentManager();
        String message = getString(R.string.dlg_message_reset_kokuban_settings);

        // The OK button reaches onPositiveClick with DIALOG_TAG_RESET_KOKUBAN_SETTINGS, which
        // calls resetKokubanSettings. Cancel does nothing.
        new AlertDialogFragmentV7.Builder(context)
                .setCancelable(false)
                .setMessage(message)
                .setPositiveButtonTitle(R.string.ok)
                .setNegativeButtonTitle(R.string.cancel)
                .showInFragment(this, fragmentManager, DIALOG_TAG_RESET_KOKUBAN_SETTINGS);
    }

    /**
     * 黒板設定をデフォルトに戻す
     */
    private void resetKokubanSettings() {
        ValueReadablePreference editTextPreference0 = (ValueReadablePreference) findPreference("blackboard_title");
        // Title, subtitle and description are reset through the preference rows, and the
        // description entry value goes back to "0". The blackboard size row is not touched.
        editTextPreference0.setValue("\u5de5\u4e8b\u540d");

        ValueReadablePreference editTextPreference1 = (ValueReadablePreference) findPreference("blackboard_subtitle");
        editTextPreference1.setValue("\u5de5\u7a2e");

        ValueReadableListPreference listPreference0 = (ValueReadableListPreference) findPreference("blackboard_description");
        listPreference0.setValue("0");
    }

    /**
     * サーバー設定するためのダイアログを表示する
     */
    private void showServerSettingDialog() {
        // Unlike the blackboard dialogs no title is passed, and the negative button is labelled
        // reset. onCancel clears the stored URL instead of leaving it unchanged.
        Bundle args = new Bundle();
        args.putString("value", PreferenceHelper.getSmartFieldServerUrl());
        args.putString("positive", getString(R.string.sever_setting_button));
        args.putString("negative", getString(R.string.sever_setting_reset));

        TextEditDialogFragment dialog = new TextEditDialogFragment();
        dialog.setCancelable(false);
        dialog.setListener(this);
        dialog.show(getFragmentManager(), "DLG_TAG_EDIT_SERVER_URL", args, null);
    }

    /**
     * The row is enabled only when an API key exists and a location provider is on and fine
     * location permission is granted. Any other combination disables it.
     */
    private void setLocationEnabled(Preference preference) {

        if (TextUtils.isEmpty(PreferenceHelper.getApiKey())) {
            preference.setEnabled(false);
        } else {
            if (isEnabledGPS() && UserPermissionUtils.hasFineLocationPermission(getContext())) {
                preference.setEnabled(true);
            } else {
                preference.setEnabled(false);
            }
        }
    }

    /**
     * Returns true if the GPS provider or, failing that, the network provider is enabled, so
     * network-only location is enough to enable the switch.
     */
    private boolean isEnabledGPS() {

        LocationManager locMgr = (LocationManager) getActivity().getSystemService(
                Context.LOCATION_SERVICE);

        boolean isEnabledGPS = locMgr.isProviderEnabled(LocationManager.GPS_PROVIDER);
        if (isEnabledGPS) {
            return true;
        }

        boolean isEnabledNetWork = locMgr.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        if (isEnabledNetWork) {
            return true;
        }

        return false;
    }

    private void showVersionFragment() {
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        // Added to the back stack, so Back returns to the settings list instead of leaving the
        // activity.
        transaction.addToBackStack(null);
        transaction.replace(R.id.fragment_container, new VersionInfoFragment());
        transaction.commit();
    }

    /**
     * Holds the candidate URL between onEdit and the asynchronous alive check. It is saved only
     * when the check succeeds, and a second edit before the response overwrites it, so the later
     * URL is the one saved.
     */
    private String mServerSettingValue;

    // TextEditDialogFragment.ICallback
    @Override
    public void onEdit(String dialogTag, final String value) {
        switch (dialogTag) {
            case "DLG_TAG_EDIT_SERVER_URL":
                mServerSettingValue = value;
                Log.d(TAG, "urlText : " + mServerSettingValue);
                if (mServerSettingValue.startsWith("https://")) {
                    try {
                        // An IllegalArgumentException thrown while the request is built or
                        // enqueued is shown with the same toast as an unreachable server.
                        requestAliveApi();
                    } catch (IllegalArgumentException e) {
                        (new Handler(Looper.getMainLooper())).post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getContext(), getString(R.string.err_server_info_message), Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                } else {
                    (new Handler(Looper.getMainLooper())).post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getContext(), getString(R.string.sever_setting_url_error_message), Toast.LENGTH_SHORT).show();
                        }
                    });
                }
                break;
            case "DLG_TAG_EDIT_KOKUBAN_TITLE": {
                ValueReadablePreference editTextPreference0 = (ValueReadablePreference) findPreference("blackboard_title");
                // The edited text is applied as is, with no trimming or empty check, so an empty
                // title is accepted.
                editTextPreference0.setValue(value);
                break;
            }
            case "DLG_TAG_EDIT_KOKUBAN_SUBTITLE": {
                ValueReadablePreference editTextPreference1 = (ValueReadablePreference) findPreference("blackboard_subtitle");
                editTextPreference1.setValue(value);
                break;
            }
            default:
                break;
        }
    }

    // TextEditDialogFragment.ICallback
    @Override
    public void onCancel(String dialogTag) {
        switch (dialogTag) {
            case "DLG_TAG_EDIT_SERVER_URL":
                // The reset button removes the stored server URL entirely rather than restoring
                // the previous value.
                PreferenceHelper.removeSmartFieldServerUrl();
                break;
            case "DLG_TAG_EDIT_KOKUBAN_TITLE":
                break;
            case "DLG_TAG_EDIT_KOKUBAN_SUBTITLE":
                break;
            default:
                break;
        }
    }

    private void requestAliveApi() {
        Log.d(TAG, LogUtils.getCurrentMethodName());

        // The alive endpoint path is appended directly to the candidate URL, so a trailing slash
        // in the input affects the final address.
        OkHttpManager.Builder.newInstance()
                .setUrl(mServerSettingValue + getString(R.string.api_check_alive))
                .setCallback(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        Log.e(TAG, e.toString());
                        (new Handler(Looper.getMainLooper())).post(new Runnable() {
                            @Override
                            public void run() {
                                // Uses the application context, which stays valid even if the
                                // fragment has been detached by the time the request fails.
                                Toast.makeText(mApp, mApp.getString(R.string.err_server_info_message), Toast.LENGTH_SHORT).show();
                            }
                        });
                    }

                    @Override
                    public void onResponse(Call call, Response response) {
                        Log.d(TAG, LogUtils.getCurrentMethodName()
                                + ", response = " + response.toString());
                        // The body is never read, so the response is closed right away;
                        // isSuccessful only needs the status code, which is already known.
                        response.close();
                        if (response.isSuccessful()) {
                            PreferenceHelper.putSmartFieldServerUrl(mServerSettingValue);
                            String frontUrl = mServerSettingValue.replace("-api",""); //サーバーのURLから-apiを取ったフロントサイトのURLを取得
                            PreferenceHelper.putSmartFieldFrontUrl(frontUrl);
                        } else {
                            (new Handler(Looper.getMainLooper())).post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(mApp, mApp.getString(R.string.err_server_info_message), Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    }
                }).build().getEnqueue();
    }

    private static final String DLG_TAG_CONFIRM_LOGOUT = "DLG_TAG_CONFIRM_LOGOUT";

    /**
     * Shows the logout progress dialog, cancels pending location update requests, then either asks
     * for location sending to be switched off first or logs out at once.
     */
    private void requestAndOrApi() {
        Log.d(TAG, LogUtils.getCurrentMethodName());

        mProgressDialog = ProgressDialogFragment.newInstance(getString(R.string.progress_logout));
        mProgressDialog.show(getFragmentManager(), "progress");

        // In-flight requests carrying the location update tag are cancelled before logout starts.
        OkHttpManager.cancelWithTag("okhttp_location_update_api");

        // 位置情報送信ONかつ位置情報サービスに接続中のとき
        if (PreferenceHelper.getSendLocationInfo() && mApp.isLocationServiceBound()) {
            // ログアウトAPIは位置情報送信OFFのAPIレスポンスを処理后に実行
            _isNextLogoutApi = true;
            // Only switches sending off; the logout request is issued from
            // mLocationUpdateServiceCallback when the service reports back, whatever the status.
            mApp.requestSendLocation(false);
        } else {
            requestLogoutApi();
        }
    }

    private void requestLogoutApi() {
        Log.d(TAG, LogUtils.getCurrentMethodName());
        HashMap<String, String> headers = new HashMap<String, String>();
        // The logout call is authenticated by the stored API key in this header.
        headers.put("X-Oss-Api-Key", PreferenceHelper.getApiKey());

        // The tag lets other code cancel this request through OkHttpManager.cancelWithTag.
        OkHttpManager.Builder.newInstance()
                .setUrl(PreferenceHelper.getSmartFieldServerUrl() + getString(R.string.api_logout))
                .setHeaders(headers)
                .setTag("okhttp_logout_api")
                .setCallback(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        Log.e(TAG, e.toString());
                        // On a transport failure the status is 0, the error code empty, and the
                        // exception's simple class name, e.g. "SocketTimeoutException", is passed
                        // for the message.
                        mProgressDialog.dismiss();
                        showAlertDialog(DLG_TAG_LOGOUT_FAILED, 0, "", e.getClass().getSimpleName());
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        Log.d(TAG, LogUtils.getCurrentMethodName()
                                + ", response = " + response.toString());
                        mProgressDialog.dismiss();
                        response.close();

                        // On success the cache rows are deleted before the cache files, and only
                        // then is the activity told to finish the logout.
                        if (response.isSuccessful()) {
                            // APIが成功なので、キャッシュデータを削除する。
                            new DatabaseAdapter(getContext()).deleteAllCache();
                            CacheFileUtils.deleteAllCacheFile(getContext());
                            ((SettingsActivity) getActivity()).doOnSuccessfulLogout();
                        } else {
                            int statusCode = response.code();
                            // A missing error header becomes an empty string, so the session error
                            // and "3010" checks in showAlertDialog see no code.
                            String ossErrorCode = response.header("X-Oss-Error-Code", "");

                            Log.d(TAG, "X-Oss-Error-Code = " + ossErrorCode );

                            showAlertDialog(DLG_TAG_LOGOUT_FAILED, statusCode, ossErrorCode, "");
                        }
                    }
                })
                .build().getEnqueue();
    }

    private static final String DLG_TAG_LOGOUT_FAILED = "DLG_TAG_LOGOUT_FAILED";
    private static final String DLG_TAG_LOCATION_UPLOAD_FAILED = "DLG_TAG_LOCATION_UPLOAD_FAILED";

    /**
     * The most recently created alert. It is used only to drop a new alert while this one is still
     * showing.
     */
    private AlertDialogFragmentV7 mAlertDialog;

    private void showAlertDialog(final String aDialogTag, final int statusCode, final String ossErrorCode, final String exceptionName) {
        // Only one alert is shown at a time, and an error raised while one is visible is dropped.
        // The check runs inside the posted runnable on the main thread, where mAlertDialog is
        // also assigned.
        (new Handler(Looper.getMainLooper())).post(new Runnable() {
            @Override
            public void run() {
                if (mAlertDialog != null && mAlertDialog.isShowing()) {
                    return;
                }

                // Starts as the requested tag and may be replaced below, which changes what
                // onPositiveClick does.
                String dialogTag = aDialogTag;
                Bundle args = null;

                // An unknown tag leaves args null, and then no dialog is shown at all.
                switch (aDialogTag) {
                    case DLG_TAG_LOGOUT_FAILED:
                        args = DialogMessageHelper.makeArgsForLogoutFailed(getContext(), statusCode, ossErrorCode, exceptionName);
                        break;
                    case DLG_TAG_LOCATION_UPLOAD_FAILED:
                        args = DialogMessageHelper.makeArgsForLocationUpdateFailed(getContext(), statusCode, ossErrorCode, exceptionName);
                        break;
                    case "DLG_TAG_FILE_UPLOAD_FAILED":
                        args = DialogMessageHelper.makeArgsForFileUpdateFailed(getContext(), statusCode, ossErrorCode, exceptionName);
                        break;
                    case "DLG_TAG_GET_USAGE_FAILED":
                        args = DialogMessageHelper.makeArgsForGetUsageFailed(getContext(), statusCode, ossErrorCode, exceptionName);
                        break;
                }

                // A session error replaces the tag, so OK routes to the "DLG_TAG_SESSION_ERROR"
                // case and logs out. Example: logout returns a session error code, the user taps
                // OK, and doOnSuccessfulLogout runs instead of just closing.
                if (CacheFileUtils.isSessionError(ossErrorCode)) {
                    dialogTag = "DLG_TAG_SESSION_ERROR";
                }

                // The flag is set before the args check, so it is set even when no dialog appears,
                // and the next positive click on any alert then logs out.
                if (TextUtils.equals(ossErrorCode, "3010")) {
                    mDeviceRemoved = true;
                }

                if (args != null) {
                    mAlertDialog = new AlertDialogFragmentV7.Builder(getContext())
                            .setCancelable(false)
                            .setTitle(args.getString("title"))
                            .setMessage(args.getString("message"))
                            .setPositiveButtonTitle(R.string.ok)
                            .create(SettingsFragment.this);

                    // showNow commits at once instead of scheduling, so the dialog is already
                    // attached when the next posted alert runs its isShowing check.
                    mAlertDialog.showNow(getFragmentManager(), dialogTag);
                }
            }
        });
    }

    private void showAlertConfirmLogout() {
        // Answering yes reaches onPositiveClick with DLG_TAG_CONFIRM_LOGOUT, which starts
        // requestAndOrApi; answering no does nothing.
        new AlertDialogFragmentV7.Builder(getActivity())
                .setTitle(R.string.menu_confirm_logout_title)
                .setMessage(R.string.menu_confirm_logout_message)
                .setPositiveButtonTitle(R.string.yes)
                .setNegativeButtonTitle(R.string.no)
                .showInFragment(this, getFragmentManager(), DLG_TAG_CONFIRM_LOGOUT);
    }

    @Override
    public void onPositiveClick(AlertDialogFragmentV7 dialog, String tag) {

        // Checked before the tag switch, so a removed device logs out even from a dialog that
        // normally just closes.
        if (mDeviceRemoved) {
            mDeviceRemoved = false;
            ((SettingsActivity) getActivity()).doOnSuccessfulLogout();
            return;
        }

        // Tags not listed here, such as logout, location, upload or usage failures, simply close
        // on OK.
        switch (tag) {
            case DLG_TAG_CONFIRM_LOGOUT:
                requestAndOrApi();
                break;
            case "DLG_TAG_SESSION_ERROR":
                ((SettingsActivity) getActivity()).doOnSuccessfulLogout();
                break;
            case DIALOG_TAG_RESET_KOKUBAN_SETTINGS:
                resetKokubanSettings();
                break;
        }
    }

    /**
     * Negative, neutral, cancel and dismiss need no handling: an abandoned logout confirmation or
     * blackboard reset just leaves everything unchanged.
     */
    @Override
    public void onNegativeClick(AlertDialogFragmentV7 dialog, String tag) {

    }

    @Override
    public void onNeutralClick(AlertDialogFragmentV7 dialog, String tag) {

    }

    @Override
    public boolean onKey(AlertDialogFragmentV7 dialog, String tag, int keyCode, KeyEvent event) {

        return false;
    }

    @Override
    public void onCancel(AlertDialogFragmentV7 dialog, String tag) {

    }

    @Override
    public void onDismiss(AlertDialogFragmentV7 dialog, String tag) {

    }

    /**
     * Info row reported by the server, stored once the tag list has been saved.
     */
    private DatabaseAdapter.TagMasterInfoItem mPendingTagMasterInfo;

    /**
     * First step of the tag master refresh. It asks the server for the tag settings of the stored
     * company and compares the reported version with the local info row.
     */
    private void requestGetTagSettingApi() {
        Log.d(TAG, LogUtils.getCurrentMethodName());

        String companyCode = PreferenceHelper.getCompanyCode();

        Context context = getContext();
        DatabaseAdapter dbAdapter = new DatabaseAdapter(context);
        DatabaseAdapter.TagMasterInfoItem item = dbAdapter.getTagMasterInfoItem(PreferenceHelper.getCompanyId());
        // With no local info row the version counts as 0, so any positive server version starts a
        // download.
        int localVersion = item != null ? item.getVersion() : 0;

        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("X-Oss-Api-Key", PreferenceHelper.getApiKey());

        JSONObject params = new JSONObject();
        try {
            params.put("companyCode", companyCode);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        OkHttpManager.Builder.newInstance()
                .setUrl(PreferenceHelper.getSmartFieldServerUrl() + getString(R.string.get_tag_setting))
                .setHeaders(headers)
                .setParams(params)
                .setTag("okhttp_get_tag_setting")
                .setCallback(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        Log.e(TAG, e.toString());
                        showApiResult(mApp.getString(R.string.api_result_message_tag_master_download_failue));
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        Log.d(TAG, LogUtils.getCurrentMethodName()
                                + ", response = " + response.toString());

                        String json;
                        try {
                            json = response.body().string();
                        } catch (IOException e) {
                            showApiResult(mApp.getString(R.string.api_result_message_tag_master_download_failue));
                            return;
                        }
                        Log.d(TAG, "json:" + json);
                        int statusCode = response.code();
                        String messgae;
                        // Any status of 300 or above counts as an error. For example a 404 shows
                        // the error message formatted with 404, and nothing is written.
                        if (HttpURLConnection.HTTP_MULT_CHOICE <= statusCode) {
                            // APIのステータスコードがエラーを示している場合、エラーコード付きのメッセージを表示する。
                            messgae = String.format(mApp.getString(R.string.api_result_message_tag_master_download_failue_with_errorcode), statusCode);
                            showApiResult(messgae);
                            return;
                        }

                        TagMasterUtil.Companion tagMasterUtil = TagMasterUtil.Companion;
                        // The parsed info is tied to the stored company id, the same id used for
                        // the local lookup above.
                        DatabaseAdapter.TagMasterInfoItem updatedInfo = tagMasterUtil.parseToTagMasterInfoItem(json, PreferenceHelper.getCompanyId());

                        Context context = mApp;
                        DatabaseAdapter dbAdapter = new DatabaseAdapter(context);
                        // The comparison uses localVersion read before the request. When a newer
                        // version is reported, the info row is written only after the tag list
                        // has been stored, so a failed download is tried again on a later tap.
                        // A parsed version of 0 is treated as a download failure, not as "already
                        // newest".
                        if (updatedInfo.getVersion() != 0) {
                            // サーバーのバージョン番号がローカルよりも新しいときだけタグを取得する。
                            if (localVersion < updatedInfo.getVersion()) {
                                // Kept for requestGetTagsApi, which stores it only after the tag
                                // list is saved.
                                mPendingTagMasterInfo = updatedInfo;
                                requestGetTagsApi();
                            } else {
                                // When the server version is not newer, e.g. local 5 and server 5,
                                // the info row is still rewritten with the server's item and the
                                // newest message is shown.
                                dbAdapter.updateTagMasterInfoItem(updatedInfo, PreferenceHelper.getCompanyId());
                                showApiResult(mApp.getString(R.string.api_resul_message_tag_master_newest));
                            }
                        } else {
                            // Even for a parsed version of 0 the info row is overwritten with the
                            // parsed item before the failure message appears.
                            dbAdapter.updateTagMasterInfoItem(updatedInfo, PreferenceHelper.getCompanyId());
                            showApiResult(mApp.getString(R.string.api_result_message_tag_master_download_failue));
                        }
                    }
                }).build().postEnqueue();
    }

    /**
     * Second step, called only from the tag setting response after mPendingTagMasterInfo has been
     * set; it downloads usable, non-deleted tags.
     */
    private void requestGetTagsApi() {
        Log.d(TAG, LogUtils.getCurrentMethodName());

        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("X-Oss-Api-Key", PreferenceHelper.getApiKey());

        JSONObject params = new JSONObject();
        try {
            // The filter parameters ask for tags that are usable and not deleted.
            params.put("isUsable", true);
            params.put("isDeleted", false);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        OkHttpManager.Builder.newInstance()
                .setUrl(PreferenceHelper.getSmartFieldServerUrl() + mApp.getString(R.string.get_tags))
                .setHeaders(headers)
                .setParams(params)
                .setTag("okhttp_get_tags")
                .setCallback(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        showApiResult(mApp.getString(R.string.api_result_message_tag_master_download_failue));
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        Log.d(TAG, LogUtils.getCurrentMethodName()
                                + ", response = " + response.toString());

                        String json;
                        try {
                            json = response.body().string();
                        } catch (IOException e) {
                            showApiResult(mApp.getString(R.string.api_result_message_tag_master_download_failue));
                            return;
                        }
                        Log.d(TAG, "json:" + json);
                        int statusCode = response.code();
                        String messgae;
                        if (HttpURLConnection.HTTP_MULT_CHOICE <= statusCode) {
                            // APIのステータスコードがエラーを示している場合、エラーコード付きのメッセージを表示する。
                            messgae = String.format(mApp.getString(R.string.api_result_message_tag_master_download_failue_with_errorcode), statusCode);
                            showApiResult(messgae);
                            return;
                        }

                        TagMasterUtil.Companion tagMasterUtil = TagMasterUtil.Companion;
                        boolean succeeded;
                        try {
                            // Parsing problems while checking the result are treated as a download
                            // failure, while a well-formed result that reports failure shows the
                            // not-usable message.
                            succeeded = tagMasterUtil.checkGetTagSucceeded(json);
                        } catch (Exception e) {
                            showApiResult(mApp.getString(R.string.api_result_message_tag_master_download_failue));
                            return;
                        }
                        if (!succeeded) {
                            showApiResult(mApp.getString(R.string.api_result_message_tag_master_is_not_usable));
                            return;
                        }

                        // The tag rows are parsed with the stored company id so they replace that
                        // company's rows.
                        ArrayList<DatabaseAdapter.TagMasterItem> updatedTagMasterItems = tagMasterUtil.parseToTagMasterItemArray(json, PreferenceHelper.getCompanyId());

                        Context context = mApp;
                        DatabaseAdapter dbAdapter = new DatabaseAdapter(context);
                        // The tag list is written before the info row, so the stored version only
                        // advances once the tags themselves are in the database.
                        dbAdapter.updateTagMasterItems(updatedTagMasterItems, PreferenceHelper.getCompanyId());
                        dbAdapter.updateTagMasterInfoItem(mPendingTagMasterInfo, PreferenceHelper.getCompanyId());
                        DatabaseAdapter.TagMasterInfoItem tagMasterInfoItem = dbAdapter.getTagMasterInfoItem(PreferenceHelper.getCompanyId());
                        TagManager.Companion manager = TagManager.Companion;
                        // The max depth comes from the info row fetched by requestGetTagSettingApi
                        // and stored just above, so this request must follow that one. The
                        // in-memory TagManager is refreshed only after the database write.
                        manager.getInstance().update(updatedTagMasterItems, tagMasterInfoItem.getMaxDepth());
                        showApiResult(mApp.getString(R.string.api_resul_message_tag_master_update_success));
                    }
                }).build().postEnqueue();
    }

    /**
     * Drops the message when the fragment has no activity. The activity is captured so the toast
     * does not depend on the fragment still being attached when the runnable runs.
     */
    private void showApiResult(final String message) {
        final FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Only rebuilds the entry list from the current camera; it opens nothing itself.
     */
    private void showVideoRecordingQualityDialog() {
        updateVideoRecordingQualityEntries();
    }

    // --------------------------------------------------------------------------------------------
    //  動画品質リストの更新
    // --------------------------------------------------------------------------------------------

    // 端末が対応している動画品質のみ表示する。
    private void updateVideoRecordingQualityEntries() {
        Context context = getContext();
        // Copied into ArrayList because a list from Arrays.asList has a fixed size and its
        // iterator's remove would throw UnsupportedOperationException.
        List<String> entries = new ArrayList<>(Arrays.asList(context.getResources().getStringArray(R.array.video_recording_quality_entries)));
        List<String> entryValues = new ArrayList<>(Arrays.asList(context.getResources().getStringArray(R.array.video_recording_quality_values)));

        Iterator<String> entryIterator = entries.iterator();
        Iterator<String> entryValueIterator = entryValues.iterator();
        // Both iterators advance in lockstep, so the two arrays must be the same length and every
        // value must parse as an int. Example: values "0","1","2" where "2" is unsupported by the
        // current camera leaves two entries and two values.
        while (entryIterator.hasNext()) {
            VideoRecordingQuality quality = VideoRecordingQuality.Companion.getVideoRecordingQualityOf(Integer.parseInt(String.valueOf(entryValueIterator.next())));
            // Advancing the entry iterator here is what makes the remove below delete the entry
            // that matches the value just checked.
            entryIterator.next();

            if (!quality.isSupported(mApp.getCurrentCamera())) {
                entryIterator.remove();
                entryValueIterator.remove();
            }
        }
        ValueReadableListPreference preference = (ValueReadableListPreference) findPreference("video_recording_quality");
        // The filtered lists replace the row's entries, so only qualities the current camera
        // supports can be chosen.
        preference.setEntries(entries.toArray(new CharSequence[0]));
        preference.setEntryValues(entryValues.toArray(new CharSequence[0]));
    }

    private void updateVideoRecordingQualityEntries(String entryValue) {
        updateVideoRecordingQualityEntries();
        ValueReadableListPreference preference = (ValueReadableListPreference) findPreference("video_recording_quality");
        // Rebuilds the entries, then restores the given value on the row.
        preference.setValue(entryValue);
    }
    private void updateVideoRecordingQualityEntries(int which) {
        updateVideoRecordingQualityEntries();
        ValueReadableListPreference preference = (ValueReadableListPreference) findPreference("video_recording_quality");
        // Picks the value at the given index of the filtered list, so it needs at least that many
        // supported qualities; index 0 picks the first supported one.
        preference.setValue(preference.getEntryValues()[which].toString());
    }
    /**
     * Without camera permission the row offers only the default entry and value, selects it and is
     * disabled.
     */
    private void updateVideoRecordingQualityEntriesAsDefault() {
        ValueReadableListPreference preference = (ValueReadableListPreference) findPreference("video_recording_quality");
        preference.setEntries(new CharSequence[]{PreferenceHelper.getVideoRecordingQualityDefaultEntry(getContext())});
        preference.setEntryValues(new CharSequence[]{PreferenceHelper.getVideoRecordingQualityDefaultEntryValue(getContext())});
        preference.setValue(preference.getEntryValues()[0].toString());
        preference.setEnabled(false);
    }
    /**
     * For the external camera the row shows its own label but stores the default value, selects it
     * and is disabled.
     */
    private void updateVideoRecordingQualityEntriesOfExternalCamera() {
        ValueReadableListPreference preference = (ValueReadableListPreference) findPreference("video_recording_quality");
        preference.setEntries(new CharSequence[]{PreferenceHelper.getVideoRecordingQualityEntryOfExternalCamera(getContext())});
        preference.setEntryValues(new CharSequence[]{PreferenceHelper.getVideoRecordingQualityDefaultEntryValue(getContext())});
        preference.setValue(preference.getEntryValues()[0].toString());
        preference.setEnabled(false);
    }
    /**
     * Below API 23 the row shows a fixed label with the default value and is disabled.
     */
    private void updateVideoRecordingQualityEntriesBelowApi23() {
        ValueReadableListPreference preference = (ValueReadableListPreference) findPreference("video_recording_quality");
        preference.setEntries(new CharSequence[]{PreferenceHelper.getVideoRecordingQualityEntryBelowApi23(getContext())});
        preference.setEntryValues(new CharSequence[]{PreferenceHelper.getVideoRecordingQualityDefaultEntryValue(getContext())});
        preference.setValue(preference.getEntryValues()[0].toString());
        preference.setEnabled(false);
    }
    /**
     * Checks run in a fixed order: API level below 23, then missing camera permission, then camera
     * 3, and only otherwise is the row enabled with the filtered list.
     */
    private void updateVideoRecordingQuality() {
        String qualityValue;
        String prefKeyValue;

        // 動画画質preferenceを更新する。
        ValueReadableListPreference preference = (ValueReadableListPreference) findPreference("video_recording_quality");
        // prefKeyValue comes from the separate video quality store, while qualityValue is the
        // row's own value. The two can differ, e.g. after a disabled state forced the row to the
        // default.
        prefKeyValue = getVideoRecordingQualityPrefEntryValue();
        qualityValue = preference.getValue();
        boolean isCameraPermissionGranted = UserPermissionUtils.hasCameraPermission(getContext());
        boolean isKeyValueDefault = prefKeyValue.equals(PreferenceHelper.getVideoRecordingQualityDefaultEntryValue(getContext()));
        boolean isQualityValueDefault = qualityValue.equals(PreferenceHelper.getVideoRecordingQualityDefaultEntryValue(getContext()));

        if (Build.VERSION.SDK_INT < 23) {
            updateVideoRecordingQualityEntriesBelowApi23();
        } else if (!isCameraPermissionGranted) {
            updateVideoRecordingQualityEntriesAsDefault();
        } else if (mApp.getCurrentCamera() == 3) {
            // 外部カメラの場合
            updateVideoRecordingQualityEntriesOfExternalCamera();
        } else {
            preference.setEnabled(true);
            // When the stored value is the default, the first supported quality is selected and
            // saved. Example: supported values "1","2" give "1", which is written to the store.
            if (isKeyValueDefault) {
                // 保存値がデフォルトの場合は先頭の品質を保存する
                updateVideoRecordingQualityEntries(0);
                setVideoRecordingQualityPrefEntryValue(preference.getValue());
            } else if (isQualityValueDefault) {
                // The row shows the default, left by an earlier disabled state, while the store
                // holds a real choice, so the entries are rebuilt and that choice is restored.
                updateVideoRecordingQualityEntries(prefKeyValue);
            } else {
                // Both values are real choices, so the stored one is shown; the entry list itself
                // is rebuilt only when the row is clicked.
                preference.setValue(prefKeyValue);
            }
        }
    }
    private String getVideoRecordingQualityPrefEntryValue() {
        Context context = getContext();
        // Reads the separate video quality store, not the ListPreference's own value.
        return PreferenceHelper.getVideoRecordingQualityPrefEntryValue(context);
    }
    private void setVideoRecordingQualityPrefEntryValue(String newEntryValue) {
        Context context = getContext();
        // Writes the separate video quality store, which updateVideoRecordingQuality reads back on
        // the next resume.
        PreferenceHelper.putVideoRecordingQualityPrefEntryValue(context, newEntryValue);
    }
}
