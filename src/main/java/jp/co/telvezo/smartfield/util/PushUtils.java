/*
 * Turns push data into an incoming-call notification and keeps that call ringing only while the
 * server says this operator is still waiting in the room. handleChangeState filters the push by
 * company and receiver and checks the room through getRoomInfo. makeCall then posts a persistent
 * ringing notification and starts two handler threads: one re-checks the room every 3 seconds and
 * the other fires a 60-second timeout. stopCall runs from the timeout, from a failed room check or
 * from the refuse receiver; it cancels the notification and quits both threads, and because
 * mTimeoutCountThread is then null, isNotificationActive reports no call in progress. The class
 * also registers the device token, stores the subscribe URL and reports refusals to the server.
 */
package jp.co.telvezo.smartfield.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.core.text.HtmlCompat;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Random;

import jp.co.telvezo.smartfield.R;
import jp.co.telvezo.smartfield.SmartFieldApplication;
import jp.co.telvezo.smartfield.activity.IncomingCallActivity;
import jp.co.telvezo.smartfield.activity.LoginActivity;
import jp.co.telvezo.smartfield.activity.MainActivity2;
import jp.co.telvezo.smartfield.multiEndpoint.Remote;
import jp.co.telvezo.smartfield.net.OkHttpManager;
import jp.co.telvezo.smartfield.net.PushMessageInfo;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * プッシュ通知に必要となる処理が含まれたクラス
 */
public class PushUtils {
    private static final String TAG = PushUtils.class.getSimpleName();
    /**
     * One minute of ringing before the call is stopped and turned into a missed-call notification.
     */
    private static final int TIMEOUT_DELAY_TIME = 60 * 1000;
    /**
     * Interval between room re-checks while ringing, and also the delay before the first re-check.
     */
    private static final int GET_ROOM_INFO_DELAY_TIME = 3 * 1000;
    private static final String TIMEOUT_THREAD_NAME = "TimeoutCount";
    private static final String GET_ROOM_INFO_THREAD_NAME = "GetRoomInfo";
    private static final String CERTIF_KEY = "key";
    // コール
    public static final String TYPE_CALL = "call";
    public static final String TYPE_CALL_WIN = "call-win";
    // 応答
    public static final String TYPE_RESPONSE = "response";
    // 自動応答型の応答
    public static final String TYPE_AUTOMATIC = "automatic";
    // 拒否
    public static final String CONTENT_REFUSE = "refuse";
    // 接続先 URL
    public static final String KEY_LAST_SUBSCRIBE_URL = "last.subscribe.url";
    /**
     * FLAG_IMMUTABLE only exists from API 23, so older releases get FLAG_UPDATE_CURRENT alone;
     * every PendingIntent built here uses these flags.
     */
    private static final int INTENT_FLAGS = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT;

    // プッシュのデータのキー
    private static final String CONTENT = "content";
    private static final String SESSION_ID = "sessionId";
    private static final String SERVER_URL = "connectionUrl";
    private static final String TYPE = "type";
    private static final String ORG_NUMBER = "originatorNumber";
    private static final String DEST_NUMBER = "destinationNumber";
    /**
     * Keys read from the push data map by getPushMessageInfo.
     */
    public static final String OPERATOR_NAME = "operatorName";
    public static final String MESSAGE = "message";
    public static final String MEMBER_TYPE = "memberType";
    public static final String COMPANY_ID = "companyId";
    public static final String APP_ROOM_ID = "appRoomId";

    /**
     * 受信者の情報を持つ JSON のキー
     */
    public static final String RECEIVER = "receiver";
    // 受信者 id のキー
    public static final String RECEIVER_ID = "id";

    /**
     * Non-null while a call rings: set in makeCall, cleared in stopCall, and read by
     * isNotificationActive.
     */
    private static HandlerThread mTimeoutCountThread = null;
    private static HandlerThread mGetRoomInfoThread = null;
    /**
     * Self-reposting room check; it reads mGetRoomInfoThread each time it reposts, so the next run
     * lands on whichever polling thread is current.
     */
    private static Runnable mGetRoomInfoRunnable = null;

