/*
 * Runs posted Runnables one at a time on a dedicated looper thread. The constructor starts the
 * thread and blocks until its Handler exists, so post works as soon as construction returns. quit
 * ends the loop, after which posted work no longer runs.
 */
package jp.co.telvezo.smartfield.pdf;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

class WorkerThread {

    private static final String TAG = WorkerThread.class.getSimpleName();
    private final Object mStartLock = new Object();
    private boolean mReady = false;
    private final Runnable mThreadRoutine = new Runnable() {
        @Override
        public void run() {
            Looper.prepare();
            // Handler() binds to the looper just prepared on this thread. It is written before
            // mReady is set under the lock, so the constructor sees it once its wait ends.
            mHandler = new Handler();
            synchronized (mStartLock) {
                mReady = true;
                mStartLock.notify();
            }
            Log.d(TAG, "loop start.");
            Looper.loop();
            Log.d(TAG, "loop done.");
            synchronized (mStartLock) {
                mReady = false;
            }
        }
    };
    private final Thread mThread = new Thread(mThreadRoutine);
    private Handler mHandler;

    public WorkerThread(String name) {
        if (name != null) {
            mThread.setName(name);
        }
        mThread.start();
        waitUntilReady();
    }

    public WorkerThread() {
        this(null);
    }

    public void quit() {
        synchronized (mStartLock) {
            // Skips quitting if the loop has already ended.
            if (mReady) {
                mHandler.getLooper().quit();
            }
        }
    }

    public void post(Runnable runnable) {
        mHandler.post(runnable);
    }

    private void waitUntilReady() {
        synchronized (mStartLock) {
            while (!mReady) {
                try {
                    mStartLock.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
