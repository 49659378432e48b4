/*
 * Keeps one process-wide client that starts CacheUploadService through ServiceClient and forwards
 * calls to its ICacheUploadService proxy. The ServiceClient callbacks set the proxy when the
 * connection comes up and clear it, together with the ServiceClient, when it drops. Each
 * forwarding method returns false without waiting when no proxy is held yet, after asking for the
 * service again, and also returns false on RemoteException. A false result means the caller has to
 * try again later.
 */
package jp.co.telvezo.smartfield.net;

import android.content.Context;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import jp.co.telvezo.smartfield.ICacheUploadService;
import jp.co.telvezo.smartfield.ICacheUploadServiceCallback;
import jp.co.telvezo.smartfield.util.LogUtils;
import jp.co.telvezo.utils.ServiceClient;

/**
 * CacheUploadServiceを呼ぶためのクライアントクラス
 */
public class CacheUploadServiceClient {
	private static final String TAG = CacheUploadServiceClient.class.getSimpleName();
	/**
	 * Created lazily by getInstance.
	 */
	private static CacheUploadServiceClient _instance;
	
	private final Context _context;
	/**
	 * Both callbacks take _lockForCacheUploadService, the same lock the forwarding methods hold.
	 */
	private final ServiceClient.ICallback _serviceCallback = new ServiceClient.ICallback() {
		@Override
		public void onServiceConnected(IBinder service) {
			Log.d(TAG, "onServiceConnected");
			synchronized (_lockForCacheUploadService) {
				// Gives the local stub when the service runs in this process, and a binder proxy
				// otherwise.
				_cacheUploadService = ICacheUploadService.Stub.asInterface(service);
			}
		}
		@Override
		public void onServiceDisconnected() {
			Log.d(TAG, "onServiceDisconnected");
			synchronized (_lockForCacheUploadService) {
				_cacheUploadService = null;
                // Dropping the ServiceClient makes the next obtainServiceClient build a new one
                // instead of reusing the old one.
                _serviceClient = null;
			}
		}
	};
	/**
	 * Null until connected and again after a disconnect.
	 */
	private ICacheUploadService _cacheUploadService = null;
	private final Object _lockForCacheUploadService = new Object();
    private ServiceClient _serviceClient = null;
	
	/**
	 * Keeps the application context, so the singleton holds no reference to an Activity.
	 */
	private CacheUploadServiceClient(Context context) {
		if (context == null) {
			throw new IllegalArgumentException("context must be not null.");
		}
		_context = context.getApplicationContext();
        // The connection is only requested here. Calls made right after getInstance may still find
        // the proxy null and return false.
        obtainServiceClient();
	}
	
	/**
	 * CacheUploadServiceClientインスタンスを取得する
	 * @param context Context
	 * @return CacheUploadServiceClientクラスの唯一のインスタンス
	 */
	public static CacheUploadServiceClient getInstance(Context context) {
		if (_instance == null) {
			_instance = new CacheUploadServiceClient(context);
		}
		return _instance;
	}

    /**
     * Builds and starts a ServiceClient when none exists. An existing one is started again only
     * when it reports itself as disconnected, and otherwise left as it is.
     */
    private void obtainServiceClient() {
        Log.d(TAG, LogUtils.getCurrentMethodName());
        if(_serviceClient == null){
            _serviceClient = new ServiceClient(_context, CacheUploadService.class, _serviceCallback);
            _serviceClient.startService();
        } else {
            if(_serviceClient.isServiceDisconnected()) {
                _serviceClient.startService();
            }
        }
    }

	public void stopService() {
        if (_serviceClient != null) {
            _serviceClient.stopService();
        }
	}

	/**
	 * For example, the first call before onServiceConnected logs an error, requests the service
	 * and returns false. A later call, once connected, returns true.
	 */
	public boolean startUpload() {
		Log.d(TAG, "startUpload");
		synchronized (_lockForCacheUploadService) {
			if (_cacheUploadService == null) {
				Log.e(TAG, "_cacheUploadService is null.");
				obtainServiceClient();
				return false;
			}
			try {
				_cacheUploadService.startUpload();
			} catch (RemoteException e) {
				e.printStackTrace();
				return false;
			}
		}
		return true;
	}

	public boolean notifyImageUpdating() {
		Log.d(TAG, "notifyImageUpdating");
		synchronized (_lockForCacheUploadService) {
			if (_cacheUploadService == null) {
				Log.e(TAG, "_cacheUploadService is null.");
				obtainServiceClient();
				return false;
			}
			try {
				_cacheUploadService.notifyImageUpdating();
			} catch (RemoteException e) {
				e.printStackTrace();
				return false;
			}
		}
		return true;
	}

	public boolean notifyVideoUpdating() {
		Log.d(TAG, "notifyVideoUpdating");
		synchronized (_lockForCacheUploadService) {
			if (_cacheUploadService == null) {
				Log.e(TAG, "_cacheUploadService is null.");
				obtainServiceClient();
				return false;
			}
			try {
				_cacheUploadService.notifyVideoUpdating();
			} catch (RemoteException e) {
				e.printStackTrace();
				return false;
			}
		}
		return true;
	}

	public boolean notifyAudioUpdating() {
		Log.d(TAG, "notifyAudioUpdating");
		synchronized (_lockForCacheUploadService) {
			if (_cacheUploadService == null) {
				Log.e(TAG, "_cacheUploadService is null.");
				obtainServiceClient();
				return false;
			}
			try {
				_cacheUploadService.notifyAudioUpdating();
			} catch (RemoteException e) {
				e.printStackTrace();
				return false;
			}
		}
		return true;
	}

	public boolean shutdownUploading() {
		Log.d(TAG, "shutdownUploading");
		synchronized (_lockForCacheUploadService) {
			if (_cacheUploadService == null) {
				Log.e(TAG, "_cacheUploadService is null.");
				obtainServiceClient();
				return false;
			}
			try {
				_cacheUploadService.shutdownUploading();
			} catch (RemoteException e) {
				e.printStackTrace();
				return false;
			}
		}
		return true;
	}

	/**
	 * Passes the listener that the service will use for status events. Passing null detaches it.
	 */
	public boolean setUploadStatusCallback(ICacheUploadServiceCallback callback) {
		Log.d(TAG, LogUtils.getCurrentMethodName());
		synchronized (_lockForCacheUploadService) {
			if (_cacheUploadService == null) {
				Log.e(TAG, "_cacheUploadService is null.");
				obtainServiceClient();
				return false;
			}
			try {
				_cacheUploadService.setUploadCallback(callback);
			} catch (RemoteException e) {
				e.printStackTrace();
				return false;
			}
		}
		return true;
	}
}
