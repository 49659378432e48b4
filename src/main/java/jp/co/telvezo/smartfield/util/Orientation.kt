/*
 * Tracks the device's physical orientation from the orientation sensor and tells one app listener
 * about a change once the new orientation has held for 500 ms. Sensor degrees fall into four
 * orientations with 30-degree dead zones between them. A differing orientation starts a countdown
 * on its own HandlerThread, and a dead-zone reading cancels it. When the countdown expires, the
 * listener is notified and current is updated. One sensor listener is created lazily and kept in
 * the companion: registerEventListener enables it, unregisterEventListener only disables it.
 */
package jp.co.telvezo.smartfield.util

import android.content.Context
import android.hardware.SensorManager
import android.os.Handler
import android.os.HandlerThread
import android.view.OrientationEventListener

enum class Orientation {
    PORTRAIT,
    LANDSCAPE,
    REVERSE_PORTRAIT,
    REVERSE_LANDSCAPE;

    companion object {
        /**
         * Null until the first reading outside the dead zones; that first value is adopted without
         * notifying the app listener.
         */
        private var mCurrentOrientation: Orientation? = null
        val current: Orientation?
            get() = mCurrentOrientation

        private var mOrientationEventListener: OrientationEventListener? = null
        private var mAppOrientationEventListener: IEventListener? = null
        private fun initOrientationEventListener(context: Context) {
            // Created once with the first Context passed in; later registrations reuse it.
            mOrientationEventListener = object: OrientationEventListener(context, SensorManager.SENSOR_DELAY_NORMAL) {
                // 連続して端末の向きを変更することができないように、
                // 一時的な向き、及び、その向きの継続をチェックするスレッドを定義する
                private val CHANGE_COUNTDOWN_THREAD_NAME = "OrientationChangeCountdown"
                private val CHANGE_COUNTDOWN_TIME = 500L
                private var mChangeCountdownHandler: Handler? = null
                private var mChangeCountdownOrientation: Orientation? = null
                private var mChangeCountdownThread: HandlerThread? = null

                override fun onOrientationChanged(orientation: Int) {
                    // Degrees follow the sensor's rotation, so 90 maps to REVERSE_LANDSCAPE and
                    // 270 to LANDSCAPE. Readings such as 45 or 315, and the unknown value -1, fall
                    // into no range and count as rotating.
                    val nextOrientation =
                            if (330 <= orientation || orientation in 0..29) {
                                // 端末縦向き
                                Orientation.PORTRAIT
                            } else if (orientation in 60..119) {
                                // 端末横向き
                                Orientation.REVERSE_LANDSCAPE
                            } else if (orientation in 150..209) {
                                // 端末逆縦向き
                                Orientation.REVERSE_PORTRAIT
                            } else if (orientation in 240..299) {
                                // 端末逆横向き
                                Orientation.LANDSCAPE
                            } else {
                                // 回転中
                                null
                            }

                    // Here this is the anonymous listener, the same lock the countdown Runnable
                    // takes, so sensor callbacks and the countdown thread never interleave.
                    synchronized(this) {
                    // While a countdown runs, every other non-null reading is ignored, even a
                    // different orientation; only a dead-zone reading cancels it.
                    if (nextOrientation == null) {
                        // 回転中、または、センサーの範囲外
                        // 一時的な向きチェック中の場合、待受を停止する
                        quitChangeCountdown()
                    } else if (mChangeCountdownOrientation != null) {
                        // 一時的な向き変更が検出され、待受中の場合
                        return
                    } else if (nextOrientation == mCurrentOrientation) {
                        // 変更された向きが現在の向きと同じ場合
                        return
                    } else if (mCurrentOrientation == null) {
                        // 現在の向きが上手く取れなかった場合、そのまま変更する
                        mCurrentOrientation = nextOrientation
                    } else {
                        // アプリに通知を行う前に、一時的な向き変更のチェック処理を行う
                        startChangeCountdown(nextOrientation)
                    }
                    }
                }

                private fun startChangeCountdown(orientation: Orientation) {
                    // Any earlier countdown thread is quit first, so at most one exists.
                    if (mChangeCountdownThread != null) {
                        quitChangeCountdown()
                    }
                    mChangeCountdownOrientation = orientation
                    mChangeCountdownThread = HandlerThread(CHANGE_COUNTDOWN_THREAD_NAME).apply {
                        start()
                    }
                    mChangeCountdownHandler = Handler(mChangeCountdownThread!!.looper).apply {
                        postDelayed(
                                mChangeCountdownRunnable,
                                CHANGE_COUNTDOWN_TIME
                        )
                    }
                }

                private fun quitChangeCountdown() {
                    mChangeCountdownHandler?.removeCallbacks(mChangeCountdownRunnable)
                    mChangeCountdownHandler = null
                    // quit() stops the looper, so a runnable still pending there is dropped.
                    mChangeCountdownThread?.quit()
                    mChangeCountdownThread = null
                    mChangeCountdownOrientation = null
                }

                private val mChangeCountdownRunnable: Runnable = Runnable {
                    synchronized(this) {
                    // Comparing identity with the current countdown thread drops a run belonging
                    // to a thread already quit or replaced.
                    if (mChangeCountdownThread !== Thread.currentThread()) return@Runnable
                    // 一時的な向き変更のチェック番兵
                    if (mChangeCountdownOrientation != null) {
                        // The app listener is called on the countdown thread, not the main thread,
                        // while the lock is held.
                        mAppOrientationEventListener?.onOrientationChanged(mChangeCountdownOrientation!!)
                        mCurrentOrientation = mChangeCountdownOrientation
                    }
                    // チェック処理を終了する
                    quitChangeCountdown()
                    }
                }
            }
        }

        fun registerEventListener(context: Context, listener: IEventListener?) {
            if (mOrientationEventListener == null) {
                initOrientationEventListener(context)
            }
            // If the sensor cannot detect orientation, the listener is still stored but never
            // receives events.
            if (mOrientationEventListener!!.canDetectOrientation()) {
                mOrientationEventListener!!.enable()
            }
            mAppOrientationEventListener = listener
        }

        fun unregisterEventListener() {
            // Leaves mCurrentOrientation and the sensor listener in place, so a later registration
            // resumes from the last known orientation.
            mOrientationEventListener?.disable()
            mAppOrientationEventListener = null
        }

        interface IEventListener {
            fun onOrientationChanged(changedOrientation: Orientation)
        }
    }
}
