/*
 * Runs a long-polling loop against a push subscription URL on a dedicated HandlerThread. The loop
 * starts in one of two ways: a bound client calls connectPushServer after onBind has supplied the
 * login date and URL, or onStartCommand finds a last-known URL through PushUtils. A non-null
 * mGetRunnable marks the loop as running, so neither path starts a second one. Each GetRunnable
 * pass sends a conditional GET and hands a 200 body to PushUtils as a flat map built by toMap. It
 * reports other non-302 statuses that carry an X-Oss-Error-Code header to the bound callback on
 * the main thread, then reposts itself. onDestroy stops the loop by removing the pending pass,
 * disconnecting the open connection and quitting the looper.
 */
package jp.co.telvezo.smartfield.net;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import jp.co.telvezo.smartfield.SmartFieldApplication;
import jp.co.telvezo.smartfield.util.LogUtils;
import jp.co.telvezo.smartfield.util.PushUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class UniquePushService extends Service {

    private static final String TAG = UniquePushService.class.getSimpleName();

    public static final String ACTION_NAME = "jp.co.telvezo.smartfield.net.UniquePushService.ACTION_BIND";

    private static final String RESPONSE_HEADER_LAST_MODIFIED = "Last-Modified";
    private static final String RESPONSE_HEADER_OSS_ERROR_CODE = "X-Oss-Error-Code";

    private static final String REQUEST_HEADER_MODIFIED_SINCE = "If-Modified-Since";
    private static final String REQUEST_HEADER_ACCEPT = "Accept";
    private static final String REQUEST_HEADER_ACCEPT_VALUE = "application/x-method-call+xml";

    private static final String DATE_FORMAT_GMT = "EEE, dd MMM yyyy HH:mm:ss 'GMT'";

    /** タイムアウト（単位：ミリ秒） */
    private static final int CONNECT_TIMEOUT_MILLIS = 5 * 1000;
    /** タイムアウト（単位：ミリ秒）ダウンロード時は無制限とする。 */
    private static final int READ_TIMEOUT_MILLIS = 0;

    private Context mContext;
    IPushServiceCallback mCallback;

    /**
     * Volatile because onDestroy nulls it on the main thread while the polling thread reads it in
     * GetRunnable's finally block to decide whether to repost.
     */
    private volatile Handler mHandler;
    private String mLoginDate;
    private String mSubscribeUrl;
    /**
     * Holds the Last-Modified value of the latest response, which is sent back as
     * If-Modified-Since on the next pass; it takes priority over mLoginDate.
     */
    private String mModifiedSince;
    /**
     * Connection of the pass in progress, kept in a field so that onDestroy can disconnect it from
     * another thread.
     */
    private HttpURLConnection mConnection;

    private GetRunnable mGetRunnable;

    private IPushService.Stub mBinder = new IPushService.Stub() {

        @Override
        public void setCallback(IPushServiceCallback callback) throws RemoteException {
            // A null argument leaves any earlier callback in place.
            if (null != callback) {
                mCallback = callback;
            }
        }

        @Override
        public void connectPushServer() throws RemoteException {
            // Nothing starts until onBind has stored both the login date and the subscribe URL;
            // once the loop is running, repeated calls do nothing.
            if (null != mLoginDate && null != mSubscribeUrl) {
                if (null == mGetRunnable) {
                    mGetRunnable = new GetRunnable();
                    mHandler.post(mGetRunnable);
                }
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        if (null != intent) {
            // Absent extras give null, which later stops connectPushServer from starting the loop.
            mLoginDate = intent.getExtras().getString("Date");
            mSubscribeUrl = intent.getExtras().getString("X-Oss-Subscribe-Url");
        }
        return mBinder;
    }

    @Override
    public void onCreate() {
        Log.d(TAG, "onCreate");
        super.onCreate();
        mContext = this;
        // All polling passes run one after another on this single background looper, so
        // GetRunnable never overlaps with itself.
        HandlerThread ht = new HandlerThread("connect");
        ht.start();
        mHandler = new Handler(ht.getLooper());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, LogUtils.getCurrentMethodName());

        // Skips setup if a loop is already running; otherwise the stored subscribe URL decides
        // between starting the loop and stopping the service.
        if (null == mGetRunnable) {
            SmartFieldApplication app = (SmartFieldApplication) getApplication();
            String SubscribeUrl = PushUtils.getLastSubscribeUrl(app);
            if (null == SubscribeUrl) {
                Log.d(TAG, "service stopself");
                stopSelf();
                return START_NOT_STICKY;
            } else {
                Log.d(TAG, "startService");
                mSubscribeUrl = SubscribeUrl;
                mGetRunnable = new GetRunnable();
                mHandler.post(mGetRunnable);
            }
        }
        // START_STICKY asks the system to recreate the service after it is killed. That reruns
        // this method and restarts polling from the stored URL, with mLoginDate left null, so the
        // first pass uses the current time.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, LogUtils.getCurrentMethodName());

        // This order matters. The pending request is removed first. The disconnect runs on its
        // own thread, since the polling thread may be blocked reading. Quitting the looper and
        // nulling mHandler last makes GetRunnable's finally block stop reposting.
        mHandler.removeCallbacks(mGetRunnable);
        mGetRunnable = null;
        final HttpURLConnection connection = mConnection;
        if (null != connection) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "mConnection.disconnect()");
                    connection.disconnect();
                }
            }).start();
        }
        mHandler.getLooper().quit();
        mHandler = null;
    }

    private class GetRunnable implements Runnable {

        @Override
        public void run() {
            try {
                URL url = new URL(mSubscribeUrl);
                mConnection = (HttpURLConnection) url.openConnection();
                mConnection.setRequestMethod("GET");
                // If-Modified-Since is chosen in this order: the previous response's
                // Last-Modified, then the login date from binding, then the current time formatted
                // in GMT.
                if (!TextUtils.isEmpty(mModifiedSince)) {
                    mConnection.setRequestProperty(REQUEST_HEADER_MODIFIED_SINCE, mModifiedSince);
                } else {
                    if (!TextUtils.isEmpty(mLoginDate)) {
                        mConnection.setRequestProperty(REQUEST_HEADER_MODIFIED_SINCE, mLoginDate);
                    } else {
                        SimpleDateFormat dateFormatGmt = new SimpleDateFormat(DATE_FORMAT_GMT, Locale.ENGLISH);
                        dateFormatGmt.setTimeZone(TimeZone.getTimeZone("GMT"));
                        mConnection.setRequestProperty(REQUEST_HEADER_MODIFIED_SINCE, dateFormatGmt.format(new Date()));
                    }
                }
                mConnection.setRequestProperty(REQUEST_HEADER_ACCEPT, REQUEST_HEADER_ACCEPT_VALUE);
                mConnection.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
                // A read timeout of zero makes HttpURLConnection wait indefinitely, so a pass can
                // block until the server answers; the disconnect in onDestroy is what unblocks it.
                mConnection.setReadTimeout(READ_TIMEOUT_MILLIS);
                mConnection.setInstanceFollowRedirects(true);
                Log.d(TAG, "Connect");
                mConnection.connect();

                final int statusCode = mConnection.getResponseCode();
                final String ossErrorCode = mConnection.getHeaderField(RESPONSE_HEADER_OSS_ERROR_CODE);
                // Overwritten on every response even when the header is absent; a null then makes
                // the next pass fall back to mLoginDate or the current time.
                mModifiedSince = mConnection.getHeaderField(RESPONSE_HEADER_LAST_MODIFIED);
                Log.d(TAG, "StatusCode = " + statusCode + ", ossErrorCode = " + ossErrorCode);
                if (statusCode == HttpURLConnection.HTTP_OK) {
                    String line;
                    StringBuilder sb = new StringBuilder();
                    BufferedReader br = new BufferedReader(new InputStreamReader(mConnection.getInputStream()));
                    try {
                        while (null != (line = br.readLine())) {
                            sb.append(line).append("\n");
                        }
                    } finally {
                        br.close();
                    }
                    String body = sb.toString();
                    try {
                        JSONObject jsonObject = new JSONObject(body);
                        PushMessageInfo pushMessageInfo = PushUtils.getPushMessageInfo(toMap(jsonObject));
                        // The raw body is logged only when the app is built debuggable.
                        boolean isDebugBuild = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == ApplicationInfo.FLAG_DEBUGGABLE;
                        if (isDebugBuild) {
                            Log.d(TAG, "[Message] body: " + sb.toString());
                        }
                        PushUtils.handleChangeState(mContext, pushMessageInfo);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if (statusCode == HttpURLConnection.HTTP_MOVED_TEMP) {
                    // no action
                } else {
                    // Other statuses are reported on the main thread, and only when a callback is
                    // set and X-Oss-Error-Code is non-empty; a non-numeric code is printed and
                    // dropped. For example, status 403 with header "12" calls onErrorResponse(403,
                    // 12).
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if (null != mCallback) {
                                if (!TextUtils.isEmpty(ossErrorCode)) {
                                    try {
                                        mCallback.onErrorResponse(statusCode, Integer.parseInt(ossErrorCode));
                                    } catch (RemoteException | NumberFormatException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    });
                }
            } catch (SocketTimeoutException e) {
                // With reads unbounded, this is mostly the five-second connect timeout; the pass
                // is then retried through the finally block.
                Log.d(TAG, "Timeout!! " + e.toString());
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (null != mConnection) {
                    mConnection.disconnect();
                }
                // Reads mHandler once into a local variable, so a concurrent onDestroy cannot null
                // it between the check and the post. The loop reposts without delay after a
                // success, a 302, an error status or an exception alike.
                Handler handler = mHandler;
                if (null != handler) {
                    handler.post(mGetRunnable);
                }
            }
        }
    }

    /**
     * Flattens BizPush.data into string pairs. BizPush may be a nested object or a string holding
     * JSON, since both are reparsed from toString. Boolean, String, Integer, Long and Double
     * values are turned into strings, null values map to null, and other types such as arrays or
     * nested objects are left out. So {"BizPush":{"data":{"a":1,"b":true}}} yields a="1" and
     * b="true". On a JSONException the pairs gathered so far are returned.
     */
    private Map<String, String> toMap(JSONObject object) {
        Map<String, String> map = new HashMap<>();

        try {
            Object obj = object.get("BizPush");
            JSONObject jsonObj = new JSONObject(obj.toString());
            obj = jsonObj.getJSONObject("data");
            jsonObj = (JSONObject) obj;
            Iterator iter = jsonObj.keys();
            while (iter.hasNext()) {
                String key = (String) iter.next();
                if (jsonObj.isNull(key)) {
                    map.put(key, null);
                    continue;
                }

                Object value = jsonObj.opt(key);
                if (value instanceof Boolean) {
                    map.put(key, String.valueOf(value));
                } else if (value instanceof String) {
                    map.put(key, ((String) value));
                } else if (value instanceof Integer) {
                    map.put(key, String.valueOf(value));
                } else if (value instanceof Long) {
                    map.put(key, String.valueOf(value));
                } else if (value instanceof Double) {
                    map.put(key, String.valueOf(value));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return map;
    }
}
