/*
 * Application-wide store for state that activities share: the camera manager and selected camera,
 * recording and picture flags, last and recording locations with their GPS status strings, the
 * connection and activation states, and push request info. It detects foreground and background by
 * counting started activities and notifies registered listeners when that count moves between zero
 * and nonzero. It binds a location update service: a callback registered before the connection
 * exists is kept and passed to the service once it connects. It also starts and binds a push
 * service, which receives the current callback and a connect request when it connects. A broadcast
 * receiver forwards "airplane mode turned off" to a single callback.
 */
package jp.co.telvezo.smartfield;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import jp.co.telvezo.android.permission.PermissionUtil;
import jp.co.telvezo.graphics.externalcamera.ExternalCameraUtils;
import jp.co.telvezo.smartfield.gadget.AudioRecorder;
import jp.co.telvezo.smartfield.net.CacheUploadServiceClient;
import jp.co.telvezo.smartfield.net.IPushService;
import jp.co.telvezo.smartfield.net.IPushServiceCallback;
import jp.co.telvezo.smartfield.net.LocationUpdateService;
import jp.co.telvezo.smartfield.net.RequestInfo;
import jp.co.telvezo.smartfield.net.UniquePushService;
import jp.co.telvezo.smartfield.ocam.CameraCaptureSessionManager;
import jp.co.telvezo.smartfield.util.CacheFileUtils;
import jp.co.telvezo.smartfield.util.LogUtils;
import jp.co.telvezo.smartfield.util.PreferenceHelper;
import jp.co.telvezo.smartfield.util.ToastUtils;

public class SmartFieldApplication extends Application {
    private static final String TAG = "SmartFieldApplication";

    // state
    public static final int STATE_NONE = 0;
    public static final int STATE_NORMAL = 1;
    public static final int STATE_CONNECT = 2;
    public static final int STATE_SUPPORT = 3;
    public static final int STATE_INCOMING = 4;

    // activation
    public static final int ACT_FORGROUND = 0;
    public static final int ACT_BACKGROUND = 1;
    public static final int ACT_KILLED = 2;

    // record
    public static final int RECORD_TYPE_AUDIO = 1;
    public static final int RECORD_TYPE_VIDEO = 2;

    // GPS status
    public static final String LOCATION_SERVICE_ENABLED = "1";
    public static final String LOCATION_SERVICE_DISABLED = "0";
    /**
     * The three GPS status values are strings, not ints, and "2" is distinct from disabled.
     */
    public static final String LOCATION_SERVICE_NOT_EQUIPPED = "2";

    private static final String PREFERENCE_KEY_USE_BT_HEADSET = "use_bluetooth_headset";
    private static final String PREFERENCE_KEY_RECOGNIZER_SETTING = "recognizer_setting";
    public static final String PREFERENCE_KEY_SENDER_ID = "Sender_Id";

    public static final String INITIAL_PROVIDER_NAME = "provider";

    public interface AppStateChangeListener {
        void onStateChangedForeground(SmartFieldApplication app);
        void onStateChangedBackground(SmartFieldApplication app);
    }

    /**
     * Listeners are notified in insertion order, and add skips duplicates. The list is iterated
     * with a for-each during lifecycle callbacks, so a listener must not add or remove listeners
     * from inside its callback.
     */
    private List<AppStateChangeListener> mAppStateChangeListeners = new ArrayList<>();

    private CameraCaptureSessionManager _cameraManager = null;
    /**
     * An empty string means no camera is selected, and getCurrentCamera returns -1 for it.
     */
    private String                      _currentCameraUuid = "";

    private int _wipeVisibility = View.INVISIBLE;

    private CacheUploadServiceClient _cacheUploadServiceClient = null;
    private AudioRecorder            _audioRecorder = null;
    private Location                 _lastLocation = null;
    private Location                 _recordLocation = null;
    /**
     * Starts at "0", the same value as LOCATION_SERVICE_DISABLED.
     */
    private String                   mGpsStatus = "0";
    private String                   mRecordGpsStatus = "0";
    private boolean                  mMaxRemainingSizeRecording = false;

