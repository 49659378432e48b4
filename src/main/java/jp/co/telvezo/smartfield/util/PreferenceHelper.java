/*
 * Keeps the app's persisted settings in the default SharedPreferences behind one lazily created
 * singleton whose static accessors read and write through the shared instance. Typed get/put pairs
 * store login state, company and group selection, server URLs, camera and blackboard options, and
 * two JSON-encoded structures: a Gson map of API keys per company, and an org.json array of
 * remembered login accounts. Company and group IDs are resolved to records through
 * DatabaseAdapter. createInstance must run before any static accessor, because each one
 * dereferences the singleton and its fields, and it is also what fills in the default server URLs.
 */
package jp.co.telvezo.smartfield.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.util.Pair;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import jp.co.telvezo.smartfield.R;
import jp.co.telvezo.smartfield.gadget.DatabaseAdapter;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Preferenceリソースにアクセスするためのクラス
 */
public class PreferenceHelper {

    // SharedPreferenceのキー名
    /** 認証キー */
    public static final String KEY_API_KEYS = "api_keys";
    /** クッキー(api.optim.cloud用) */
    public static final String KEY_COOKIE_OF_OPTIM_CLOUD = "cookie_api_optim_cloud";
    /** デバイストークン */
    public static final String KEY_DEVICE_TOKEN = "device_token";
    /** ユーザID */
    public static final String KEY_USER_ID = "user_id";
    /** オペレータID */
    public static final String KEY_OPERATOR_ID = "operator_id";
    /** ユーザ名 */
    public static final String KEY_USER_NAME = "user_name";
    /** 会社コード */
    public static final String KEY_COMPANY_CODE = "company_code";
    /** 状態/ロール */
    public static final String KEY_LOGIN_STATE = "state";
    /** 会社のID */
    public static final String KEY_COMPANY_ID = "company_id";
    /** 会社の名前 */
    public static final String KEY_COMPANY_NAME= "company_name";
    /** グループのID */
    public static final String KEY_GROUP_ID = "group_id";
    /** グループの名前 */
    public static final String KEY_GROUP_NAME = "group_name";
    /** 登録済みユーザー情報 */
    public static final String KEY_USER_INFO = "user_info";
    /** リリースバージョン */
    public static final String KEY_RELEASE_VERSION = "release_version";
    /** ビルドバージョン */
    public static final String KEY_BUILD_VERSION = "build_version";
    /** API バージョン */
    public static final String KEY_VERSION = "version";
    /** SDK バージョン */
    public static final String KEY_SDK_VERSION = "sdk_version";
    /** スマートフィールドのバックエンドサーバURL */
    public static final String KEY_SMART_FIELD_SERVER_URL = "smart_field_url";
    /** スマートフィールドフロントエンドサーバURL */
    public static final String KEY_SMART_FIELD_FRONT_URL = "smart_field_front_url";
    /** 音声コマンドを使う場合 */
    public static final String KEY_USE_VOICE_COMMAND = "use_voice_command";
    /** 位置情報連携ONのチェックフラグ */
    public static final String KEY_SEND_LOCATION_INFO = "send_location_info";
    /** タグマスターの更新日時 */
    public static final String KEY_TAG_MASTER_UPDATE = "tag_master_update";
    /** 電子黒板のリセット情報 */
    public static final String KEY_KOKUBAN_RESET = "blackboard_reset";
    /**動画録画画質 */
    public static final String KEY_VIDEO_RECORDING_QUALITY = "video_recording_quality";
    /**静止画プレビュー */
    public static final String KEY_STILL_PREVIEW = "still_preview";
    /** 自動起動(OSの起動完了と同時にアプリも立ち上げる) */
    public static final String KEY_AUTO_START = "auto_start";
    /** 電子黒板のタイトル */
    public static final String KEY_KOKUBAN_TITLE_LABEL = "blackboard_title";
    /** 電子黒板のサブタイトル */
    public static final String KEY_KOKUBAN_SUBTITLE_LABEL = "blackboard_subtitle";
    /** 電子黒板の接尾辞利用可否 */
    public static final String KEY_KOKUBAN_SUFFIX_ENABLED = "blackboard_description";
    /** 電子黒板のタイトル */
    public static final String KEY_KOKUBAN_TITLE = "kokuban_title";
    /** 電子黒板の接尾辞 */
    public static final String KEY_KOKUBAN_SUFFIX = "kokuban_suffix";
    /** 電子黒板のサブタイトル */
    public static final String KEY_KOKUBAN_SUB_TITLE = "kokuban_sub_title";
    /** 電子黒板のメモ */
    public static final String KEY_KOKUBAN_NOTE = "kokuban_note";
    /** アプリモード */
    public static final String KEY_APP_MODE = "app_mode";
    /** ライセンス情報 */
    public static final String KEY_LICENSE = "license";
    /** 利用規約同意チェック */
    public static final String KEY_EURA = "eula";
    /** ログアウトフラグ */
    public static final String KEY_LOGOUT = "logout";
    /** Support Buttons Display Switching */
    public static final String KEY_SUPPORT_BUTTONS_DISPLAY_SWITCHING = "support_buttons_display_siwtching";
    /** ログイン選択画面のアカウント選択状態 */
    public static final String KEY_LOGIN_USER_SELECTION = "login_user_selection";
    /** ログインユーザ情報のメールアドレスキー */
    public static final String KEY_LOGIN_USER_EMAIL = "email";
    /** ログインユーザ情報のパスワードキー */
    public static final String KEY_LOGIN_USER_PASSWORD = "password";
    /** ログインユーザ情報の最終ログイン時刻キー */
    public static final String KEY_LOGIN_USER_LAST_UPDATE_DATE = "last_update_date";

