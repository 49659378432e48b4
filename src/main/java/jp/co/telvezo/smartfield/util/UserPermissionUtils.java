/*
 * Decides which runtime permissions the app needs on the running Android version, checks which of
 * them are granted, and asks the user for the missing ones. getAppPermissions trims and extends
 * the base APP_PERMISSIONS list by API level. hasAllPermissions,
 * shouldShowRequestAllPermissionRationale and requestDeniedPermissions all iterate that result, so
 * a change there affects all three. enumerateDeniedPermissions is the shared filter behind the
 * bulk and SmartEyeglass checks and requests, and it returns null rather than an empty array when
 * nothing is missing. Below API 23 the bulk checks report everything granted, while the
 * single-permission helpers query the platform directly.
 */
package jp.co.telvezo.smartfield.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * PermissionUtils.
 */
public class UserPermissionUtils {

    /**
     * Base list for the bulk methods. getAppPermissions removes READ_PHONE_STATE and
     * BLUETOOTH_CONNECT on older API levels, so an entry here is not necessarily requested on
     * every device.
     */
    private static final String[] APP_PERMISSIONS = {
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.BLUETOOTH_CONNECT,
    };

    /**
     * Permission names checked as a set by hasSmartEyeglassPermissions and requested by
     * requestDeniedSonySmartEyeglassPermissions. They are not in APP_PERMISSIONS, so the bulk
     * methods never touch them.
     */
    private static final String[] SONY_SMARTEYEGLASS_PERMISSIONS = {
            "com.sonyericsson.extras.liveware.aef.EXTENSION_PERMISSION",
            "com.sony.smarteyeglass.permission.SMARTEYEGLASS",
            "com.sony.smarteyeglass.permission.CAMERA",
    };

    private static final String[] SONY_SMARTEYEGLASS_PERMISSIONS_WITH_REOCRD_AUDIO;

    static {
        // Built once at class load: copies the three SmartEyeglass names and appends RECORD_AUDIO,
        // giving a four-entry array with RECORD_AUDIO last. The ArrayList copy is needed because
        // Arrays.asList returns a fixed-size list that cannot take add.
        ArrayList<String> list = new ArrayList<>(Arrays.asList(SONY_SMARTEYEGLASS_PERMISSIONS));
        list.add(Manifest.permission.RECORD_AUDIO);
        SONY_SMARTEYEGLASS_PERMISSIONS_WITH_REOCRD_AUDIO = list.toArray(new String[0]);
    }

    /**
     * アプリ権限の抜粋.
     * @return アプリ権限の抜粋
     */
    public static String[] getAppPermissions() {
        // A fresh mutable copy is made on each call, so the removals and additions below never
        // alter the shared constant. Results by API level: 29 gives CAMERA, RECORD_AUDIO and
        // ACCESS_FINE_LOCATION; 30 adds READ_PHONE_STATE; 31 and 32 add BLUETOOTH_CONNECT too; 33
        // and above also append POST_NOTIFICATIONS, six entries in all.
        List<String> appPermissions = new ArrayList<>(Arrays.asList(APP_PERMISSIONS));

        // R (30) 未満では電話権限を要求しない
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            appPermissions.remove(Manifest.permission.READ_PHONE_STATE);
        }

