package jp.co.telvezo.android;

import android.os.Build;

/**
 * Checks of the running OS version against API levels.
 */
public class OsVersion {

    /**
     * @return true on Android 8.0 (API 26) or newer
     */
    public static boolean isOreoOrNewer() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    /**
     * @return true on Android 4.0 (API 14) or newer
     */
    public static boolean isIcsOrNewer() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }
}