    /** DEFAULT会社ID */
    public static final String DEFAULT_COMPANY_ID = "-1";
    /** DEFAULT会社名 */
    public static final String DEFAULT_COMPANY_NAME = "未選択";
    /** DEFAULTグループID */
    public static final String DEFAULT_GROUP_ID = "-1";
    /** DEFAULTグループ名*/
    public static final String DEFAULT_GROUP_NAME = "未選択";
    /** DEFAULTオペレータID */
    public static final int DEFAULT_OPERATOR_ID = -1;
    /** 保存可能なユーザ情報数の最大値 */
    public static final int MAX_SAVE_USER_INFO_COUNT = 10;

    /** スマートフィールドのバックエンドサーバのデフォルトURL */
    private static String SMART_FIELD_SERVER_URL;
    /** スマートフィールドのフロントエンドサーバのデフォルトURL */
    private static String SMART_FIELD_FRONT_URL;

    /** SharedPreferenceのインスタンス */
    private SharedPreferences mPreference = null;
    /** SharedPreferenceのエディタ */
    private SharedPreferences.Editor mEditor = null;
    /** シングルトンのインスタンス */
    private static PreferenceHelper mInstance = null;

    /**
     * Not called anywhere in this class; instances are created only through the Context
     * constructor in createInstance.
     */
    private PreferenceHelper() {
        super();
    }

    /**
     * Binds the shared preferences file and a single Editor that every later write reuses, then
     * computes the default server URLs, which depend on build resources reachable only through a
     * Context.
     */
    private PreferenceHelper(Context context) {
        super();
        // SharedPreferenceのインスタンスを取得
        this.mPreference = PreferenceManager.getDefaultSharedPreferences(context);
        // エディタのインスタンスを取得
        this.mEditor = mPreference.edit();
        // Must run here, because getSmartFieldServerUrl and getSmartFieldFrontUrl fall back to the
        // static defaults, which stay null until this method runs.
        resetDefaultUrl(context);
    }

    /**
     * The first call creates the instance and every later call returns it unchanged, so a Context
     * passed after the first call is ignored. No synchronization is done here.
     */
    public static PreferenceHelper createInstance(Context context) {
        if (mInstance == null) {
            mInstance = new PreferenceHelper(context);
        }
        return mInstance;
    }

    /**
     * 保存
     *
     * @param key    キー
     * @param value  バリュー
     */
    public static void putString(String key, String value) {
        // apply() queues an asynchronous disk write, but the in-memory value is visible to
        // getString at once. On Android, a null value removes the key, so a later read returns the
        // caller's default.
        mInstance.mEditor.putString(key, value).apply();
        mInstance.mEditor.apply();
    }

    /**
     * 取得
     *
     * @param key          キー
     * @param defaultValue デフォルト値
     * @return 値
     */
    public static String getString(String key, String defaultValue) {
        // If the key holds a value of another type, SharedPreferences throws ClassCastException
        // rather than returning defaultValue.
        return mInstance.mPreference.getString(key, defaultValue);
    }

    /**
     * key-valueの中から、key-valueを削除します。
     * @param key 指定のキー
     */
    public static void removeString(String key) {
        mInstance.mEditor.remove(key).apply();
    }

    /**
     * boolean値をキーに保存
     *
     * @param key      キー
     * @param booleanV キーに対応する値
     */
    public static void putBoolean(String key, boolean booleanV) {
        mInstance.mEditor.putBoolean(key, booleanV).apply();
        mInstance.mEditor.apply();
    }

    /**
     * boolean値をキーから取得
     *
     * @param key          キー
     * @param defaultValue デフォルト値
     * @return キーに対応する値（なければデフォルト値)
     */
    public static Boolean getBoolean(String key, boolean defaultValue) {

        return mInstance.mPreference.getBoolean(key, defaultValue);
    }

