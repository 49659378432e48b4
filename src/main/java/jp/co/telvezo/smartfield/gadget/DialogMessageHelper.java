/*
 * Holds bundle keys and dialog tag strings for message boxes, plus factories that turn a failed
 * request into a title-and-message bundle. Most factories start from a default title and message
 * string resource. They then look for a more specific string resource named after the default
 * message's entry name plus the status and error code, and some fall back to a generic network
 * message for certain exception class names. Each result is built by makeArgsFailed, so every
 * bundle carries exactly the BUNDLE_KEY_TITLE and BUNDLE_KEY_MESSAGE entries.
 */
package jp.co.telvezo.smartfield.gadget;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import jp.co.telvezo.smartfield.R;

/** メッセージボックスタグなど集合. */
public class DialogMessageHelper {

	/* **********************************************************************
	 * 定数.
	 * ********************************************************************** */
	public final static String BUNDLE_KEY_TITLE     = "title";
    /**
     * Keys under which makeArgsFailed stores the title and message strings.
     */
    public final static String BUNDLE_KEY_MESSAGE   = "message";

	// メッセージボックスのタグ
	/** エラー. */
    public final static String DLG_TAG_DOWNLOAD_ERROR           = "DLG_TAG_DOWNLOAD_ERROR";
    /**
     * Each tag's value equals its constant name, which keeps every tag distinct from the others.
     */
    public final static String DLG_TAG_EDIT_KOKUBAN_TITLE       = "DLG_TAG_EDIT_KOKUBAN_TITLE";
    public final static String DLG_TAG_EDIT_KOKUBAN_SUBTITLE    = "DLG_TAG_EDIT_KOKUBAN_SUBTITLE";
    public final static String DLG_TAG_UPDATE                   = "DLG_TAG_UPDATE";
    public final static String DLG_TAG_CONFIRM_APP_FINISH       = "DLG_TAG_CONFIRM_APP_FINISH";
    public final static String DLG_TAG_EDIT_SERVER_URL          = "DLG_TAG_EDIT_SERVER_URL";
    public final static String DLG_TAG_CONFIRM_LOGOUT           = "DLG_TAG_CONFIRM_LOGOUT";
    public final static String DLG_TAG_DEVICE_STORAGE_ALMOST_FULL   = "DLG_TAG_DEVICE_STORAGE_ALMOST_FULL";
    public final static String DLG_TAG_CACHE_DIR_STORAGE_FULL       = "DLG_TAG_CACHE_DIR_STORAGE_FULL";

    // レスポンスダイアログ
    public final static String DLG_TAG_RESPONSE                     = "DLG_TAG_RESPONSE";

    public final static String DLG_TAG_SESSION_ERROR                    = "DLG_TAG_SESSION_ERROR";
    public final static String DLG_TAG_LOGOUT_FAILED                    = "DLG_TAG_LOGOUT_FAILED";

    public final static String DLG_TAG_NOT_CONTINUE_RECORDING           = "DLG_TAG_NOT_CONTINUE_RECORDING";
    public final static String DLG_TAG_NOT_START_SETTINGS_ACTIVITY      = "DLG_TAG_NOT_START_SETTINGS_ACTIVITY";

    public final static String DLG_TAG_QR_LOGIN_FAILED                  = "DLG_TAG_QR_LOGIN_FAILED";
    public final static String DLG_TAG_GET_OPERATOR_FAILED              = "DLG_TAG_GET_OPERATOR_FAILED";

    public final static String DLG_TAG_GET_USAGE_FAILED                 = "DLG_TAG_GET_USAGE_FAILED";
    public final static String DLG_TAG_FILE_UPLOAD_FAILED               = "DLG_TAG_FILE_UPLOAD_FAILED";
    public final static String DLG_TAG_ROOM_ENTRANCE_FAILED             = "DLG_TAG_ROOM_ENTRANCE_FAILED";
    public final static String DLG_TAG_DEVICE_TOKEN_REGISTER_FAILED     = "DLG_TAG_DEVICE_TOKEN_REGISTER_FAILED";
    public final static String DLG_TAG_LOCATION_UPLOAD_FAILED           = "DLG_TAG_LOCATION_UPLOAD_FAILED";

