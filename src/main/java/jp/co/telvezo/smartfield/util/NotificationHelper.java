/*
 * Builds and posts the app's status-bar notifications through one shared instance bound to the
 * application context. The constructor registers the low-importance default channel on Android 8.0
 * and later. The builder methods preset title, text, small icon and channel, and notify turns the
 * result into an ongoing notification under a given ID. The camera notification maps a title key
 * and a recording mode to fixed Japanese strings and is always posted under ID 100, so each send
 * replaces the previous one and cancelNotification removes it.
 */
package jp.co.telvezo.smartfield.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import jp.co.telvezo.smartfield.R;

public class NotificationHelper extends ContextWrapper {
    /** タグ */
    private static final String TAG = "NotificationHelper";
    /**
     * Set once by getInstance, so the first caller's context is used and later contexts are
     * ignored.
     */
    private static NotificationHelper mInstance;

    public static final String CALL_CHANNEL = "call";
    public static final String CALL_CHANNEL_NAME = "Call Notification";
    public static final String PRIMARY_CHANNEL = "default";
    public static final String MISSED_CALL_CHANNEL = "missed_call";
    public static final String MISSED_CALL_CHANNEL_NAME = "Missed Call Notification";
    public static final String MISSED_CALL_GROUP_KEY = "missed_call_group_key";

    /**
     * funcNo values for sendNotification; any other value leaves the body text unset.
     */
    public static final int NOTI_BODY_MESSAGE_RECORDING_VIDEO = 300;  // 動画録画中
    public static final int NOTI_BODY_MESSAGE_RECORDING_AUDIO = 301;  // 音声録音中
    /**
     * titleKey value for the camera title; any other key leaves the title unset.
     */
    public static final int NOTI_TITLE_MESSAGE_CAMERA_OPEN = 200;  // カメラ起動時
    public static final int NOTI_ID_CAMERA = 100;  // カメラ起動時Notification ID
    public static final int NOTI_ID_CALL = 400;  // 通話Notification ID
    public static final int NOTI_ID_MISSED_CALL = 401; // 不在着信Notification ID
    public static final int NOTI_ID_RANDOM_MIN = 10000;  // 生成式乱数下限
    /** Notiication manger. */
    private NotificationManager manager;

    /**
     * Synchronized so that concurrent first calls create only one instance. It stores the
     * application context, so the singleton does not keep the caller's activity or service alive.
     */
    public static synchronized NotificationHelper getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new NotificationHelper(context.getApplicationContext());
        }
        return mInstance;
    }

    /**
     * コンストラクタ
     */
    public NotificationHelper(Context base) {
        super(base);

        // API 26以上の場合はNotification Chnnelを作成
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // IMPORTANCE_LOW posts without sound on 8.0 and later; on older versions the priority
            // set on the builder does this job, as sendNotification sets it.
            NotificationChannel chan = new NotificationChannel(
                    PRIMARY_CHANNEL, "SmartField Notification", NotificationManager.IMPORTANCE_LOW);
            // 通知ランプを緑にする
            chan.setLightColor(Color.GREEN);
            // ロック画面上ではNotificationの内容を隠す
            chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

            // Notification Channelを作成
            getManager().createNotificationChannel(chan);
        }
    }

    /**
     * Notification Compat Builder取得用
     */
    public NotificationCompat.Builder getNotificationCompat(String channel,
                                                            String title, String body) {
        // Auto-cancel is off, so tapping the notification does not dismiss it; it is removed by
        // cancelling its ID.
        return new NotificationCompat.Builder(getApplicationContext(), channel)
                .setContentTitle(title)
                .setContentText(body)
                .setSmallIcon(getSmallIcon())
                .setAutoCancel(false);
    }

    /**
     * Notification Compat Builder取得用
     */
    public NotificationCompat.Builder getNotificationCompat(String title, String body) {
        return new NotificationCompat.Builder(getApplicationContext(), PRIMARY_CHANNEL)
                .setContentTitle(title)
                .setContentText(body)
                .setSmallIcon(getSmallIcon())
                .setAutoCancel(false);
    }

    /**
     * 通話用のNotification Compat Builder取得
     */
    public NotificationCompat.Builder getCallNotificationCompat(String title, String body) {
        // BigTextStyle repeats the body so that long call text can expand beyond one line.
        return new NotificationCompat.Builder(getApplicationContext(), CALL_CHANNEL)
                .setContentTitle(title)
                .setContentText(body)
                .setSmallIcon(getSmallIcon())
                .setAutoCancel(false)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body));
    }

    /**
     * Notification通知
     */
    public void notify(int id, NotificationCompat.Builder notification) {
        // The flags are assigned, not ORed, so any flags the builder set are replaced by
        // FLAG_ONGOING_EVENT and the user cannot swipe the notification away. Posting again with
        // the same id updates the existing notification.
        Notification notify = notification.build();
        // 常駐（ongoing）通知にする
        notify.flags = Notification.FLAG_ONGOING_EVENT;
        getManager().notify(id, notify);
    }

    /**
     * Small Icon種類設定
     */
    private int getSmallIcon() {
        // API 21 and later get the dedicated notification drawable; older versions use the
        // launcher icon.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return R.drawable.ic_notification;
        } else {
            return R.mipmap.ic_launcher;
        }
    }

    /**
     * NotificationManager取得
     */
    private NotificationManager getManager() {
        // Looked up on first use and then cached; the constructor already needs it to create the
        // channel.
        if (manager == null) {
            manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return manager;
    }

    /**
     * カメラ起動時のNotification送信
     */
    public void sendNotification() {
        // -1 matches no recording mode, so the notification shows the camera title with no body
        // text.
        sendNotification(NOTI_TITLE_MESSAGE_CAMERA_OPEN, -1);
    }

    /**
     * カメラ起動時のNotification送信
     * @param funcNo - 動画/音声録画モード（定数値300 = 動画録画、301 = 音声録音）
     */
    public void sendNotification(int funcNo) {
        sendNotification(NOTI_TITLE_MESSAGE_CAMERA_OPEN, funcNo);
    }

    /**
     * カメラ起動時のNotification送信
     * @param titleKey - 表示するタイトルのキー
     * @param funcNo - 動画/音声録画モード（定数値300 = 動画録画、301 = 音声録音）
     */
    public void sendNotification(int titleKey, int funcNo) {
        String mainTitle = null;
        String body = null;

        // Example: titleKey 200 with funcNo 301 gives the title カメラ起動中 and the body 録音中.
        switch(titleKey) {
            case NOTI_TITLE_MESSAGE_CAMERA_OPEN:
                mainTitle = "カメラ起動中";
                break;
        }

        switch(funcNo) {
            case NOTI_BODY_MESSAGE_RECORDING_VIDEO:
                body = "録画中";
                break;
            case NOTI_BODY_MESSAGE_RECORDING_AUDIO:
                body =  "録音中";
                break;
        }

        // Notification送信 - ID 100
        NotificationCompat.Builder builder = getNotificationCompat(mainTitle, body);

        // 通知の優先度をPRIORITY_LOWに設定
        builder.setPriority(Notification.PRIORITY_LOW);

        if (builder != null) {
            notify(NOTI_ID_CAMERA, builder);
        }
    }

    /**
     * カメラ起動時のNotificationキャンセル（or 削除）
     */
    public void cancelNotification() {
        // Cancels only ID 100; notifications posted under other IDs, such as call or missed call,
        // stay.
        getManager().cancel(NOTI_ID_CAMERA);
    }
}