    /**
     * int値を保存
     *
     * @param key  キー
     * @param value 操作対象のバリュー
     */
    public static void putInt(String key, int value) {
        // Unlike putString and putBoolean, the put and the apply are separate calls, but each
        // write is applied before returning.
        mInstance.mEditor.putInt(key, value);
        mInstance.mEditor.apply();
    }

    /**
     * int値を取得
     *
     * @param key  キー
     * @param defaultValue デフォルト値
     * @return 値
     */
    public static int getInt(String key, int defaultValue) {
        return mInstance.mPreference.getInt(key, defaultValue);
    }

    /**
     * アプリに認証キーを保存します
     * @param apiKey 保存を予定している認証キーの文字列
     */
    public static void putApiKey (String apiKey) {
        // This single key is stored apart from the per-company map under KEY_API_KEYS. Passing
        // null removes it, which is how logout clears it.
        putString("X-Oss-Api-Key", apiKey);
    }

    /**
     * アプリに保存した認証キーを返します。無い場合は{@code null}を返します。
     * @return アプリに保存した認証キーの文字列
     */
    public static String getApiKey () {
        return getString("X-Oss-Api-Key", null);
    }

    /**
     * アプリに認証キーを保存します。指定されたキーをそのまま認証キーのMapのキーとして保存します。
     *
     * @param companyCodeOrCompanyId 会社コードもしくは会社ID
     * @param apiKey                 保存を予定している認証キーの文字列
     */
    public static void putApiKey(String companyCodeOrCompanyId, String apiKey) {
        // Read-modify-write of the whole map. Putting an existing company key replaces its value,
        // and the full map is serialized again as JSON.
        HashMap<String, String> apiKeys = getApiKeys();
        apiKeys.put(companyCodeOrCompanyId, apiKey);
        putApiKeys(apiKeys);
    }


    /**
     * アプリに保存した認証キーを、指定されたキーで返します。
     *
     * @param companyCodeOrCompanyId 会社コードもしくは会社ID
     * @return アプリに保存した認証キーの文字列
     */
    public static String getApiKey (String companyCodeOrCompanyId) {
        // Returns null when no key is stored for that company, or when the map is empty.
        return getApiKeys().get(companyCodeOrCompanyId);
    }

    /**
     * アプリに保存した認証キーを会社コード経由で返します。
     * まず、会社IDを会社コードに変換し、最新のアプリ側のDB情報で認証キーを取得します。
     *
     * @param context                Context
     * @param companyCodeOrCompanyId 会社コードもしくは会社ID
     * 会社は <code>DatabaseAdapter</code>から検索するため、該当の会社が無い場合は空文字の会社コードで検索します。
     * @return アプリに保存した認証キーの文字列
     */
    public static String getApiKey (Context context, String companyCodeOrCompanyId) {
        // Falls back to an empty company code when the context is null or the company is not
        // found. The lookup then succeeds only if an entry was stored under the empty string, and
        // otherwise returns null.
        String companyCode = "";
        if (context != null) {
            DatabaseAdapter dbAdapter = new DatabaseAdapter(context);
            DatabaseAdapter.Company company = dbAdapter.getCompany(companyCodeOrCompanyId);
            if (company != null) {
                companyCode = company.getCode();
            }
        }
        return getApiKey(companyCode);
    }

    /**
     * アプリに認証キーを保存します。
     *
     * @param apiKeyMap 保存を予定している認証キーをMapで渡します。
     * Mapのキーは会社コードになります。
     */
    public static void putApiKeys(Map<String, String> apiKeyMap) {
        // The map is stored as one JSON object string, for example {"c1":"k1"}. Passing an empty
        // map leaves "{}", which getApiKeys reads back as an empty map.
        putString(KEY_API_KEYS, new Gson().toJson(apiKeyMap));
    }

    public static HashMap<String, String> getApiKeys () {
        Gson gson = new Gson();
        // The default is the JSON of an empty map, so a missing key deserializes to an empty
        // HashMap instead of null. The TypeToken keeps the generic String-to-String types for
        // Gson.
        return gson.fromJson(PreferenceHelper.getString(PreferenceHelper.KEY_API_KEYS, gson.toJson(new HashMap<String, String>())),
                new TypeToken<HashMap<String, String>>() {}.getType());
    }

    /**
     * 現時点保存されている認証キーの最初のワンセットを返します。
     *
     * @return 認証キー。何もなければ {@code null} を返します。
     */
    public static String getFirstApiKey () {
        // The map is a HashMap, so the "first" key is whatever its iterator yields, not the first
        // one saved. An empty map makes next() throw, which is turned into null.
        try {
            return getApiKeys().values().iterator().next();
        } catch (NoSuchElementException e) {
            return null;
        }
    }

    /**
     * optim.apiシステム用のクッキーをプリファレンスに保存
     *
     * @param cookie クッキー
     */
    public static void putCookie(String cookie) {
        putString(KEY_COOKIE_OF_OPTIM_CLOUD, cookie);
    }