    public final static String DLG_TAG_OMP_ENTER_FAILED                 = "DLG_TAG_OMP_ENTER_FAILED";
    public final static String DLG_TAG_RECONNECTION_FAILED              = "DLG_TAG_RECONNECTION_FAILED";
    public final static String DLG_TAG_ACCESS_FAILED                    = "DLG_TAG_ACCESS_FAILED";
    public final static String DLG_TAG_OTHER_USERS_LOGIN                = "DLG_TAG_OTHER_USERS_LOGIN";
    public final static String DLG_TAG_USER_SELECT                      = "DLG_TAG_USER_SELECT";
    /* **********************************************************************
	 * 静的メソッド.
	 * ********************************************************************** */
	/** 失敗用Bundle. */
	private static Bundle makeArgsFailed(String title, String message) {
		// Builds the two-entry bundle shared by all the factories below; nothing else is added.
		final Bundle args = new Bundle();
		args.putString(BUNDLE_KEY_TITLE, title);
		args.putString(BUNDLE_KEY_MESSAGE, message);
		return args;
	}

	/** QRログイン失敗用Bundle. */
	public static Bundle makeArgsForQRLoginFailed(Context context, int status, String code, String ex) {
		// Title and default message come from fixed resources; the message may be replaced below.
		String title = context.getString(R.string.err_qr_login_title);
		String msg = context.getString(R.string.err_qr_login_msg);

		// Builds a lookup name such as err_qr_login_msg_404_x for status 404 and code x; a null
		// code is concatenated as the text null.
		String resIdName = context.getResources().getResourceEntryName(R.string.err_qr_login_msg) + "_" + status + "_" + code;
		// getIdentifier returns 0 when no string resource has that name, which sends control to
		// the fallback below.
		int resId = context.getResources().getIdentifier(resIdName, "string", context.getPackageName());

		// A specific resource takes precedence over the exception check. ex is compared with
		// simple exception class names, and a null ex matches none of them.
		if (resId > 0) {
			msg = context.getString(resId);
		} else if (TextUtils.equals(ex, "UnknownHostException") || TextUtils.equals(ex, "NoRouteToHostException") || TextUtils.equals(ex, "SocketTimeoutException")) {
			// Any of the three connection-failure names selects the generic network message.
			msg = context.getString(R.string.err_msg_network);
		}
		return makeArgsFailed(title, msg);
	}

	/** 作業者取得失敗用Bundle. */
	public static Bundle makeArgsGetOperatorFailed(Context context, int status, String code, String ex) {
		// Same lookup and fallback as the QR login case, using the operator-fetch resources.
		String title = context.getString(R.string.err_get_operator_title);
		String msg = context.getString(R.string.err_get_operator_msg);

		String resIdName = context.getResources().getResourceEntryName(R.string.err_get_operator_msg) + "_" + status + "_" + code;
		int resId = context.getResources().getIdentifier(resIdName, "string", context.getPackageName());

		if (resId > 0) {
			msg = context.getString(resId);
		} else if (TextUtils.equals(ex, "UnknownHostException") || TextUtils.equals(ex, "NoRouteToHostException")|| TextUtils.equals(ex, "SocketTimeoutException")) {
			msg = context.getString(R.string.err_msg_network);
		}
		return makeArgsFailed(title, msg);
	}

	/** ログアウト失敗用Bundle. */
	public static Bundle makeArgsForLogoutFailed(Context context, int status, String code, String ex) {
		String title = context.getString(R.string.err_logout_title);
		String msg = context.getString(R.string.err_logout_msg);

		String resIdName = context.getResources().getResourceEntryName(R.string.err_logout_msg) + "_" + status + "_" + code;
		int resId = context.getResources().getIdentifier(resIdName, "string", context.getPackageName());

		// Only UnknownHostException falls back to the network message here; other exception names
		// keep the default logout message.
		if (resId > 0) {
			msg = context.getString(resId);
		} else if (TextUtils.equals(ex, "UnknownHostException")) {
			msg = context.getString(R.string.err_msg_network);
		}
		return makeArgsFailed(title, msg);
	}

	/** ファイルアップロード失敗用Bundle. */
	public static Bundle makeArgsForFileUpdateFailed(Context context, int status, String code, String ex) {
		String title = context.getString(R.string.err_file_upload_title);
		String msg = context.getString(R.string.err_file_upload_msg);

		String resIdName = context.getResources().getResourceEntryName(R.string.err_file_upload_msg) + "_" + status + "_" + code;
		int resId = context.getResources().getIdentifier(resIdName, "string", context.getPackageName());

		// ex is never read here, so only a matching status/code resource changes the message.
		if (resId > 0) {
			msg = context.getString(resId);
		}
		return makeArgsFailed(title, msg);
	}

