/*
 * Uploads one cached media file, recorded in the local database, to the server after first
 * checking that the server reports enough free storage. run checks that the file exists, reads its
 * record and sends the storage request; the reply arrives in mGetStorageCallback, which calls
 * uploadCache only when the available byte count is larger than the file size. uploadCache builds
 * the POST from the subclass hooks getHeaders and getRequestBody, runs it synchronously and, on
 * success, deletes both the file and its record. Each outcome is reported through IUploadCallback
 * together with the number of records of this task's type still stored.
 */
package jp.co.telvezo.smartfield.net.task;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;

import jp.co.telvezo.smartfield.R;
import jp.co.telvezo.smartfield.gadget.DatabaseAdapter;
import jp.co.telvezo.smartfield.net.OkHttpManager;
import jp.co.telvezo.smartfield.util.CacheFileUtils;
import jp.co.telvezo.smartfield.util.LogUtils;
import jp.co.telvezo.smartfield.util.PreferenceHelper;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * キャッシュデータを送信するタスクの基底クラス.
 */
public abstract class CacheUploadTask implements Runnable {

    /**
     * Result codes of the upload step. They are used only inside uploadCache; the callbacks get
     * the API type (BaseTask.FAILER_TYPE_*) instead.
     */
    public static final int SUCCEEDED = 0;
    public static final int RESPONSE_ERROR = 1;
    public static final int NETWORK_ERROR = 2;
    public static final int SESSION_ERROR = 3;

    public static final String KEY_API_TYPE = "KEY_API_TYPE";
    public static final String KEY_EXCEPTION_NAME = "KEY_EXCEPTION_NAME";
    public static final String KEY_OSS_ERROR_CODE = "KEY_OSS_ERROR_CODE";
    public static final String KEY_STATUS_CODE = "KEY_UPLOAD_RESULT_CODE";
    /**
     * JSON field read from the storage response; its value is compared with the file size before
     * any upload starts.
     */
    public static final String KEY_AVAILABLE_SIZE = "bytesAvailable";
    public static final String NOTIFICATION_CACHE_UPLOAD_RESPONSE = "NOTIFICATION_CACHE_UPLOAD_RESPONSE";
    private static final String TAG = CacheUploadTask.class.getSimpleName();
    /**
     * The record's cache name serves both as the file path on disk and as the database key for
     * lookups and deletion.
     */
    private final String _fullFilePath;
    private Context _context;
    private Handler _handler;

    private IUploadCallback _callback = null;
    /**
     * Set under _lockForCurrentCall just before the upload executes, and cleared in the finally
     * block once the request ends.
     */
    private Call _currentCall = null;
    private final Object _lockForCurrentCall = new Object();

    /**
     * type is always getType(), and remainingCount is countCacheFiles() at the moment of the call;
     * in onUploadFailure, apiType tells whether the storage check or the upload failed.
     */
    public interface IUploadCallback {
        void onUploadStart(int type, int remainingCount);
        void onUploadSuccess(int type, int remainingCount);
        void onUploadFailure(int type, int remainingCount, int httpStatus, String ossErrorCode, int apiType, Exception exception);
    }

    /**
     * コンストラクタ.
     *
     * @param context コンテキスト
     * @param item    キャッシュデータ
     * @param callback 送信実行後のコールバック
     */
    public CacheUploadTask(Context context, DatabaseAdapter.CacheItem item, IUploadCallback callback) {
        super();

        // The callback is required because every result path calls it without a null check; item
        // must also be non-null, since its cache name is read here.
        if (callback == null) {
            throw new IllegalArgumentException("Callback must be not null.");
        }

        _context = context;
        _fullFilePath = item.getCacheName();
        _callback = callback;

        Log.d(TAG, "CacheUploadTask. fullFilePath = " + _fullFilePath);
    }

    /**
     * APIのURLを取得する.
     *
     * @return APIのURL
     */
    protected String getApiUrl() {
        // The result is a path, which uploadCache appends to the server URL from PreferenceHelper;
        // subclasses may override it to post elsewhere.
        return _context.getString(R.string.api_file_upload);
    }

    public String getFilePath() {
        return _fullFilePath;
    }

    @Override
    public void run() {

        // ファイルの存在確認
        File file = new File(_fullFilePath);
        // A missing file counts as done: its record is deleted and success is reported with the
        // reduced count, so no request is sent.
        if (!file.exists()) {
            Log.e(TAG, _fullFilePath + " is not exists. Remove the record of the file.");
            deleteRecord(_fullFilePath);
            _callback.onUploadSuccess(getType(), (int) countCacheFiles());
            return;
        }

        //DBからデータの取得
        DatabaseAdapter.CacheItem item = getRecord(_fullFilePath);

        //GetStorageのGET
        requestGetUsageApi(item);

    }

