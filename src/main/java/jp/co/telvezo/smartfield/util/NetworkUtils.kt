/*
 * Turns mobile and Wi-Fi signal readings into a coarse SignalLevel and reports each change to a
 * single OnSignalLevelChangedListener held in the companion object. Telephony listeners, a Wi-Fi
 * state broadcast receiver and a default-network callback all feed the synchronized
 * updateSignalLevel(Int). That method maps dBm to a level and compares it with the previous one.
 * Both register methods write the shared mListener, so the last one called decides who is
 * notified. Pair registerListener with unregisterListener, and registerConnectivityListener with
 * unregisterConnectivityListener.
 */
package jp.co.telvezo.smartfield.util

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Handler
import android.telephony.CellInfo
import android.telephony.CellInfoCdma
import android.telephony.CellInfoGsm
import android.telephony.CellInfoLte
import android.telephony.CellSignalStrengthLte
import android.telephony.PhoneStateListener
import android.telephony.SignalStrength
import android.telephony.TelephonyCallback
import android.telephony.TelephonyManager
import android.util.Log

import androidx.annotation.RequiresApi
import androidx.core.app.ActivityCompat
import androidx.core.content.PermissionChecker

class NetworkUtils {

    companion object {
        private val TAG = "NetworkUtils"
        /**
         * Sentinel meaning no reading; being positive it cannot collide with a real dBm value, and
         * it maps to UNKNOWN instead of a threshold band.
         */
        private const val DBM_SIGNAL_LEVEL_NONE = 99
        private const val UPDATE_SIGNAL_LEVEL_INTERVAL = 3000L

        /**
         * Starts as UNKNOWN, so a first reading that is also UNKNOWN produces no callback.
         */
        private var mPrevSignalLevel = SignalLevel.UNKNOWN

        /**
         * Shared by both registration paths; whichever register method ran last owns it.
         */
        private var mListener: OnSignalLevelChangedListener? = null
        private var mMobileStateListener: MobileStateListener? = null
        private var mMobileStateListenerApi31: MobileStateListenerApi31? = null
        private var mWifiStateListener: WifiStateListener? = null
        private var mConnectivityCallback: ConnectivityCallback? = null

        fun registerListener(context: Context, listener: OnSignalLevelChangedListener) {
            Log.d(TAG, LogUtils.getCurrentMethodName())
            // A previous registration is torn down first so a second call does not leave the old
            // receiver and telephony listener active next to the new ones.
            if (mWifiStateListener != null) unregisterListener(context)
            mListener = listener

            // モバイルネットワークの送受信強度を通知するリスナー
            if (UserPermissionUtils.hasReadPhoneStatePermission(context)) {
                // Telephony listeners are attached only with READ_PHONE_STATE; without it only the
                // Wi-Fi receiver below is registered.
                val manager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    mMobileStateListenerApi31 = MobileStateListenerApi31(context)
                    // Signal callbacks are delivered on the main thread through the context's main
                    // executor.
                    manager.registerTelephonyCallback(context.mainExecutor, mMobileStateListenerApi31!!)
                } else {
                    mMobileStateListener = MobileStateListener(context)
                    @Suppress("DEPRECATION")
                    manager.listen(mMobileStateListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS)
                }
            } else {
                Log.w(TAG, "failed to register telephony callback. has no permission.")
            }

            // WiFiの受信強度を通知するリスナー
            mWifiStateListener = WifiStateListener()
            // The filter holds only WIFI_STATE_CHANGED_ACTION, so the receiver fires when the
            // Wi-Fi radio changes state, not on every RSSI change.
            context.registerReceiver(mWifiStateListener, IntentFilter().apply {
                addAction(WifiManager.WIFI_STATE_CHANGED_ACTION)
            })
        }

        /**
         * Removes telephony listening through the branch matching the running API level, mirroring
         * registerListener; mListener is left in place.
         */
        fun unregisterListener(context: Context) {
            Log.d(TAG, LogUtils.getCurrentMethodName())

            val manager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                mMobileStateListenerApi31?.let { manager.unregisterTelephonyCallback(it) }
            } else {
                @Suppress("DEPRECATION")
                mMobileStateListener?.let { manager.listen(it, PhoneStateListener.LISTEN_NONE) }
                mMobileStateListener = null
            }

