/*
 * Runs an Android service that uploads pending cache entries one at a time and is driven by bound
 * clients through an AIDL stub. Client calls end in uploadNewTask, which, under _interfaceLock,
 * reads the cache through DatabaseAdapter and starts a worker thread for the first entry's type.
 * The worker reports back through mIUploadCallback. On success, that callback clears isUploading
 * and chains the next upload. On failure, it forwards the error on the main thread and clears the
 * flag without starting another upload. The remote listener in _uploadStatusCallback receives
 * counts, start, success and failure events while it is set.
 */
package jp.co.telvezo.smartfield.net;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.List;

import jp.co.telvezo.smartfield.ICacheUploadService;
import jp.co.telvezo.smartfield.ICacheUploadServiceCallback;
import jp.co.telvezo.smartfield.gadget.DatabaseAdapter;
import jp.co.telvezo.smartfield.net.task.AudioUploadTask;
import jp.co.telvezo.smartfield.net.task.CacheUploadTask;
import jp.co.telvezo.smartfield.net.task.ImageUploadTask;
import jp.co.telvezo.smartfield.net.task.VideoUploadTask;
import jp.co.telvezo.smartfield.util.CacheFileUtils;

/**
 * キャッシュされたファイルを1件ずつアップロードするサービス
 */
public class CacheUploadService extends Service {
    /**
     * Also used as the notification channel id and name in onStartCommand.
     */
    public static final String TAG = CacheUploadService.class.getSimpleName();
    /**
     * Id under which the foreground notification is posted.
     */
    public static final int NOTIFICATION_ID = 222;
    /**
     * Monitor held around isUploading and around reads and calls of _uploadStatusCallback. It is
     * reentrant, so onUploadSuccess can call uploadNewTask while still holding it.
     */
    public final Object _interfaceLock = new Object();
    /**
     * True from the moment a task thread is started until its success or failure callback resets
     * it, which keeps at most one upload running.
     */
    private boolean isUploading = false;
    /**
     * Remote listener for status events. While it is null, every event is logged at most and then
     * dropped.
     */
    ICacheUploadServiceCallback _uploadStatusCallback = null;