    /**
     * optim.apiシステム用のクッキーをプリファレンスから取得
     * @return クッキー（存在しない場合は空文字)
     */
    public static String getCookie() {
        return getString(KEY_COOKIE_OF_OPTIM_CLOUD, "");
    }

    /**
     * デバイストークンをプリファレンスに保存
     *
     * @param deviceToken デバイストークン
     */
    public static void putDeviceToken(String deviceToken) {
        putString(KEY_DEVICE_TOKEN, deviceToken);
    }

    /**
     * デバイストークンをプリファレンスから取得
     * @return デバイストークン（存在しない場合は空文字)
     */
    public static String getDeviceToken() {
        return getString(KEY_DEVICE_TOKEN, "");
    }

    /**
     * ユーザIDをプリファレンスに保存
     *
     * @param userId ユーザID
     */
    public static void putUserId(String userId) {
        putString(KEY_USER_ID, userId);
    }

    /**
     * ユーザIDをプリファレンスから取得
     * @return ユーザID（存在しない場合は空文字)
     */
    public static String getUserId() {
        return getString(KEY_USER_ID, "");
    }
    /**
     * オペレータIDをプリファレンスに保存
     *
     * @param operatorId オペレータID
     */
    public static void putOperatorId(int operatorId) {
        putInt(KEY_OPERATOR_ID, operatorId);
    }

    /**
     * オペレータIDをプリファレンスから取得
     * @return オペレータID（存在しない場合は<code>DEFAULT_OPERATOR_ID</code>)
     */
    public static int getOperatorId() {
        // Reads back DEFAULT_OPERATOR_ID (-1) when nothing is stored, which is the same value
        // logout writes.
        return getInt(KEY_OPERATOR_ID, DEFAULT_OPERATOR_ID);
    }

    /**
     * ユーザ名をプリファレンスに保存
     *
     * @param userName ユーザ名
     */
    public static void putUserName(String userName) {
        putString(KEY_USER_NAME, userName);
    }

    /**
     * ユーザ名をプリファレンスから取得
     * @return ユーザ名（存在しない場合は空文字)
     */
    public static String getUserName() {
        return getString(KEY_USER_NAME, "");
    }

    /**
     * 会社コードをプリファレンスに保存
     *
     * @param companyCode 会社コード
     */
    public static void putCompanyCode(String companyCode) {
        putString(KEY_COMPANY_CODE, companyCode);
    }

    /**
     * 会社コードをプリファレンスから取得
     * @return 会社コード（存在しない場合は空文字)
     */
    public static String getCompanyCode() {
        return getString(KEY_COMPANY_CODE, "");
    }

    /**
     * 状態をプリファレンスに保存
     *
     * @param state 状態
     */
    public static void putState(String state) {
        putString(KEY_LOGIN_STATE, state);
    }

    /**
     * 状態をプリファレンスから取得
     * @return 状態（存在しない場合は空文字)
     */
    public static String getState() {
        return getString(KEY_LOGIN_STATE, "");
    }

    /**
     * 会社IDをプリファレンスに保存
     *
     * @param companyId 会社ID
     */
    private static void putCompanyId(String companyId) {
        // A null ID is stored as the "-1" sentinel, not removed, so companySelected reports false
        // for it.
        if (companyId == null) {
            companyId = DEFAULT_COMPANY_ID;
        }
        putString(KEY_COMPANY_ID, companyId);
    }

    /**
     * 会社IDをプリファレンスから取得
     * @return 会社ID（存在しない場合は<code>DEFAULT_COMPANY_ID</code>)
     */
    public static String getCompanyId() {
        return getString(KEY_COMPANY_ID, DEFAULT_COMPANY_ID);
    }

    /**
     * Looks up the currently stored company ID, which may be the "-1" sentinel. Whatever
     * DatabaseAdapter returns for that ID is passed through. A null context returns null without
     * touching the database.
     */
    public static DatabaseAdapter.Company getCompany(Context context) {
        DatabaseAdapter dbAdapter;
        if (context != null) {
            dbAdapter = new DatabaseAdapter(context);
            return dbAdapter.getCompany(getCompanyId());
        } else {
            return null;
        }
    }

    /**
     * Mirrors getCompany, using the stored group ID.
     */
    public static DatabaseAdapter.Group getGroup(Context context) {
        DatabaseAdapter dbAdapter;
        if (context != null) {
            dbAdapter = new DatabaseAdapter(context);
            return dbAdapter.getGroup(getGroupId());
        } else {
            return null;
        }
    }

    /**
     * グループIDをプリファレンスに保存
     *
     * @param groupId グループID
     */
    private static void putGroupId(String groupId) {
        // Same sentinel rule as putCompanyId, using DEFAULT_GROUP_ID.
        if (groupId == null) {
            groupId = DEFAULT_GROUP_ID;
        }
        putString(KEY_GROUP_ID, groupId);
    }

