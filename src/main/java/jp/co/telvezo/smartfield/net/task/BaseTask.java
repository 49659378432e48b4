/*
 * Base class for the app's HttpURLConnection requests, each run as an AsyncTask. A subclass
 * supplies the URL, method and flag, and can add headers, a request body string and a request to
 * read the response. The base class performs the exchange and hands a ResponseInfo to an
 * ICallback. doInBackground first publishes progress so that the callback's onProgress runs on the
 * UI thread. It then sends the request, records the status and headers, and reads the body only
 * for a 200 when needsResponseData is true. onPostExecute passes the result to onResponse along
 * with the subclass's flag. The class also holds shared constants: method names, timeouts, custom
 * header names, server error codes and request flags.
 */
package jp.co.telvezo.smartfield.net.task;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpressionException;

import jp.co.telvezo.smartfield.net.RequestInfo;
import jp.co.telvezo.smartfield.net.ResponseInfo;

import org.xml.sax.SAXException;

/**
 * BaseTaskは、HTTPにて通信を行う際の基底クラスです。<br>
 * 
 */
abstract public class BaseTask extends AsyncTask<Void, Void, ResponseInfo> {
	//ログ表示用のタグ
	private static final String TAG = "BaseTask";
	/**
	 * GETメソッド名定数
	 */
	public static final String GET = "GET";
	/**
	 * POSTメソッド名定数
	 */
	public static final String POST = "POST";
	/**
	 * PUTメソッド名定数
	 */
	public static final String PUT = "PUT";

	/**
	 * HTTP接続タイムアウト時間定数
	 */
	public static final int CONNECT_TIMEOUT = 10000;
	/**
	 * データ通信待ち時間定数
	 */
	public static final int READ_TIMEOUT = 30000;

	/**
	 * Custom header names. AudioUploadTask sends OSS_API_KEY, OSS_DEVICE and OSS_SERIAL_NUMBER
	 * with each upload.
	 */
	public static final String OSS_COMPANY_CODE = "X-Oss-Company-Code";
	public static final String OSS_DEVELOPMENT = "X-Oss-Development";
	public static final String OSS_API_KEY = "X-Oss-Api-Key";
	public static final String OSS_DEVICE = "X-Oss-Device";
	public static final String OSS_SERIAL_NUMBER = "X-Oss-Serial-Number";
	public static final String OSS_QR_AUTH_CODE = "X-Oss-Authentication-Code";

	/**
	 * Server error codes are kept as strings, so code that checks them must use equals, not
	 * numeric comparison.
	 */
	public static final String OSS_ERROR_1000_API_KEY_UNUSABLE = "1000";
	public static final String OSS_ERROR_1001_API_KEY_EXPIRED = "1001";
	public static final String OSS_ERROR_3000_API_KEY_PARAMETER = "3000";
	public static final String OSS_ERROR_3001_API_KEY_REQUEST_HEADER = "3001";
	public static final String OSS_ERROR_3003_API_KEY_JSON_ERROR = "3003";
	public static final String OSS_ERROR_3004_API_KEY_METADATA_INFO = "3004";
	public static final String OSS_ERROR_3005_API_KEY_FILE_ERROR = "3005";
	public static final String OSS_ERROR_3006_API_KEY_AUTHENTICATION_CODE = "3006";
	public static final String OSS_ERROR_3007_API_KEY_DELETE_COMPANY = "3007";
	public static final String OSS_ERROR_3008_API_KEY_DELETE_USER = "3008";
	public static final String OSS_ERROR_3009_API_KEY_DEVICE_OVER = "3009";
	public static final String OSS_ERROR_3010_API_KEY_DEVICE_DISABLE = "3010";
	public static final String OSS_ERROR_4001_API_KEY_DISABLE_USER = "4001";
	public static final String OSS_ERROR_4501_API_KEY_DISABLE_LICENSE = "4501";
	public static final String OSS_ERROR_4502_API_KEY_USAGE_OVER = "4502";
	public static final String OSS_ERROR_9999_API_KEY_OTHER_ERROR = "9999";
	public static final String OSS_ERROR_CODE = "X-Oss-Error-Code";

