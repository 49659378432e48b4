/*
 * Static helpers that read device, network, display, clock and package state through Android
 * system services and Build fields, plus factories for the date formats the app uses. No method
 * keeps state between calls. The formatting getters build a new SimpleDateFormat on every call,
 * while the deprecated constants are single instances created when the class loads. The network
 * helpers mostly go through getNetworkInfo, which reads the active network from
 * ConnectivityManager. The device checks compare fixed Build strings so callers can branch on
 * specific hardware. Several methods return a fallback such as -1, "", "0.0", 99 or null when the
 * context or the data is missing.
 */
package jp.co.telvezo.smartfield.util;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import jp.co.telvezo.smartfield.SmartFieldApplication;

public class DeviceUtils {

    private static final String TAG = DeviceUtils.class.getName();

    /**
     * getNetworkType returns this same value, written there as the literal -1, when no network is
     * active, so callers can compare its result against this constant.
     */
    public static final int TYPE_INVALID_NETWORK = -1;

    private static String sDeviceID = "";

    /**
     * The default locale is captured once at class load, so the deprecated constants below keep
     * using it even if the default locale changes later.
     */
    @Deprecated
    private static final Locale _locale = Locale.getDefault();
    @Deprecated
    public static final SimpleDateFormat SEP_DATETIME_FORMAT = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", _locale);
    @Deprecated
    public static final SimpleDateFormat SEP_FULL_DATETIME_FORMAT = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS z Z",
            _locale);
    @Deprecated
    public static final SimpleDateFormat NSEP_FULL_DATETIME_FORMAT = new SimpleDateFormat("yyyyMMddHHmmssSSS", _locale);
    @Deprecated
    public static final SimpleDateFormat NSEP_DATETIME_FORMAT = new SimpleDateFormat("yyyyMMddHHmmss", _locale);
    @Deprecated
    public static final SimpleDateFormat NSEP_DATE_FORMAT = new SimpleDateFormat("yyyyMMdd", _locale);
    @Deprecated
    public static final SimpleDateFormat EXIF_DATETIME_FORMAT = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", _locale);
    @Deprecated
    public static final SimpleDateFormat ORMAT_ISO_8601_EXTENDED = new SimpleDateFormat(
            "yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ", _locale);

    /**
     * Returns the date time format in exif, i.e., 2001:01:01 00:10:10
     */
    public static SimpleDateFormat getExifDatetimeFormat() {
        // Same pattern as EXIF_DATETIME_FORMAT, but built per call with the current default
        // locale; EXIF date tags use this colon-separated form.
        return new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.getDefault());
    }

    /**
     * Returns the date time format in pcsmart or http, i.e., 2001:01:01
     * 00:10:10.222(msec)
     */
    public static SimpleDateFormat getSendDatetimeFormat() {
        // Differs from the EXIF format only by the trailing .SSS milliseconds.
        return new SimpleDateFormat("yyyy:MM:dd HH:mm:ss.SSS", Locale.getDefault());
    }

    /**
     * Returns the client's full date time format without separators, i.e.,
     * 20010101001010222
     */
    public static SimpleDateFormat getNsepFullDatetimeFormat() {
        return new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.getDefault());
    }

    /**
     * Returns the format of ISO 8601 extended, 2001-01-01'T'00:10:10.222+|-09:00
     */
    public static SimpleDateFormat getFormatIso8601Extended() {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ", Locale.getDefault());
    }

    public static String getDeviceId(Context context) {
        // Reads Settings.Secure.ANDROID_ID; when it is null or empty the literal "emulator" is
        // returned instead, so this never returns null or an empty string.
        String udid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (TextUtils.isEmpty(udid)) {
            udid = "emulator";
        }
        return udid;
    }

    /**
     * Returns model name on running device.
     *
     * @return model name
     */
    public static String getModelName() {
        return android.os.Build.MODEL;
    }

    /**
     * Collects addresses from every interface except loopback, link-local (such as fe80:: or
     * 169.254.x.x) and IPv4-compatible IPv6 ones. On a SocketException the error is logged and
     * whatever was collected so far is returned, possibly an empty list.
     */
    public static List<InetAddress> getIPList() {
        List<InetAddress> result = new ArrayList<InetAddress>();
        try {
            for (Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces(); interfaces
                    .hasMoreElements();) {
                NetworkInterface networkInterface = interfaces.nextElement();
                for (Enumeration<InetAddress> addresses = networkInterface.getInetAddresses(); addresses
                        .hasMoreElements();) {
                    InetAddress inetAddress = addresses.nextElement();
                    if (!inetAddress.isLoopbackAddress() && !inetAddress.isLinkLocalAddress()) {
                        if (inetAddress instanceof Inet6Address) {
                            Inet6Address v6 = (Inet6Address) inetAddress;
                            // The IPv4-compatible form (::a.b.c.d) is dropped, so only other IPv6
                            // addresses are kept.
                            if (!v6.isIPv4CompatibleAddress()) {
                                result.add(inetAddress);
                            }
                        } else {
                            result.add(inetAddress);
                        }
                    }
                }
            }
        } catch (SocketException e) {
            Log.e(TAG, e.getMessage(), e);
        }

        return result;
    }

    /**
     * Returns the first non-loopback IPv4 address, or else the last
     * non-loopback address found ("" if none).
     */
    public static String getIP() {
        // Holds the last non-loopback, non-IPv4 address seen, and each new one overwrites it, so
        // with two IPv6 addresses and no IPv4 the later one wins. Unlike getIPList, link-local
        // addresses are not filtered here.
        String hostIp = "";
        try {
            for (Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces(); interfaces
                    .hasMoreElements();) {
                NetworkInterface networkInterface = interfaces.nextElement();
                for (Enumeration<InetAddress> addresses = networkInterface.getInetAddresses(); addresses
                        .hasMoreElements();) {
                    InetAddress ia = addresses.nextElement();
                    if (!ia.isLoopbackAddress()) {
                        if (ia instanceof Inet4Address) {
                            // An IPv4 address ends the scan at once, so it wins over any IPv6
                            // address seen before it.
                            return ia.getHostAddress();
                        }
                        hostIp = ia.getHostAddress();
                    }
                }
            }
        } catch (SocketException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return hostIp;
    }

    /**
     *
     * @param context Activity Context
     * @return type of the active network, -1 if none
     */
    public static int getNetworkType(Context context) {
        // The context must be non-null here, unlike getNetworkInfo, which returns null for a null
        // context.
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        int type = -1;
        if (info != null) {
            // getType returns a ConnectivityManager.TYPE_* value such as TYPE_WIFI.
            type = info.getType();
        }
        return type;
    }

    /**
     *
     * @param context Activity Context
     * @return type name of the active network, "" if none
     */
    public static String getNetworkTypeName(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        String type = "";
        if (info != null) {
            type = info.getTypeName();
        }
        return type;
    }

    /**
     * Returns network connecting state (connected / not connected)
     *
     * @param context Activity Context
     * @return true: connected / false: not connected
     */
    public static boolean isConnected(Context context) {
        // Goes through getNetworkInfo, which checks for null, so a null context gives false rather
        // than an exception.
        NetworkInfo ni = getNetworkInfo(context);

        if (ni != null && ni.isConnected()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns scaled density of display used by running device.
     *
     * @param context Activity Context
     * @return scale of display
     */
    public static float getScaledDensity(Context context) {
        // The default display's metrics fill the empty DisplayMetrics. scaledDensity is density
        // times the user's font scale, so a density of 2.0 at font scale 1.15 gives 2.3.
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager windowmanager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        windowmanager.getDefaultDisplay().getMetrics(metrics);
        return metrics.scaledDensity;
    }

    public static String getTimezoneId() {
        return TimeZone.getDefault().getID();
    }

    public static Date getSysDate() {
        long ms = System.currentTimeMillis();
        Date date = new Date(ms);
        return date;
    }

    public static String getFormatSysDateString(SimpleDateFormat format) {
        // Formats the current time with the given pattern; for example, getExifDatetimeFormat
        // yields a yyyy:MM:dd HH:mm:ss string.
        return format.format(DeviceUtils.getSysDate());
    }

    /**
     * Returns time stamp (unixtime)
     *
     * @return time(unixtime(second))
     */
    public static String getSysUDateString() {
        long ms = System.currentTimeMillis();
        // Integer division truncates to whole seconds, so 1,234,567 ms becomes "1234".
        long sec = ms / 1000;
        return String.valueOf(sec);
    }

    /**
     * Returns the version name of this application, "0.0" if not found.
     *
     * @param context Activity Context
     */
    public static String getVersionName(Context context) {
        // Falls back to "0.0" only when the package can't be found; versionName can still be null
        // if the manifest sets none.
        String version = "0.0";
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            version = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            version = "0.0";
        }
        return version;
    }

    /**
     * Returns true if this device is Fujitsu HMD, otherwise returns false.
     */
    public static boolean isFujitsuHmd() {
        // All four Build fields must match exactly and case-sensitively; a single differing field
        // makes this false.
        return "FHMD001".equals(android.os.Build.MODEL) && "FUJITSU".equals(android.os.Build.MANUFACTURER)
                && "FUJITSU".equals(android.os.Build.BRAND) && "FHMD001".equals(android.os.Build.PRODUCT);
    }

    /**
     * Returns true if this device is Moverio BT300, otherwise returns false.
     */
    public static boolean isMoverioBT300() {
        // Matches on model and manufacturer only; no other Build field is checked.
        return "EMBT3C".equals(android.os.Build.MODEL) && "EPSON".equals(android.os.Build.MANUFACTURER);
    }

    /**
     * Returns true if this device is Moverio BT350, otherwise returns false.
     */
    public static boolean isMoverioBT350() {
        return "EMBT3S".equals(android.os.Build.MODEL) && "EPSON".equals(android.os.Build.MANUFACTURER);
    }

    /**
     * Returns true if this device is Vuzix M-300, otherwise returns false.
     */
    public static boolean isVuzixM300() {
        // All three fields are compared case-sensitively, so a difference in case in any of them
        // makes this false.
        return "vuzix".equals(android.os.Build.MANUFACTURER) && "vm300".equals(android.os.Build.DEVICE)
                && "M300".equals(android.os.Build.MODEL);
    }

    /**
     * Returns true if this device is Vuzix M-400, otherwise returns false.
     */
    public static boolean isVuzixM400() {
        // Same three-field check as isVuzixM300, using this model's strings.
        return "vuzix".equals(android.os.Build.MANUFACTURER) && "m400".equals(android.os.Build.DEVICE)
                && "Vuzix M400".equals(android.os.Build.MODEL);
    }

    /**
     * Returns true if this device is Nexus 10, otherwise returns false.
     */
    public static boolean isNexus10() {
        return "Nexus 10".equals(android.os.Build.MODEL) && "samsung".equals(android.os.Build.MANUFACTURER);
    }

    /**
     * Returns the ANDROID_ID of this device
     *
     * @param context Activity Context
     */
    public static String getSerial(Context context) {
        // Same ANDROID_ID read as getDeviceId but without its fallback, so null or an empty value
        // is returned as it is.
        String android_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return android_id;
    }

    public static boolean isWifiConnected(Context context) {
        boolean isWifiConnected = false;
        // True whenever the active network's type is Wi-Fi; unlike isConnected, this does not also
        // call NetworkInfo.isConnected.
        NetworkInfo networkInfo = DeviceUtils.getNetworkInfo(context);
        if (    networkInfo != null
                && networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            isWifiConnected = true;
        }
        return isWifiConnected;
    }

    /**
     * Used by isConnected and isWifiConnected; returns null for a null context or when no network
     * is active.
     */
    public static NetworkInfo getNetworkInfo(Context context) {
        NetworkInfo networkInfo = null;
        if (context != null) {
            ConnectivityManager manager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            networkInfo = manager.getActiveNetworkInfo();
        }
        return networkInfo;
    }

    /**
     * Returns RSSI
     *
     * @return rssi [-n], 99 if context is null
     */
    public static int getWifiSignalStrength(Context context) {
        int rssi = 99;
        if (context != null) {
            // The application context is cast to SmartFieldApplication, so this throws
            // ClassCastException if the app's Application class is another type. The RSSI is in
            // dBm and is negative for a live connection.
            WifiManager wifiManager = (WifiManager)((SmartFieldApplication) context.getApplicationContext()).getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            rssi = wifiInfo.getRssi();
        }
        return rssi;
    }

    //バッテリー状態
    public static Intent getCurrentBatteryState(Context context) {

        Intent batteryIntent = null;

        if (context != null) {
            // With a null receiver nothing is registered: registerReceiver just returns the last
            // sticky ACTION_BATTERY_CHANGED intent, or null if there is none. Its extras hold the
            // level, scale and status.
            batteryIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        }

        return batteryIntent;
    }

    //端末の向き
    public static String getCurrentOrientation(Context context) {
        // Any orientation other than landscape or portrait, such as ORIENTATION_UNDEFINED, leaves
        // this as ""; a null context returns null instead.
        String orientation = "";
        if(context != null) {
            Configuration config = context.getResources().getConfiguration();
            switch (config.orientation) {
                //横向き
                case Configuration.ORIENTATION_LANDSCAPE :
                    orientation = "landscape";
                    break;
                    //縦向き
                case Configuration.ORIENTATION_PORTRAIT:
                    orientation = "portrait";
                    break;
            }
        } else {
            return null;
        }

        return orientation;
    }

    public static boolean hasFlashLight(Context context) {
        // Reports whether the device declares the camera flash feature; the context must be
        // non-null.
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
    }

    /**
     * 録画のスクリーンショットを無効にするかどうかを確かめるメソッド
     * <p>
     * デフォルトはfalse。
     *
     *
     * @return
     *      true...スクリーンショットを無効にする
     */
    public static boolean isDisableScreenshotOnRecording() {
        // Delegates to isDisableScreenshotOnRecordingDevice, which returns the constant false, so
        // as the code stands this is false on every device.
        if (isDisableScreenshotOnRecordingDevice()) {
        	return true;
        } else {
            return false;
        }
    }
    
    public static String getDeviceName() {
        // Returns the same value as getModelName.
        return android.os.Build.MODEL;
    }
    
    public static String getOsType() {
        return "Android";
    }
    
    public static String getOsVersion() {
        return android.os.Build.VERSION.RELEASE;
    }
    
    public static String getAppVersion(Context context){
        // Unlike getVersionName, this falls back to "" and prints the stack trace when the package
        // isn't found.
        String getVersion = "";
        PackageManager pm = context.getPackageManager();
        
        try {
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            getVersion = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return getVersion;
    }
    
    /**
     * 録画のスクリーンショットを無効にするかどうかを確かめるメソッド
     * <p>
     * 端末固有の値はこのメソッド内で定義する。
     * 
     *
     * @return
     *      true...スクリーンショットを無効にする
     */
    public static boolean isDisableScreenshotOnRecordingDevice() {
        return false;
    }
}