    /**
     * プッシュのデータから PushMessageInfo を作成する
     *
     * @param data プッシュのデータ
     */
    public static PushMessageInfo getPushMessageInfo(Map<String, String> data) {
        String operatorName = data.get(OPERATOR_NAME);
        String message = data.get(MESSAGE);
        String memberType = data.get(MEMBER_TYPE);
        String companyId = data.get(COMPANY_ID);
        int appRoomId;
        int rceiverId;
        // A missing or non-numeric appRoomId makes requireNonNull or parseInt throw, and the value
        // becomes -1 instead of the whole push failing.
        try {
            appRoomId = Integer.parseInt(Objects.requireNonNull(data.get(APP_ROOM_ID)));
        } catch (Exception e) {
            Log.e(TAG, "app room ID was invalid.");
            appRoomId = -1;
        }
        try {
            // receiver holds a JSON string, so {"id":12} gives 12; a missing value, bad JSON or no
            // id key gives -1.
            JSONObject reciever = new JSONObject(Objects.requireNonNull(data.get(RECEIVER)));
            rceiverId = reciever.getInt(RECEIVER_ID);
        } catch (Exception e) {
            Log.e(TAG, "information of receiver was invalid.");
            rceiverId = -1;
        }

        return new PushMessageInfo(operatorName, message, memberType, appRoomId, companyId, rceiverId);
    }

    /**
     * Entry point for a received push. It drops null pushes, pushes for another company or
     * operator, and pushes that arrive while a call already rings, then asks the server whether
     * the room still waits for this operator before ringing.
     */
    public static void handleChangeState(Context context, final PushMessageInfo pushMessageInfo) {
        if (pushMessageInfo == null) {
            Log.d(TAG, "get empty push.");
            return;
        }

        if (!pushMessageInfo.getCompanyId().equals(PreferenceHelper.getCompanyId()) || (pushMessageInfo.getRceiverId() != PreferenceHelper.getOperatorId())) {
            Log.d(TAG, "get push not for me.");
            return;
        }

        // Cheap early exit before the network request; the check is repeated under the lock below
        // because the request is asynchronous.
        if (isNotificationActive() == true) {
            Log.d(TAG, "get push but another is already ringing.");
            return;
        }

        getRoomInfo(context, pushMessageInfo.getAppRoomId(), new IGetRoomInfoCallback() {
            @Override
            public void onValid() {

                SmartFieldApplication spApp = (SmartFieldApplication) context.getApplicationContext();
                int state = spApp.getChangeState();
                Intent intent;

                // State 0 routes the call to LoginActivity and state 1 to IncomingCallActivity,
                // or on a Vuzix M300/M400 to the old screen, which asks itself.
                // Any other state shows no notification at all.
                if (state == 0) {
                    intent = new Intent(context, LoginActivity.class);
                } else if (state == 1) {
                    intent = new Intent(context, (DeviceUtils.isVuzixM300() || DeviceUtils.isVuzixM400()) ? jp.co.telvezo.smartfield.activity.MainActivity.class : IncomingCallActivity.class);
                } else {
                    return;
                }

                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // The call screen and both notification actions read the push back from this
                // extra.
                intent.putExtra(PushMessageInfo.KEY, pushMessageInfo);
                // Two pushes can both pass the first check while their room requests are in
                // flight; re-checking under the class lock lets only the first reach makeCall,
                // which sets mTimeoutCountThread before the lock is released.
                synchronized (PushUtils.class) {
                    if (isNotificationActive()) {
                        Log.d(TAG, "get push but another is already ringing.");
                        return;
                    }
                    makeCall(context, intent, pushMessageInfo);
                }
            }

            @Override
            public void onInvalid() {
                Log.d(TAG,"room or operator is invalid.");
            }
        });
    }

