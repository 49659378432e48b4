/*
 * When this receiver gets a broadcast, it opens LoginActivity, but only if the auto-start setting
 * from PreferenceHelper is on.
 */
package jp.co.telvezo.smartfield.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import jp.co.telvezo.smartfield.activity.LoginActivity;

public class BootCompleteReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (PreferenceHelper.getAutoStartSetting()) {
            Log.d("BootCompleteReceiver", "GLASS_MODE BootComplete");
            Intent i = new Intent(context, LoginActivity.class);
            // NEW_TASK is required because a receiver context is not an activity, and SINGLE_TOP
            // avoids stacking a second login screen.
            i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
        }
    }
}
