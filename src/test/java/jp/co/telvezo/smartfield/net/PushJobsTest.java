/*
 * Tests that a call created on the server reaches this device as notification 400, whose content
 * intent opens IncomingCallActivity with the call's room id. There are two routes: the app's own
 * push after login, and FCMMessagingService.onMessageReceived called directly with built
 * RemoteMessage objects. Calls are made with State.createRoomFromWeb, and assertRingsFor reads the
 * posted notification through Robolectric's NotificationManager shadow. setUp sets the server's
 * push hold time before any login, so it applies to every push request in both tests.
 */
package jp.co.telvezo.smartfield.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import jp.co.telvezo.smartfield.SmartFieldApplication;
import jp.co.telvezo.smartfield.TestSupport;
import jp.co.telvezo.smartfield.activity.IncomingCallActivity;
import jp.co.telvezo.smartfield.net.fcm.FCMMessagingService;
import jp.co.telvezo.smartfield.util.PushUtils;
import standin.server.CompanyServer;
import standin.server.State;

/** A call made on the stand-in rings through the app's own push and through FCM. */
@RunWith(RobolectricTestRunner.class)
public class PushJobsTest {

    /**
     * Operator ids: TANAKA is the user who logs in, SUZUKI is the caller, and SATO receives the
     * other call.
     */
    private static final int TANAKA = 101, SUZUKI = 102, SATO = 103;

    private State state;
    private SmartFieldApplication app;

    @Before
    public void setUp() throws Exception {
        state = BackgroundJobs.start();
        CompanyServer.current().setPushHoldMillis(500);
        app = (SmartFieldApplication) RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        BackgroundJobs.stop();
    }

    /** Own push: registered without Play services, the app long-polls; only the call for this user rings. */
    @Test
    public void ownPushRingsForACallToThisUser() throws Exception {
        TestSupport.login("tanaka@example.com", "tanaka-pass", "山田建設", "第一工事部");
        // Waits for both the server-side registration and the subscribe URL the app stores, so the
        // device is listening before any call is made.
        TestSupport.waitFor("subscription", () -> !state.registrations().isEmpty() && PushUtils.getLastSubscribeUrl(app) != null);
        State.Registration r = state.registrations().get(0);
        // The registration must be flagged bizPush and belong to TANAKA (101).
        assertTrue(r.bizPush);
        assertEquals(TANAKA, r.operatorId);

        // A call to SATO is made first; the room id check in assertRingsFor catches the case where
        // that call rang instead of the second one.
        state.createRoomFromWeb("yamada", SUZUKI, Collections.singletonList(SATO));
        int appRoomId = state.createRoomFromWeb("yamada", SUZUKI, Collections.singletonList(TANAKA)).appRoomId;
        assertRingsFor(appRoomId, "鈴木 花子");
    }

    /** FCM push: the same data through FCM rings the same way; data for another user or company does not. */
    @Test
    public void fcmMessageRingsTheSameWay() throws Exception {
        // Made before this device registers, so that only FCM brings it.
        int appRoomId = state.createRoomFromWeb("yamada", SUZUKI, Collections.singletonList(TANAKA)).appRoomId;
        TestSupport.login("tanaka@example.com", "tanaka-pass", "山田建設", "第一工事部");
        // Robolectric builds and creates the service, and the test calls it directly instead of
        // going through FCM.
        FCMMessagingService fcm = Robolectric.buildService(FCMMessagingService.class).create().get();

        // The first message is addressed to SUZUKI and the second to another company ("2002"), so
        // neither may post a notification; only the third, for company "1001" and receiver 101,
        // rings.
        fcm.onMessageReceived(message(appRoomId, "1001", SUZUKI));
        fcm.onMessageReceived(message(appRoomId, "2002", TANAKA));
        assertFalse(PushUtils.isNotificationActive());
        fcm.onMessageReceived(message(appRoomId, "1001", TANAKA));
        assertRingsFor(appRoomId, "鈴木 花子");
    }

    private void assertRingsFor(int appRoomId, String caller) {
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // Polls until a notification with id 400 has been posted.
        TestSupport.waitFor("ringing", () -> shadowOf(nm).getNotification(400) != null);
        Notification ring = shadowOf(nm).getNotification(400);
        assertEquals(caller, shadowOf(ring).getContentText().toString());
        // The saved intent behind the content PendingIntent must target IncomingCallActivity and
        // carry a PushMessageInfo for this room.
        Intent call = shadowOf(ring.contentIntent).getSavedIntent();
        assertEquals(IncomingCallActivity.class.getName(), call.getComponent().getClassName());
        assertEquals(appRoomId, ((PushMessageInfo) call.getSerializableExtra(PushMessageInfo.KEY)).getAppRoomId());
    }

    /** The data the stand-in puts in a call's push, as FCM hands it over. */
    private static RemoteMessage message(int appRoomId, String companyId, int receiverId) {
        Map<String, String> data = new HashMap<>();
        data.put("operatorName", "鈴木 花子");
        data.put("message", "鈴木 花子さんから遠隔支援の呼び出しがあります");
        data.put("memberType", "2");
        data.put("companyId", companyId);
        data.put("appRoomId", String.valueOf(appRoomId));
        // The receiver field is a JSON object string holding only the id, for example {"id":101}.
        data.put("receiver", "{\"id\":" + receiverId + "}");
        return new RemoteMessage.Builder("smartfield@fcm.googleapis.com").setData(data).build();
    }
}