    /**
     * 着信用のプッシュ通知を表示する
     *
     * @param context
     * @param intent
     * @param pushMessageInfo
     */
    private static void postCallNotification(Context context, Intent intent, final PushMessageInfo pushMessageInfo) {
        Log.d(TAG, "postNotification");
        final SmartFieldApplication spApp = (SmartFieldApplication) context.getApplicationContext();
        final NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Ringtone for the call channel and for the builder, built from the raw resource in this
        // package.
        final Uri ringtoneUri = Uri.parse("android.resource://" + spApp.getPackageName() + "/raw/" + R.raw.chainsaw);

        // Accept action: opens MainActivity2 with the same extras as the call intent.
        Intent activity_intent = new Intent(context, MainActivity2.class);
        activity_intent.putExtras(intent);

        // Refuse action: CallRefuseBroadcastReceiver reports DENY to the server and stops the
        // call.
        Intent refuse_intent = new Intent(context, CallRefuseBroadcastReceiver.class);
        refuse_intent.putExtras(intent);

        // All three use request code 400, but their target components differ, so they stay
        // separate PendingIntents instead of replacing each other.
        PendingIntent call_pintent =
                PendingIntent.getActivity(context, 400, intent, INTENT_FLAGS);

        PendingIntent activity_pintent =
                PendingIntent.getActivity(context, 400, activity_intent, INTENT_FLAGS);

        PendingIntent refuse_pintent =
                PendingIntent.getBroadcast(context, 400, refuse_intent, INTENT_FLAGS);

        // call 用の重要度設定
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel id is TYPE_CALL; once a channel exists, creating it again does not
            // change its sound or vibration, so edits here only reach a channel that does not
            // exist yet.
            NotificationChannel channel = new NotificationChannel(
                    PushUtils.TYPE_CALL, "Call Notification", NotificationManager.IMPORTANCE_HIGH);

            AudioAttributes.Builder att = new AudioAttributes.Builder();
            att.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE);

            channel.setVibrationPattern(MainActivity2.CALL_VIBRATION_PATTERN);
            channel.enableVibration(true);
            channel.setSound(
                    ringtoneUri, att.build());