	public static final String CLIENT_ERROR_USAGE_OVER = "client_error_usage_over";

	public static final int FAILER_TYPE_UPLOAD = 0;
	public static final int FAILER_TYPE_GET_USAGE = 1;

	/**
	 * HTTP コンテントヘッダー定数
	 */
	public final static String COOKIE = "Cookie";

	/**
	 * HTTP コンテントヘッダー定数
	 */
	public final static String SET_COOKIE = "Set-Cookie";

	public final static String DATE = "Date";

    // CLP関連ヘッダ
    public final static String OSS_OS_TYPE = "X-Oss-Os-Type";

    public final static String OSS_USER_ID = "X-Oss-User-Id";

    public final static String OSS_PASSWORD = "X-Oss-Password";

    public final static String OSS_CONNECTION_NUMBER = "X-Oss-Connection-Number";

    public final static String OSS_REGISTRATION_ID = "X-Oss-Registration-Id";

    public final static String OSS_VERSION = "X-Oss-Version";

    public final static String OSS_APP_VERSION = "X-Oss-App-Version";

    public final static String OSS_OS = "X-Oss-Os";

    /**
     * OSS_DEVICE_NAME has the same value as OSS_DEVICE, so either constant sets the same header.
     */
    public final static String OSS_DEVICE_NAME = "X-Oss-Device";

    public final static String OSS_SRC_CONNECTION_NUMBER = "X-Oss-Src-Connection-Number";

    public final static String OSS_DEST_CONNECTION_NUMBER = "X-Oss-Dest-Connection-Number";

    public final static String OSS_RESULT = "X-Oss-Result";

    public final static String OSS_RECEIPT_NUMBER = "X-Oss-Receipt-Number";

    public final static String OSS_CERTIFICATE_GET_KEY = "X-Oss-Certificate-Get-Key";

    public final static String OSS_NOTIFICATION_SOUND = "X-Oss-Notification-Sound";

    public final static String OSS_SUBSCRIBE_URL = "X-Oss-Subscribe-Url";

    public final static String OSS_BIZ_PUSH = "X-Oss-Biz-Push";

    public final static String OSS_SERVER_INFO_ACCEPT = "X-Oss-Server-Info-Accept";

    public final static String OR_PROTOCOL_VERSION = "X-Optimal-Remote-Protocol-Version";

    public final static String OR_GALAXY_CODE = "X-Optimal-Remote-Galaxy-Code";

    public final static String OR_OPERATOR_ID = "X-Optimal-Remote-Operator-Id";

    public final static String OR_OPERATOR_PASSWORD = "X-Optimal-Remote-Operator-Password";

    public final static String OR_OPERATOR_COMPUTER_OS_NAME = "X-Optimal-Remote-Operator-Computer-OS-Name";

    public final static String OR_FORCE_LOGIN = "X-Optimal-Remote-Force-Login";

    public final static String OR_ERROR_CODE = "X-Optimal-Remote-Error-Code";

    /**
     * フラグ定数
     */
    public final static int FLAG_GCM_REGISTER = 0;

    /**
     * These flags are distinct integers from 0 to 13. A subclass returns one from getFlag so the
     * shared callback can tell which request an onProgress or onResponse belongs to.
     */
    public final static int FLAG_LOGIN = 1;

    public final static int FLAG_LOGOUT = 2;

    public final static int FLAG_API_KEY = 3;

    public final static int FLAG_CONNECT_NUMBER = 4;

    public final static int FLAG_DEVICE_REGISTER = 5;

    public final static int FLAG_SUPPORT_REQUEST = 6;

    public final static int FLAG_SUPPORT_ACCEPT = 7;

    public final static int FLAG_SUPPORT_REJECT = 8;

    public final static int FLAG_CERTIFICATE_KEY = 9;

    public final static int FLAG_GET_CONNECTION_NUMBER = 10;

    public final static int FLAG_DECRYPTION = 11;

    public final static int FLAG_SERVER_INFO = 12;

    public final static int FLAG_LOCATION = 13;