    private void uploadCache(File file) {

        // Fired before the request is built, so the count still includes this file.
        _callback.onUploadStart(getType(), (int) countCacheFiles());

        String url = PreferenceHelper.getSmartFieldServerUrl() + getApiUrl();
        Log.d(TAG, LogUtils.getCurrentMethodName()+  ": url  = " + url);

        // DBからデータの取得
        DatabaseAdapter.CacheItem record = getRecord(getFilePath());

        // リクエストヘッダーを取得.
        Headers header = getHeaders(record);
        // リクエストボディを取得.
        RequestBody body = getRequestBody();
        // リクエストオブジェクトを作成.
        Request request = new Request.Builder()
                .headers(header)
                .url(url)
                .post(body)
                .build();

        // A timeout of 0 means OkHttp applies no read or write timeout, so a slow transfer of a
        // large file is not aborted by a timer.
        OkHttpClient writeClient = new OkHttpClient.Builder()
                .writeTimeout(0, TimeUnit.MILLISECONDS)
                .readTimeout(0, TimeUnit.MILLISECONDS)
                .build();

        Response response = null;
        // Starts as RESPONSE_ERROR, so a non-2xx reply or an IOException that is not reclassified
        // below ends as a failure.
        int uploadResult = RESPONSE_ERROR;
        String ossErrorCode = "";
        Exception originalEx = null;
        int responseCode = 0;

        try {
            Log.d(TAG, "Uploading " + file.getAbsolutePath());
            Call call;
            synchronized (_lockForCurrentCall) {
                call = _currentCall = writeClient.newCall(request);
            }

            // execute() is synchronous and blocks this thread until the response headers arrive or
            // the call fails.
            response = call.execute();
            responseCode = response.code();

            if (response.isSuccessful()) {
                Log.d(TAG, LogUtils.getCurrentMethodName() + " File upload success");
                uploadResult = SUCCEEDED;
            } else {
                Log.d(TAG, LogUtils.getCurrentMethodName() + " File upload failure");
                // The default "" keeps ossErrorCode non-null for the switch and for the failure
                // callback.
                ossErrorCode = response.header("X-Oss-Error-Code", "");

                String ossCode = "";
                if (!TextUtils.isEmpty(ossErrorCode)) {
                    // Only codes "1000" and "1001" become SESSION_ERROR. For example, a non-2xx
                    // reply carrying "1001" gives SESSION_ERROR, while one with no header stays
                    // RESPONSE_ERROR.
                    switch (ossErrorCode) {
                        case "1000":
                            ossCode = "invalid_parameter";
                            break;
                        case "1001":
                            ossCode = "authorization_required";
                            break;
                        default:
                            // Undefined
                            break;
                    }
                }

                if (ossCode.equals("invalid_parameter") || ossCode.equals("authorization_required")) {
                    uploadResult = SESSION_ERROR;
                }
            }

        } catch (UnknownHostException ex) {
            // ネットワークに繋がなかった場合
            ex.printStackTrace();
            uploadResult = NETWORK_ERROR;
            originalEx = ex;

        } catch (IOException ex) {
            ex.printStackTrace();
            originalEx = ex;

        } finally {
            // Closing the response releases its connection; being in finally, this also runs when
            // an exception was thrown.
            if (response != null) {
                response.close();
            }
            _currentCall = null;
        }

        Log.d(TAG, "uploadResult = " + uploadResult);
        // On success, the file and record are removed before counting, so the reported count
        // excludes this file; on failure, both are kept.
        if (uploadResult == SUCCEEDED) {
            if(file.exists()) {
                file.delete();
            }
            deleteRecord(_fullFilePath);
            _callback.onUploadSuccess(getType(), (int) countCacheFiles());
        } else {
            // Here the fifth argument is FAILER_TYPE_UPLOAD. The storage-check failures pass
            // FAILER_TYPE_GET_USAGE in that position instead.
            _callback.onUploadFailure(getType(), (int) countCacheFiles(), responseCode, ossErrorCode, BaseTask.FAILER_TYPE_UPLOAD, originalEx);
        }
    }

    /**
     * A new DatabaseAdapter is opened on each call; for a type other than image, video or audio,
     * the count stays 0.
     */
    private long countCacheFiles() {
        DatabaseAdapter adapter = new DatabaseAdapter(_context);
        long count =0;
        if(getType() == CacheFileUtils.TYPE_IMAGE) {
            count= adapter.getAllCache(DatabaseAdapter.TYPE_IMAGE).size();
        }else if(getType() == CacheFileUtils.TYPE_VIDEO) {
            count =  adapter.getAllCache(DatabaseAdapter.TYPE_VIDEO).size();
        }else if(getType() == CacheFileUtils.TYPE_AUDIO) {
            count = adapter.getAllCache(DatabaseAdapter.TYPE_AUDIO).size();
        }
        Log.d(TAG, count + " " + getType() + " files is remaining in the database.");
        return count;
    }