            manager.createNotificationChannel(channel);
        }

        // On releases before O, the priority, vibration and sound set on this builder decide how
        // the notification alerts.
        final NotificationHelper notificationHelper = NotificationHelper.getInstance(context.getApplicationContext());
        final Notification notificationCompat =
                notificationHelper.getCallNotificationCompat(spApp.getString(R.string.app_name),
                        pushMessageInfo.getOperatorName())
                        .setPriority(NotificationCompat.PRIORITY_MAX)
                        .setCategory(NotificationCompat.CATEGORY_CALL)
                        .setVibrate(MainActivity2.CALL_VIBRATION_PATTERN)
                        .setSound(ringtoneUri, AudioManager.STREAM_RING)
                        .setContentIntent(call_pintent)
                        .setFullScreenIntent(call_pintent, true)
                        .setOngoing(true)
                        .addAction(-1, getColorString(context, R.string.call_refuse, R.color.call_refuse), refuse_pintent)
                        .addAction(-1, getColorString(context, R.string.call_accept, R.color.call_accept), activity_pintent)
                        .build();

        // 消せない通知にし、音を繰り返し鳴らす
        notificationCompat.flags |= Notification.FLAG_NO_CLEAR | Notification.FLAG_INSISTENT;

        // Id 400 is the one removeCallNotification and removeNotification cancel.
        manager.notify(400, notificationCompat);
    }

    /**
     * 通常のプッシュ通知
     *
     * @param context
     * @param intent
     * @param pushMessageInfo
     */
    private static void postNotification(Context context, Intent intent, final PushMessageInfo pushMessageInfo) {
        Log.d(TAG, "postNotification");
        final NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        final SmartFieldApplication spApp = (SmartFieldApplication) context.getApplicationContext();
        // Request code 0 and notification id R.string.app_name keep this apart from the call
        // notification, which uses 400.
        final PendingIntent pintent = PendingIntent.getActivity(context, 0, intent, INTENT_FLAGS);

        final NotificationHelper notificationHelper = NotificationHelper.getInstance(context.getApplicationContext());
        final NotificationCompat.Builder notificationCompat =
                notificationHelper.getNotificationCompat(spApp.getString(R.string.app_name), pushMessageInfo.getOperatorName());

        notificationCompat.setContentIntent(pintent);

        manager.notify(R.string.app_name, notificationCompat.build());
    }

    /**
     * 着信通知を出し、ルーム状態の確認とタイムアウトの計測を始める
     *
     * @param context
     * @param intent
     * @param pushMessageInfo
     */
    private static void makeCall(Context context, Intent intent, final PushMessageInfo pushMessageInfo) {
        // The notification goes up first, then room polling and the timeout start; assigning
        // mTimeoutCountThread below is what marks the call as active.
        postCallNotification(context, intent, pushMessageInfo);

        mGetRoomInfoRunnable = new Runnable() {
            @Override
            public void run() {
                getRoomInfo(context, pushMessageInfo.getAppRoomId(), new IGetRoomInfoCallback() {
                    @Override
                    public void onValid() {
                        // Still valid: schedule the next check 3 seconds later on the polling
                        // thread, so checks repeat until the room turns invalid or stopCall quits
                        // the thread.
                        new Handler(mGetRoomInfoThread.getLooper()).postDelayed(mGetRoomInfoRunnable, GET_ROOM_INFO_DELAY_TIME);
                    }

                    @Override
                    public void onInvalid() {
                        // The room is gone or this operator is no longer waiting: stop ringing
                        // without a missed-call notification.
                        stopCall(context);
                    }
                });
            }
        };

        mGetRoomInfoThread = new HandlerThread(GET_ROOM_INFO_THREAD_NAME);
        mGetRoomInfoThread.start();
        new Handler(mGetRoomInfoThread.getLooper()).postDelayed(mGetRoomInfoRunnable, GET_ROOM_INFO_DELAY_TIME);

        mTimeoutCountThread = new HandlerThread(TIMEOUT_THREAD_NAME);
        mTimeoutCountThread.start();

        // If stopCall has not run within 60 seconds, ringing ends and a missed-call notification
        // is left; stopCall quits this thread, which drops the pending timeout.
        new Handler(mTimeoutCountThread.getLooper()).postDelayed(() -> {
            stopCall(context);
            postMissedCallNotification(context, pushMessageInfo);
        }, TIMEOUT_DELAY_TIME);
    }

    /**
     * Posts one missed-call entry per call under a shared group, plus a group summary.
     */
    public static void postMissedCallNotification(Context context, PushMessageInfo pushMessageInfo) {
        final NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        final Intent intent = new Intent(context, MainActivity2.class);
        // Request code -1 keeps this PendingIntent apart from the accept action, which also
        // targets MainActivity2 but uses request code 400.
        final PendingIntent pintent = PendingIntent.getActivity(context, -1, intent, INTENT_FLAGS);

        // 不在着信用の重要度設定
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "missed_call", "Missed Call Notification", NotificationManager.IMPORTANCE_HIGH);
            manager.createNotificationChannel(channel);
        }

        final Notification notification =
                NotificationHelper.getInstance(context).getNotificationCompat(
                        "missed_call",
                        context.getString(R.string.missed_call_title, pushMessageInfo.getOperatorName()),
                        context.getString(R.string.missed_call_text)
                ).setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setDefaults(NotificationCompat.DEFAULT_ALL)
                        .setContentIntent(pintent)
                        .setAutoCancel(true)
                        .setGroup("missed_call_group_key")
                        .build();

        // Summary with empty texts that bundles the missed-call entries sharing
        // missed_call_group_key.
        final Notification summaryNotification =
                NotificationHelper.getInstance(context).getNotificationCompat(
                        "", ""
                ).setGroup("missed_call_group_key")
                        .setGroupSummary(true)
                        .build();

        // Notification 複数化 id を適当に決定
        manager.notify(new Random().nextInt(Integer.MAX_VALUE - 9999) + 10000, notification);
        // Group summaries need API 24. The summary takes fixed id 401, while each entry gets a
        // random id from 10000 to Integer.MAX_VALUE (nextInt gives 0 to MAX_VALUE-10000, then
        // 10000 is added), so an entry never takes 400 or 401.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            manager.notify(401, summaryNotification);
        }
    }

    /**
     * 着信中か
     */
    public static boolean isNotificationActive() {
        return mTimeoutCountThread != null;
    }

    /**
     * プッシュ通知をエリアから消す
     *
     * @param context
     */
    public static void removeNotification(Context context) {
        // Cancels the call notification and the missed-call group summary; the individual
        // missed-call entries keep their random ids and stay.
        final NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(400);
        manager.cancel(401);
    }

    public static void removeCallNotification(Context context) {
        final NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(400);
    }

    public static void saveSubsribeUrl(final String url, final Context context) {
        // commit writes synchronously; a null url removes the stored value, so getLastSubscribeUrl
        // then returns null.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(KEY_LAST_SUBSCRIBE_URL, url).commit();
    }

    public static String getLastSubscribeUrl(final Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_LAST_SUBSCRIBE_URL, null);
    }

    /**
     * 文字列リソースに色を付ける
     */
    private static CharSequence getColorString(Context context, int resourceId, int colorId) {
        // The resolved ARGB color is written in decimal with Locale.US so the digits stay ASCII;
        // an opaque red 0xFFFF0000 becomes -65536.
        String str = String.format(Locale.US, "<span style=\"color:%d;\">%s</span>", ContextCompat.getColor(context, colorId), context.getString(resourceId));
        return HtmlCompat.fromHtml(str, HtmlCompat.FROM_HTML_MODE_LEGACY);
    }

    /**
     * Result of a room check: onValid only when the room exists and this operator is in it with
     * WAIT status, and onInvalid in every other case.
     */
    interface IGetRoomInfoCallback {
        void onValid();

        void onInvalid();
    }

    private static void getRoomInfo(Context context, Integer appRoomId, final IGetRoomInfoCallback callback) {
        // With no context, neither callback runs.
        if (context == null) {
            return;
        }

        // api_room_info is a format string filled in with the room id; the stored API key goes in
        // the request header.
        final String url = PreferenceHelper.getSmartFieldServerUrl() + context.getString(R.string.api_room_info, appRoomId);
        final HashMap<String, String> headerMap = new HashMap<>();
        headerMap.put("X-Oss-Api-Key", PreferenceHelper.getApiKey());

        OkHttpManager.Builder.newInstance()
                .setUrl(url)
                .setHeaders(headerMap)
                .setCallback(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        if (callback != null) {
                            callback.onInvalid();
                        }
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        if (!response.isSuccessful()) {
                            response.close();
                            if (callback != null) {
                                callback.onInvalid();
                            }
                            return;
                        }

                        try {
                            String resultString = Objects.requireNonNull(response.body()).string();
                            JSONObject jsonObject = new JSONObject(resultString);
                            // Error code 5005 marks the room as gone; a body without errorCode
                            // throws and ends in onInvalid.
                            boolean isValid = !jsonObject.getString("errorCode").equals("5005");
                            boolean isExist = false;

                            if (isValid) {
                                JSONArray roomMembers = jsonObject.getJSONArray("roomMembers");
                                // Only the first entry with this operator's id counts, and it is
                                // valid only if its status id equals WAIT; an empty list or no
                                // matching entry means invalid.
                                for (int i = 0; i < roomMembers.length(); i++) {
                                    JSONObject operator = roomMembers.getJSONObject(i);

                                    if (operator.getInt("operatorId") == PreferenceHelper.getOperatorId()) {
                                        isExist = (operator.getInt("status") == Remote.Participant.Status.WAIT.getId());
                                        break;
                                    }
                                }
                            }

                            if (isValid && isExist) {
                                if (callback != null) {
                                    callback.onValid();
                                }
                            } else {
                                if (callback != null) {
                                    callback.onInvalid();
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            if (callback != null) {
                                callback.onInvalid();
                            }
                        }
                    }
                }).build().getEnqueue();
    }

    /**
     * Tells the server that this operator refused, by posting the appRoomId with the DENY status
     * id; the outcome is only logged.
     */
    public static void sendDenyStatus(Context context, PushMessageInfo pushMessageInfo) {
        try {
            final String url = PreferenceHelper.getSmartFieldServerUrl() +
                    context.getString(R.string.api_update_member_status);
            final HashMap<String, String> headerMap = new HashMap<>();
            headerMap.put("X-Oss-Api-Key", PreferenceHelper.getApiKey());
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("appRoomId", pushMessageInfo.getAppRoomId());
            jsonObject.put("status", Remote.Participant.Status.DENY.getId());

            OkHttpManager.Builder.newInstance()
                    .setUrl(url)
                    .setHeaders(headerMap)
                    .setParams(jsonObject)
                    .setCallback(new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            Log.e(TAG, "遠隔支援応答拒否通知 " + "失敗: " + e.toString());
                        }

                        @Override
                        public void onResponse(Call call, Response response) {
                            try {
                                String resultString = Objects.requireNonNull(response.body()).string();
                                // The body is parsed only so that a non-JSON reply gets logged;
                                // success is judged by the HTTP status below.
                                new JSONObject(resultString);
                            } catch (Exception e) {
                                Log.e(TAG, "遠隔支援応答拒否通知 " + "失敗");
                            }

                            if (response.isSuccessful()) {
                                Log.e(TAG, "遠隔支援応答拒否通知 " + "成功");
                            } else {
                                Log.e(TAG, "遠隔支援応答拒否通知 " + "失敗");
                            }
                        }
                    }).build().postEnqueue();
        } catch (Exception e) {
            // Any exception while building the request, including one from a null pushMessageInfo,
            // is logged and nothing is sent.
            Log.e(TAG, "遠隔支援応答拒否通知 " + "失敗");
        }
    }

    /**
     * Ends ringing on any path (timeout, failed room check or refuse); each step is null-guarded,
     * so with no active call it only cancels id 400 and broadcasts again.
     */
    public static void stopCall(Context context) {
        Log.d(TAG, LogUtils.getCurrentMethodName());

        removeCallNotification(context);

        // The action_finish broadcast goes out on every call, even when nothing is ringing.
        Intent intent = new Intent("action_finish");
        context.sendBroadcast(intent);

        if (mTimeoutCountThread != null) {
            // quitSafely drops the pending 60-second timeout; nulling the field makes
            // isNotificationActive false, so the next push can ring.
            mTimeoutCountThread.quitSafely();
            mTimeoutCountThread = null;
        }

        if (mGetRoomInfoThread != null) {
            // Drops the next scheduled room check.
            mGetRoomInfoThread.quitSafely();
            mGetRoomInfoThread = null;
        }
        mGetRoomInfoRunnable = null;
    }

    /**
     * デバイストークンをサーバーに登録する
     *
     * @param context コンテキスト
     */
    public static void registerDeviceToken(Context context) {

        Log.d(TAG, LogUtils.getCurrentMethodName());

        // Without a token or an API key nothing is sent, and the stored subscribe URL is left as
        // it is.
        if (PreferenceHelper.getDeviceToken().isEmpty()) {
            Log.w(TAG, "failed to register device token. no device token stored.");
            return;
        }
        if (PreferenceHelper.getApiKey() == null) {
            Log.w(TAG, "failed to register device token. no API key stored.");
            return;
        }

        final SmartFieldApplication app = (SmartFieldApplication) context.getApplicationContext();

        final String url = PreferenceHelper.getSmartFieldServerUrl() + context.getString(R.string.api_register_token);
        final HashMap<String, String> headerMap = new HashMap<>();
        headerMap.put("X-Oss-Api-Key", PreferenceHelper.getApiKey());
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("isBizPush", app.getUniquePush());
            jsonObject.put("deviceToken", PreferenceHelper.getDeviceToken());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        OkHttpManager.Builder.newInstance()
                .setUrl(url)
                .setHeaders(headerMap)
                .setParams(jsonObject)
                .setTag("TAG_REGISTER_TOKEN")
                .setCallback(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        Log.w(TAG, "failed to register device token: ", e);
                        // A network failure clears the stored subscribe URL.
                        saveSubsribeUrl(null, app);
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        String resultString = "";
                        if (response.body() != null) {
                            resultString = Objects.requireNonNull(response.body()).string();
                        }
                        if (response.isSuccessful()) {
                            try {
                                // The server's Date header is passed to startPushService together
                                // with the URL.
                                final String date = response.header("Date");
                                final JSONObject result = new JSONObject(resultString);
                                // org.json returns the text null for a JSON null value, hence the
                                // string comparison below.
                                final String subscribeUrl = result.getString("subscribeUrl");

                                // The URL is stored and the service started only when unique push
                                // is on and a real URL came back; otherwise the stored URL is
                                // cleared.
                                if (app.getUniquePush() && !subscribeUrl.equals("null")) {
                                    saveSubsribeUrl(subscribeUrl, app);
                                    app.startPushService(date, subscribeUrl);
                                } else {
                                    saveSubsribeUrl(null, app);
                                }
                                Log.d(TAG, "device token successfully registered.");
                            } catch (Exception e) {
                                Log.w(TAG, "failed to register device token: ", e);
                            }
                        } else {
                            // A non-2xx reply is only logged, and the stored subscribe URL is
                            // kept.
                            Log.w(TAG, "failed to register device token: " + resultString);
                        }
                    }
                }).build().postEnqueue();
    }


    /**
     * 拒否が押された時の BroadcastReceiver
     */
    public static class CallRefuseBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The push arrives through the extras copied into refuse_intent; the deny report is
            // queued before ringing stops.
            PushUtils.sendDenyStatus(context, (PushMessageInfo) intent.getSerializableExtra(PushMessageInfo.KEY));
            PushUtils.stopCall(context);
        }
    }
}
