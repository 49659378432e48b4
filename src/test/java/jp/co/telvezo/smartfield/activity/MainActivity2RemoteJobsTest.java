package jp.co.telvezo.smartfield.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.co.telvezo.omp.Data;
import jp.co.telvezo.omp.Error;
import jp.co.telvezo.omp.MutableBoolean;
import jp.co.telvezo.omp.Omp;
import jp.co.telvezo.omp.Paint;
import jp.co.telvezo.omp.Participant;
import jp.co.telvezo.omp.RemoteControl;
import jp.co.telvezo.omp.RoomClient;
import jp.co.telvezo.omp.Sticker;
import jp.co.telvezo.smartfield.R;
import jp.co.telvezo.smartfield.TestSupport;
import jp.co.telvezo.smartfield.net.UniquePushService;
import jp.co.telvezo.smartfield.util.PushUtils;
import jp.co.telvezo.smartfield.util.UserPermissionUtils;
import standin.server.State;

/** J22-J29: calls and the room session on the new main screen, with a second omp client as the far side. */
@RunWith(RobolectricTestRunner.class)
public class MainActivity2RemoteJobsTest {
    private static final int TANAKA = 101;
    private static final int SUZUKI = 102;
    private static final int TAKAHASHI = 104;
    private static final int CALL_NOTIFICATION = 400;