    public final static String TAG_GET_OPERATOR_API = "okhttp_get_operator_api";
    public final static String TAG_LOGOUT_API = "okhttp_logout_api";
    public final static String TAG_GET_TAG_SETTING = "okhttp_get_tag_setting";
    public final static String TAG_GET_TAGS = "okhttp_get_tags";
    public final static String TAG_LOCATION_UPDATE_API = "okhttp_location_update_api";
    public final static String TAG_GET_STORAGE_API = "okhttp_get_storage_api";
    public final static String TAG_QR_LOGIN_API = "okhttp_qr_login_api";

    /**
     * Set once in the constructor, which rejects null, so onProgressUpdate and onPostExecute call
     * it without a null check.
     */
    private ICallback _callback = null;
	protected String _url = null;
	protected RequestInfo _reqInfo = null;

	/**
	 * コンストラクタ
	 * @param callback 実行結果を表すコールバックを実装する
	 * @param url 接続先URL
	 * @param reqInfo 送信データ
	 * @exception IllegalArgumentException 引数がnullの場合に発生する
	 */
	public BaseTask(final ICallback callback, final String url, final RequestInfo reqInfo) {
		// All three arguments are required. A null argument throws IllegalArgumentException before
		// any field is set.
		if(callback == null) {
			throw new IllegalArgumentException("Callback must be not null.");
		}
		if(url == null) {
			throw new IllegalArgumentException("URL must be not null.");
		}
		if(reqInfo == null) {
			throw new IllegalArgumentException("Request Info must be not null.");
		}
		_reqInfo = reqInfo;
		_url = url;
		_callback = callback;
	}

	/**
	 * doInBackground処理。（非同期処理）<br>
	 * <br>
	 * サーバーへリクエストを送信し結果を取得します。<br>
	 * 
	 * @param params 非同期処理時に使われる変数。（指定無し）<br>
	 * @return レスポンスのステータスコード、ヘッダー、必要な場合はボディーを格納した結果。<br>
	 *         IOException時はエラーコード1、その他の例外時はエラーコード2を設定します。<br>
	 */
	@Override
	protected ResponseInfo doInBackground(Void... params) {
		Log.d(TAG, "doInBackground");
		// Called before any network work, so the callback's onProgress fires on the UI thread as
		// the request starts.
		publishProgress();
		ResponseInfo responseInfo = new ResponseInfo();
		HttpURLConnection urlConn = null;
		try {
			URL url = new URL(getUrl());
			Log.d(TAG, "URL = ...");
			urlConn = (HttpURLConnection) url.openConnection();
			urlConn.setRequestMethod(getRequestMethod());
			// Redirects are not followed. A 3xx status reaches the callback as the status code,
			// and no body is read for it.
			urlConn.setInstanceFollowRedirects(false);
			urlConn.setConnectTimeout(CONNECT_TIMEOUT);
			urlConn.setReadTimeout(READ_TIMEOUT);
			// A null map, which is the default, adds no extra headers.
			Map<String, String> headers = getRequestHeaders();
			if (headers != null) {
				for (Map.Entry<String, String> entry : headers.entrySet()) {
					urlConn.setRequestProperty(entry.getKey(), entry.getValue());
				}
			}
			Log.d(TAG, "request header = ...");
			String requestParameters = getRequestParameters();
			// A non-null parameter string is written as the request body. setDoOutput must come
			// before getOutputStream, and the body has to be written before the response code is
			// requested.
			if (requestParameters != null) {
				urlConn.setDoOutput(true);
				PrintWriter pw = new PrintWriter(urlConn.getOutputStream());
				pw.print(requestParameters);
				pw.close();
			}
			// If getOutputStream has already opened the connection, this connect call has no
			// effect.
			urlConn.connect();
			responseInfo.setStatusCode(urlConn.getResponseCode());
			responseInfo.setHeaders(urlConn.getHeaderFields());
			Log.d(TAG, "response header =...");
			// レスポンスデータを解析して取得する
			if (needsResponseData() && urlConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				Map<String, String> resData = getResponseData(urlConn.getInputStream());
				Log.d(TAG, "resData = ...");
				// Each key/value pair in the parsed map becomes a body entry. The default parser
				// produces the single key "body".
				for (Map.Entry<String, String> entry : resData.entrySet()) {
					responseInfo.setBody(entry.getKey(), entry.getValue());
				}
			}
		} catch(IOException ex) {
			ex.printStackTrace();
			responseInfo.setErrorCode(1);
		} catch(Exception ex) {
			ex.printStackTrace();
			responseInfo.setErrorCode(2);
		} finally {
			if (urlConn != null) {
				// Runs on success and on both failure paths, so the connection is always released.
				urlConn.disconnect();
			}
		}
		return responseInfo;
	}
	/**
	 * publishProgress処理。（非同期処理）<br>
	 * <br>
	 * doInBackgroundメソッド実行中にここが呼び出され、コールバックのonProgress()をコールします。<br>
	 * 
	 */
	@Override
	protected void onProgressUpdate(Void... values) {
		Log.d(TAG, "onProgressUpdate");
		// getFlag tells the callback which request is reporting progress.
		_callback.onProgress(getFlag());
	}
	/**
	 * 非同期処理。<br>
	 * <br>
	 * サーバ通信結果をコールバックとして渡します。
	 * @param resultInfo サーバーとの通信結果
	 */
	@Override
	protected void onPostExecute(final ResponseInfo resultInfo) {
		Log.d(TAG, "onPostExecute");
		_callback.onResponse(getFlag(), resultInfo);
	}