    private RequestInfo _reqInfo = null;

    private SharedPreferences               _preference = null;
    private SharedPreferences.Editor        _editor = null;
    /**
     * Holds only what writePreferenceSenderId stored in this process. It is not read back from
     * preferences here, so it is null until that call.
     */
    private String                          _senderId = null;

    // connection state
    private int _state = STATE_NONE;
    // app activation state
    private int _act = ACT_KILLED;
    private boolean _taskRecord = false;
    private boolean _client = false;
    private boolean _limitTargetFeature = false;

    private boolean _uniquePush = false;

    private IPushService mPushService = null;
    private IPushServiceCallback mPushServiceCallback = null;
    /**
     * Set from bindService's result. It is not cleared on disconnect, so stopPushService still
     * unbinds after the service drops.
     */
    boolean isPushServiceBound = false;
    private String _pushType = null;

    private boolean mUsbDeviceAttached = false;
    private boolean mCameraOpened = false;
    private boolean mRemoteSupportConnected = false;
    private boolean mTakingPicture = false;

    /** Service process */
    ILocationUpdateService mILocationService;
    /**
     * Holds a callback registered while mILocationService was null. onServiceConnected hands it to
     * the service.
     */
    ILocationUpdateServiceCallback mILocationUpdateServiceCallback;
    /**
     * True from the moment bindService succeeds, even before onServiceConnected runs.
     */
    boolean mBoundLocationService = false;

