/*
 * Manages binding to one Android service, named by class or by package and class name, and keeps
 * connection state under a single lock. bindService and startService both bind with
 * BIND_AUTO_CREATE, and startService also starts the service once the connection arrives. The
 * connection callbacks store or clear the binder, forward to the optional ICallback and wake
 * threads blocked in waitForServiceStarted. unbindService and stopService drop the binding and
 * clear the state themselves, and stopService also stops the service.
 */
package jp.co.telvezo.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import java.util.Objects;

public class ServiceClient {
    private static final String TAG = "ServiceClient";

    public interface ICallback {
        void onServiceConnected(IBinder service);
        void onServiceDisconnected();
    }

    /**
     * Guards every mutable field below and is the monitor used for wait and notifyAll.
     */
    private final Object mServiceLock = new Object();

    private final Context mContext;
    private final Intent mServiceIntent;
    private final ICallback mCallback;

    private IBinder mService = null;
    private boolean mStartServiceAfterBinded = false;
    /**
     * True from a successful bind until connection, disconnection or unbind; while true a further
     * bind is refused and waitForServiceStarted blocks.
     */
    private boolean mStartingService = false;
    /**
     * Set when the system reports the service lost or when an unbind drops a bind that never
     * connected; cleared by the next successful bind.
     */
    private boolean mServiceDisconnected = false;
    private boolean mBound = false;

    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            synchronized (mServiceLock) {
                // The flag is set only by startService and is not cleared here, so the start call
                // runs on each connection, reconnections included.
                if (mStartServiceAfterBinded) {
                    // On API 26 and above the service is started with startForegroundService;
                    // below that with startService.
                    if (Build.VERSION.SDK_INT >= 26) {
                        mContext.startForegroundService(mServiceIntent);
                    } else {
                        mContext.startService(mServiceIntent);
                    }
                }

                mService = service;
                mStartingService = false;
                // The callback runs while the lock is held.
                if (mCallback != null) {
                    mCallback.onServiceConnected(service);
                }

                // Wakes all threads blocked in waitForServiceStarted.
                mServiceLock.notifyAll();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            synchronized (mServiceLock) {
                mService = null;
                mStartingService = false;
                // mBound stays true, so the binding remains and onServiceConnected can be called
                // again when the service comes back.
                mServiceDisconnected = true;
                if (mCallback != null) {
                    mCallback.onServiceDisconnected();
                }

                mServiceLock.notifyAll();
            }
        }
    };

    public ServiceClient(Context context, Class<?> serviceClass, ICallback callback) {
        Objects.requireNonNull(context, "context must be not null.");
        Objects.requireNonNull(serviceClass, "serviceClass must be not null.");

        mContext = context;
        mServiceIntent = new Intent(context, serviceClass);
        mCallback = callback;
    }

    public ServiceClient(Context context, ICallback callback, String packageName, String serviceClassName) {
        Objects.requireNonNull(context, "context must be not null.");
        Objects.requireNonNull(packageName, "packageName must be not null.");
        Objects.requireNonNull(serviceClassName, "serviceClassName must be not null.");

        mContext = context;
        mServiceIntent = new Intent();
        mServiceIntent.setClassName(packageName, serviceClassName);
        mCallback = callback;
    }

    public ServiceClient(Context context, Class<?> serviceClass) {
        this(context, serviceClass, null);
    }

    public ServiceClient(Context context, String packageName, String serviceClassName) {
        this(context, null, packageName, serviceClassName);
    }

    public Intent getServiceIntent() {
        return mServiceIntent;
    }

    public IBinder getService() {
        synchronized (mServiceLock) {
            return mService;
        }
    }

    public boolean bindService() {
        return bindServiceImpl(false);
    }

    public boolean startService() {
        return bindServiceImpl(true);
    }

    public boolean unbindService() {
        return unbindServiceImpl(false);
    }

    public boolean stopService() {
        return unbindServiceImpl(true);
    }

    /**
     * Returns true at once if already connected and false at once if no bind is pending; otherwise
     * waits, with no timeout, for the next notifyAll and returns whether a binder arrived, so a
     * disconnect or unbind during the wait yields false.
     */
    public boolean waitForServiceStarted() {
        synchronized (mServiceLock) {
            if (mService != null) {
                return true;
            }

            if (!mStartingService) {
                return false;
            }

            try {
                mServiceLock.wait();

                return mService != null;
            } catch (InterruptedException e) {
                Log.e(TAG, "wait() failed.", e);

                return false;
            }
        }
    }

    public boolean isServiceConnected() {
        synchronized (mServiceLock) {
            return (mService != null);
        }
    }

    public boolean isServiceDisconnected() {
        synchronized (mServiceLock) {
            return mServiceDisconnected;
        }
    }

    private boolean bindServiceImpl(final boolean startServiceAfterBinded) {
        synchronized (mServiceLock) {
            // A second bind while one is pending fails instead of replacing the start-after-bind
            // choice.
            if (mStartingService) {
                return false;
            }

            mStartServiceAfterBinded = startServiceAfterBinded;

            // When bindService returns false no state changes, so mBound stays false and a later
            // unbind returns false.
            if (!mContext.bindService(mServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE)) {
                return false;
            }

            Log.d(TAG, "bindService...");

            mStartingService = true;
            mServiceDisconnected = false;
            mBound = true;

            return true;
        }
    }

    private boolean unbindServiceImpl(final boolean stopAfterUnbinded) {
        synchronized (mServiceLock) {
            // Returns false when no binding is in place.
            if (!mBound) {
                return false;
            }

            mContext.unbindService(mServiceConnection);
            if (stopAfterUnbinded) {
                mContext.stopService(mServiceIntent);
            }

            // unbindService does not invoke onServiceDisconnected, so the state is cleared here.
            // A bind dropped before it connected counts as disconnected, so that it is made again.
            if (mService == null) {
                mServiceDisconnected = true;
            }
            mService = null;
            mStartingService = false;
            mBound = false;
            // Wakes threads in waitForServiceStarted, which then return false because mService is
            // null.
            mServiceLock.notifyAll();

            return true;
        }
    }
}