    /**
     * グループIDをプリファレンスから取得
     * @return グループID（存在しない場合は<code>DEFAULT_GROUP_ID</code>)
     */
    public static String getGroupId() {
        return getString(KEY_GROUP_ID, DEFAULT_GROUP_ID);
    }

    /**
     * スマートフィールドのサーバ（バックエンドのURL）をプリファレンスに保存
     *
     * @param url URL
     */
    public static void putSmartFieldServerUrl(String url) {
        putString(KEY_SMART_FIELD_SERVER_URL, url);
    }

    /**
     * スマートフィールドのサーバ（バックエンドのURL）をプリファレンスから取得
     * @return 設定時点に設定されたURL
     */
    public static String getSmartFieldServerUrl() {
        // When nothing is stored, returns the build-dependent default set by resetDefaultUrl, not
        // an empty string.
        return getString(KEY_SMART_FIELD_SERVER_URL, SMART_FIELD_SERVER_URL);
    }

    /** プリファレンスに保存済みのサーバURLの情報を削除します */
    public static void removeSmartFieldServerUrl() {
        // After removal, reads fall back to the default URL again.
        removeString(KEY_SMART_FIELD_SERVER_URL);
    }

    /**
     * スマートフィールドのサーバ（フロントエンドのURL）をプリファレンスに保存
     *
     * @param url URL
     */
    public static void putSmartFieldFrontUrl(String url) {
        putString(KEY_SMART_FIELD_FRONT_URL, url);
    }

    /**
     * スマートフィールドのサーバ（フロントエンドのURL）をプリファレンスから取得
     * @return フロントエンドのURL（存在しない場合はビルド設定に応じたデフォルトURL)
     */
    public static String getSmartFieldFrontUrl() {
        return getString(KEY_SMART_FIELD_FRONT_URL, SMART_FIELD_FRONT_URL);
    }

    /** プリファレンスに保存済みのFrontサーバURLの情報を削除します */
    public static void removeSmartFieldFrontUrl() {
        removeString(KEY_SMART_FIELD_FRONT_URL);
    }

    /**
     * 音声コマンドを使用するフラグをプリファレンスに保存
     *
     * @param useVoiceCommand 音声コマンドを使用するフラグ（<code>true</code>：音声コマンドを使用する)
     */
    public static void putUseVoiceCommand(boolean useVoiceCommand) {
        putBoolean(KEY_USE_VOICE_COMMAND, useVoiceCommand);
    }

    /**
     * 位置情報連携の設定値をプリファレンスに保存
     *
     * @param sendLocationInfo 位置情報連携の設定値（<code>true</code>：位置情報連携する）
     */
    public static void putSendLocationInfo(boolean sendLocationInfo) {
        putBoolean(KEY_SEND_LOCATION_INFO, sendLocationInfo);
    }

    /**
     * 位置情報連携をするかどうかを設定値から取得
     * @return 位置情報連携をするか否か<code>true</code>:連携する（未設定の場合は<code>true</code>）
     */
    public static boolean getSendLocationInfo() {
        // Location sharing counts as on until the user has explicitly stored false.
        return getBoolean(KEY_SEND_LOCATION_INFO, true);
    }

    /**
     * 静止画プレビューを行うかどうかを設定値から取得
     * @return 静止画プレビューを行うかどうか<code>true</code>:行う（未設定の場合は<code>true</code>）
     */
    public static boolean getStillPreviewValid() {
        return getBoolean(KEY_STILL_PREVIEW, true);
    }

    private static String getVideoRecordingQualityPrefKey(int cameraId) {
        // One key per camera. For example, camera ID 1 gives "video_recording_quality_1", so each
        // camera keeps its own quality choice.
        return KEY_VIDEO_RECORDING_QUALITY + "_" + cameraId;
    }

    public static void putVideoRecordingQualityPrefEntryValue(Context context, String prefEntryValue) {
        // The key depends on the camera selected at call time, so a later camera switch reads a
        // different entry.
        int cameraId = CameraUtils.getSelectedCameraId(context);
        putString(getVideoRecordingQualityPrefKey(cameraId), prefEntryValue);
    }

    public static String getVideoRecordingQualityPrefEntryValue(Context context) {
        int cameraId = CameraUtils.getSelectedCameraId(context);
        // A camera with no stored value gets the default entry value from resources.
        return getString(getVideoRecordingQualityPrefKey(cameraId), getVideoRecordingQualityDefaultEntryValue(context));
    }

    public static String getVideoRecordingQualityDefaultEntryValue(Context context) {
        return context.getResources().getString(R.string.setting_default_video_recording_quality_entry_value);
    }

    public static String getVideoRecordingQualityDefaultEntry(Context context) {
        return context.getResources().getString(R.string.setting_default_video_recording_quality_entry);
    }

