/*
 * Shows the device's battery and signal icons, keeps them current and reports level changes to an
 * IStatusUpdateListener. The icons are painted once after the first layout pass. Each resume
 * checks the read-phone-state permission, which shows or hides the signal icon and, when granted,
 * registers a telephony signal listener and a receiver for Wi-Fi and power broadcasts; onPause
 * drops both. Signal readings from Wi-Fi, cell info or the telephony callback arrive as dBm and
 * are mapped to levels by fixed thresholds. _prevBatteryLevel and _prevSignalLevel hold the last
 * levels, survive instance-state saves and decide when the listener is called.
 */
package jp.co.telvezo.smartfield.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellSignalStrength;
import android.telephony.CellSignalStrengthLte;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import java.lang.reflect.Method;
import java.util.List;

import jp.co.telvezo.smartfield.R;
import jp.co.telvezo.smartfield.SmartFieldApplication;
import jp.co.telvezo.smartfield.util.DeviceUtils;
import jp.co.telvezo.smartfield.util.LogUtils;
import jp.co.telvezo.smartfield.util.UserPermissionUtils;

/**
 * 通信、バッテリー状態表示のためのフラグメント.
 *
 */
public class StatusFragment extends Fragment implements View.OnClickListener {
    private static final String TAG = "StatusFragment";

    /**
     * Battery level codes passed to onBatteryLevelChanged; CONNECTED is used both for a charging
     * or full battery and for a power-connected broadcast.
     */
    public static final int BATTERY_LEVEL_UNKNOWN = 0;
    public static final int BATTERY_LEVEL_FULL = 1;
    public static final int BATTERY_LEVEL_NORMAL = 2;
    public static final int BATTERY_LEVEL_CAUTION = 3;
    public static final int BATTERY_LEVEL_EMERGENCY = 4;
    public static final int BATTERY_LEVEL_CONNECTED = 5;
    /**
     * Signal level codes passed to onSignalLevelChanged; UNKNOWN is the starting value and is also
     * set for the Wi-Fi-disabled dummy reading, and a previous level of UNKNOWN suppresses the
     * signal callback.
     */
    public static final int SIGNAL_LEVEL_UNKNOWN = 0;
    public static final int SIGNAL_LEVEL_NORMAL = 1;
    public static final int SIGNAL_LEVEL_WARNING = 2;
    public static final int SIGNAL_LEVEL_DANGER = 3;
    public static final int SIGNAL_LEVEL_NONE = 4;

    /**
     * Bundle keys under which the two previous levels are saved and restored.
     */
    private static final String STATE_KEY_STATUS_SIGNAL = "status_signal_status";
    private static final String STATE_KEY_STATUS_BATTERY = "status_battery_status";

    /**
     * WiFi利用時のdbmダミーとして使う、ネットワーク未接続状態を表す値
     */
    private static final int DBM_WIFI_STATE_DISABLED = 99;

    /**
     * バッテリアイコンの表示.
     */
    private ImageView _batteryIcon;

    /**
     * 電波状態のアンテナアイコン.
     */
    private ImageView _signalIcon;

    /**
     * ボイスコマンドアイコン.
     */
    private ImageView _voiceCommandIcon;

    private View _rootView;

    /**
     * Set by registerListener and unregisterListener; getSignalStrength reads it to learn the
     * current network type, so it is only valid once registerListener has run.
     */
    private TelephonyManager _telMgr;

    /**
     * バッテリーの前回状態
     */
    private int _prevBatteryLevel = BATTERY_LEVEL_UNKNOWN;

    /**
     * シグナルの前回状態
     */
    private int _prevSignalLevel = SIGNAL_LEVEL_UNKNOWN;
    /**
     * Result of the latest permission check in updateReadPhoneStatePermission.
     */
    private boolean canReadPhoneState = false;

    /**
     * Both are created lazily in registerListener and kept between pause and resume so the same
     * instances are registered and unregistered.
     */
    private BroadcastReceiver _receiver = null;
    private TelephonyStateListener _phoneStateListener = null;

    /**
     * Receives level changes and the close-button tap; set through setStausUpdateListener.
     */
    private IStatusUpdateListener _listener = null;

