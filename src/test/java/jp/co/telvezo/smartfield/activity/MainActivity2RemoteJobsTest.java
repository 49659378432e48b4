/*
 * Exercises MainActivity2's remote session under Robolectric: outgoing and incoming calls, what
 * the app sends into and receives from a room, the participant list, chat, room validation and
 * local drawing. A second omp client, Far, enters the same room as the called member and records
 * each event it receives as one line of text. Tests assert on that ordered list and on the app's
 * views. setUp grants the app's permissions and sets a device id before any login. tearDown ends a
 * running session with the finish button, destroys every Far, stops the call's ringing and stops
 * the server, in that order. Helpers read internal fields by reflection to get the zoom and the
 * preview state.
 */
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
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Camera;
import android.view.MotionEvent;

import android.view.View;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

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
import jp.co.telvezo.omp.VideoChat;
import jp.co.telvezo.orcp1.common.Rtc;
import jp.co.telvezo.orcp1.common.RtcVideoCaptureSignal;
import jp.co.telvezo.orcp1.common.RtcVideoFormat;
import jp.co.telvezo.orcp1.common.RtcVideoFrame;
import jp.co.telvezo.smartfield.HostDevices;
import jp.co.telvezo.smartfield.R;
import jp.co.telvezo.smartfield.SmartFieldApplication;
import jp.co.telvezo.smartfield.TestSupport;
import jp.co.telvezo.smartfield.fragment.OperatorFragment;
import jp.co.telvezo.smartfield.multiEndpoint.RtcVideoFrameView;
import jp.co.telvezo.smartfield.view.CanvasPaintView2;
import jp.co.telvezo.smartfield.view.CanvasPointerView2;
import jp.co.telvezo.smartfield.net.UniquePushService;
import jp.co.telvezo.smartfield.util.PushUtils;
import jp.co.telvezo.smartfield.util.UserPermissionUtils;
import standin.server.State;

/** Calls and the room session on the new main screen, with a second omp client as the far side. */
@RunWith(RobolectricTestRunner.class)
public class MainActivity2RemoteJobsTest {
    /**
     * Member id of the logged-in user in the server's data.
     */
    private static final int TANAKA = 101;
    /**
     * Member id of the operator the app calls; Far enters the room as this member.
     */
    private static final int SUZUKI = 102;
    /**
     * Member id of the operator who calls the app from the web.
     */
    private static final int TAKAHASHI = 104;
    /**
     * Notification id that the app posts the incoming call under.
     */
    private static final int CALL_NOTIFICATION = 400;