    public static String getVideoRecordingQualityEntryOfExternalCamera(Context context) {
        return context.getResources().getString(R.string.setting_external_camera_video_recording_quality_entry);
    }

    public static  String getVideoRecordingQualityEntryBelowApi23(Context context) {
        return context.getResources().getString(R.string.setting_below_api23_video_recording_quality_entry);
    }

    /**
     * 電子黒板の接尾辞を有効にするかを返します。
     * @return KEY_KOKUBAN_SUFFIX_ENABLEDの値は String型です。値が"0"の時 有効とします（未設定の場合も有効）。
     */
    public static Boolean getKokubanSuffixEnabled () {
        // The encoding is inverted: "0" means enabled and "1" means disabled. A missing value also
        // counts as enabled, and any value other than "0" counts as disabled.
        return getString(KEY_KOKUBAN_SUFFIX_ENABLED, "0").equals("0");
    }

    /**
     * 電子黒板の接尾辞を有効にするかを保存します。
     * @param kokubanSuffixEnabled true の時 "0"、false の時 "1" を保存します。
     */
    public static void putKokubanSuffixEnabled (boolean kokubanSuffixEnabled) {
        // Writes the inverted encoding that getKokubanSuffixEnabled expects.
        putString(KEY_KOKUBAN_SUFFIX_ENABLED, kokubanSuffixEnabled ? "0" : "1");
    }

    /**
     * 保存されている電子黒板のタイトルを返します。
     */
    public static String getKokubanTitle () {
        return getString(KEY_KOKUBAN_TITLE, "");
    }

    public static void putKokubanTitle (String title) {
        putString(KEY_KOKUBAN_TITLE, title);
    }
    

    /**
     * 保存されている電子黒板の接尾辞番号を返します。
     */
    public static int getKokubanSuffix () {
        // Stores an index into the blackboard_suffixes resource array, not the suffix text. The
        // default is 0.
        return getInt(KEY_KOKUBAN_SUFFIX, 0);
    }

    public static String getKokubanSuffix(Context context){
        // Maps the stored index to its text. The stored index must lie within the array's bounds,
        // or the array access throws.
        return context.getResources().getStringArray(R.array.blackboard_suffixes)[getKokubanSuffix()];
    }

    /**
     * 電子黒板の接尾辞をプリファレンスに保存
     * @param suffix 接尾辞
     */
    public static void putKokubanSuffix (int suffix) {
        putInt(KEY_KOKUBAN_SUFFIX, suffix);
    }


    /**
     * 保存されている電子黒板のサブタイトルを返します。
     */
    public static String getKokubanSubTitle () {
        return getString(KEY_KOKUBAN_SUB_TITLE, "");
    }

    /**
     * 電子黒板のサブタイトルをプリファレンスに保存
     * @param subTitle 電子黒板のサブタイトルテキスト
     */
    public static void putKokubanSubTitle(String subTitle) {
        putString(KEY_KOKUBAN_SUB_TITLE, subTitle);
    }

    
    /**
     * 保存されている電子黒板のメモを返します。
     */
    public static String getKokubanNote () {
        return getString(KEY_KOKUBAN_NOTE, "");
    }

    /**
     * 電子黒板のメモテキストをプリファレンスに保存
     * @param kokubanNote 電子黒板のメモテキスト
     */
    public static void putKokubanNote(String kokubanNote) {
        putString(KEY_KOKUBAN_NOTE, kokubanNote);
    }

    /**
     * Clears the login credentials and session, and resets the company and group to the "-1"
     * sentinels. The remembered login list, user name and server URLs are left untouched.
     */
    public static void logout () {
        // The null argument picks the single-argument overload, so the standalone API key entry is
        // removed.
        putApiKey(null);
        putApiKeys(new HashMap<String, String>());
        putCookie("");
        putUserId("");
        putOperatorId(DEFAULT_OPERATOR_ID);
        putCompanyCode("");
        resetCompanyGroup();
    }