    /**
     * Every bind gets the same stub, so all bound clients share one upload state and one callback
     * slot.
     */
    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "onBind");
        return _cacheUploadServiceStub;
    }

    /**
     * AIDLインターフェースの実装
     */
    protected final ICacheUploadService.Stub _cacheUploadServiceStub = new ICacheUploadService.Stub() {

        // Starts an upload if none is running and the cache is not empty. Otherwise it does
        // nothing.
        public void startUpload() throws RemoteException {
            Log.d(TAG, "startUpload");
            uploadNewTask();
        }

        // Each notify method reports the pending count for its own kind before trying to start an
        // upload, so the listener sees the count even when an upload is already running.
        public void notifyImageUpdating() throws RemoteException {
            Log.d(TAG, "notifyImageUpdating");
            invokeOnCurrentStatus(CacheFileUtils.TYPE_IMAGE);
            uploadNewTask();
        }

        @Override
        public void notifyVideoUpdating() {
            Log.d(TAG, "notifyVideoUpdating");
            invokeOnCurrentStatus(CacheFileUtils.TYPE_VIDEO);
            uploadNewTask();
        }

        @Override
        public void notifyAudioUpdating() {
            Log.d(TAG, "notifyAudioUpdating");
            invokeOnCurrentStatus(CacheFileUtils.TYPE_AUDIO);
            uploadNewTask();
        }

        // Only detaches the listener. A running task keeps going, and its later events are
        // dropped.
        public void shutdownUploading() throws RemoteException {
            Log.d(TAG, "shutdownUploading");
            _uploadStatusCallback = null;
        }

        // Replaces any earlier listener, since the last caller wins. Passing null detaches it.
        public void setUploadCallback(ICacheUploadServiceCallback callback) throws RemoteException {
            synchronized (_interfaceLock) {
                _uploadStatusCallback = callback;
            }
        }
    };

    /**
     * Main-looper handler that moves failure handling off the task thread.
     */
    private Handler mPostHandler;
    @Override
    public void onCreate() {
        super.onCreate();
        // Created in onCreate, which runs before any bind, so the handler exists before a task can
        // report a failure.
        mPostHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand");
        // From Android O on, a started service must go foreground. It gets a default-importance
        // channel and a notification built without content.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel chan = new NotificationChannel(TAG, TAG, NotificationManager.IMPORTANCE_DEFAULT);
            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(chan);
            Notification.Builder builder = new Notification.Builder(this, TAG);
            Notification notification = builder.build();
            startForeground(NOTIFICATION_ID, notification);
        }
        // If the process is killed, the system does not recreate the service on its own.
        return START_NOT_STICKY;
    }

    /**
     * アップロード中でなければ、キャッシュの先頭1件をアップロードするタスクを開始する
     */
    private void uploadNewTask() {
        synchronized (_interfaceLock) {
            // While a task is running, the call returns at once. The next entry is picked up when
            // onUploadSuccess chains another call.
            if(isUploading == true) {
                return;
            }

            // TYPE_ALL lists every kind. Only the first entry is uploaded, so the order from
            // getAllCache decides the upload order.
            List<DatabaseAdapter.CacheItem> arrayList = new DatabaseAdapter(getApplicationContext()).getAllCache(DatabaseAdapter.TYPE_ALL);
            // With an empty cache, nothing starts and isUploading stays false.
            if (arrayList.size() == 0) {
                return;
            }

            // Set before the thread starts and while the lock is held, so a concurrent call
            // already sees the upload as in progress.
            isUploading = true;
            DatabaseAdapter.CacheItem item = arrayList.get(0);
            // The list is reread on every call, so which entry goes next depends on what the cache
            // holds at that moment.
            switch (item.getType()) {
                case DatabaseAdapter.TYPE_IMAGE:
                    ImageUploadTask imageUploadTask = new ImageUploadTask(getApplicationContext(), item, mIUploadCallback);
                    new Thread(imageUploadTask).start();
                    break;
                case DatabaseAdapter.TYPE_VIDEO:
                    VideoUploadTask videoUploadTask = new VideoUploadTask(getApplicationContext(), item, mIUploadCallback);
                    new Thread(videoUploadTask).start();
                    break;
                case DatabaseAdapter.TYPE_AUDIO:
                    AudioUploadTask audioUploadTask = new AudioUploadTask(getApplicationContext(), item, mIUploadCallback);
                    new Thread(audioUploadTask).start();
                    break;
            }
        }

    }

    /**
     * 指定種別の保留中キャッシュ件数をコールバックへ通知する
     * (0: 画像, 1: 動画, 2: 音声)
     */
    void invokeOnCurrentStatus(int kind) {
        // Runs the database count while holding the lock. A RemoteException from the listener, for
        // example when its process has died, is printed and swallowed.
        Log.d(TAG, "invokeOnCurrentStatus");
        synchronized (_interfaceLock) {
            try {
                if (_uploadStatusCallback != null) {
                    _uploadStatusCallback.onCurrentStatus(kind, countCacheFiles(kind));
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Maps a CacheFileUtils kind to the matching DatabaseAdapter type and counts those rows. For
     * example, TYPE_VIDEO with three video rows gives 3, and an unknown kind gives 0 without any
     * query.
     */
    private long countCacheFiles(int type) {

        long count = 0;
        DatabaseAdapter adapter = new DatabaseAdapter(getApplicationContext());

        if (type == CacheFileUtils.TYPE_IMAGE) {
            count = adapter.getAllCache(DatabaseAdapter.TYPE_IMAGE).size();
        } else if (type == CacheFileUtils.TYPE_VIDEO) {
            count = adapter.getAllCache(DatabaseAdapter.TYPE_VIDEO).size();
        } else if (type == CacheFileUtils.TYPE_AUDIO) {
            count = adapter.getAllCache(DatabaseAdapter.TYPE_AUDIO).size();
        } else {
            count = 0;
        }

        Log.d(TAG, count + " " + type + " files is remaining in the database.");
        return count;
    }

    /**
     * Called by the task threads, not by the main thread, which is why every step takes
     * _interfaceLock.
     */
    CacheUploadTask.IUploadCallback mIUploadCallback = new CacheUploadTask.IUploadCallback() {
        @Override
        public void onUploadStart(int uploadType, int cacheCount) {
            Log.d(TAG, "onUploadStart");
            synchronized (_interfaceLock) {
                try {
                    if (_uploadStatusCallback != null) {
                        _uploadStatusCallback.onStartToUpload(uploadType, cacheCount);
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onUploadSuccess(int uploadType, int cacheCount) {
            Log.d(TAG, "onUploadSuccess");
            synchronized (_interfaceLock) {
                try {
                    if (_uploadStatusCallback != null) {
                        _uploadStatusCallback.onSucceededToUpload(uploadType, cacheCount);
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                // The flag must be cleared before uploadNewTask is called. Otherwise its guard
                // would return at once and the chain of uploads would stop.
                isUploading = false;
                uploadNewTask();
            }
        }

        @Override
        public void onUploadFailure(int uploadType, int cacheCount, int statusCode, String errorCode, int apiType, Exception e) {
            // Failure handling is posted to the main looper instead of running on the task thread.
            mPostHandler.post(new Runnable() {
                @Override
                public void run() {
                    synchronized (_interfaceLock) {
                        try {
                            if (_uploadStatusCallback != null) {
                                // Sends the simple class name of the exception, or an empty string
                                // when no exception was given.
                                _uploadStatusCallback.onFileUploadFailure(uploadType, cacheCount, e != null ? e.getClass().getSimpleName() : "");
                            }
                        } catch (RemoteException e1) {
                            e1.printStackTrace();
                        }
                            // アップロード失敗を通知するブロードキャスト送出
                            Intent broadcastIntent = new Intent(CacheUploadTask.NOTIFICATION_CACHE_UPLOAD_RESPONSE);
                            broadcastIntent.putExtra(CacheUploadTask.KEY_STATUS_CODE, statusCode);
                            broadcastIntent.putExtra(CacheUploadTask.KEY_OSS_ERROR_CODE, errorCode);
                            broadcastIntent.putExtra(CacheUploadTask.KEY_API_TYPE, apiType);
                            broadcastIntent.putExtra(CacheUploadTask.KEY_EXCEPTION_NAME, e != null ? e.getClass().getSimpleName() : "");
                            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(broadcastIntent);
                        // Cleared here, but no further upload is started. The next one waits for
                        // another startUpload or notify call.
                        isUploading = false;
                    }
                }
            });
            // セッションエラーの場合は、アップロード状況コールバックを解除する
            if (CacheFileUtils.isSessionError(errorCode)) {
                // Posted after the failure runnable on the same handler, so it runs second. The
                // listener therefore still receives this failure before it is detached.
                mPostHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            _cacheUploadServiceStub.shutdownUploading();
                        } catch (RemoteException e1) {
                            Log.e(TAG, "upload service shutdown error", e1);
                        }
                    }
                });
            } else if (CacheFileUtils.isStorageError(errorCode)) {

            } else if (CacheFileUtils.isDisabledStatus(errorCode)) {

            }
        }
    };
}
