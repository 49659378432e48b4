/*
 * Keeps the application's last known location current and, when sending is switched on, posts it
 * to the server on a repeating timer, reporting each outcome to bound clients. onCreate wires the
 * parts together. It registers a provider-change receiver and starts a background HandlerThread
 * whose looper receives location fixes. It also builds a Handler whose runnable sends the location
 * every minute after a five-second first delay. Fixes are stored in the application object, and
 * each send reads them from there. Bound clients start or stop sending through the binder stub,
 * and every send result, success or failure, goes out to registered callbacks through
 * callbackResponse.
 */
package jp.co.telvezo.smartfield.net;

import android.Manifest;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.List;

import jp.co.telvezo.smartfield.ILocationUpdateService;
import jp.co.telvezo.smartfield.ILocationUpdateServiceCallback;
import jp.co.telvezo.smartfield.R;
import jp.co.telvezo.smartfield.SmartFieldApplication;
import jp.co.telvezo.smartfield.gadget.DatabaseAdapter;
import jp.co.telvezo.smartfield.util.LogUtils;
import jp.co.telvezo.smartfield.util.PreferenceHelper;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationUpdateService extends Service {
    private static final String TAG = "LocationUpdateService";

    private static final String JSON_KEY_ON_OFF = "onOff";
    private static final String JSON_KEY_WORKING_STATUS = "workingStatus";

    /**
     * With a zero minimum time and a five-metre minimum distance, a new fix is delivered as soon
     * as the device has moved at least five metres.
     */
    private static final long LOCATION_UPDATE_MIN_TIME = 0L;
    private static final long LOCATION_UPDATE_MIN_DISTANCE = 5L;

    /**
     * 60000 ms is the period of the repeating send; the 5000 ms below is the delay before the
     * first send after sending is switched on.
     */
    private static final long REQUEST_LOCATION_UPDATE_MIN_TIME = 60000L;
    private static final long REQUEST_LOCATION_DELAY_TIME = 5000L;

    private SmartFieldApplication mApp;

    private LocationManager mLocationManager;
    /**
     * Created only when a LocationManager exists; startLocationUpdate registers fixes on its
     * looper, so location callbacks run off the thread that created the service.
     */
    private HandlerThread mHandlerThread;

    /**
     * Every path that starts the send chain clears this handler first, so at most one
     * self-reposting runnable is queued at a time.
     */
    private Handler mRequestHandler;
    private Runnable mRequestRunnable;


    //
    // [Callback] 位置情報を更新
    //
    private LocationListener mLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(final Location location) {
            // Null fixes are ignored, so the application keeps its previous location until a real
            // one arrives; the stored value is what the next send reads.
            Log.d(TAG, LogUtils.getCurrentMethodName() + "(location: " + location + ")");
            if(location != null) {
                mApp.setLastLocation(location);
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
            Log.d(TAG, LogUtils.getCurrentMethodName());
        }

        @Override
        public void onProviderDisabled(String provider) {
            Log.d(TAG, LogUtils.getCurrentMethodName() + ": " + provider + " is disabled");
        }
    };


    //
    // [Callback] 位置情報サービスの設定状態を取得
    //
    private final BroadcastReceiver mLocationServiceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The receiver runs for any provider change; isEnabledGPS counts location as on when
            // either the GPS or the network provider is enabled.
            if(TextUtils.equals(intent.getAction(), LocationManager.PROVIDERS_CHANGED_ACTION)) {
                if(isEnabledGPS()) {
                    Log.d(TAG, LogUtils.getCurrentMethodName() + " : 位置情報サービスがONになった");

                    startLocationUpdate();

                    if(PreferenceHelper.getSendLocationInfo()) {
                        // Restarting with the short delay means a send follows five seconds after
                        // location comes back, and clearing first stops a second chain from
                        // starting beside the existing one.
                        mRequestHandler.removeCallbacksAndMessages(null);
                        mRequestHandler.postDelayed(mRequestRunnable, REQUEST_LOCATION_DELAY_TIME);
                    }
                } else {
                    Log.d(TAG, LogUtils.getCurrentMethodName() + " : 位置情報サービスがOFFになった");

                    // 位置情報サービス停止
                    mLocationManager.removeUpdates(mLocationListener);
                    // Once the stored location is cleared, later sends skip the network call and
                    // report 200 with empty codes until a new fix arrives.
                    mApp.setLastLocation(null);
                    mApp.setRecordLocation(null);

                    mApp.setGpsStatus("0");
                    mApp.setRecordGpsStatus("0");
                }
            }
        }
    };

    //
    // [Callback] 位置情報の返答を送信
    //
    private RemoteCallbackList<ILocationUpdateServiceCallback> mCallbacks = new RemoteCallbackList<>();

    //
    // [IBinder Interface] 位置情報の返答を受け取る
    //
    private ILocationUpdateService.Stub mStub = new ILocationUpdateService.Stub() {
        @Override
        public void registerCallback(ILocationUpdateServiceCallback callback) throws RemoteException {
            // Null callbacks are ignored; RemoteCallbackList also drops an entry on its own when
            // the client's process dies.
            if(callback != null) {
                mCallbacks.register(callback);
            }
        }

        @Override
        public void unregisterCallback(ILocationUpdateServiceCallback callback) throws RemoteException {
            if(callback != null) {
                mCallbacks.unregister(callback);
            }
        }

        @Override
        public void requestLocationUpdate() {
            Log.d(TAG, LogUtils.getCurrentMethodName());
            if(isEnabledGPS()) {
                // 緯度・経度の更新
                startLocationUpdate();
            }
        }

        @Override
        public void requestSendLocation(boolean onOff) throws RemoteException {
            Log.d(TAG, LogUtils.getCurrentMethodName() + ": onOff = " + onOff);
            // When switched off, the chain is cancelled and one last request is made, so clients
            // receive a final result with onOff false.
            if(onOff) {
                // 1分間隔で位置情報送信
                mRequestHandler.removeCallbacksAndMessages(null);
                mRequestHandler.postDelayed(mRequestRunnable, REQUEST_LOCATION_DELAY_TIME);
            } else {
                // 1分間隔で位置情報送信を停止
                mRequestHandler.removeCallbacksAndMessages(null);
                // サービス停止時に通知
                requestUpdateLocationApi(false);
            }
        }
    };


    @Override
    public void onCreate() {
        Log.d(TAG, LogUtils.getCurrentMethodName());
        super.onCreate();

        // The cast needs the manifest's application class to be SmartFieldApplication, or it
        // throws ClassCastException here.
        mApp = (SmartFieldApplication) getApplicationContext();

        // サービスを取得
        mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Without a LocationManager, neither the receiver nor the HandlerThread is set up;
        // onDestroy tests the same condition before undoing them.
        if(mLocationManager == null) {
            // 位置情報サービスが使用できない場合
            mApp.setGpsStatus("2");
            mApp.setRecordGpsStatus("2");
        } else {
            // 位置情報サービスの設定状態のCallbackを設定
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
            mApp.registerReceiver(mLocationServiceReceiver, intentFilter);

            mHandlerThread = new HandlerThread(TAG);
            mHandlerThread.start();
            if(isEnabledGPS()) {
                startLocationUpdate();
            }
        }

        // Handler() binds to the looper of the thread running onCreate, which for a service is the
        // main thread, so sends are started from there.
        mRequestHandler = new Handler();
        mRequestRunnable = new Runnable(){
            @Override
            public void run() {
                Log.d(TAG, "mRequestRunnable: " + LogUtils.getCurrentMethodName());
                // 緯度・経度の更新
                requestUpdateLocationApi(true);

                // The runnable reposts itself, so after the first run a send happens every 60 s
                // until removeCallbacksAndMessages clears the handler.
                mRequestHandler.postDelayed(mRequestRunnable, REQUEST_LOCATION_UPDATE_MIN_TIME);
            }
        };

        // バックグランド送信中(オン)の場合、設定を復元
        if(PreferenceHelper.getSendLocationInfo()) {
            // 1分間隔で位置情報送信
            mRequestHandler.postDelayed(mRequestRunnable, REQUEST_LOCATION_DELAY_TIME);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every client gets the same stub, so they all share one callback list and one send chain.
        return mStub;
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, LogUtils.getCurrentMethodName());

        if(mLocationManager != null) {
            // Location updates are removed before the HandlerThread quits, so no fixes are routed
            // to a looper that has stopped.
            mLocationManager.removeUpdates(mLocationListener);
        }

        if(mHandlerThread != null) {
            mHandlerThread.quit();
            mHandlerThread = null;
        }

        // Pending sends are dropped so the runnable cannot fire after the service is gone.
        mRequestHandler.removeCallbacksAndMessages(null);
        mRequestHandler = null;

        // 位置情報サービスの設定状態のCallbackを解除
        if(mLocationManager != null) {
            mApp.unregisterReceiver(mLocationServiceReceiver);
        }

        super.onDestroy();
    }


    //
    // 位置情報サービスの呼び出し
    //
    private void startLocationUpdate() {
        Log.d(TAG, LogUtils.getCurrentMethodName());

        // パーミッションをチェック
        if(ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Without fine location permission this returns silently, no provider is registered
            // and the GPS status is left as it was.
            return;
        }

        // getAllProviders lists every known provider, enabled or not, and each is registered with
        // the same listener, so a fix from any of them overwrites the stored location.
        List<String> providers = mLocationManager.getAllProviders();
        Log.d(TAG, LogUtils.getCurrentMethodName() + ": providers = " + providers);
        for(String str : providers) {
            mLocationManager.requestLocationUpdates(str,
                LOCATION_UPDATE_MIN_TIME, LOCATION_UPDATE_MIN_DISTANCE, mLocationListener, mHandlerThread.getLooper());
        }
        // Status "1" is set only after the permission check passes and every provider has been
        // registered.
        mApp.setGpsStatus("1");
    }

    //
    // 位置情報の更新・送信
    //
    private void requestUpdateLocationApi(boolean onOff) {
        Log.d(TAG, LogUtils.getCurrentMethodName());

        // With no stored fix nothing goes over the network; clients still receive status 200 with
        // an empty error code and message, the same values a successful send reports.
        if(mApp.getLastLocation() == null) {
            // 送信位置情報が存在しない場合は送信しない
            callbackResponse(onOff, HttpURLConnection.HTTP_OK, "", "");
            return;
        }

        HashMap<String, String> headers = new HashMap<>();
        // OkHttpManager skips headers with empty values, so an empty API key means the header is
        // not sent at all.
        headers.put("X-Oss-Api-Key", PreferenceHelper.getApiKey());

        // リクエスト送信
        JSONObject body = createBody(mApp.getLastLocation(), onOff);

        // The POST is asynchronous and its result arrives on an OkHttp thread in LocationCallback;
        // the tag lets OkHttpManager.cancelWithTag cancel these sends.
        OkHttpManager.Builder.newInstance()
        .setUrl(PreferenceHelper.getSmartFieldServerUrl() + getString(R.string.api_upload_location))
        .setHeaders(headers)
        .setParams(body)
        .setTag("okhttp_location_update_api")
        .setCallback(new LocationCallback(onOff, mApp.getLastLocation(), null))
        .build().postEnqueue();
    }

    //
    // HTTPリクエストに送るBodyデータを生成
    //
    private JSONObject createBody(Location location, boolean onOff) {
        JSONObject body = new JSONObject();

        try {
            // A null location gives 0 for both coordinates; a JSONException is only logged, so the
            // body can be returned with fields missing.
            body.put("latitude", location != null ? location.getLatitude() : 0);
            body.put("longitude", location != null ? location.getLongitude() : 0);
        } catch(JSONException e) {
            Log.e(TAG, e.toString());
        }

        return body;
    }


    /**
     * Turns OkHttp results into callbackResponse calls, carrying the onOff value captured when the
     * request was made.
     */
    private class LocationCallback implements Callback {
        private final boolean mOnOff;
        private final Location mLocation;
        private final List<DatabaseAdapter.LocationItem> mList;

        LocationCallback(final boolean onOff, final Location location, final List<DatabaseAdapter.LocationItem> list) {
            mOnOff = onOff;
            mLocation = location;
            mList = list;
        }

        @Override
        public void onFailure(Call call, IOException e) {
            Log.d(TAG, LogUtils.getCurrentMethodName());
            // A network failure reports status 0, an empty error code and the exception's simple
            // class name as the message, for example "SocketTimeoutException".
            callbackResponse(mOnOff, 0, "", e.getClass().getSimpleName());
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            Log.d(TAG, LogUtils.getCurrentMethodName() + ": statusCode = " + response.code());
            try {
            if(response.isSuccessful()) {
                // レスポンスが正常に取得できた場合
                callbackResponse(mOnOff, response.code(), "", "");
            } else {
                int statusCode = response.code();
                // For a non-2xx status the server's error code header is passed through, or an
                // empty string if the header is absent.
                String errorCode = response.header("X-Oss-Error-Code", "");

                callbackResponse(mOnOff, statusCode, errorCode, "");
            }
            } finally {
                // The response is closed in every branch so its connection is released back to
                // OkHttp.
                response.close();
            }
        }
    }

    //
    // 位置情報サービスの設定状態を取得
    //
    private boolean isEnabledGPS() {
        // Returns true if either provider is on; for example GPS off and network on still gives
        // true.
        boolean gpsEnabled = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        if (gpsEnabled) {
            return true;
        }
        boolean networkEnabled = mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        if (networkEnabled) {
            return true;
        }
        return false;
    }

    //
    // 位置情報を返答
    //
    private synchronized void callbackResponse(final boolean onOff, final int statusCode, final String errorCode, final String errorMsg) {
        // synchronized because results arrive from OkHttp threads and binder threads, while
        // RemoteCallbackList allows only one broadcast at a time; finishBroadcast must follow
        // every beginBroadcast.
        int count = mCallbacks.beginBroadcast();
        for(int i = 0; i < count; i++) {
            try {
                mCallbacks.getBroadcastItem(i).onResponse(onOff, statusCode, errorCode, errorMsg);
            } catch(RemoteException e) {
                Log.e(TAG, e.toString());
            }
        }
        mCallbacks.finishBroadcast();
    }
}