	/** ストレージ使用量取得失敗用Bundle. */
	public static Bundle makeArgsForGetUsageFailed(Context context, int status, String code, String ex) {
		String title = context.getString(R.string.err_storage_get_title);
		String msg = context.getString(R.string.err_storage_get_msg);

		// The code client_error_usage_over is checked before any resource lookup and selects a
		// fixed message whatever the status.
		if (TextUtils.equals(code, "client_error_usage_over")) {
			msg = context.getString(R.string.err_storage_get_msg_local);
		} else {
			// Otherwise the usual name lookup applies, with no exception fallback.
			String resIdName = context.getResources().getResourceEntryName(R.string.err_storage_get_msg) + "_" + status + "_" + code;
			int resId = context.getResources().getIdentifier(resIdName, "string", context.getPackageName());
			if (resId > 0) {
				msg = context.getString(resId);
			}
		}
		return makeArgsFailed(title, msg);
	}

	/** 位置情報アップロード失敗用Bundle. */
	public static Bundle makeArgsForLocationUpdateFailed(Context context, int status, String code, String ex) {
		String title = context.getString(R.string.err_location_upload_title);
		String msg = context.getString(R.string.err_location_upload_msg);

		String resIdName = context.getResources().getResourceEntryName(R.string.err_location_upload_msg) + "_" + status + "_" + code;
		int resId = context.getResources().getIdentifier(resIdName, "string", context.getPackageName());

		// As in the logout case, only UnknownHostException triggers the generic network message.
		if (resId > 0) {
			msg = context.getString(resId);
		} else if (TextUtils.equals(ex, "UnknownHostException")) {
			msg = context.getString(R.string.err_msg_network);
		}
		return makeArgsFailed(title, msg);
	}

	/** デバイストークン登録失敗用Bundle. */
	public static Bundle makeArgsForDeviceTokenRegisterFailed(Context context, int status, String code, String ex) {
		String title = context.getString(R.string.err_device_token_register_title);
		String msg = context.getString(R.string.err_device_token_register_msg);

		String resIdName = context.getResources().getResourceEntryName(R.string.err_device_token_register_msg) + "_" + status + "_" + code;
		int resId = context.getResources().getIdentifier(resIdName, "string", context.getPackageName());

		// Same precedence as the location factory: specific resource first, then
		// UnknownHostException.
		if (resId > 0) {
			msg = context.getString(resId);
		} else if (TextUtils.equals(ex, "UnknownHostException")) {
			msg = context.getString(R.string.err_msg_network);
		}
		return makeArgsFailed(title, msg);
	}

	/** ルーム入室失敗用Bundle. */
	public static Bundle makeArgsForRoomEntranceFailed(Context context, int status, String code, String ex) {
		String title = context.getString(R.string.err_room_entrance_title);
		String msg = context.getString(R.string.err_room_entrance_msg);

		String resIdName = context.getResources().getResourceEntryName(R.string.err_room_entrance_msg) + "_" + status + "_" + code;
		int resId = context.getResources().getIdentifier(resIdName, "string", context.getPackageName());

		// Checks run in order: specific resource, then UnknownHostException, then
		// NullPointerException or JSONException, which select a separate message.
		if (resId > 0) {
			msg = context.getString(resId);
		} else if (TextUtils.equals(ex, "UnknownHostException")) {
			msg = context.getString(R.string.err_msg_network);
		} else if (TextUtils.equals(ex, "NullPointerException") || TextUtils.equals(ex,"JSONException")) {
			msg = context.getString(R.string.err_room_entrance_msg_null);
		}
		return makeArgsFailed(title, msg);
	}


	/** 再接続失敗用Bundle. */
	public static Bundle makeArgsForReconnectionFailed(Context context, int status, String code, String ex) {
		// status, code and ex are ignored; the bundle always holds the fixed reconnection title
		// and message.
		String title = context.getString(R.string.omp_reconnection_failed_title);
		String msg = context.getString(R.string.omp_reconnection_failed_message);
		return makeArgsFailed(title, msg);
	}

}