    public static CharSequence[] getLoginUserSelection() {
        // Parses the stored account list, for which a missing value means an empty list. Returns
        // the emails in stored order, which is oldest-updated first after updateLoginUserInfo.
        // Position i here therefore matches getUserInfoIndexOf(i). Any parse failure logs and
        // returns null.
        String selection_str = getString(KEY_LOGIN_USER_SELECTION, "[]");
        JSONArray selection_array = null;
        try {
            selection_array = new JSONArray(selection_str);
            final int num = selection_array.length();
            final CharSequence[] items = new CharSequence[num];
            for (int i = 0; i < items.length; i++)
            {
                JSONObject item = selection_array.getJSONObject(i);
                items[i] = item.getString(KEY_LOGIN_USER_EMAIL);
            }
            return items;
        } catch(Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Saves or refreshes a remembered account. A matching email gets the new password and the
     * current time. The list is re-sorted by last update time, oldest first. An unknown email is
     * appended as the newest entry, and the list is written back as a JSON array string.
     */
    public static void updateLoginUserInfo(String email, String password) {
        String selection_str = getString(KEY_LOGIN_USER_SELECTION, "[]");
        JSONArray selection_array = null;
        JSONArray new_selection_array = null;
        boolean update = false;
        try {
            selection_array = new JSONArray(selection_str);
            final int num = selection_array.length();
            List<JSONObject> itemList = new ArrayList<>();
            for (int i = 0; i < num; i++)
            {
                JSONObject item = selection_array.getJSONObject(i);
                // Every entry with the same email is updated, and entries are never merged. update
                // records whether any match was found.
                if (email.equals(item.getString(KEY_LOGIN_USER_EMAIL))) {
                    item.put(KEY_LOGIN_USER_PASSWORD, password);
                    // The DateTime is stored as an object. When read back with getString, its
                    // string form is what the comparator parses.
                    item.put(KEY_LOGIN_USER_LAST_UPDATE_DATE, DateTime.now());
                    update = true;
                }
                itemList.add(item);
            }
            // 最終更新日時の昇順でsortし、上限に達している場合は先頭（最も古い要素）を削除する
            Collections.sort(itemList, new Comparator<JSONObject>() {
                // Orders entries by parsing each one's last-update string into a DateTime,
                // ascending, so index 0 is the least recently used account.
                public int compare(JSONObject o1, JSONObject o2) {
                    DateTime dateA = null;
                    DateTime dateB = null;
                    try {
                        String a = o1.getString(KEY_LOGIN_USER_LAST_UPDATE_DATE);
                        String b = o2.getString(KEY_LOGIN_USER_LAST_UPDATE_DATE);
                        dateA = new DateTime(a);
                        dateB = new DateTime(b);
                    } catch (JSONException e) {
                    }
                    return dateA.compareTo(dateB);
                }
            });
            if (update == false) {
                JSONObject new_user = new JSONObject();
                new_user.put(KEY_LOGIN_USER_EMAIL, email);
                new_user.put(KEY_LOGIN_USER_PASSWORD, password);
                new_user.put(KEY_LOGIN_USER_LAST_UPDATE_DATE, DateTime.now());
                // Checked against the count read before the sort. For example, with 10 saved
                // accounts and a new email, index 0 (the oldest) is dropped and the new entry
                // appended, keeping the list at 10. An updated existing email never removes
                // anything.
                if(MAX_SAVE_USER_INFO_COUNT <= num){ itemList.remove(0); }
                itemList.add(new_user);

            }
            new_selection_array = new JSONArray();
            for (JSONObject item:itemList) {
                new_selection_array.put(item);
            }
            // Writing happens only if every step above succeeded; any exception is logged and the
            // stored list is left as it was.
            putString(KEY_LOGIN_USER_SELECTION, new_selection_array.toString());
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    public static Pair<String, String> getUserInfoIndexOf(int index) {
        String selection_str = getString(KEY_LOGIN_USER_SELECTION, "[]");
        JSONArray selection_array = null;
        try {
            selection_array = new JSONArray(selection_str);
            // The index follows the stored order, the same order getLoginUserSelection returns. An
            // out-of-range index, or a missing field, throws JSONException, which is caught and
            // returns null.
            JSONObject item = selection_array.getJSONObject(index);
            String email = item.getString(KEY_LOGIN_USER_EMAIL);
            String password = item.getString(KEY_LOGIN_USER_PASSWORD);
            return new Pair<>(email, password);
        } catch(Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static boolean existsSavedUserInfo() {
        // True once the list has been written at least once, even if it is now an empty JSON
        // array.
        return getString(KEY_LOGIN_USER_SELECTION, null) != null;
    }

    /** 会社が選択されているかを返します。 */
    public static boolean companySelected() {
        // Selection is judged only by comparison with the "-1" sentinel, not by checking that the
        // company exists in the database.
        return ! getCompanyId().equals(DEFAULT_COMPANY_ID);
    }

    /** グループが選択されているかを返します。 */
    public static boolean groupSelected() {
        return ! getGroupId().equals(DEFAULT_GROUP_ID);
    }

    /** 会社とグループを変更します。 */
    public static void putCompanyGroup (String companyId, String groupId) {
        putCompanyId(companyId);
        putGroupId(groupId);
    }

    /** 会社とグループを変更します。 */
    public static void putCompanyGroup (String companyId) {
        // Setting only the company always resets the group to its "-1" sentinel.
        putCompanyGroup(companyId, null);
    }


    /** 会社とグループをリセットします。 */
    public static void resetCompanyGroup () {
        // Both values go through the null-to-sentinel rule, so the stored IDs become "-1" rather
        // than being removed.
        putCompanyGroup(null, null);
    }

    /** 自動起動(OSの起動完了と同時にアプリも立ち上げる)の設定を取得します */
    public static boolean getAutoStartSetting() {
        return getBoolean(KEY_AUTO_START, false);
    }

    /**
     * ServerURLをアプリのビルド設定の状態に応じて更新する。
     * @param context コンテキスト
     */
    private static void resetDefaultUrl(Context context) {

        String releaseMode = context.getString(R.string.release_mode);
        // Only the exact release_mode value "staging" selects the staging URL. Any other value
        // selects the production URL.
        if(releaseMode.equals("staging")){
            SMART_FIELD_SERVER_URL = context.getString(R.string.webapi_smartfield_url_staging);
        } else {
            SMART_FIELD_SERVER_URL = context.getString(R.string.webapi_smartfield_url_production);
        }
        // The front-end URL is the back-end URL with each "-api" substring removed. For example, a
        // host segment "field-api" becomes "field".
        SMART_FIELD_FRONT_URL = SMART_FIELD_SERVER_URL.replace("-api", "");
    }

    /** 保存されたサーバURLが旧サーバURlだった場合、サーバURLを更新する */
    public static void refreshServerUrl(Context context){

        // デフォルトのサーバURLを更新する
        resetDefaultUrl(context);

        Resources res = context.getResources();

        // 保存URLを更新する
        String webapiUrl = getSmartFieldServerUrl();
        // Migrates a stored URL that exactly equals one of the old test, staging or production
        // URLs to its current replacement. When nothing is stored, the default URL is compared
        // instead. A URL matching none of them is kept as is.
        if (webapiUrl.equals(res.getString(R.string.old_webapi_url_test))) {
            putSmartFieldServerUrl(context.getString(R.string.webapi_smartfield_url_test));
            // Reads back the URL just written, so the front-end URL is derived from the new
            // back-end URL with "-api" removed.
            putSmartFieldFrontUrl(getSmartFieldServerUrl().replace("-api", ""));
        } else if (webapiUrl.equals(res.getString(R.string.old_webapi_url_staging))) {
            putSmartFieldServerUrl(context.getString(R.string.webapi_smartfield_url_staging));
            putSmartFieldFrontUrl(getSmartFieldServerUrl().replace("-api", ""));}
        else if (webapiUrl.equals(res.getString(R.string.old_webapi_url_production))) {
            putSmartFieldServerUrl(context.getString(R.string.webapi_smartfield_url_production));
            putSmartFieldFrontUrl(getSmartFieldServerUrl().replace("-api", ""));
        }
    }

    /** プリファレンスから Support Buttons Display Switching の設定値を取得します。 */
    public static boolean getSupportButtonsDisplaySetting() {
        return getBoolean(KEY_SUPPORT_BUTTONS_DISPLAY_SWITCHING, false);
    }

    public static MovieQuality getMovieQuality(Context context) {
        String settingKey = context.getString(R.string.setting_key_movie_quality);
        String defaultValue =  "1";
        String value_str = PreferenceManager.getDefaultSharedPreferences(context).getString(settingKey, defaultValue);
        // The stored value is a numeric string, by default "1". A non-numeric value makes parseInt
        // throw NumberFormatException.
        int value = Integer.parseInt(value_str);
        return MovieQuality.getMovieQualityOf(value);
    }

    public static StillQuality getStillImageQuality(Context context) {
        String settingKey = context.getString(R.string.setting_key_still_quality);
        String defaultValue =  "1";
        // Reads the default preferences directly under a key taken from resources, with the same
        // numeric-string format as the movie quality setting.
        String value_str = PreferenceManager.getDefaultSharedPreferences(context).getString(settingKey, defaultValue);
        int value = Integer.parseInt(value_str);
        return StillQuality.getStillQualityOf(value);
    }

    public static VideoRecordingQuality getVideoRecordingQuality(Context context) {
        String videoRecordingQuality = getVideoRecordingQualityPrefEntryValue(context);
        // The entry value from the per-camera key, or the resource default, must be numeric. It is
        // mapped to an enum through the Companion lookup.
        int value = Integer.parseInt(videoRecordingQuality);
        return VideoRecordingQuality.Companion.getVideoRecordingQualityOf(value);
    }

    /**
     * カメラのトーチ点灯状態をプリファレンスに保存
     */
    public static void putTorchOn(Context context, Boolean torchOn) {
        // The preference key comes from a string resource, so torch state is stored under that
        // resource's value, not under a constant of this class.
        putBoolean(context.getString(R.string.submenu_key_camera_torch), torchOn);
    }

    /**
     * カメラのトーチ点灯状態をプリファレンスから取得（未設定の場合はfalse）
     */
    public static Boolean getTorchOn(Context context) {
        return getBoolean(context.getString(R.string.submenu_key_camera_torch), false);
    }
}
