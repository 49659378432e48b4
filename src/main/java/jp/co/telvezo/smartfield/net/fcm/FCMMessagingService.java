package jp.co.telvezo.smartfield.net.fcm;

import android.util.Log;

import androidx.annotation.NonNull;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import jp.co.telvezo.smartfield.net.PushMessageInfo;
import jp.co.telvezo.smartfield.util.PushUtils;

/**
 * Receives FCM messages. Their data goes the same way as the app's own push (UniquePushService):
 * PushUtils decides whether and where the call rings.
 */
public class FCMMessagingService extends FirebaseMessagingService {
    private static final String TAG = "FCMMessagingService";

    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
        Log.d(TAG, "onMessageReceived: from = " + remoteMessage.getFrom());
        if (remoteMessage.getData().isEmpty()) {
            return;
        }
        PushMessageInfo pushMessageInfo = PushUtils.getPushMessageInfo(remoteMessage.getData());
        PushUtils.handleChangeState(getApplicationContext(), pushMessageInfo);
    }
}