    /**
     * ILocationUpdateService ServiceConnection
     */
    private ServiceConnection mLocationConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            Log.d(TAG, LogUtils.getCurrentMethodName());
            // asInterface returns the local object when the service runs in this process, and a
            // Proxy otherwise.
            mILocationService = ILocationUpdateService.Stub.asInterface(service);
            try {
                // Registers the callback stored by registerLocationUpdateServiceCallback before
                // the connection existed.
                mILocationService.registerCallback(mILocationUpdateServiceCallback);
            } catch (RemoteException e) {
                Log.e(TAG, e.toString());
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            Log.d(TAG, LogUtils.getCurrentMethodName());
            mILocationService = null;
            // The stored callback is dropped as well, so a later reconnection has no callback to
            // register until a new one is stored.
            mILocationUpdateServiceCallback = null;
        }
    };

    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // When the push service connects, mPushServiceCallback is installed before
            // connectPushServer is requested. If setCallback throws RemoteException, the connect
            // request is skipped.
            mPushService = IPushService.Stub.asInterface(service);
            try {
                mPushService.setCallback(mPushServiceCallback);
                mPushService.connectPushServer();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the interface is cleared. isPushServiceBound stays true, so stopPushService
            // still unbinds.
            mPushService = null;
        }
    };

    private NTBroadcastReceiver _receiver = null;

    @Override
    public void onCreate() {
        Log.d(TAG, "onCreate");
        super.onCreate();
        PreferenceHelper.createInstance(this);
        _preference = PreferenceManager.getDefaultSharedPreferences(this);
        // The recorder and the request info are created once per process. setRequestInfo changes
        // _reqInfo in place, so references from getRequestInfo stay current.
        _audioRecorder = new AudioRecorder(this);
        _reqInfo = new RequestInfo();

        // These callbacks drive _act and the AppStateChangeListener notifications.
        registerActivityLifecycleCallbacks(new SmartFieldActivityLifecycleCallbacks());
    }

    private class SmartFieldActivityLifecycleCallbacks implements ActivityLifecycleCallbacks {
        /**
         * Counts activities between onStart and onStop. Example: A starts (0 to 1, foreground
         * event), B starts (2), A stops (1), B stops (0, background event).
         */
        private int activityRunningCount = 0;

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            Log.d(TAG, LogUtils.getCurrentMethodName() + ": " + activity);
        }
        @Override
        public void onActivityStarted(Activity activity) {
            Log.d("LifeCycle", LogUtils.getCurrentMethodName() + ": " + activity);
            // Only the first started activity triggers the foreground event. Later starts just
            // raise the count.
            if (activityRunningCount == 0) {
                Log.d(TAG, "**Foreground**");
                _act = ACT_FORGROUND;
                for (AppStateChangeListener listener : mAppStateChangeListeners) {
                    listener.onStateChangedForeground(SmartFieldApplication.this);
                }
            }
            activityRunningCount++;
        }
        @Override
        public void onActivityResumed(Activity activity) {
            Log.d(TAG, LogUtils.getCurrentMethodName() + ": " + activity);
        }
        @Override
        public void onActivityPaused(Activity activity) {
            Log.d(TAG, LogUtils.getCurrentMethodName() + ": " + activity);
        }
        @Override
        public void onActivityStopped(Activity activity) {
            Log.d(TAG, LogUtils.getCurrentMethodName() + ": " + activity);
            activityRunningCount--;

            // Fires when the last started activity stops, which includes a configuration change
            // that stops and restarts the only activity.
            if (activityRunningCount == 0) {
                Log.d(TAG, "**Background**");
                _act = ACT_BACKGROUND;
                for (AppStateChangeListener listener : mAppStateChangeListeners) {
                    listener.onStateChangedBackground(SmartFieldApplication.this);
                }
            }
        }
        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            Log.d(TAG, LogUtils.getCurrentMethodName() + ": " + activity);
        }
        @Override
        public void onActivityDestroyed(Activity activity) {
            Log.d(TAG, LogUtils.getCurrentMethodName() + ": " + activity);
            // Judged by the started count, not by how many activities are alive. Any activity
            // destroyed while none is started sets ACT_KILLED and stops the upload client.
            boolean exit = activityRunningCount == 0;

            if (exit) {
                _act = ACT_KILLED;
                _cacheUploadServiceClient.stopService();
            }
        }
    }

    /**
     * Only checks that RECORD_AUDIO is granted, and starts nothing: false without the permission,
     * true with it.
     */
    public boolean startRecognizer() {
        if (!PermissionUtil.check(this, Manifest.permission.RECORD_AUDIO)) {
            return false;
        }

        return true;
    }

    public CameraCaptureSessionManager getCameraManager() {
        return _cameraManager;
    }

    public String getCurrentCameraUuid() {
        return _currentCameraUuid;
    }

    /**
     * Maps the current camera to an index: back 0, front 1, external 3, and -1 if no camera is
     * set, there is no manager, or nothing matches. The checks run in that order, so a uuid equal
     * to the first back camera is reported as 0 even if it also matches a later check. The value 2
     * is never returned.
     */
    public int getCurrentCamera() {
        int retCamera = -1;

        if (_currentCameraUuid.isEmpty() || _cameraManager == null) {
            Log.w(TAG, LogUtils.getCurrentMethodName() + ": there is no current camera.");
        } else if (_currentCameraUuid.equals(_cameraManager.findFirstBackCameraUuid())) {
            retCamera = 0;
        } else if (_currentCameraUuid.equals(_cameraManager.findFirstFrontCameraUuid())) {
            retCamera = 1;
        } else if (_currentCameraUuid.equals(_cameraManager.findFirstExternalCameraUuid())) {
            retCamera = 3;
        }

        return retCamera;
    }

    public void setCameraManager(CameraCaptureSessionManager manager) {
        _cameraManager = manager;
    }

    public void setCurrentCameraUuid(String uuid) {
        _currentCameraUuid = uuid;
    }

    public void setCameraOpened(boolean opened) {
        mCameraOpened = opened;
    }

    public void setRemoteSupportConnected(boolean connected) {
        mRemoteSupportConnected = connected;
    }

    public boolean getCameraOpened() {
        return mCameraOpened;
    }

    public boolean isRemoteSupportConnected() {
        return mRemoteSupportConnected;
    }

    public void setUsbDeviceAttached(boolean attached) {
        mUsbDeviceAttached = attached;
    }

    public boolean getUsbDeviceAttached() {
        return mUsbDeviceAttached;
    }

    public void showUsbDeviceAttachedMessage() {
        ToastUtils.makeText(this, getResources().getString(R.string.external_camera_attached), Toast.LENGTH_SHORT);
    }

    public void showUsbDeviceDettachedMessage() {
        ToastUtils.makeText(this, getResources().getString(R.string.external_camera_dettached), Toast.LENGTH_SHORT);
    }

    public int getWipeVisibility() {
        return _wipeVisibility;
    }

    public void setWipeVisibility(int visibility) {
        _wipeVisibility = visibility;
    }

    /**
     * The client is created lazily on the first access and kept afterwards.
     */
    public CacheUploadServiceClient getCacheUploadServiceClient() {
        getInstanceCacheUploadServiceClient();
        return _cacheUploadServiceClient;
    }

    public void getInstanceCacheUploadServiceClient() {
        if (_cacheUploadServiceClient == null) {
            _cacheUploadServiceClient = CacheUploadServiceClient.getInstance(this);
        }
    }

    public void setLastLocation(Location location) {
        _lastLocation = location;
    }

    public Location getLastLocation() {
        return _lastLocation;
    }

    public void setRecordLocation(Location location) {
        Log.d(TAG, LogUtils.getCurrentMethodName());
        _recordLocation = location;
    }
    public Location getRecordLocation() {
        Log.d(TAG, LogUtils.getCurrentMethodName());
        return _recordLocation;
    }

    public void setGpsStatus(String value) {
        Log.d(TAG, LogUtils.getCurrentMethodName() + "value = " + value);
        mGpsStatus = value;
    }

    public String getGpsStatus() {
        Log.d(TAG, LogUtils.getCurrentMethodName());
        return mGpsStatus;
    }

    public void setRecordGpsStatus(String value) {
        Log.d(TAG, LogUtils.getCurrentMethodName() + "value = " + value);
        mRecordGpsStatus = value;
    }

    public String getRecordGpsStatus() {
        Log.d(TAG, LogUtils.getCurrentMethodName());
        return mRecordGpsStatus;
    }

    public void setMaxRemainingSizeRecording(boolean value) {
        Log.d(TAG, LogUtils.getCurrentMethodName());
        mMaxRemainingSizeRecording = value;
    }
    public boolean getMaxRemainingSizeRecording() {
        Log.d(TAG, LogUtils.getCurrentMethodName());
        return mMaxRemainingSizeRecording;
    }

    /**
     * Records into a new cache file. A false result from start and any exception both end in a
     * single onFailedToStart call. A null listener means failures are only logged.
     */
    public void startAudioRecording(AudioRecorder.IRecorderEventListener eventListener) {
        try {
            boolean prepared = _audioRecorder.prepare(CacheFileUtils.makeCacheFile(this, 2).getAbsolutePath())
                    .setEventListener(eventListener)
                    .start();
            if (!prepared) {
                if (eventListener != null) {
                    eventListener.onFailedToStart();
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to start record Audio:" + e.getLocalizedMessage());
            e.printStackTrace();
            if (eventListener != null) {
                eventListener.onFailedToStart();
            }
        }
    }

    public boolean isRecordingAudio() {
        return _audioRecorder.isRecording();
    }

    public void stopAudioRecording() {
        // Stops only when recording, so calling this while idle does nothing.
        if (_audioRecorder.isRecording()) {
            _audioRecorder.stop();
        }
    }

    public boolean isRecordingVideo() {
        // Reports false when no camera manager is set.
        if (_cameraManager != null) {
            return _cameraManager.isRecording();
        } else {
            return false;
        }
    }

    public void setTakingPicture(boolean taking) {
        mTakingPicture = taking;
    }

    public boolean isTakingPicture() {
        return mTakingPicture;
    }

    /**
     * The bound flag is set when bindService succeeds, so unbinding works before the connection
     * completes.
     */
    public void bindLocationService() {
        Log.d(TAG, LogUtils.getCurrentMethodName());
        // Binds only when not already bound and the location system service exists. Otherwise
        // mBoundLocationService stays false and unbindLocationService does nothing.
        if (!mBoundLocationService) {
            if (getSystemService(Context.LOCATION_SERVICE) != null) {
                mBoundLocationService = bindService(new Intent(getApplicationContext(), LocationUpdateService.class), mLocationConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    public void unbindLocationService() {
        Log.d(TAG, LogUtils.getCurrentMethodName());
        if (mBoundLocationService) {
            // Clears the interface and the pending callback here, because onServiceDisconnected is
            // not called for an intentional unbind.
            unbindService(mLocationConnection);
            mILocationService = null;
            mILocationUpdateServiceCallback = null;
            mBoundLocationService = false;
        }
    }

    /**
     * Before the connection, the callback is stored, and a later call replaces an earlier one.
     * After the connection, it is registered directly with the service and not stored.
     */
    public void registerLocationUpdateServiceCallback(ILocationUpdateServiceCallback callback) {
        if (mILocationService == null) {
            mILocationUpdateServiceCallback = callback;
        } else {
            try {
                mILocationService.registerCallback(callback);
            } catch (RemoteException e) {
                Log.e(TAG, e.toString());
            }
        }
    }

    public void unregisterLocationUpdateServiceCallback(ILocationUpdateServiceCallback callback) {
        if (mILocationService == null) {
            // Before the connection, the argument is ignored and whatever callback was pending is
            // cleared.
            mILocationUpdateServiceCallback = null;
        } else {
            try {
                mILocationService.unregisterCallback(callback);
            } catch (RemoteException e) {
                Log.e(TAG, e.toString());
            }
        }
    }

    public void requestLocationUpdate() {
        Log.d(TAG, LogUtils.getCurrentMethodName());
        // Does nothing when the service is not connected. The caller gets no signal that the
        // request was skipped.
        if (mILocationService != null) {
            try {
                mILocationService.requestLocationUpdate();
            } catch (RemoteException e) {
                Log.e(TAG, e.toString());
            }
        }
    }

    public void requestSendLocation(boolean bFroceSend) {
        Log.d(TAG, LogUtils.getCurrentMethodName());
        // Same as requestLocationUpdate: skipped silently while not connected, and a
        // RemoteException is only logged.
        if (mILocationService != null) {
            try {
                mILocationService.requestSendLocation(bFroceSend);
            } catch (RemoteException e) {
                Log.e(TAG, e.toString());
            }
        }
    }

    /**
     * Returns the flag boxed as a Boolean.
     */
    public Boolean isLocationServiceBound() {
        return mBoundLocationService;
    }

    public void addAppStateChangeListener(AppStateChangeListener listener) {
        // Null and duplicate listeners are ignored.
        if (listener != null && !mAppStateChangeListeners.contains(listener)) {
            mAppStateChangeListeners.add(listener);
        }
    }

    public void removeAppStateChangeListener(AppStateChangeListener listener) {
        if (listener != null && mAppStateChangeListeners.contains(listener)) {
            mAppStateChangeListeners.remove(listener);
        }
    }

    public boolean getUniquePush() { return _uniquePush; }

    public void setUniquePush(boolean unique) { _uniquePush = unique; }

    public RequestInfo getRequestInfo() { return _reqInfo; }
    public void setRequestInfo(RequestInfo info) {
        // null empties the existing RequestInfo. Otherwise the argument's contents are copied into
        // it, so the object held here is never replaced.
        if (info == null) {
            _reqInfo.clear();
        } else {
            _reqInfo.overwrite(info);
        }
    }

    public String getPushType() { return _pushType; }
    public void setPushType(final String type) { _pushType = type; }

    public int getChangeState() {
        return _state;
    }

    public void setChangeState(final int state) {
        _state = state;
    }

    public int getActivationState(){
        return _act;
    }

    public void writePreferenceSenderId(final String senderId) {
        // apply() saves asynchronously, while _senderId changes at once, so getSenderId reflects
        // the new value before it reaches disk.
        _editor = _preference.edit();
        _editor.putString(PREFERENCE_KEY_SENDER_ID, senderId);
        _editor.apply();
        _senderId = senderId;
    }

    public String getSenderId(){
        return _senderId;
    }

    public void startPushService(String baseDate, String baseUrl) {
        // Both values are required. If either is null, no service is started or bound.
        if (baseDate == null || baseUrl == null) {
            return;
        }

        // Starting the service as well as binding it keeps it running after an unbind, until
        // stopPushService calls stopService.
        startService(new Intent(SmartFieldApplication.this, UniquePushService.class));
        // Binds by action, limited to this app's package, and passes the date and URL as extras to
        // the service.
        final Intent intent = new Intent("jp.co.telvezo.smartfield.net.UniquePushService.ACTION_BIND")
            .setPackage(getPackageName())
            .putExtra("Date", baseDate)
            .putExtra("X-Oss-Subscribe-Url", baseUrl);
        isPushServiceBound = bindService(intent, mServiceConnection, BIND_AUTO_CREATE);
    }

    /**
     * stopPushService
     */
    public void stopPushService() {
        // Unbinding happens only after a successful bind. stopService is called in every case.
        if (isPushServiceBound) {
            unbindService(mServiceConnection);
            // The unique-push flag is reset only on the unbind path.
            setUniquePush(false);
            isPushServiceBound = false;
        }
        stopService(new Intent(SmartFieldApplication.this, UniquePushService.class));
    }

    /**
     * Stores the callback for the next connection and, if already connected, also installs it on
     * the service now.
     */
    public void setPushServiceCallback(IPushServiceCallback callback) {
        mPushServiceCallback = callback;
        if ( mPushService != null ) {
            try {
                mPushService.setCallback(mPushServiceCallback);
            } catch(RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Static nested class, so it holds no reference to the application. It forwards to at most one
     * callback.
     */
    public static class NTBroadcastReceiver extends BroadcastReceiver {

        private ICallback _callback = null;

        public void setCallback(final ICallback callback) {
            _callback = callback;
        }

        public void resetCallback() {
            _callback = null;
        }

        /*
         * (non-Javadoc)
         *
         * @see android.content.BroadcastReceiver#onReceive(android.content.
         * Context, android.content.Intent)
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            Log.d(TAG, "onReceive intent.getAction:" + intent.getAction());

            final String action = intent.getAction();
            switch (action) {
                case Intent.ACTION_AIRPLANE_MODE_CHANGED:
                    {
                        // The "state" extra is true when airplane mode turns on. Only false fires
                        // the callback, and a missing extra defaults to false, so it also counts
                        // as "off".
                        final boolean flg = intent.getBooleanExtra("state", false);
                        Log.d(TAG, "Intent.ACTION_AIRPLANE_MODE_CHANGED state:" + flg);
                        if (!flg) {
                            if (_callback != null) {
                                _callback.onAirplaneModeOff();
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
        }

        public interface ICallback {

            void onAirplaneModeOff();
        }
    }

    /**
     * Reuses the existing receiver if there is one and replaces its callback before registering it
     * for airplane-mode changes.
     */
    public void registBroadcastReceiver(NTBroadcastReceiver.ICallback cb) {
        if (_receiver == null) {
            _receiver = new NTBroadcastReceiver();
        }
        _receiver.setCallback(cb);

        final IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_AIRPLANE_MODE_CHANGED);
        registerReceiver(_receiver, filter);
    }

    public void unregistBroadcastReceiver() {
        if (_receiver != null) {
            // The callback is cleared before unregistering. With no receiver, the method only sets
            // the field to null.
            _receiver.resetCallback();
            unregisterReceiver(_receiver);
        }
        _receiver = null;
    }

    public int getDisplayOrientation() {
        WindowManager wm = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        // Takes the window manager from the application context and leaves the orientation
        // calculation to ExternalCameraUtils.
        return ExternalCameraUtils.getDisplayOrientation(wm);
    }

    public boolean isFcmEnable() {
        // Returns true unconditionally.
        return true;
    }
}
