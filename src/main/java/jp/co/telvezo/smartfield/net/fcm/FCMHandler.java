package jp.co.telvezo.smartfield.net.fcm;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessaging;

/**
 * Turns FCM on: the token is created and kept up to date only after this call.
 */
public class FCMHandler {
    private static final String TAG = "FCMHandler";

    public void enableFCM() {
        Log.d(TAG, "enableFCM");
        FirebaseMessaging.getInstance().setAutoInitEnabled(true);
    }
}
