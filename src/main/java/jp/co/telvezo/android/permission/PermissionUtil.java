package jp.co.telvezo.android.permission;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

/**
 * Runtime permission helpers.
 */
public class PermissionUtil {

    /**
     * @param context    context to check with
     * @param permission permission name, e.g. Manifest.permission.RECORD_AUDIO
     * @return true if the permission is granted
     */
    public static boolean check(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }
}