    private State server;
    /**
     * Set by login() so tearDown can end a session the test left running; stays null when a test
     * never logs in.
     */
    private MainActivity2 shown;
    /**
     * Every Far that enter creates, so tearDown can destroy each one.
     */
    private final List<Far> fars = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        // the user has granted the app's permissions; the device has an id (the app's push token without FCM)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(UserPermissionUtils.getAppPermissions());
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
    }

    @After
    public void tearDown() {
        // the user ends a session still running, so the app's omp client leaves its room
        if (shown != null) {
            // Clicking finish and then idling the main looper lets the app leave the room before
            // the far clients are destroyed.
            shown.findViewById(R.id.main2_finish_remote_button).performClick();
            ShadowLooper.idleMainLooper();
        }
        for (Far far : fars) {
            far.omp.destroy();
        }
        // the system ends the ringing of a call left unanswered, and the services (stopServer)
        PushUtils.stopCall(RuntimeEnvironment.getApplication());
        TestSupport.stopServer();
    }

    @Test
    public void outgoingCallCreatesRoomWithChosenOperatorAndEntersIt() throws Exception {
        MainActivity2 main = login();
        main.findViewById(R.id.main2_call_button).performClick();
        // Idled so the call overlay fragment is attached before overlay() looks it up.
        ShadowLooper.idleMainLooper();
        View call = overlay(main).requireView();
        RecyclerView destinations = call.findViewById(R.id.destination_recyclerView);
        // Waits because the list of operators arrives from the server.
        TestSupport.waitFor("operators", () -> TestSupport.rows(destinations).size() == 2);
        assertEquals("[鈴木 花子, 高橋 次郎]", rowTexts(destinations).toString());

        ((SearchView) call.findViewById(R.id.destination_searchView)).setQuery("鈴木", false);
        ShadowLooper.idleMainLooper();
        assertEquals("[鈴木 花子]", rowTexts(destinations).toString());

        // no operator chosen: refused
        call.findViewById(R.id.call_button).performClick();
        ShadowLooper.idleMainLooper();
        // The refusal is shown as a toast, and no room is created on the server.
        assertEquals(main.getString(R.string.no_destination_is_selected), ShadowToast.getTextOfLatestToast());
        assertTrue(server.rooms().isEmpty());

        // Row 0 is the one row left after filtering; checking its box chooses that operator.
        TestSupport.rows(destinations).get(0).findViewById(R.id.row_group_checkBox).performClick();
        call.findViewById(R.id.call_button).performClick();
        TestSupport.waitFor("room entered", () -> inRoom(main));
        State.Room room = server.rooms().get(0);
        // The caller is joined at once, while the called member waits until its device enters the
        // room.
        assertEquals(State.STATUS_JOINED, server.memberStatus(room.appRoomId, TANAKA));
        assertEquals(State.STATUS_WAIT, server.memberStatus(room.appRoomId, SUZUKI));

        Far far = enter(room, SUZUKI);
        // The Far's only other participant has the participant id that the server recorded for the
        // caller.
        assertEquals(room.member(TANAKA).participantId, far.others()[0].getIdInRoom());
    }

    @Test
    public void incomingCallRingsAndAcceptJoinsTheRoom() throws Exception {
        MainActivity2 main = login();
        State.Room room = callFromWeb();
        IncomingCallActivity incoming = ringing();
        // The incoming screen shows the name of the web caller.
        assertEquals("高橋 次郎", ((TextView) incoming.findViewById(R.id.sender_textView)).getText().toString());

        incoming.findViewById(R.id.accept_imageButton).performClick();
        // Accepting closes the incoming screen and starts the main screen with the call.
        assertTrue(incoming.isFinishing());
        // the system brings the running main screen to the front with the call
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(main, TestSupport.nextStarted());
        TestSupport.waitFor("room entered", () -> inRoom(main));
        // The call notification is removed once the call is accepted.
        assertNull(notifications().getNotification(CALL_NOTIFICATION));
        assertEquals(State.STATUS_JOINED, server.memberStatus(room.appRoomId, TANAKA));
    }

    @Test
    public void refusingAnIncomingCallSendsDenyAndStopsRinging() throws Exception {
        login();
        State.Room room = callFromWeb();
        ringing().findViewById(R.id.refuse_imageButton).performClick();
        // Waits until the server records the refusal as the app's member status.
        TestSupport.waitFor("refusal sent", () -> server.memberStatus(room.appRoomId, TANAKA) == State.STATUS_DENY);
        assertNull(notifications().getNotification(CALL_NOTIFICATION));
        // Both the notification and the app's own active flag are cleared.
        assertFalse(PushUtils.isNotificationActive());
    }

    @Test
    public void sharerSendsItsStateAndFramesAndFarSidePaintPointerZoomAndKokubanChangeTheScreen() throws Exception {
        // the device's camera, whose preview frames the app shares
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        // Cleared so the later wait only passes after the preview sets it again.
        HostDevices.HostCamera.texture = null;
        MainActivity2 main = login();
        // The called member creates the room from the web and invites the logged-in user.
        State.Room room = server.createRoomFromWeb("yamada", SUZUKI, Collections.singletonList(TANAKA));
        joinFromCallList(main);
        Far far = enter(room, SUZUKI);
        // On entering, the Far receives kind 701 with an empty payload, the same kind Far.share
        // sends to announce sharing.
        assertTrue(far.events.contains("data 701 "));
        View camera = main.findViewById(R.id.main2_camera_container);
        assertEquals(View.VISIBLE, camera.getVisibility());

        // The app is the Far's only other participant, so every module call below targets it.
        Participant app = far.others()[0];
        far.paint.start(app);
        // Each position carries a 1280x720 frame size together with a point in that frame.
        far.paint.press(app, new Paint.Position(1280, 720, 100, 100), new Paint.Style(Paint.Shape.LINE, 0, 0));
        far.paint.move(app, new Paint.Position(1280, 720, 600, 400));
        far.paint.release(app, new Paint.Position(1280, 720, 600, 400));
        far.sticker.start(app, new Sticker.Preload[0]);
        far.sticker.show(app, new Sticker.Position(1280, 720, 640, 360), "");
        far.data.send(new Participant[] {app}, 300, new byte[0]);
        for (int zoom : new int[] {400, 400, 401}) {
            far.data.send(new Participant[] {app}, zoom, new byte[0]);
        }
        // Idling runs the handlers for all the paint, sticker and data events before the views are
        // checked.
        ShadowLooper.idleMainLooper();
        assertTrue(((CanvasPaintView2) camera.findViewById(R.id.main_operator_paintView)).isDrawn());
        assertTrue(((CanvasPointerView2) camera.findViewById(R.id.main_operator_pointerView)).isDrawn());
        assertEquals(View.VISIBLE, camera.findViewById(R.id.kokuban_view).getVisibility());
        // the camera's next frame reaches the far side, drawn at the zoom asked (1.5x, 2x, back to 1.5x)
        TestSupport.waitFor("preview started", () -> HostDevices.HostCamera.texture != null);
        // Pushes one camera frame through the preview the app started.
        HostDevices.HostCamera.frame();
        TestSupport.waitFor("frame at the far side", () -> !far.frames.isEmpty());
        // The last zoom step leaves the camera thread at 150 percent.
        assertEquals(150, zoom(main));

        far.paint.clear(app);
        far.sticker.hide(app);
        far.data.send(new Participant[] {app}, 301, new byte[0]);
        far.data.send(new Participant[] {app}, 402, new byte[0]);
        ShadowLooper.idleMainLooper();
        // Waits because the camera thread applies the zoom reset on its own schedule.
        TestSupport.waitFor("zoom reset", () -> zoom(main) == 100);
        assertFalse(((CanvasPaintView2) camera.findViewById(R.id.main_operator_paintView)).isDrawn());
        assertFalse(((CanvasPointerView2) camera.findViewById(R.id.main_operator_pointerView)).isDrawn());
        assertTrue(camera.findViewById(R.id.kokuban_view).getVisibility() != View.VISIBLE);

        // the operator leaves: the session ends
        far.omp.disconnect();
        // Waits for the app to leave the REMOTE state after the Far disconnects.
        TestSupport.waitFor("session ended", () -> !inRoom(main));
    }

    @Test
    public void operatorToolsReachTheSharer() throws Exception {
        MainActivity2 main = login();
        State.Room room = callSuzuki(main);
        Far far = enter(room, SUZUKI);
        // After the Far shares, the app shows the operator tools.
        far.share();
        OperatorFragment operator = (OperatorFragment) main.getSupportFragmentManager().findFragmentById(R.id.main2_operator_container);
        View tools = operator.requireView();
        assertEquals(View.VISIBLE, main.findViewById(R.id.main2_operator_container).getVisibility());
        RtcVideoFrameView shared = tools.findViewById(R.id.shared_rtcVideoFrameView);
        // the GL thread of the shared view, which the host runs
        shared.onSurfaceCreated(null, null);
        // The surface and the posted frame are both 640x360, so touch points reach the Far
        // unchanged; a touch at 320,180 arrives as paint at 320,180.
        shared.onSurfaceChanged(null, 640, 360);
        far.postFrame(640, 360);
        // A positive texture width means the frame has reached the view.
        TestSupport.waitFor("shared frame", () -> shared.getTextureSize().x > 0);
        ShadowLooper.idleMainLooper();
        // One frame is drawn so that touches map onto a displayed frame.
        shared.onDrawFrame(null);

        tools.findViewById(R.id.operator_paint_button).performClick();
        touch(shared, 320, 180);
        tools.findViewById(R.id.operator_sticker_button).performClick();
        touch(shared, 160, 90);
        tools.findViewById(R.id.operator_remote_control_button).performClick();
        touch(shared, 0, 0);
        tools.findViewById(R.id.operator_zoom_in_button).performClick();
        tools.findViewById(R.id.operator_zoom_out_button).performClick();
        tools.findViewById(R.id.operator_kokuban_position_button).performClick();
        // Chooses item 2 of the blackboard position list; the value sent is read from the same
        // index of the resource array.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 2, 2);
        ShadowLooper.idleMainLooper();
        String position = main.getResources().getStringArray(R.array.blackboard_position_values)[2];
        // The list is compared from the first paint start onward, because entry events come before
        // it. Switching tools sends paint clear, then sticker hide. A sticker touch sends three
        // shows, one each for down, move and up. Zoom in and out send kinds 400 and 401, and the
        // position is sent as kind 305 with its value.
        assertEquals(java.util.Arrays.asList(
                "paint start", "paint press 320,180", "paint move 320,180", "paint release 320,180",
                "sticker start", "paint clear", "sticker show 160,90", "sticker show 160,90", "sticker show 160,90",
                "control start", "sticker hide", "mouse DOWN 0,0", "mouse MOVE 0,0", "mouse UP 0,0",
                "data 400 ", "data 401 ", "data 305 " + position), far.events.subList(far.events.indexOf("paint start"), far.events.size()));
    }

    @Test
    public void participantsShowStatusesAndAskAMemberToShare() throws Exception {
        MainActivity2 main = login();
        State.Room room = callSuzuki(main);
        main.findViewById(R.id.main2_participants_button).performClick();
        ParticipantsActivity participants = TestSupport.follow(ParticipantsActivity.class);
        RecyclerView list = participants.findViewById(R.id.participants_recyclerView);
        TestSupport.waitFor("members", () -> TestSupport.rows(list).size() == 2);
        // Each row shows the member's group, name and status; the called member shows as being
        // called and the caller as joined.
        assertEquals("[第一工事部\n鈴木 花子\n呼出中..., 第一工事部\n田中 太郎\n参加中]", rowTexts(list).toString());

        // the called member's device enters the room; asked to share, it becomes the sharer
        Far far = enter(room, SUZUKI);
        // Tapping the called member's row asks for confirmation; OK sends the share request and
        // closes the screen.
        TestSupport.rows(list).get(0).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(participants.isFinishing());
        // The intent the participants screen started is delivered to the running main screen, as
        // the system would.
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(main, TestSupport.nextStarted());
        // The share request reaches the Far as kind 700 with an empty payload.
        assertTrue(far.events.contains("data 700 "));
        far.share();
        assertEquals(View.VISIBLE, main.findViewById(R.id.main2_operator_container).getVisibility());
    }

    @Test
    public void chatWithAttachedImageShowsInHistoryAndPreview() throws Exception {
        MainActivity2 main = login();
        State.Room room = server.createRoomFromWeb("yamada", SUZUKI, Collections.singletonList(TANAKA));
        joinFromCallList(main);
        Far far = enter(room, SUZUKI);
        // An 8x8 red PNG; scaled into the preview, its center pixel must still be red.
        Bitmap red = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        red.compress(Bitmap.CompressFormat.PNG, 100, png);
        // The chat payload is JSON: a message and a files array whose entries hold name, type and
        // Base64 data without line breaks.
        String chat = new org.json.JSONObject().put("message", "配筋を確認してください").put("files", new org.json.JSONArray()
                .put(new org.json.JSONObject().put("name", "mark.png").put("type", "image/png")
                        .put("data", android.util.Base64.encodeToString(png.toByteArray(), android.util.Base64.NO_WRAP)))).toString();
        // Sent as kind 800 to every other participant.
        far.data.send(far.others(), 800, chat.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        ShadowLooper.idleMainLooper();

        main.findViewById(R.id.switch_chat_button).performClick();
        ShadowLooper.idleMainLooper();
        RecyclerView history = main.findViewById(R.id.camera_chat_history);
        assertEquals(View.VISIBLE, history.getVisibility());
        View row = TestSupport.rows(history).get(0);
        assertTrue(TestSupport.texts(row), TestSupport.texts(row).contains("配筋を確認してください"));
        TextView file = TestSupport.rows(row.findViewById(R.id.chat_attached_files_recyclerView)).get(0).findViewById(R.id.row_attached_file_name_text);
        ((android.text.Spanned) file.getText()).getSpans(0, file.length(), android.text.style.ClickableSpan.class)[0].onClick(file);
        ShadowLooper.idleMainLooper();
        Fragment shownFirst = main.getSupportFragmentManager().findFragmentById(R.id.display_fragment_container);
        // the preview as the framework makes it again after a restart: by its class name, with its arguments
        Fragment preview = main.getSupportFragmentManager().getFragmentFactory().instantiate(main.getClassLoader(), shownFirst.getClass().getName());
        preview.setArguments(shownFirst.getArguments());
        main.getSupportFragmentManager().beginTransaction().replace(R.id.display_fragment_container, preview).commitNow();
        assertEquals("mark.png", ((TextView) preview.requireView().findViewById(R.id.file_preview_file_name_text)).getText().toString());
        View image = preview.requireView().findViewById(R.id.file_preview);
        // Measured and laid out by hand at 100x100, since nothing lays the view out here.
        image.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        image.layout(0, 0, 100, 100);
        Bitmap shown = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        image.draw(new Canvas(shown));
        assertEquals(Color.RED, shown.getPixel(50, 50));
    }

    @Test
    public void roomValidationEndsTheSessionWhenTheRoomIsGone() throws Exception {
        MainActivity2 main = login();
        State.Room room = callSuzuki(main);
        // nobody else has come: the app keeps asking every 3 seconds
        server.closeRoom(room.appRoomId);
        // the next check finds it gone (well before 30 checks would end the session anyway)
        for (int i = 0; i < 5 && inRoom(main); i++) {
            // Moves the fake clock 3 seconds ahead so the next periodic check is due.
            ShadowSystemClock.advanceBy(java.time.Duration.ofSeconds(3));
            // Gives each check up to 2 real seconds to get the server's answer, idling the main
            // looper in between.
            long end = System.currentTimeMillis() + 2000;
            while (inRoom(main) && System.currentTimeMillis() < end) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(10);
            }
        }
        assertFalse(inRoom(main));
        // The session ends with the refusal toast.
        TestSupport.waitFor("toast", () -> main.getString(R.string.remote_ended_with_refusal).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void localPaintAndPointerDrawOnTheOwnPreview() throws Exception {
        MainActivity2 main = login();
        View camera = main.findViewById(R.id.main2_camera_container);
        CanvasPaintView2 paint = camera.findViewById(R.id.camera_client_paintView);
        CanvasPointerView2 pointer = camera.findViewById(R.id.camera_client_pointerView);
        View frame = camera.findViewById(R.id.camera_touch_frame);

        // With no tool chosen, a touch draws nothing.
        touch(frame, 100, 100);
        assertFalse(paint.isDrawn() || pointer.isDrawn());
        camera.findViewById(R.id.client_paint_button).performClick();
        touch(frame, 100, 100);
        assertTrue(paint.isDrawn());
        // the pointer tool replaces the pen, whose drawing goes
        camera.findViewById(R.id.client_sticker_button).performClick();
        // Choosing the pointer tool clears the pen's drawing; choosing it again clears the
        // pointer.
        assertFalse(paint.isDrawn());
        touch(frame, 200, 300);
        assertTrue(pointer.isDrawn());
        camera.findViewById(R.id.client_sticker_button).performClick();
        assertFalse(pointer.isDrawn());
    }

    // ---- helpers ----

    /** Calls 鈴木 from CallFragment and waits until the app is in the room. */
    private State.Room callSuzuki(MainActivity2 main) {
        main.findViewById(R.id.main2_call_button).performClick();
        ShadowLooper.idleMainLooper();
        View call = overlay(main).requireView();
        RecyclerView destinations = call.findViewById(R.id.destination_recyclerView);
        TestSupport.waitFor("operators", () -> rowTexts(destinations).contains("鈴木 花子"));
        // The row is found by its text, not by its position, before its checkbox is ticked.
        TestSupport.rows(destinations).get(rowTexts(destinations).indexOf("鈴木 花子")).findViewById(R.id.row_group_checkBox).performClick();
        call.findViewById(R.id.call_button).performClick();
        TestSupport.waitFor("room entered", () -> inRoom(main));
        // The one room the server holds is the one just created.
        return server.rooms().get(0);
    }

    /** Joins the user's only room from the room list of CallFragment. */
    private void joinFromCallList(MainActivity2 main) {
        main.findViewById(R.id.main2_call_button).performClick();
        ShadowLooper.idleMainLooper();
        View call = overlay(main).requireView();
        RecyclerView sessions = call.findViewById(R.id.remote_sessions_recyclerView);
        TestSupport.waitFor("rooms", () -> TestSupport.rows(sessions).size() == 1);
        // Chooses the listed room by its radio button; the call button then joins it instead of
        // creating a new one.
        TestSupport.rows(sessions).get(0).findViewById(R.id.row_group_radioButton).performClick();
        call.findViewById(R.id.call_button).performClick();
        TestSupport.waitFor("room entered", () -> inRoom(main));
    }

    /** A finger down, moved and lifted at one point of the view. */
    private static void touch(View view, float x, float y) {
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            // Down time and event time are both 0; each event is recycled after it is dispatched.
            MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
        // Idled so the handlers for the touch finish before the caller checks the views.
        ShadowLooper.idleMainLooper();
    }

    /** The zoom (percent) the camera thread draws the preview frames with. */
    private static int zoom(MainActivity2 main) {
        Fragment camera = main.getSupportFragmentManager().findFragmentById(R.id.main2_camera_container);
        // Follows mCameraManager to the capture session of the application's current camera uuid,
        // then to that session's thread, and reads its mSizePercent.
        Object session = ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(camera, "mCameraManager"), "getCameraCaptureSession",
                ReflectionHelpers.ClassParameter.from(String.class, ((SmartFieldApplication) main.getApplication()).getCurrentCameraUuid()));
        return ReflectionHelpers.getField(ReflectionHelpers.getField(ReflectionHelpers.getField(session, "mCameraCaptureSession"), "mThread"), "mSizePercent");
    }

    /** An operator on the web calls this user; the push service has registered before. */
    private State.Room callFromWeb() {
        // Waits for both the server-side registration and the running push service, so the push
        // for the call has somewhere to arrive.
        TestSupport.waitFor("push registration", () -> !server.registrations().isEmpty() && TestSupport.service(UniquePushService.class) != null);
        return server.createRoomFromWeb("yamada", TAKAHASHI, Collections.singletonList(TANAKA));
    }

    /** Waits for the call notification and opens its full-screen screen as the system does. */
    private static IncomingCallActivity ringing() {
        TestSupport.waitFor("call notification", () -> notifications().getNotification(CALL_NOTIFICATION) != null);
        Notification call = notifications().getNotification(CALL_NOTIFICATION);
        // FLAG_INSISTENT makes the notification's sound repeat until the notification is
        // cancelled.
        assertTrue((call.flags & Notification.FLAG_INSISTENT) != 0);
        // getSavedIntent returns the intent wrapped in the full-screen PendingIntent, which the
        // system would start.
        return Robolectric.buildActivity(IncomingCallActivity.class, shadowOf(call.fullScreenIntent).getSavedIntent()).setup().get();
    }

    private static ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private MainActivity2 login() throws Exception {
        shown = (MainActivity2) TestSupport.login("tanaka@example.com", "tanaka-pass", "山田", "第一工事部");
        return shown;
    }

    /** In the REMOTE state with the room's modules. */
    private static boolean inRoom(MainActivity2 main) {
        // Both checks are needed; String.valueOf also copes with a null state.
        return "REMOTE".equals(String.valueOf(main.getState())) && main.getData() != null;
    }

    private static Fragment overlay(MainActivity2 main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.main2_overlay_container);
    }

    private static List<String> rowTexts(RecyclerView list) {
        List<String> texts = new ArrayList<>();
        for (View row : TestSupport.rows(list)) {
            // Trimmed so rows compare without surrounding whitespace.
            texts.add(TestSupport.texts(row).trim());
        }
        return texts;
    }

    /** The far side enters the room's omp room as the member, as that member's device would. */
    private Far enter(State.Room room, int operatorId) {
        // The server marks the member as joined before the client connects, as a real device
        // entering the room would.
        server.setMemberStatus(room.appRoomId, operatorId, State.STATUS_JOINED);
        Far far = new Far();
        fars.add(far);
        // Omp.create calls back onCreate, which stores the client and enables its modules;
        // roomCallback stores the room client.
        assertEquals(Error.OK, Omp.create(far, far.roomCallback));
        // Connects with the omp room id and the participant id that the server recorded for that
        // member.
        assertEquals(Error.OK, far.omp.connect("wss://far", null, room.roomId, room.member(operatorId).participantId, "token"));
        // Connecting video lets the Far receive the app's frames and send its own.
        far.video.connect();
        ShadowLooper.idleMainLooper();
        return far;
    }

    /** A second omp client: what it received, one line per event. */
    private static final class Far implements Omp.ICallback {
        /**
         * Both lists are synchronized so entries added by callbacks and read by the test's waits
         * stay intact if they run on different threads.
         */
        final List<String> events = Collections.synchronizedList(new ArrayList<>());
        final List<RtcVideoFrame> frames = Collections.synchronizedList(new ArrayList<>());
        Omp omp;
        RoomClient room;
        Data data;
        Paint paint;
        Sticker sticker;
        RemoteControl control;
        VideoChat video;

        /**
         * Set when video capture starts and cleared when it stops; postFrame needs it set.
         */
        RtcVideoCaptureSignal signal;

        Participant[] others() {
            // Uses the room client that roomCallback stored when Omp.create ran.
            return room.getOtherParticipants();
        }

        /** Shares its camera as the app's sharer does: tells the others, then sends its video. */
        void share() {
            data.send(null, 701, new byte[0]);
            ShadowLooper.idleMainLooper();
        }

        void postFrame(int width, int height) {
            signal.postFrame(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888), 0, 0);
        }

        private static String at(long x, long y) {
            // Formats a point as "x,y", matching the expected event strings.
            return x + "," + y;
        }

        /**
         * Each module stores its handle in its own onCreate; every start request from the app is
         * accepted, so paint, sticker and remote control sessions open.
         */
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
            omp.enablePaint(new Paint.ICallback() {
                @Override public Error onCreate(Paint p) { paint = p; return Error.OK; }
                @Override public Error onDestroy() { return Error.OK; }
                @Override public Error onStarted(Participant source, MutableBoolean accepted) { accepted.value = true; events.add("paint start"); return Error.OK; }
                @Override public Error onResponse(Participant source, boolean accepted) { return Error.OK; }
                @Override public Error onPress(Participant source, Paint.Position p, Paint.Style style) { events.add("paint press " + at(p.x, p.y)); return Error.OK; }
                @Override public Error onMove(Participant source, Paint.Position p) { events.add("paint move " + at(p.x, p.y)); return Error.OK; }
                @Override public Error onRelease(Participant source, Paint.Position p) { events.add("paint release " + at(p.x, p.y)); return Error.OK; }
                @Override public Error onClear(Participant source) { events.add("paint clear"); return Error.OK; }
            });
            omp.enableSticker(new Sticker.ICallback() {
                @Override public Error onCreate(Sticker s) { sticker = s; return Error.OK; }
                @Override public Error onDestroy() { return Error.OK; }
                @Override public Error onStarted(Participant source, Sticker.Preload[] images, MutableBoolean accepted) { accepted.value = true; events.add("sticker start"); return Error.OK; }
                @Override public Error onResponse(Participant source, boolean accepted) { return Error.OK; }
                @Override public Error onShow(Participant source, Sticker.Position p, String text) { events.add("sticker show " + at(p.x, p.y)); return Error.OK; }
                @Override public Error onHide(Participant source) { events.add("sticker hide"); return Error.OK; }
            });
            omp.enableRemoteControl(new RemoteControl.ICallback() {
                @Override public Error onCreate(RemoteControl c) { control = c; return Error.OK; }
                @Override public Error onDestroy() { return Error.OK; }
                @Override public Error onStarted(Participant source, MutableBoolean accepted) { accepted.value = true; events.add("control start"); return Error.OK; }
                @Override public Error onResponse(Participant source, boolean accepted) { return Error.OK; }
                // The mouse state is printed by name, giving entries such as "mouse DOWN 0,0".
                @Override public Error onMouse(Participant source, RemoteControl.Mouse m) { events.add("mouse " + m.state + " " + at(m.x, m.y)); return Error.OK; }
                @Override public Error onWheel(Participant source, RemoteControl.Wheel wheel) { return Error.OK; }
                @Override public Error onKey(Participant source, RemoteControl.Key key) { return Error.OK; }
                @Override public Error onFinished(Participant source) { return Error.OK; }
            });
            omp.enableVideoChat(new VideoChat.ICallback() {
                @Override public Error onCreate(VideoChat chat) {
                    chat.setCapturer(new Rtc.IVideoCapturer() {
                        // Offers one default format, which is enough for capture to start.
                        @Override public RtcVideoFormat[] getSupportedVideoFormats() { return new RtcVideoFormat[] {new RtcVideoFormat()}; }
                        @Override public boolean start(RtcVideoFormat format, RtcVideoCaptureSignal s) { signal = s; return true; }
                        @Override public void stop() { signal = null; }
                        @Override public boolean isRunning() { return signal != null; }
                        @Override public int[] getPreferedFourccs() { return new int[0]; }
                        @Override public boolean isScreencast() { return false; }
                    });
                    chat.setRendererFactory(new Rtc.IVideoRendererFactory() {
                        // Every renderer, whatever its nickname, appends incoming frames to
                        // frames.
                        @Override public Rtc.IVideoRenderer getRenderer(String nickname) { return frames::add; }
                        @Override public void removeRenderer(String nickname) { }
                    });
                    video = chat;
                    return Error.OK;
                }
                @Override public Error onDestroy() { return Error.OK; }
                @Override public Error onConnected() { return Error.OK; }
                @Override public Error onDisconnected() { return Error.OK; }
                @Override public Error onSFUClientID(VideoChat.SFUClientID[] ids) { return Error.OK; }
                @Override public Error onStateChanged(VideoChat.State oldState, VideoChat.State newState) { return Error.OK; }
            });
            return Error.OK;
        }
        @Override public Error onDestroy() { return Error.OK; }
        @Override public Error onConnected() { return Error.OK; }
        @Override public Error onDisconnected() { return Error.OK; }
        @Override public Error onReconnecting() { return Error.OK; }
        @Override public Error onError(Omp.Reason reason) { return Error.OK; }

        /**
         * Built at field initialisation so enter can pass it to Omp.create.
         */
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