            context.unregisterReceiver(mWifiStateListener)
            mWifiStateListener = null
        }

        fun registerConnectivityListener(context: Context, listener: OnSignalLevelChangedListener) {
            val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            mListener = listener
            // An earlier callback is unregistered before being replaced, so repeated calls keep
            // one default-network callback.
            mConnectivityCallback?.let { manager.unregisterNetworkCallback(it) }
            mConnectivityCallback = ConnectivityCallback(context)
            // Follows the system's default network, so a switch between Wi-Fi and mobile triggers
            // onCapabilitiesChanged for the new network.
            manager.registerDefaultNetworkCallback(mConnectivityCallback!!)
        }

        fun unregisterConnectivityListener(context: Context) {
            // The early return makes repeated calls harmless and leaves mListener untouched when
            // nothing was registered.
            if (mConnectivityCallback == null) {
                return
            }
            val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            manager.unregisterNetworkCallback(mConnectivityCallback!!)
            mConnectivityCallback = null
            // Clearing mListener also silences any telephony or Wi-Fi listeners still registered
            // through registerListener.
            mListener = null
        }

        /**
         * Synchronized on the companion, so readings from the main executor, broadcasts and
         * network callbacks update mPrevSignalLevel one at a time. The thresholds are inclusive
         * upper bounds: -110 gives NONE, -105 DANGER, -100 WARNING, -90 NORMAL and 99 UNKNOWN.
         */
        @Synchronized
        private fun updateSignalLevel(levelDBm: Int) {
            Log.d(TAG, LogUtils.getCurrentMethodName())

            val signalLevel = if (levelDBm == DBM_SIGNAL_LEVEL_NONE) {
                SignalLevel.UNKNOWN
            } else if (levelDBm <= -108) {
                SignalLevel.NONE
            } else if (levelDBm <= -103) {
                SignalLevel.DANGER
            } else if (levelDBm <= -98) {
                SignalLevel.WARNING
            } else {
                SignalLevel.NORMAL
            }

            // 信号レベルが変わった場合に通知する
            if (signalLevel != mPrevSignalLevel) {
                Log.d(TAG, "signal level changed.")
                // The listener gets both levels, e.g. (WARNING, NORMAL) when -100 dBm follows -90
                // dBm.
                mListener?.onSignalLevelChanged(signalLevel, mPrevSignalLevel)
            }
            // Stored even when unchanged; the value only matters for the next comparison.
            mPrevSignalLevel = signalLevel
        }

        private fun updateSignalLevel(context: Context) {
            // Null network info counts as not connected. A disabled Wi-Fi radio then settles the
            // level as UNKNOWN, and any other Wi-Fi state schedules a retry.
            val info = DeviceUtils.getNetworkInfo(context)
            // デバイスがいずれのネットワークにも接続していない場合
            if (info == null) {
                val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
                if (wifiManager.wifiState == WifiManager.WIFI_STATE_DISABLED) {
                    Log.w(TAG, "device is not connect enable network")
                    updateSignalLevel(DBM_SIGNAL_LEVEL_NONE)
                } else {
                    // WiFiの状態を取得できなかった場合は、3秒後に再試行する
                    Log.w(TAG, "failed to get wifi state")
                    // The no-argument Handler binds to the calling thread's Looper, so the retry
                    // runs there. It reschedules every 3 s until network info appears or Wi-Fi is
                    // disabled.
                    Handler().postDelayed({
                        updateSignalLevel(context)
                    }, UPDATE_SIGNAL_LEVEL_INTERVAL)
                }
                return
            }

            // Any connected type other than TYPE_WIFI is read as cellular.
            if (info.type == ConnectivityManager.TYPE_WIFI) {
                updateSignalLevel(DeviceUtils.getWifiSignalStrength(context))
            } else {
                updateSignalLevel(getSignalStrength(context))
            }
        }

        /**
         * Reads the dBm of the first reported cell and handles only GSM, CDMA and LTE. Other cell
         * types or a SecurityException leave the 99 sentinel.
         */
        private fun getSignalStrength(context: Context): Int {
            var signalStrength = DBM_SIGNAL_LEVEL_NONE
            val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // On API 29 and later the request is asynchronous. The callback hands its own
                    // reading to updateSignalLevel when it arrives on the main executor, apart
                    // from the value this method returns.
                    telephonyManager.requestCellInfoUpdate(context.mainExecutor, object : TelephonyManager.CellInfoCallback() {
                        override fun onCellInfo(cellInfoList: List<CellInfo>) {
                            // An empty list yields no update, leaving the previous level in place.
                            if (cellInfoList.isEmpty()) {
                                return
                            }
                            when (val info = cellInfoList[0]) {
                                is CellInfoGsm -> {
                                    signalStrength = info.cellSignalStrength.dbm
                                }
                                is CellInfoCdma -> {
                                    signalStrength = info.cellSignalStrength.dbm
                                }
                                is CellInfoLte -> {
                                    signalStrength = info.cellSignalStrength.dbm
                                }
                            }
                            updateSignalLevel(signalStrength)
                        }
                    })
                } else {
                    @Suppress("DEPRECATION")
                    val info = telephonyManager.allCellInfo?.firstOrNull()
                    when (info) {
                        is CellInfoGsm -> {
                            signalStrength = info.cellSignalStrength.dbm
                        }
                        is CellInfoCdma -> {
                            signalStrength = info.cellSignalStrength.dbm
                        }
                        is CellInfoLte -> {
                            signalStrength = info.cellSignalStrength.dbm
                        }
                    }
                }
            } catch (e: SecurityException) {
                Log.e(TAG, "not have permission", e)
            }

            return signalStrength
        }

        /**
         * Converts a SignalStrength pushed by the telephony listeners into dBm. Permission is
         * checked again here, and its absence returns the 99 sentinel, i.e. UNKNOWN.
         */
        private fun getSignalStrength(context: Context, signal: SignalStrength): Int {
            val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PermissionChecker.PERMISSION_GRANTED) {
                Log.w(TAG, "not have permission")
                return DBM_SIGNAL_LEVEL_NONE
            }

            // LTE takes its own path instead of the gsmSignalStrength conversion used below.
            if (telephonyManager.networkType == TelephonyManager.NETWORK_TYPE_LTE) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    // From API 30 the first CellSignalStrengthLte entry is used; if none is
                    // present, control falls through to the final -120.
                    for (cellSignalStrength in signal.cellSignalStrengths) {
                        if (cellSignalStrength is CellSignalStrengthLte) {
                            return cellSignalStrength.dbm
                        }
                    }
                } else {
                    try {
                        // Before API 30 the LTE dBm is looked up by name among the public methods
                        // through reflection; if it is absent or invoking it throws, the method
                        // falls through to -120.
                        for (mthd in SignalStrength::class.java.methods) {
                            Log.d(TAG, "mthd.getName:" + mthd.name)
                            if ("getLteDbm" == mthd.name) {
                                return mthd.invoke(signal) as Int
                            }
                        }
                    } catch (e: Exception) {
                        Log.e(TAG, "getLteDbm", e)
                    }
                }
            } else {
                // Converts ASU 0..31 to dBm as 2 * asu - 113, so asu 10 gives -93. ASU 99 means
                // unknown; from API 29 the first reported strength with a dBm value is used,
                // otherwise it is reported as -120, which falls in NONE.
                val ss = signal.gsmSignalStrength // signal:0-31
                if (ss == 99 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    signal.cellSignalStrengths.firstOrNull { it.dbm != CellInfo.UNAVAILABLE }?.let { return it.dbm }
                }
                return if (ss != 99) ss * 2 - 113 else -120
            }

            // Reached only for LTE without a usable value; -120 maps to NONE, not UNKNOWN.
            return -120
        }
    }

    /**
     * Keeps the application context so this statically held listener does not retain an Activity
     * passed at registration.
     */
    private class MobileStateListener(context: Context) : PhoneStateListener() {
        private val mContext: Context

        init {
            mContext = context.applicationContext
        }

        override fun onSignalStrengthsChanged(signalStrength: SignalStrength) {
            Log.d(TAG, "Mobile state changed.")
            updateSignalLevel(getSignalStrength(mContext, signalStrength))
        }
    }

    // PhoneStateListenerは、APIレベル31以上では廃止されている
    @Suppress("DEPRECATION")
    @RequiresApi(Build.VERSION_CODES.S)
    private class MobileStateListenerApi31(context: Context) : TelephonyCallback(), TelephonyCallback.SignalStrengthsListener  {
        /**
         * Holds only the application context, for the same reason as MobileStateListener.
         */
        private val mContext: Context

        init {
            mContext = context.applicationContext
        }
        

        override fun onSignalStrengthsChanged(signalStrength: SignalStrength) {
            Log.d(TAG, "Mobile state changed.")
            updateSignalLevel(getSignalStrength(mContext, signalStrength))
        }
    }

    /**
     * Reads nothing from the intent; it re-evaluates the whole connection through
     * updateSignalLevel(Context).
     */
    private class WifiStateListener : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            Log.d(TAG, "Wifi state changed.")
            when (intent.action) {
                WifiManager.WIFI_STATE_CHANGED_ACTION -> {
                    updateSignalLevel(context)
                }
            }
        }
    }

    /**
     * A capability change re-reads the current connection, while loss of the network reports
     * UNKNOWN through the 99 sentinel.
     */
    private class ConnectivityCallback(context: Context) : ConnectivityManager.NetworkCallback() {
        private val mContext: Context

        init {
            mContext = context.applicationContext
        }

        override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
            super.onCapabilitiesChanged(network, networkCapabilities)
            Log.d(TAG, "network capabilities was changed.")
            updateSignalLevel(mContext)
        }

        override fun onLost(network: Network) {
            super.onLost(network)
            Log.d(TAG, "network was lost.")
            updateSignalLevel(DBM_SIGNAL_LEVEL_NONE)
        }
    }


    /**
     * After UNKNOWN the levels run from worst to best; only updateSignalLevel(Int) picks them,
     * from dBm bands.
     */
    enum class SignalLevel {
        /** 未定義 */
        UNKNOWN,
        /** 通信不可 */
        NONE,
        /** 危険 */
        DANGER,
        /** 警告 */
        WARNING,
        /** 通常 */
        NORMAL;

        /** 通信可能かを調べる */
        val isOnline: Boolean
            get() = (this != UNKNOWN && this != NONE)

        /** 通信不可能かを調べる */
        val isOffline: Boolean
            get() = !(this != UNKNOWN && this != NONE)
    }

    /**
     * Invoked only when the level differs from the previous one, on the thread that delivered the
     * reading.
     */
    interface OnSignalLevelChangedListener {
        fun onSignalLevelChanged(level: SignalLevel, lastLevel: SignalLevel)
    }
}