    /**
     * ステータス変化時に呼び出すコールバック.
     */
    public interface IStatusUpdateListener {
        public void onBatteryLevelChanged(int level, int prev);
        public void onSignalLevelChanged(int level, int prev);
        public void onCloseStatusButton();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, LogUtils.getCurrentMethodName());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, LogUtils.getCurrentMethodName());

        // Fragment表示
        _rootView = inflater.inflate(R.layout.fragment_status, container, false);

        _batteryIcon = (ImageView) _rootView.findViewById(R.id.status_icon_battery);
        _signalIcon = (ImageView) _rootView.findViewById(R.id.status_icon_signal);

        _rootView.findViewById(R.id.status_close_btn).setOnClickListener(this);
        // The first layout pass is the first point where the icon views are attached and can be
        // painted from the current battery and network state.
        _rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Log.d(TAG, LogUtils.getCurrentMethodName());
                updateBatteryIcon();
                updateSignalIcon();
                updateVoiceCommandIcon();

                // Removing itself makes this a one-shot listener; otherwise every later layout
                // pass would re-query battery and network state.
                _rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

        return _rootView;
    }

    @Override
    public void onClick(View v) {
        Log.d(TAG, LogUtils.getCurrentMethodName() + " " + v);
        // _listener is dereferenced without a null check, so setStausUpdateListener must be called
        // before the close button can be tapped.
        if (v.getId() == R.id.status_close_btn) {
            _listener.onCloseStatusButton();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.d(TAG, LogUtils.getCurrentMethodName());
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, LogUtils.getCurrentMethodName());
        // Stops signal callbacks and broadcasts while the fragment is not in the foreground;
        // onResume registers them again through updateReadPhoneStatePermission.
        unregisterListener();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, LogUtils.getCurrentMethodName());
        updateVoiceCommandIcon();
        // Permission can change while paused, so it is rechecked on every resume before listeners
        // are registered.
        updateReadPhoneStatePermission();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saving the last levels lets change detection continue after recreation instead of
        // starting again from UNKNOWN.
        outState.putInt(STATE_KEY_STATUS_BATTERY, _prevBatteryLevel);
        outState.putInt(STATE_KEY_STATUS_SIGNAL, _prevSignalLevel);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.d(TAG, LogUtils.getCurrentMethodName());

        // A null bundle means a fresh start, so both levels keep their UNKNOWN initial values.
        if (savedInstanceState != null) {
            _prevBatteryLevel = savedInstanceState.getInt(STATE_KEY_STATUS_BATTERY, BATTERY_LEVEL_UNKNOWN);
            _prevSignalLevel = savedInstanceState.getInt(STATE_KEY_STATUS_SIGNAL, SIGNAL_LEVEL_UNKNOWN);
        }
    }

    private void registerListener() {
        Log.d(TAG, LogUtils.getCurrentMethodName());
        // The receiver and the telephony service are taken from the application context, so
        // registration is not tied to the activity instance.
        SmartFieldApplication app = (SmartFieldApplication)getActivity().getApplication();
        _telMgr = (TelephonyManager)app.getSystemService(Context.TELEPHONY_SERVICE);

        // Reusing the existing listener keeps it the same object that unregisterListener later
        // passes with LISTEN_NONE.
        if (_phoneStateListener == null) {
            _phoneStateListener = new TelephonyStateListener();
        }

        // From here on TelephonyStateListener.onSignalStrengthsChanged delivers cellular readings.
        _telMgr.listen(_phoneStateListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);

        // BroadcastReceiverによりWiFi状態、電源状態の変化検出.
        IntentFilter filter = new IntentFilter();
        // Wi-Fi on/off changes the signal icon's source. The power, battery-changed and
        // battery-low broadcasts drive the battery icon.
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(Intent.ACTION_POWER_CONNECTED);
        filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        // ACTION_BATTERY_CHANGED is a sticky broadcast, so registering for it also delivers the
        // current battery state right away.
        filter.addAction(Intent.ACTION_BATTERY_CHANGED);
        filter.addAction(Intent.ACTION_BATTERY_LOW);

        if (_receiver == null) {
            _receiver = new DeviceStateReceiver();
        }

        app.registerReceiver(_receiver, filter);
    }

    private void unregisterListener() {
        Log.d(TAG, LogUtils.getCurrentMethodName());
        // With both objects present the receiver is unregistered and the telephony listener is
        // switched to LISTEN_NONE; the objects are kept for the next registerListener.
        if (_phoneStateListener != null && _receiver != null) {
            SmartFieldApplication app = (SmartFieldApplication) getActivity().getApplication();
            app.unregisterReceiver(_receiver);
            _telMgr = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
            _telMgr.listen(_phoneStateListener, PhoneStateListener.LISTEN_NONE);
        } else {
            // Clears both references so registerListener builds fresh instances.
            _phoneStateListener = null;
            _receiver = null;
        }
    }

    public void updateSignalIcon() {

        Log.d(TAG, LogUtils.getCurrentMethodName());

        Context appContext = getActivity().getApplicationContext();
        // No active network and Wi-Fi off shows the no-signal icon. No active network with Wi-Fi
        // in any other state (for example still enabling) retries every second until network info
        // appears, Wi-Fi reports disabled or the fragment is detached.
        NetworkInfo info = DeviceUtils.getNetworkInfo(appContext);
        // DeviceUtils.getNetworkInfo yields null when there is no active network.
        if (info == null) {
            WifiManager wm = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);
            if(wm.getWifiState() == WifiManager.WIFI_STATE_DISABLED){
                Log.w(TAG, "device is not connect enable network");
                updateSignalIcon(null, DBM_WIFI_STATE_DISABLED);
            }else{
                Log.d(TAG, "failed to get wifi state");
                // The Handler is bound to the calling thread's looper, so the retry runs on the
                // same thread one second later; isAdded stops the loop once the fragment is
                // detached.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (isAdded()) {
                            updateSignalIcon();
                        }
                    }
                }, 1000);
            }
        } else if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            // Wi-Fi strength comes from DeviceUtils instead of the cell APIs, and the telephony
            // callback skips updates while Wi-Fi is the active network.
            updateSignalIcon(info, DeviceUtils.getWifiSignalStrength(appContext));
        } else {
            // From Android 10 (Q) cell info is requested asynchronously; older versions read the
            // cached list synchronously.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                updateSignalApiLevel29(appContext, info);
            } else {
                updateSignal(appContext, info);
            }
        }
    }

    private void updateSignal(Context appContext, NetworkInfo info) {
        try {
            TelephonyManager tm = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);

            // Needs location or phone-state permission; a SecurityException only logs and leaves
            // the icon as it was.
            List<CellInfo> cells = tm.getAllCellInfo();
            // Only the first reported cell is used. No cell, or a cell type other than GSM, CDMA or
            // LTE, leaves the icon unchanged.
            if (cells == null || cells.isEmpty()) {
                return;
            }
            CellInfo cell = cells.get(0);


            if(cell instanceof CellInfoGsm){
                updateSignalIcon(info, ((CellInfoGsm) cell).getCellSignalStrength().getDbm());
            }else{
                if(cell instanceof CellInfoCdma){
                    updateSignalIcon(info, ((CellInfoCdma) cell).getCellSignalStrength().getDbm());
                }else{
                    if(cell instanceof  CellInfoLte){
                        updateSignalIcon(info, ((CellInfoLte) cell).getCellSignalStrength().getDbm());
                    }
                }
            }
        } catch (SecurityException ex) {
            Log.e(TAG, "not have permission", ex);
        }
    }

    private void updateSignalApiLevel29(Context appContext, NetworkInfo info) {
        try {
            TelephonyManager tm = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);

            // The callback runs later on the main thread through getMainExecutor, and only the
            // first cell is used; an empty list leaves the icon unchanged.
            tm.requestCellInfoUpdate(appContext.getMainExecutor(), new TelephonyManager.CellInfoCallback() {
                @Override
                public void onCellInfo(List<CellInfo> cells) {

                    if(cells.size() > 0){
                        CellInfo cell = cells.get(0);

                        if(cell instanceof CellInfoGsm){
                            updateSignalIcon(info, ((CellInfoGsm) cell).getCellSignalStrength().getDbm());
                        }else{
                            if(cell instanceof CellInfoCdma){
                                updateSignalIcon(info, ((CellInfoCdma) cell).getCellSignalStrength().getDbm());
                            }else{
                                if(cell instanceof CellInfoLte){
                                    updateSignalIcon(info, ((CellInfoLte) cell).getCellSignalStrength().getDbm());
                                }
                            }
                        }
                    }
                }
            });
        } catch (SecurityException ex) {
            Log.e(TAG, "not have permission", ex);
        }
    }

    private void updateSignalIcon(NetworkInfo info, int dbm) {
        Log.d(TAG, LogUtils.getCurrentMethodName() + info);
        // No network or a disconnected one always gives NONE whatever the dBm, so the Wi-Fi-off
        // call from updateSignalIcon(), which passes null info, ends here as NONE.
        if (info == null || !info.isConnected()) {
            cmnUpdateSignalIcon(_prevSignalLevel, SIGNAL_LEVEL_NONE, R.drawable.radio_wave_emergency);
            return;
        }
        if (dbm == DBM_WIFI_STATE_DISABLED) {
            cmnUpdateSignalIcon(_prevSignalLevel, SIGNAL_LEVEL_UNKNOWN, R.drawable.radio_wave_emergency);
        } else if (dbm <= -108) {
            cmnUpdateSignalIcon(_prevSignalLevel, SIGNAL_LEVEL_NONE, R.drawable.radio_wave_emergency);
        } else if (dbm <= -103) {
            cmnUpdateSignalIcon(_prevSignalLevel, SIGNAL_LEVEL_DANGER, R.drawable.radio_wave_caution);
        } else if (dbm <= -98) {
            cmnUpdateSignalIcon(_prevSignalLevel, SIGNAL_LEVEL_WARNING, R.drawable.radio_wave_normal);
        } else {
            cmnUpdateSignalIcon(_prevSignalLevel, SIGNAL_LEVEL_NORMAL, R.drawable.radio_wave);
        }
    }

    /**
     * Always updates the icon and records the level, but only notifies the listener on a real
     * change.
     */
    private void cmnUpdateSignalIcon(int prev, int level, int drawRes) {
        _signalIcon.setImageResource(drawRes);
        // A previous level of UNKNOWN, at start-up or after the Wi-Fi-disabled reading, suppresses
        // the callback, so the first reading after it is applied silently.
        if (prev != level && prev != SIGNAL_LEVEL_UNKNOWN) {
            if (_listener != null) {
                _listener.onSignalLevelChanged(level, prev);
            }
        }
        _prevSignalLevel = level;
    }

    public void updateBatteryIcon() {

        Intent intent = DeviceUtils.getCurrentBatteryState(getActivity());

        int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        // Charging or full keeps CONNECTED and the charging icon; otherwise the percentage decides
        // the level.
        int batteryLv = BATTERY_LEVEL_CONNECTED;

        if (status == BatteryManager.BATTERY_STATUS_CHARGING
                || status == BatteryManager.BATTERY_STATUS_FULL) {
            _batteryIcon.setImageResource(R.drawable.battery_charg);
        } else {
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            // Integer division, for example level 45 of scale 100 gives 45, which falls into the
            // CAUTION band.
            int percent = level * 100 / scale;

            Log.d(TAG, "battery percent = " + percent);

            // Bands: 91 and above FULL, 51 to 90 NORMAL, 21 to 50 CAUTION, 20 and below EMERGENCY.
            if (percent > 90) {
                _batteryIcon.setImageResource(R.drawable.battery);
                batteryLv = BATTERY_LEVEL_FULL;
            } else if (percent <= 90 && percent > 50) {
                _batteryIcon.setImageResource(R.drawable.battery_normal);
                batteryLv = BATTERY_LEVEL_NORMAL;
            } else if (percent <= 50 && percent > 20) {
                _batteryIcon.setImageResource(R.drawable.battery_caution);
                batteryLv = BATTERY_LEVEL_CAUTION;
            } else {
                _batteryIcon.setImageResource(R.drawable.battery_emergency);
                batteryLv = BATTERY_LEVEL_EMERGENCY;
            }
        }

        // Unlike the signal path, a change away from UNKNOWN is reported, so the first battery
        // reading after start also reaches the listener.
        if (_prevBatteryLevel != batteryLv) {
            if (_listener != null && batteryLv != BATTERY_LEVEL_UNKNOWN) {
                _listener.onBatteryLevelChanged(batteryLv, _prevBatteryLevel);
            }
        }

        _prevBatteryLevel = batteryLv;
    }

    public void updateVoiceCommandIcon() {
        Resources res = getActivity().getResources();
    }

    public void updateReadPhoneStatePermission() {
        boolean canReadPhoneState = UserPermissionUtils.hasReadPhoneStatePermission(getActivity().getApplicationContext());
        int visibility;
        // INVISIBLE hides the signal icon but keeps its space in the layout.
        if (canReadPhoneState) {
            visibility = View.VISIBLE;
        } else {
            visibility = View.INVISIBLE;
        }
        _signalIcon.setVisibility(visibility);
        // Without the permission neither the telephony listener nor the power receiver is
        // registered, so the icons change only on the first layout pass.
        if (canReadPhoneState) {
            registerListener();
        }

        this.canReadPhoneState = canReadPhoneState;
    }

    /**
     * Pass null to stop callbacks; the close button then still needs a listener.
     */
    public void setStausUpdateListener(IStatusUpdateListener listener) {
        _listener = listener;
    }

    protected int getSignalStrength(SignalStrength signalStrength) {
        // -120 is returned when nothing better is found, which maps to SIGNAL_LEVEL_NONE in
        // updateSignalIcon.
        int strength = -120;
        if (_telMgr.getNetworkType() == TelephonyManager.NETWORK_TYPE_LTE) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // From Android 11 (R) the first LTE entry among the reported cell strengths gives
                // the dBm.
                List<CellSignalStrength> strenghts = signalStrength.getCellSignalStrengths();

                for (CellSignalStrength css : strenghts) {
                    if (css instanceof CellSignalStrengthLte) {
                        strength = css.getDbm();
                        break;
                    }
                }
            } else {
                // 旧APIでは getLteDbm をリフレクションで呼び出す
                try {

                    // Before R the public getLteDbm method is looked up by name and invoked; any
                    // failure is logged and the -120 default is kept.
                    for (Method mthd : SignalStrength.class.getMethods()) {
                        Log.d(TAG, "mthd.getName:" + mthd.getName());
                        if ("getLteDbm".equals(mthd.getName())) {
                            Object result = mthd.invoke(signalStrength);
                            strength = (Integer) result;
                            break;
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, "getLteDbm", e);
                }
            }
        } else {
            // A GSM reading of 99 keeps -120; other readings are converted with 2x − 113, for
            // example 20 gives -73 dBm.
            if (signalStrength.getGsmSignalStrength() != 99) {
                strength = (signalStrength.getGsmSignalStrength() * 2 - 113);
            }
        }
        return strength;
    }

    /**
     * 電話の状態通知受信のためのリスナ
     *
     */
    private class TelephonyStateListener extends PhoneStateListener {
        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
            super.onSignalStrengthsChanged(signalStrength);

            // While Wi-Fi is the active network, cellular readings are ignored so they do not
            // overwrite the Wi-Fi strength; a null network info passes through and shows NONE.
            NetworkInfo info = DeviceUtils.getNetworkInfo(getActivity());
            if (info != null) {
                if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                    return;
                }
            }
            int strength = getSignalStrength(signalStrength);
            updateSignalIcon(info, strength);
        }
    }

    private class DeviceStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, LogUtils.getCurrentMethodName() + intent.getAction());
            switch (intent.getAction()) {
                case WifiManager.WIFI_STATE_CHANGED_ACTION:
                    updateSignalIcon();
                    break;
                case Intent.ACTION_POWER_CONNECTED:
                    // Power-connected sets the charging icon directly and notifies without
                    // comparing with the previous level.
                    _batteryIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.battery_charg));
                    if (_listener != null) {
                        _listener.onBatteryLevelChanged(BATTERY_LEVEL_CONNECTED, _prevBatteryLevel);
                    }
                    _prevBatteryLevel = BATTERY_LEVEL_CONNECTED;
                    break;
                case Intent.ACTION_POWER_DISCONNECTED:
                // These actions recompute the level from the current battery state in
                // updateBatteryIcon.
                case Intent.ACTION_BATTERY_CHANGED:
                case Intent.ACTION_BATTERY_OKAY:
                case Intent.ACTION_BATTERY_LOW:
                    updateBatteryIcon();
                    break;
            }
        }
    }
}