        // BLUETOOTH_CONNECT is a runtime permission only from API 31 (S)
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            appPermissions.remove(Manifest.permission.BLUETOOTH_CONNECT);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Appended at the end, so on API 33 and above it is the last entry of the returned
            // array.
            appPermissions.add(Manifest.permission.POST_NOTIFICATIONS);
        }

        return appPermissions.toArray(new String[0]);
    }

    /**
     * ユーザから許可が取れているアプリ全体権限の抜粋チェックを行う.
     * @param context コンテキスト
     * @return 全権限有効で {@code true}
     */
    public static boolean hasAllPermissions(Context context) {
        // Below API 23, permissions are granted at install time, so the per-permission loop is
        // skipped and true is returned.
        if (isLollipopOrLower()) return true;

        // Stops at the first permission reported as denied. An empty permission list would yield
        // true.
        for (String permission : getAppPermissions()) {
            if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_DENIED) {
                return false;
            }
        }
        return true;
    }

    /* Permission 0: カメラ要求項目 */
    public static boolean hasCameraPermission(Context context) {
        return ContextCompat.checkSelfPermission(
                context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    /* Permission 1: マイク要求項目 */
    public static boolean hasRecordAudioPermission(Context context) {
        return ContextCompat.checkSelfPermission(
                context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }

    /* Permission 2: 位置情報要求項目 */
    public static boolean hasFineLocationPermission(Context context) {
        return ContextCompat.checkSelfPermission(
                context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /* Permission 3: ストレージへのアクセス要求項目 */
    public static boolean hasWriteExternalStorage(Context context) {
        // WRITE_EXTERNAL_STORAGE is not in APP_PERMISSIONS, so it is checked only here and
        // requested only by requestWriteExternalStorage.
        return ContextCompat.checkSelfPermission(
                context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /* Permission 4: 位置情報へのアクセス要求項目 */
    public static boolean hasAccessCoarseLocation(Context context) {
        // ACCESS_COARSE_LOCATION is not in APP_PERMISSIONS, and no method in this class requests
        // it.
        return ContextCompat.checkSelfPermission(
                context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /* Permission 5: 電話とデバイスIDへのアクセス要求項目 */
    public static boolean hasReadPhoneStatePermission(Context context) {
        // R (30) 未満では電話権限を不要として扱う
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return true;

        // Uses the same API 30 threshold as getAppPermissions and needsReadPhoneStatePermission,
        // so all three agree on whether this permission matters.
        return ContextCompat.checkSelfPermission(
                context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
    }

    /* Permission 6: BLE接続権限項目 */
    public static boolean hasBluetoothConnectPermission(Context context) {
        // No API-level guard is applied here, unlike hasReadPhoneStatePermission. The result is
        // whatever checkSelfPermission reports for BLUETOOTH_CONNECT on the running version.
        return ContextCompat.checkSelfPermission(
                context, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * 電話とデバイスIDへアクセス要求項目が必要かのチェック.
     * @return SDK_INT >= 30 なら {@code true}
     */
    public static boolean needsReadPhoneStatePermission() {
        return Build.VERSION_CODES.R <= Build.VERSION.SDK_INT;
    }

    /**
     * アプリ権限1つでも許可要求のリクエストが必要かチェック.
     * @param activity アクティビティ
     * @return 必要なら {@code true}
     */
    public static boolean shouldShowRequestAllPermissionRationale(Activity activity) {
        // Returns true as soon as any listed permission needs a rationale. The platform reports
        // false both for permissions never asked for and for ones the user has refused
        // permanently, so false does not mean all are granted.
        for (String permission : getAppPermissions()) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) return true;
        }
        return false;
    }

    /* Permission 0: カメラ要求項目 */
    public static boolean shouldShowRequestCameraPermissionRationale(Activity activity) {
        return ActivityCompat.shouldShowRequestPermissionRationale(
                activity, Manifest.permission.CAMERA);
    }

    /* Permission 1: マイク要求項目 */
    public static boolean shouldShowRequestAudioPermissionRationale(Activity activity) {
        return ActivityCompat.shouldShowRequestPermissionRationale(
                activity, Manifest.permission.RECORD_AUDIO);
    }

    /* Permission 5: 電話とデバイスIDへのアクセス要求項目 */
    public static boolean shouldShowRequestReadPhoneStatePermissionRationale(Activity activity) {
        return ActivityCompat.shouldShowRequestPermissionRationale(
                activity, Manifest.permission.READ_PHONE_STATE);
    }

    /**
     * 以下の3権限がセットで有効かを判定.
     * <ul>
     * <li>`com.sonyericsson.extras.liveware.aef.EXTENSION_PERMISSION`</li>
     * <li>`com.sony.smarteyeglass.permission.SMARTEYEGLASS`</li>
     * <li>`com.sony.smarteyeglass.permission.CAMERA`</li>
     * <li>(Optional) {@link Manifest.permission#RECORD_AUDIO}</li>
     * </ul>
     * @param context コンテキスト
     * @param enableRecordAudio Permission.RECORD_AUDIO の評価を含める
     * @return 3権限セットで有効で {@code true}
     */
    public static boolean hasSmartEyeglassPermissions(Context context, boolean enableRecordAudio) {
        // Picks the four-entry array when RECORD_AUDIO must be granted too; otherwise only the
        // three SmartEyeglass names are checked.
        final String[] permissions = enableRecordAudio ?
                SONY_SMARTEYEGLASS_PERMISSIONS_WITH_REOCRD_AUDIO : SONY_SMARTEYEGLASS_PERMISSIONS;
        // A null result from enumerateDeniedPermissions means nothing is denied, or the device is
        // below API 23, so it maps directly to true.
        return enumerateDeniedPermissions(context, permissions) == null;
    }

    /**
     * 無効な全アプリ権限をユーザから要求.
     * @param activity アクティビティ
     * @param requestCode リクエストコード
     */
    public static void requestDeniedPermissions(Activity activity, int requestCode) {
        // Only the denied subset is passed to the system dialog. For example, on API 33 with only
        // CAMERA denied, the request carries just CAMERA, and the result returns to the activity's
        // permission-result callback with requestCode.
        final String[] permissions = enumerateDeniedPermissions(activity, getAppPermissions());
        // A null result means there is nothing to ask for. requestPermissions is then not called,
        // so no result callback arrives either.
        if (permissions == null) return;
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }

    /**
     * 無効な3権限をユーザから要求<br>
     * ※{@link UserPermissionUtils#hasSmartEyeglassPermissions(Context, boolean)} に対応
     * @param activity アクティビティ
     * @param requestCode リクエストコード
     * @param enableRecordAudio Permission.RECORD_AUDIO を含める
     */
    public static void requestDeniedSonySmartEyeglassPermissions(
            Activity activity, int requestCode, boolean enableRecordAudio) {
        // Follows the same filter-then-request flow as requestDeniedPermissions, over the same
        // array that hasSmartEyeglassPermissions checks for the given flag.
        final String[] permissions = enumerateDeniedPermissions(activity, enableRecordAudio ?
                SONY_SMARTEYEGLASS_PERMISSIONS_WITH_REOCRD_AUDIO : SONY_SMARTEYEGLASS_PERMISSIONS);
        if (permissions == null) return;
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }

    /* Permission 0: カメラ要求項目 */
    public static void requestCameraPermissions(Activity activity, int requestCode) {
        // Checks first, so an already granted CAMERA triggers neither a dialog nor a result
        // callback.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_DENIED) {
            ActivityCompat.requestPermissions(
                    activity, new String[]{Manifest.permission.CAMERA}, requestCode);
        }
    }

    /* Permission 1: マイク要求項目 */
    public static void requestRecordAudioPermissions(Activity activity, int requestCode) {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_DENIED) {
            ActivityCompat.requestPermissions(
                    activity, new String[]{Manifest.permission.RECORD_AUDIO}, requestCode);
        }
    }

    /* Permission 0, 1: 録画処理に用いる要求項目 */
    public static void requestRecordPermissions(Activity activity, int requestCode) {
        // Unlike the camera and microphone methods above, this requests both permissions without
        // first checking whether they are granted.
        ActivityCompat.requestPermissions(
                activity,
                new String[]{
                        Manifest.permission.CAMERA,
                        Manifest.permission.RECORD_AUDIO,
                },
                requestCode
        );
    }

    /* Permission 3: ストレージへのアクセス要求項目 */
    public static void requestWriteExternalStorage(Activity activity, int requestCode) {
        ActivityCompat.requestPermissions(
                activity,
                new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                requestCode
        );
    }

    /* Permission 5: 電話とデバイスIDへのアクセス要求項目 */
    public static void requestReadPhoneState(Activity activity, int requestCode) {
        // Requested unconditionally, even below API 30, where the other methods treat this
        // permission as not needed.
        ActivityCompat.requestPermissions(
                activity,
                new String[]{ Manifest.permission.READ_PHONE_STATE },
                requestCode
        );
    }

    /**
     * 無効なアプリ権限を抜粋.
     * @param context コンテキスト
     * @return 無効なアプリ権限の抜粋（無効権限がなければ {@code null}）
     */
    public static String[] enumerateDeniedPermissions(Context context, String[] permissions) {
        // Below API 23 nothing is ever reported as denied, so null is returned without checking.
        if (isLollipopOrLower()) return null;

        final ArrayList<String> deniedPermissions = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_DENIED) {
                deniedPermissions.add(permission);
            }
        }
        // An empty result is returned as null, not as a zero-length array, so callers must test
        // for null. Example: for {CAMERA, RECORD_AUDIO} with only RECORD_AUDIO denied, the result
        // is {RECORD_AUDIO}; with both granted, it is null.
        return (deniedPermissions.size() == 0) ? null : deniedPermissions.toArray(new String[0]);
    }

    /**
     * 端末設定アプリの詳細設定画面へ遷移<br>
     * {@link Activity#onResume()} ライフサイクル以降にて権限の再確認を行うこと
     * @param activity アクティビティ
     */
    public static void startDetailsSettingsActivity(Activity activity) {
        final Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The package URI makes the settings screen open on this app's own details page.
        intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
        activity.startActivity(intent);
    }

    /**
     * Opens the same screen as startDetailsSettingsActivity, but launched for a result, so the
     * activity's onActivityResult receives requestCode when the user returns.
     */
    public static void startDetailsSettingsActivityForResult(Activity activity, int requestCode) {
        final Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * このアプリがインストールされているデバイスが、ランタイム・パーミッション機構に対応しているか否か.
     *
     * <p>Android 5.x系以下の実行環境なら {@code true}
     * @return 対応していなければ {@code true}
     */
    private static boolean isLollipopOrLower() {
        // API 23 (M) is the first level with runtime permission requests.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M;
    }
}