    private DatabaseAdapter.CacheItem getRecord(String fullFilePath) {
        DatabaseAdapter adapter = new DatabaseAdapter(_context);
        DatabaseAdapter.CacheItem item = adapter.getCache(fullFilePath);
        return item;
    }

    private void deleteRecord(String fullFilePath) {
        Log.d(TAG, "deleteRecord");
        DatabaseAdapter adapter = new DatabaseAdapter(_context);
        adapter.deleteCache(fullFilePath);
    }

    private void requestGetUsageApi(DatabaseAdapter.CacheItem item) {

        Log.d(TAG, LogUtils.getCurrentMethodName());

        HashMap<String, String> headers = new HashMap<>();
        headers.put("X-Oss-Api-Key", PreferenceHelper.getApiKey(item.getCompanyCode()));

        OkHttpManager.Builder.newInstance()
                .setUrl(PreferenceHelper.getSmartFieldServerUrl() + _context.getString(R.string.api_get_usage))
                .setHeaders(headers)
                .setTag("okhttp_get_storage_api")
                .setCallback(mGetStorageCallback)
                .build()
                .getEnqueue();
    }

    /**
     * Receives the storage-check reply; when enough space is reported, the upload itself starts
     * from inside this callback.
     */
    private Callback mGetStorageCallback = new Callback() {
        @Override
        public void onFailure(Call call, IOException e) {
            // A transport failure has no HTTP status, so 0 and an empty code are passed.
            _callback.onUploadFailure(getType(), (int) countCacheFiles(),0,"", BaseTask.FAILER_TYPE_GET_USAGE,e);
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            String errorCode = "";
            if (response.isSuccessful()) {
                try {
                    String resbody = response.body().string();
                    JSONObject jobj = new JSONObject(resbody);
                    // A missing or non-numeric bytesAvailable throws JSONException and is reported
                    // below with an empty code. An IOException while reading the body is reported
                    // with the exception.
                    long bytesAvailable = jobj.getLong(KEY_AVAILABLE_SIZE);

                    File file = new File(_fullFilePath);
                    long fileSize = getFileSize(file);

                    // The comparison is strict: with 4096 bytes available, a 4096-byte file fails
                    // with "client_error_usage_over", while a 4097-byte allowance lets it upload.
                    if (bytesAvailable > fileSize) {
                        //API:Upload Cache 実行
                        uploadCache(file);
                    } else {
                        errorCode = "client_error_usage_over";
                        _callback.onUploadFailure(getType(), (int) countCacheFiles(),0, errorCode, BaseTask.FAILER_TYPE_GET_USAGE,null);
                    }


                } catch (JSONException e) {
                    _callback.onUploadFailure(getType(), (int) countCacheFiles(), 0,errorCode, BaseTask.FAILER_TYPE_GET_USAGE,null);
                } catch (IOException e) {
                    _callback.onUploadFailure(getType(), (int) countCacheFiles(), 0,errorCode, BaseTask.FAILER_TYPE_GET_USAGE,e);
                }

            } else {
                // The status and X-Oss-Error-Code of a non-2xx reply are passed on, and the
                // response is closed because its body is never read.
                int responseCode = response.code();
                errorCode = response.header("X-Oss-Error-Code", "");
                response.close();

                _callback.onUploadFailure(getType(), (int) countCacheFiles(), responseCode, errorCode, BaseTask.FAILER_TYPE_GET_USAGE,null);
            }
        }
    };

    /**
     * File.length() returns 0 when the file does not exist.
     */
    private long getFileSize(File file) {
        Log.d(TAG, LogUtils.getCurrentMethodName());
        return file.length();
    }

    /**
     * 種別を取得する.
     *
     * @return 種別
     */
    protected abstract int getType();
    /**
     * リクエストヘッダーを取得する.
     *
     * @param item キャッシュデータ
     *
     * @return HTTPリクエストヘッダー
     */
    protected abstract Headers getHeaders(DatabaseAdapter.CacheItem item);

    /**
     * リクエストボディを取得する.
     *
     * @return HTTPリクエストボディ
     */
    protected abstract RequestBody getRequestBody();

    /**
     * MIMEタイプを取得する.
     *
     * @param filePath ファイルのフルパス
     *
     * @return MIMEタイプ
     */
    protected abstract String getMimeType(String filePath);
}