    private State server;
    private final List<Far> fars = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        server = TestSupport.startServer();
        // the user has granted the app's permissions; the device has an id (the app's push token without FCM)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(UserPermissionUtils.getAppPermissions());
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
    }

    @After
    public void tearDown() {
        for (Far far : fars) {
            far.omp.destroy();
        }
        // the system ends the push service and the ringing of a call left unanswered
        UniquePushService push = TestSupport.service(UniquePushService.class);
        if (push != null) {
            push.onDestroy();
        }
        PushUtils.stopCall(RuntimeEnvironment.getApplication());
        TestSupport.stopServer();
    }

    @Test
    public void outgoingCallCreatesRoomWithChosenOperatorAndEntersIt() throws Exception {
        MainActivity2 main = login();
        main.findViewById(R.id.main2_call_button).performClick();
        ShadowLooper.idleMainLooper();
        View call = overlay(main).requireView();
        RecyclerView destinations = call.findViewById(R.id.destination_recyclerView);
        TestSupport.waitFor("operators", () -> rows(destinations).size() == 2);
        assertEquals("[鈴木 花子, 高橋 次郎]", rowTexts(destinations).toString());

        ((SearchView) call.findViewById(R.id.destination_searchView)).setQuery("鈴木", false);
        ShadowLooper.idleMainLooper();
        assertEquals("[鈴木 花子]", rowTexts(destinations).toString());

        // no operator chosen: refused
        call.findViewById(R.id.call_button).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(main.getString(R.string.no_destination_is_selected), ShadowToast.getTextOfLatestToast());
        assertTrue(server.rooms().isEmpty());

        rows(destinations).get(0).findViewById(R.id.row_group_checkBox).performClick();
        call.findViewById(R.id.call_button).performClick();
        TestSupport.waitFor("room entered", () -> inRoom(main));
        State.Room room = server.rooms().get(0);
        assertEquals(State.STATUS_JOINED, server.memberStatus(room.appRoomId, TANAKA));
        assertEquals(State.STATUS_WAIT, server.memberStatus(room.appRoomId, SUZUKI));

        Far far = enter(room, SUZUKI);
        assertEquals(room.member(TANAKA).participantId, far.others()[0].getIdInRoom());
    }

    @Test
    public void incomingCallRingsAndAcceptJoinsTheRoom() throws Exception {
        MainActivity2 main = login();
        State.Room room = callFromWeb();
        IncomingCallActivity incoming = ringing();
        assertEquals("高橋 次郎", ((TextView) incoming.findViewById(R.id.sender_textView)).getText().toString());

        incoming.findViewById(R.id.accept_imageButton).performClick();
        assertTrue(incoming.isFinishing());
        // the system brings the running main screen to the front with the call
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(main, TestSupport.nextStarted());
        TestSupport.waitFor("room entered", () -> inRoom(main));
        assertNull(notifications().getNotification(CALL_NOTIFICATION));
        assertEquals(State.STATUS_JOINED, server.memberStatus(room.appRoomId, TANAKA));
    }

    @Test
    public void refusingAnIncomingCallSendsDenyAndStopsRinging() throws Exception {
        login();
        State.Room room = callFromWeb();
        ringing().findViewById(R.id.refuse_imageButton).performClick();
        TestSupport.waitFor("refusal sent", () -> server.memberStatus(room.appRoomId, TANAKA) == State.STATUS_DENY);
        assertNull(notifications().getNotification(CALL_NOTIFICATION));
        assertFalse(PushUtils.isNotificationActive());
    }

    // ---- helpers ----

    /** An operator on the web calls this user; the push service has registered before. */
    private State.Room callFromWeb() {
        TestSupport.waitFor("push registration", () -> !server.registrations().isEmpty() && TestSupport.service(UniquePushService.class) != null);
        return server.createRoomFromWeb("yamada", TAKAHASHI, Collections.singletonList(TANAKA));
    }

    /** Waits for the call notification and opens its full-screen screen as the system does. */
    private static IncomingCallActivity ringing() {
        TestSupport.waitFor("call notification", () -> notifications().getNotification(CALL_NOTIFICATION) != null);
        Notification call = notifications().getNotification(CALL_NOTIFICATION);
        assertTrue((call.flags & Notification.FLAG_INSISTENT) != 0);
        return Robolectric.buildActivity(IncomingCallActivity.class, shadowOf(call.fullScreenIntent).getSavedIntent()).setup().get();
    }

    private static ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private MainActivity2 login() throws Exception {
        return (MainActivity2) TestSupport.login("tanaka@example.com", "tanaka-pass", "山田", "第一工事部");
    }

    /** In the REMOTE state with the room's modules. */
    private static boolean inRoom(MainActivity2 main) {
        return "REMOTE".equals(String.valueOf(main.getState())) && main.getData() != null;
    }

    private static Fragment overlay(MainActivity2 main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.main2_overlay_container);
    }

    /** The list's rows, laid out as on a phone screen. */
    private static List<View> rows(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, list.getMeasuredHeight());
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        return rows;
    }

    private static List<String> rowTexts(RecyclerView list) {
        List<String> texts = new ArrayList<>();
        for (View row : rows(list)) {
            texts.add(TestSupport.texts(row).trim());
        }
        return texts;
    }

    /** The far side enters the room's omp room as the member, as that member's device would. */
    private Far enter(State.Room room, int operatorId) {
        server.setMemberStatus(room.appRoomId, operatorId, State.STATUS_JOINED);
        Far far = new Far();
        fars.add(far);
        assertEquals(Error.OK, Omp.create(far, far.roomCallback));
        assertEquals(Error.OK, far.omp.connect("wss://far", null, room.roomId, room.member(operatorId).participantId, "token"));
        ShadowLooper.idleMainLooper();
        return far;
    }

    /** A second omp client: what it received, one line per event. */
    private static final class Far implements Omp.ICallback {
        final List<String> events = Collections.synchronizedList(new ArrayList<>());
        Omp omp;
        RoomClient room;
        Data data;
        Paint paint;
        Sticker sticker;
        RemoteControl control;

        Participant[] others() {
            return room.getOtherParticipants();
        }

        @Override public Error onCreate(Omp omp) {
            this.omp = omp;
            omp.enableData(new Data.ICallback() {
                @Override public Error onCreate(Data d) { data = d; return Error.OK; }
                @Override public Error onDestroy() { return Error.OK; }
                @Override public Error onReceived(Participant source, int kind, byte[] bytes) {
                    events.add("data " + kind + " " + new String(bytes));
                    return Error.OK;
                }
            });
            return Error.OK;
        }
        @Override public Error onDestroy() { return Error.OK; }
        @Override public Error onConnected() { return Error.OK; }
        @Override public Error onDisconnected() { return Error.OK; }
        @Override public Error onReconnecting() { return Error.OK; }
        @Override public Error onError(Omp.Reason reason) { return Error.OK; }

        final RoomClient.ICallback roomCallback = new RoomClient.ICallback() {
            @Override public Error onCreate(RoomClient roomClient) { room = roomClient; return Error.OK; }
            @Override public Error onDestroy() { return Error.OK; }
            @Override public Error onEntered(Participant me, Participant[] participants, RoomClient.Protocol[] protocols) { return Error.OK; }
            @Override public Error onFailedToEnter(String roomId, long ecode) { return Error.OK; }
            @Override public Error onExited(String roomId) { return Error.OK; }
            @Override public Error onFailedToExit(String roomId, long ecode) { return Error.OK; }
            @Override public Error onIncoming(Participant participant) { events.add("incoming"); return Error.OK; }
            @Override public Error onOutgoing(Participant participant) { events.add("outgoing"); return Error.OK; }
            @Override public Error onNotify(Participant sender, Participant[] receivers, RoomClient.Protocol[] protocols) { return Error.OK; }
        };
    }
}