	/**
	 * URLを取得する。
	 * 
	 * @return URL
	 */
	protected abstract String getUrl();

	/**
	 * Methodを取得する。
	 * 
	 * @return Method GET,POST,PUT etc
	 */
	protected abstract String getRequestMethod();

	/**
	 * Headerを取得する。
	 * 
	 * @return Header形式にしたMap
	 */
	protected Map<String, String> getRequestHeaders() {
		return null;
	}

	/**
	 * Parameterを取得する。
	 * 
	 * @return Parameter
	 */
	protected String getRequestParameters() {
		// Null means no request body is written and output is never enabled on the connection.
		return null;
	}
	/**
	 * レスポンスデータを解析して返すかどうか。
	 * 
	 * @return 解析の要否 <code>true</code> - 要 <br>
	 *       <code>false</code> - 否
	 */
	protected boolean needsResponseData() {
		// By default only the status and headers are captured.
		return false;
	}
	/**
	 * レスポンスデータを解析して取得する。<br>
	 * 
	 * @param inputStream 解析対象となるレスポンスデータ
	 * @return 解析済みデータ。<br>
	 *  <code>（キー，値)</code>:<br>
	 *   <code>（body，ボディーデータ）</code><br>
	 *
	 * @exception IOException 回復不可能エラー。
	 * @exception SAXException 回復不可能エラー。
	 * @exception ParserConfigurationException 回復不可能エラー。
	 * @exception XPathExpressionException 回復不可能エラー。
	 */

	protected Map<String, String> getResponseData(InputStream inputStream) throws IOException, SAXException, ParserConfigurationException, XPathExpressionException {
		Map<String, String> result = new HashMap<String, String>();
        // The reader uses the platform default charset. readLine drops line terminators and the
        // lines are joined without them, so "a\nb" becomes "ab".
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        String str = new String();
        while (true){
            String data = reader.readLine();
            if (data == null)break;
            str += data;
        }
        reader.close();
        // The whole response text is returned under the single key "body", which doInBackground
        // copies into the ResponseInfo.
        result.put("body", str);
		return result;
	}
	/**
	 * フラッグ定数を返す。<br>
	 * 
	 * @return 定数の値。
	 */
	protected abstract int getFlag();

	/**
	 *
	 * コールバックインターフェース<br>
	 * <br>
	 * 実行結果を返すコールバックです。<br>
	 * 各メソッドにはイベントと同じタイミングに呼び出されます。<br>
	 * 
	 */
	public static interface ICallback {
        /**
         * リクエスト処理中に呼び出される
         * @param flag リクエスト時に指定したフラグ
         */
        public void onProgress(int flag);

		/**
		 * レスポンス受信後に呼び出される
		 * @param flag リクエスト時に指定したフラグ
		 * @param resultInfo レスポンスで受け取った内容
		 */
		public void onResponse(int flag, ResponseInfo resultInfo);
	}

}
