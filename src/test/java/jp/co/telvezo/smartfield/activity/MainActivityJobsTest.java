/*
 * Drives the old main screen through Robolectric as it runs on a Vuzix M400: each test logs in
 * from the launcher, taps the screen's buttons, and checks views, saved preferences, the local
 * cache table and what the test server receives. setUp sets the device identity, two cameras, the
 * granted permissions and a battery reading, and starts the server, all before any test logs in.
 * tearDown ends any session still running, destroys the far-side client and clears the static
 * shadow registries. Camera frames are put into the capture thread by reflection, and remote
 * sessions use FarSide, a second omp client in the same process whose callbacks are all dynamic
 * proxies.
 */
package jp.co.telvezo.smartfield.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.os.BatteryManager;
import android.provider.Settings;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import jp.co.telvezo.omp.Data;
import jp.co.telvezo.omp.Omp;
import jp.co.telvezo.omp.Paint;
import jp.co.telvezo.omp.Participant;
import jp.co.telvezo.omp.RemoteControl;
import jp.co.telvezo.omp.RoomClient;
import jp.co.telvezo.omp.Sticker;
import jp.co.telvezo.omp.VideoChat;
import jp.co.telvezo.orcp1.common.Rtc;
import jp.co.telvezo.smartfield.R;
import jp.co.telvezo.smartfield.SmartFieldApplication;
import jp.co.telvezo.smartfield.TestSupport;
import jp.co.telvezo.smartfield.fragment.MultiEndpointFragment;
import jp.co.telvezo.smartfield.fragment.PdfFragment;
import jp.co.telvezo.smartfield.gadget.DatabaseAdapter;
import jp.co.telvezo.smartfield.net.UniquePushService;
import jp.co.telvezo.smartfield.ocam.CameraBitmapView;
import jp.co.telvezo.smartfield.ocam.CameraCaptureSession;
import jp.co.telvezo.smartfield.util.TagManager;
import jp.co.telvezo.smartfield.util.UserPermissionUtils;
import jp.co.telvezo.smartfield.view.CommentView;
import jp.co.telvezo.smartfield.view.StillPreviewView;
import standin.server.State;

/** The old main screen on a Vuzix M400, from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityJobsTest {
    /**
     * Started in setUp and stopped in tearDown, so rooms and uploads never carry over between
     * tests; tests read its uploads, push registrations and member status, and create rooms on it.
     */
    private State server;
    /**
     * Set by openMainScreen; tearDown checks it for null before it looks for a running session.
     */
    private MainActivity main;
    /**
     * Created only by startSession; tearDown destroys its Omp module when one was created.
     */
    private FarSide far;
    /**
     * The back camera's shadow parameters from setUp; the torch test expects a torch tap to show
     * up as this object's flash mode.
     */
    private Camera.Parameters back;

    @Before
    public void setUp() throws Exception {
        // Manufacturer, device and model are set before login, because login picks this screen
        // according to the device model.
        ShadowBuild.setManufacturer("vuzix");
        ShadowBuild.setDevice("m400");
        ShadowBuild.setModel("Vuzix M400");
        Application app = RuntimeEnvironment.getApplication();
        // Camera 0 faces back and supports the torch; camera 1 faces front and supports only flash
        // off, which gives the no-light toast in the torch test.
        back = camera(0, Camera.CameraInfo.CAMERA_FACING_BACK, Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_TORCH);
        camera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, Camera.Parameters.FLASH_MODE_OFF);
        // The user granted what the app asks for at an earlier start.
        shadowOf(app).grantPermissions(UserPermissionUtils.getAppPermissions());
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // A fixed secure id, so the device id the app reads is the same in every run.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "m400-0001");
        // The sticky battery broadcast is in place before login, so the first reading the screen
        // takes is 45 of 100, the value the status panel test expects to show the caution icon.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 100));
        // Started last, after every piece of device state it may see has been set.
        server = TestSupport.startServer();
    }

    @After
    public void tearDown() {
        // The user ends a session still running and the far side leaves: no omp client stays in a room.
        if (main != null && main.isRemoteShown()) {
            // Tapping exit ends the session through the app's own path; idling the main looper
            // lets the posted work run before the server stops.
            main.findViewById(R.id.remote_exit_btn).performClick();
            ShadowLooper.idleMainLooper();
        }
        // The module is checked as well as far, because enter can fail before Omp.create hands a
        // module to onCreate.
        if (far != null && far.module(Omp.class) != null) {
            far.module(Omp.class).destroy();
        }
        // Codec and camera-info registries are static shadow state; clearing them keeps one test's
        // encoders and cameras out of the next, and setUp adds the cameras again by id.
        ShadowMediaCodec.clearCodecs();
        ShadowCamera.clearCameraInfo();
        TestSupport.stopServer();
    }

    /** A camera of the device with the flash modes it supports; its parameters. */
    private static Camera.Parameters camera(int id, int facing, String... flashModes) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        ShadowCamera.addCameraInfo(id, info);
        // Opening the camera gives the shadow Parameters for this id; the flash modes set on it
        // are the ones the app is expected to find, and release frees the id so the app can open
        // it.
        Camera device = Camera.open(id);
        Camera.Parameters parameters = device.getParameters();
        shadowOf(parameters).setSupportedFlashModes(flashModes);
        device.release();
        return parameters;
    }

    /** Login from the launcher; on this Vuzix model it opens the old screen (login waits for MainActivity's start). */
    private MainActivity openMainScreen() throws Exception {
        // The cast throws ClassCastException if login ends on any other activity, so it also
        // checks that this model picks MainActivity.
        main = (MainActivity) TestSupport.login("tanaka@example.com", "tanaka-pass", "山田建設", "第一工事部");
        return main;
    }

    /**
     * Reads a private field by name, starting at the runtime class and walking up through each
     * superclass; the first class that declares the name wins, so a subclass field hides a field
     * of the same name above it.
     */
    private static Object field(Object o, String name) throws ReflectiveOperationException {
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        // Reached only after Object is passed with no match.
        throw new NoSuchFieldException(name);
    }

    /**
     * Plays the camera and the GPU: once the preview runs, hands a frame to the session's
     * callback on the camera thread, where the GPU read-back would.
     */
    private static void deliverFrame(Object cameraManager) throws Exception {
        // Walks camera manager, then internal session, then session, then its thread object; if
        // any of these private fields is renamed, the walk fails with NoSuchFieldException.
        Object thread = field(field(field(cameraManager, "mInternalCameraCaptureSession"), "mCameraCaptureSession"), "mThread");
        // mBitmap on the thread stays null until the preview runs, so the frame is not handed over
        // before the thread can use it; the lambda cannot throw checked exceptions, so reflection
        // errors are rethrown as AssertionError.
        TestSupport.waitFor("preview started", () -> {
            try {
                return field(thread, "mBitmap") != null;
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        });
        // A solid green 320x240 frame; the tests check only that a bitmap arrives, never what it
        // contains.
        Bitmap frame = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.GREEN);
        // The callback runs through the thread's own handler, not a direct call, so it runs on the
        // camera thread. This method returns before the callback runs, so callers wait for its
        // effect.
        CameraCaptureSession.Callback callback = (CameraCaptureSession.Callback) field(thread, "mCallback");
        ((android.os.Handler) field(thread, "mHandler")).post(() -> callback.onCameraPreviewFrame(frame));
    }

    /**
     * Counts the rows that getAllCache(null) returns; a nonzero count means a capture is queued
     * locally and has not yet been sent.
     */
    private int cacheRows() {
        return new DatabaseAdapter(main).getAllCache(null).size();
    }

    @Test
    public void stillUploadQueuesAndCancelMakesNone() throws Exception {
        openMainScreen();
        main.findViewById(R.id.main_btn_camera).performClick();
        CameraBitmapView preview = main.findViewById(R.id.bitmap_view_preview);
        // The test waits for a frame in the preview before it presses the shutter, so the capture
        // has a picture to take.
        deliverFrame(((SmartFieldApplication) main.getApplication()).getCameraManager());
        TestSupport.waitFor("frame shown", () -> preview.getBitmap() != null);
        StillPreviewView still = main.findViewById(R.id.still_preview_view);
        main.findViewById(R.id.widget_btn_take_picture).performClick();
        TestSupport.waitFor("still preview", still::isShowing);
        // Cancel asks for confirmation, and yes discards the picture, so neither the cache nor the
        // server gets a row.
        still.findViewById(R.id.btn_preview_cancel).performClick();
        still.findViewById(R.id.btn_popup_yes).performClick();
        assertFalse(still.isShowing());
        assertEquals(0, cacheRows());

        // Another frame is handed over before the second shot.
        deliverFrame(((SmartFieldApplication) main.getApplication()).getCameraManager());
        main.findViewById(R.id.widget_btn_take_picture).performClick();
        TestSupport.waitFor("still preview", still::isShowing);
        still.findViewById(R.id.btn_preview_upload).performClick();
        assertFalse(still.isShowing());
        // Right after the tap, the picture may still be queued in the cache or may already be at
        // the server, depending on how far the upload has got; the or accepts both.
        assertTrue(cacheRows() == 1 || server.uploads().size() == 1);
        TestSupport.waitFor("upload", () -> server.uploads().size() == 1);
        // The only upload's mime type shows the still went out as a JPEG.
        assertEquals("image/jpeg", server.uploads().get(0).mimeType);
    }

    @Test
    public void soundRecordedAndQueued() throws Exception {
        // The device's AAC encoder and storage; the microphone is Robolectric's (silence).
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, new ShadowMediaCodec.CodecConfig(8192, 8192, (in, out) -> out.put(in)));
        // Stats for the external files directory: 100000 blocks in total, 50000 free and 50000
        // available, so any free-space check before recording finds room.
        ShadowStatFs.registerStats(RuntimeEnvironment.getApplication().getExternalFilesDir(""), 100_000, 50_000, 50_000);
        openMainScreen();
        // The camera shown full screen first: the video button, disabled while the sound records, is on show.
        main.findViewById(R.id.main_btn_camera).performClick();
        ShadowLooper.idleMainLooper();
        View sound = main.findViewById(R.id.widget_btn_record_audio);
        // The first tap starts recording and the second, below, stops it; waiting for
        // isRecordingAudio between the taps keeps the stop from arriving before the start has
        // taken effect.
        sound.performClick();
        TestSupport.waitFor("recording", ((SmartFieldApplication) main.getApplication())::isRecordingAudio);
        sound.performClick();
        // No other step follows the stop tap, so the stop alone is expected to lead to the upload.
        TestSupport.waitFor("upload", () -> server.uploads().size() == 1);
        assertEquals("audio/x-m4a", server.uploads().get(0).mimeType);
    }

    @Test
    public void videoRecordedAndQueued() throws Exception {
        // The back camera's recording profile and the device's storage.
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_HIGH, ShadowCamcorderProfile.createProfile(30, CamcorderProfile.QUALITY_HIGH,
                MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264, 10_000_000, 30, 1280, 720, MediaRecorder.AudioEncoder.AAC, 96_000, 44_100, 1));
        ShadowStatFs.registerStats(RuntimeEnvironment.getApplication().getExternalFilesDir(""), 100_000, 50_000, 50_000);
        openMainScreen();
        main.findViewById(R.id.main_btn_camera).performClick();
        deliverFrame(((SmartFieldApplication) main.getApplication()).getCameraManager());
        View video = main.findViewById(R.id.widget_btn_record_video);
        // The test waits for the video button to be enabled after the frame, rather than tapping
        // at once.
        TestSupport.waitFor("video usable", video::isEnabled);
        video.performClick();
        // Waiting for isRecordingVideo keeps the second tap from being read as another start.
        TestSupport.waitFor("recording", ((SmartFieldApplication) main.getApplication())::isRecordingVideo);
        video.performClick();
        TestSupport.waitFor("upload", () -> server.uploads().size() == 1);
        assertEquals("video/mp4", server.uploads().get(0).mimeType);
    }

    private CommentView commentView() {
        return main.findViewById(R.id.comment_view);
    }

    /**
     * An unchecked wrapper around field for lambdas and assertions; a missing field fails the test
     * with AssertionError.
     */
    private static Object get(Object o, String name) {
        try {
            return field(o, name);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Pixels of the kokuban's background colour in the left and right quarters of the lower half. */
    private int[] boardPixels() {
        CommentView view = commentView();
        // Draws the comment view into an offscreen bitmap of its laid-out size, so the view needs
        // a nonzero width and height; the caller waits for layout first.
        Bitmap b = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(b));
        // OR with 0xff000000 forces full alpha, so a colour resource stored without alpha still
        // matches the opaque pixels read back; for example, 0x00336633 becomes 0xff336633.
        int bg = main.getColor(R.color.kokuban_background) | 0xff000000;
        int[] count = new int[2];
        // Only the lower half is scanned, from height/2 down to the last row.
        for (int y = b.getHeight() / 2; y < b.getHeight(); y++) {
            for (int x = 0; x < b.getWidth(); x++) {
                // Only the outer quarters count. On a 400 px wide view, x below 100 goes to index
                // 0 and x from 300 up goes to index 1; the middle half is ignored, so a board that
                // crosses the centre adds nothing.
                if (b.getPixel(x, y) == bg && (x < b.getWidth() / 4 || x >= b.getWidth() * 3 / 4)) {
                    count[x < b.getWidth() / 2 ? 0 : 1]++;
                }
            }
        }
        return count;
    }

    @Test
    public void footerTorchCameraAndKokuban() throws Exception {
        openMainScreen();
        main.findViewById(R.id.main_footer_toggle).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_footer).getVisibility());
        View torch = main.findViewById(R.id.fb_torch);
        // The torch is tapped only after it reports enabled; a tap sooner could be lost.
        TestSupport.waitFor("torch usable", torch::isEnabled);
        torch.performClick();
        // Polls the back camera parameters kept from setUp until the flash mode is torch.
        TestSupport.waitFor("torch on", () -> Camera.Parameters.FLASH_MODE_TORCH.equals(back.getFlashMode()));

        main.findViewById(R.id.fb_camera_change).performClick();
        // The last opened camera id reaching 1 shows the switch opened the front camera.
        TestSupport.waitFor("front camera", () -> ShadowCamera.getLastOpenedCameraId() == 1);
        // The front camera has no light: the tap only tells so.
        torch.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(main.getString(R.string.toast_footer_light_none), ShadowToast.getTextOfLatestToast());

        main.findViewById(R.id.fb_blackboard_change).performClick();
        assertEquals(View.VISIBLE, commentView().getVisibility());
        // boardPixels needs a laid-out view, so the test waits for a nonzero width.
        TestSupport.waitFor("board laid out", () -> commentView().getWidth() > 0);
        int[] before = boardPixels();
        View position = main.findViewById(R.id.fb_blackboard_position);
        assertTrue(position.isEnabled());
        position.performClick();
        int[] after = boardPixels();
        // Before the tap, background pixels are only in the left quarter; after it they are only
        // in the right, so the position button moves the board from left to right.
        assertTrue(before[0] > 0 && before[1] == 0);
        assertTrue(after[0] == 0 && after[1] > 0);
    }

    @Test
    public void kokubanAndTagInputStoredAndShown() throws Exception {
        openMainScreen();
        // Waits until TagManager holds items for index 1, so the tag list opened later is not
        // empty.
        TestSupport.waitFor("tag master", () -> TagManager.Companion.getInstance().getItems(1).size() > 0);
        main.findViewById(R.id.main_footer_toggle).performClick();
        main.findViewById(R.id.fb_blackboard_change).performClick();
        main.findViewById(R.id.fb_blackboard_input).performClick();
        ShadowLooper.idleMainLooper();
        View editor = main.getSupportFragmentManager().findFragmentByTag("EditKokubanFragment").requireView();
        // Saving with nothing changed does nothing: the editor stays.
        editor.findViewById(R.id.btn_save).performClick();
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("EditKokubanFragment"));

        ((EditText) editor.findViewById(R.id.input_title)).setText("新庁舎建設");
        ((EditText) editor.findViewById(R.id.input_sub_title)).setText("基礎");
        ((EditText) editor.findViewById(R.id.input_note)).setText("北側");
        ((EditText) editor.findViewById(R.id.tv_free_tag)).setText("朝礼後");
        // The suffix list, as the framework makes it again after a restart, offers the same four.
        editor.findViewById(R.id.btn_koujimei_option).performClick();
        ShadowLooper.idleMainLooper();
        androidx.fragment.app.FragmentManager fm = main.getSupportFragmentManager();
        androidx.fragment.app.DialogFragment list = (androidx.fragment.app.DialogFragment) fm.findFragmentByTag("tag_koujimei_option");
        // Builds the dialog again through the fragment factory with only the original's arguments,
        // as the framework does when it restores fragments; a list built from state set on the
        // original object would not carry over.
        androidx.fragment.app.DialogFragment again = (androidx.fragment.app.DialogFragment) fm.getFragmentFactory()
                .instantiate(main.getClassLoader(), list.getClass().getName());
        again.setArguments(list.getArguments());
        list.dismiss();
        again.showNow(fm, "tag_koujimei_option");
        // Expects four suffix entries in the rebuilt dialog.
        assertEquals(4, ((androidx.appcompat.app.AlertDialog) again.getDialog()).getListView().getCount());
        again.dismiss();
        ShadowLooper.idleMainLooper();
        editor.findViewById(R.id.tv_tag_1).performClick();
        androidx.appcompat.app.AlertDialog tags = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        // Position 1 picks the second entry, whose text the next assertion expects in the tag
        // field.
        tags.getListView().performItemClick(null, 1, 1);
        ShadowLooper.idleMainLooper();
        assertEquals("基礎工事", ((TextView) editor.findViewById(R.id.tv_tag_1)).getText().toString());
        editor.findViewById(R.id.btn_save).performClick();
        ShadowLooper.idleMainLooper();

        // After a save with changes, the editor is removed and the values land in three places:
        // default SharedPreferences under the keys shown, TagManager, and the comment view's
        // private title and subTitle fields.
        assertNull(main.getSupportFragmentManager().findFragmentByTag("EditKokubanFragment"));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(main);
        assertEquals("新庁舎建設", prefs.getString("prefs_key_koujimei", null));
        assertEquals("北側", prefs.getString("prefs_key_Bikou", null));
        // 1L is the tag id the test expects to be saved for index 1 after the pick above.
        assertEquals(1L, TagManager.Companion.getInstance().getSavedTagOf(main, 1));
        assertEquals("朝礼後", TagManager.Companion.getInstance().getSavedFreeTag(main));
        assertEquals("新庁舎建設", get(commentView(), "title"));
        assertEquals("基礎", get(commentView(), "subTitle"));
    }

    @Test
    public void statusPanelShowsBatteryAndSignal() throws Exception {
        openMainScreen();
        View status = main.findViewById(R.id.main_status);
        ImageView battery = main.findViewById(R.id.status_icon_battery);
        // The first battery reading (45 %) shows the panel with the caution icon.
        TestSupport.waitFor("status panel", () -> status.getVisibility() == View.VISIBLE);
        // The drawable's source resource id shows which battery icon is on show.
        assertEquals(R.drawable.battery_caution, shadowOf(battery.getDrawable()).getCreatedFromResId());
        assertEquals(View.VISIBLE, main.findViewById(R.id.status_icon_signal).getVisibility());
        // The panel hides itself after 3 s; the toggle shows it again.
        ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(View.GONE, status.getVisibility());
        main.findViewById(R.id.main_status_toggle).performClick();
        assertEquals(View.VISIBLE, status.getVisibility());
        main.findViewById(R.id.status_close_btn).performClick();
        assertEquals(View.GONE, status.getVisibility());

        // The charge falls on battery power: the panel shows the icon that follows it.
        main.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 15).putExtra(BatteryManager.EXTRA_SCALE, 100));
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, status.getVisibility());
        // A level of 15 of 100 changes the icon from caution to emergency and makes the panel
        // appear again, even though the user closed it.
        assertEquals(R.drawable.battery_emergency, shadowOf(battery.getDrawable()).getCreatedFromResId());
        main.findViewById(R.id.status_close_btn).performClick();

        // Plugging in shows the panel again with the charging icon.
        main.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, status.getVisibility());
        assertEquals(R.drawable.battery_charg, shadowOf(battery.getDrawable()).getCreatedFromResId());

        // Wi-Fi on but not connected: the signal is asked again each second, until the screen (its camera
        // running) is left.
        CameraBitmapView preview = main.findViewById(R.id.bitmap_view_preview);
        deliverFrame(((SmartFieldApplication) main.getApplication()).getCameraManager());
        TestSupport.waitFor("camera running", () -> preview.getBitmap() != null);
        // Wi-Fi enabled with no active network is the on-but-not-connected state; the broadcast
        // makes the app read it.
        shadowOf((android.net.ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ((android.net.wifi.WifiManager) main.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
        main.sendBroadcast(new Intent(android.net.wifi.WifiManager.WIFI_STATE_CHANGED_ACTION));
        ShadowLooper.idleMainLooper();
        // Takes the controller Robolectric used to create the activity from a private field of its
        // shadow, so the screen can be driven through pause, stop and destroy.
        ActivityController<?> screen = ReflectionHelpers.getField(shadowOf(main), "controller");
        screen.pause().stop().destroy();
        // Three more seconds after destroy let any signal checks still posted come due; the test
        // has no assertion here and fails only if one of them throws.
        ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
    }

    @Test
    public void wipeFullScreenAndPreviewOff() throws Exception {
        openMainScreen();
        View wipe = main.findViewById(R.id.main_wipe);
        // The first child of the content frame is the root that the wipe size is measured against.
        View root = ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
        main.findViewById(R.id.main_btn_camera).performClick();
        ShadowLooper.idleMainLooper();
        // Tapping the camera button switches to full screen, where the take-picture button is on
        // show.
        assertEquals(MainActivity.MODE_FULLSCREEN, main.getScreenMode());
        assertEquals(View.VISIBLE, main.findViewById(R.id.widget_btn_take_picture).getVisibility());

        main.findViewById(R.id.main_btn_fullscreen_off).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(MainActivity.MODE_WIPE_SCREEN, main.getScreenMode());
        // In wipe mode the wipe is one third of the root width: a 1080 px root gives 360, with the
        // integer division rounding down.
        assertEquals(root.getWidth() / 3, wipe.getLayoutParams().width);

        main.findViewById(R.id.wipe_widget_preview_off).performClick();
        ShadowLooper.idleMainLooper();
        // Turning the preview off hides the wipe but keeps its space (INVISIBLE, not GONE), and
        // shows the button that brings the wipe back.
        assertEquals(MainActivity.MODE_NO_PREVIEW, main.getScreenMode());
        assertEquals(View.INVISIBLE, wipe.getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_btn_wipe).getVisibility());
    }

    @Test
    public void taskModeShowsTheCamera() throws Exception {
        openMainScreen();
        main.findViewById(R.id.main_btn_task).performClick();
        // The task button starts TaskActivity, and TestSupport.follow gives the test that new
        // activity.
        TaskActivity task = TestSupport.follow(TaskActivity.class);
        CameraBitmapView preview = task.findViewById(R.id.bitmap_view_preview);
        assertNotNull(preview);
        // The frame goes through the camera manager of the task screen's application, and the test
        // expects it in the task screen's own preview.
        deliverFrame(((SmartFieldApplication) task.getApplication()).getCameraManager());
        TestSupport.waitFor("frame shown in task mode", () -> preview.getBitmap() != null);
    }

    /**
     * The far side of a session: a second omp client in this process. Every callback answers OK;
     * the modules it is handed, the frames it receives and the calls it gets are kept.
     */
    static class FarSide implements java.lang.reflect.InvocationHandler {
        /**
         * Keyed by the simple class name of each object passed to a one-argument onCreate; module
         * looks it up the same way, so two modules with the same simple name would overwrite each
         * other.
         */
        final java.util.Map<String, Object> modules = new java.util.concurrent.ConcurrentHashMap<>();
        /**
         * Counts onFrame calls on the renderers that getRenderer hands out; startSession waits for
         * it to go above zero.
         */
        final java.util.concurrent.atomic.AtomicInteger frames = new java.util.concurrent.atomic.AtomicInteger();
        /**
         * The participant for this device: onIncoming's first argument, or the first entry of
         * onEntered's array when that array is not empty. It is volatile because callbacks set it
         * while polling lambdas read it.
         */
        volatile Participant app;

        @SuppressWarnings("unchecked")
        <T> T as(Class<T> type) {
            // Each proxy sends every method of the interface to this one handler, so all callbacks
            // share the modules map, the frame counter and app.
            return (T) java.lang.reflect.Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, this);
        }

        @Override
        public Object invoke(Object proxy, java.lang.reflect.Method m, Object[] args) {
            String name = m.getName();
            if (name.equals("onCreate") && args != null && args.length == 1) {
                modules.put(args[0].getClass().getSimpleName(), args[0]);
            } else if (name.equals("onIncoming") || name.equals("onEntered") && ((Participant[]) args[1]).length > 0) {
                app = name.equals("onIncoming") ? (Participant) args[0] : ((Participant[]) args[1])[0];
            } else if (name.equals("getRenderer")) {
                // Each renderer asked for is another proxy on this handler, so its onFrame calls
                // are counted in frames.
                return as(Rtc.IVideoRenderer.class);
            } else if (name.equals("onFrame")) {
                frames.incrementAndGet();
            }
            // Callbacks that return Error answer OK, boolean ones answer false, and all others
            // return null; equals and hashCode go by identity, so a proxy equals only itself.
            if (m.getReturnType() == jp.co.telvezo.omp.Error.class) {
                return jp.co.telvezo.omp.Error.OK;
            }
            if (m.getReturnType() == boolean.class) {
                return false;
            }
            return name.equals("equals") ? proxy == args[0] : name.equals("hashCode") ? System.identityHashCode(proxy) : null;
        }

        <T> T module(Class<T> type) {
            // Returns null if no module with that simple name has been created; the cast checks
            // the type.
            return type.cast(modules.get(type.getSimpleName()));
        }

        void enter(String roomId) {
            // Must come first: create hands the Omp module to onCreate, and the next line reads it
            // from there.
            Omp.create(as(Omp.ICallback.class), as(RoomClient.ICallback.class));
            Omp omp = module(Omp.class);
            omp.enablePaint(as(Paint.ICallback.class));
            omp.enableSticker(as(Sticker.ICallback.class));
            omp.enableRemoteControl(as(RemoteControl.ICallback.class));
            // module(VideoChat.class) is read only after enableVideoChat, and the renderer factory
            // is set before VideoChat connects, so incoming video reaches the counting renderers.
            omp.enableVideoChat(as(VideoChat.ICallback.class));
            omp.enableData(as(Data.ICallback.class));
            module(VideoChat.class).setRendererFactory(as(Rtc.IVideoRendererFactory.class));
            // The room is joined before video starts; the module connects next.
            omp.connect("wss://room", null, roomId, "far-operator", "far-token");
            module(VideoChat.class).connect();
        }
    }

    /** A web operator calls this device: the app's own push rings, the user taps the ringing notification. */
    private State.Room callFromWeb() throws Exception {
        // Waits for a push registration on the server and a running push service, so the room's
        // call can reach the device.
        TestSupport.waitFor("push registration", () -> !server.registrations().isEmpty() && TestSupport.service(UniquePushService.class) != null);
        // Member 101 is the one whose status the refusal test reads.
        State.Room room = server.createRoomFromWeb("yamada", 102, java.util.List.of(101));
        android.app.NotificationManager nm = main.getSystemService(android.app.NotificationManager.class);
        // The test expects the ringing call under notification id 400; its content intent's saved
        // intent is what a tap would deliver.
        TestSupport.waitFor("ringing", () -> shadowOf(nm).getNotification(400) != null);
        Intent tap = shadowOf(shadowOf(nm).getNotification(400).contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        // The saved intent, which the previous line checked is aimed at MainActivity, is delivered
        // to the running screen through onNewIntent.
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(main, tap);
        // Callers answer the accept dialog under this tag, either way.
        TestSupport.waitFor("accept dialog", () -> main.getSupportFragmentManager().findFragmentByTag("DLG_TAG_RESPONSE") != null);
        return room;
    }

    /** From a call to a running session in which the far side has seen a frame of this device. */
    private void startSession() throws Exception {
        openMainScreen();
        CameraBitmapView preview = main.findViewById(R.id.bitmap_view_preview);
        // The camera runs before the call comes in, so the test knows frames are available when
        // the session starts.
        deliverFrame(((SmartFieldApplication) main.getApplication()).getCameraManager());
        TestSupport.waitFor("camera running", () -> preview.getBitmap() != null);
        State.Room room = callFromWeb();
        far = new FarSide();
        // The far side enters the room before the user accepts, so it is already there when the
        // session starts.
        far.enter(room.roomId);
        TestSupport.tapDialog(main, "DLG_TAG_RESPONSE", android.content.DialogInterface.BUTTON_POSITIVE);
        TestSupport.waitFor("session", main::isRemoteShown);
        // far.app is set by onIncoming or onEntered; the Paint, Sticker, Data and RemoteControl
        // calls need it.
        TestSupport.waitFor("far side sees the app", () -> far.app != null);
        TestSupport.waitFor("session menu", () -> main.findViewById(R.id.fab_area).getVisibility() == View.VISIBLE);

        // Frames go out.
        MultiEndpointFragment session = (MultiEndpointFragment) main.getSupportFragmentManager().findFragmentByTag("MultipleFragment");
        // The window system hands the session's texture view its surface.
        android.view.TextureView local = session.requireView().findViewById(R.id.textureView_local);
        TestSupport.waitFor("texture view laid out", () -> local.getWidth() > 0);
        // The surface is handed to the listener by hand, with a new SurfaceTexture and the view's
        // laid-out size.
        local.getSurfaceTextureListener().onSurfaceTextureAvailable(new android.graphics.SurfaceTexture(0), local.getWidth(), local.getHeight());
        // Session frames come through the session fragment's own camera manager.
        deliverFrame(session.getCameraManager());
        TestSupport.waitFor("frame at the far side", () -> far.frames.get() > 0);
    }

    @Test
    public void remoteSupportFromAPush() throws Exception {
        startSession();

        // Paint, sticker and data come in.
        far.module(Paint.class).start(far.app);
        // The position and style are passed as given; the test checks only that the pointer view
        // appears.
        far.module(Paint.class).press(far.app, new Paint.Position(100, 100, 50, 50), new Paint.Style(Paint.Shape.LINE, Color.RED, 4));
        far.module(Sticker.class).start(far.app, new Sticker.Preload[0]);
        far.module(Sticker.class).show(far.app, new Sticker.Position(100, 100, 50, 50), "");
        // Data type 302 carries a JSON board; the comment view's title afterwards shows it was
        // applied.
        far.module(Data.class).send(new Participant[] {far.app}, 302,
                "{\"title\":\"遠隔黒板\",\"suffix\":0,\"subTitle\":\"\",\"note\":\"\"}".getBytes());
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, main.findViewById(R.id.pointer_view).getVisibility());
        assertEquals("遠隔黒板", get(commentView(), "title"));

        // Remote control: a tap at the status toggle shows the status panel.
        View toggle = main.findViewById(R.id.main_status_toggle);
        View status = main.findViewById(R.id.main_status);
        // Waits out the 3-second auto-hide, so the panel is gone before the remote tap.
        ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(View.GONE, status.getVisibility());
        int[] at = new int[2];
        toggle.getLocationInWindow(at);
        View decor = main.getWindow().getDecorView();
        // The tap point is the toggle's centre in window coordinates, sent with the decor view's
        // size as the frame; for example, a 60x60 toggle at (20, 40) is tapped at (50, 70).
        long x = at[0] + toggle.getWidth() / 2, y = at[1] + toggle.getHeight() / 2;
        far.module(RemoteControl.class).start(far.app);
        // DOWN and then UP with the first mouse button make a single tap.
        for (RemoteControl.MouseState state : new RemoteControl.MouseState[] {RemoteControl.MouseState.DOWN, RemoteControl.MouseState.UP}) {
            far.module(RemoteControl.class).mouse(far.app, new RemoteControl.Mouse(decor.getWidth(), decor.getHeight(), x, y,
                    RemoteControl.MouseButton.values()[0], state));
        }
        TestSupport.waitFor("status shown by the far side", () -> status.getVisibility() == View.VISIBLE);

        // A PDF of two pages comes as data in parts (500 start, 501 parts, 502 end) and opens.
        String pdf = "data:application/pdf;base64," + java.util.Base64.getEncoder().encodeToString(("%PDF-1.4\n"
                + "1 0 obj<</Type/Catalog/Pages 2 0 R>>endobj 2 0 obj<</Type/Pages/Kids[3 0 R 4 0 R]/Count 2>>endobj\n"
                + "3 0 obj<</Type/Page/Parent 2 0 R/MediaBox[0 0 595 842]>>endobj 4 0 obj<</Type/Page/Parent 2 0 R/MediaBox[0 0 595 842]>>endobj\n"
                + "trailer<</Root 1 0 R>>\n%%EOF\n").getBytes());
        Data data = far.module(Data.class);
        data.send(new Participant[] {far.app}, 500, new byte[0]);
        // The data URL is split at character 40, so the two parts must be joined in order between
        // the start and the end messages.
        data.send(new Participant[] {far.app}, 501, pdf.substring(0, 40).getBytes());
        data.send(new Participant[] {far.app}, 501, pdf.substring(40).getBytes());
        data.send(new Participant[] {far.app}, 502, new byte[0]);
        TestSupport.waitFor("PDF shown", () -> main.getSupportFragmentManager().findFragmentByTag("PdfFragment") != null);
        PdfFragment document = (PdfFragment) main.getSupportFragmentManager().findFragmentByTag("PdfFragment");
        // Two pages, matching the Count and the two Kids in the page tree.
        assertEquals(2, document.getPageCount());
        // Made again from its saved state, as after a restart, it shows the same pages.
        PdfFragment again = new PdfFragment();
        // saveFragmentInstanceState with setInitialSavedState builds a second fragment from the
        // first one's saved state; it is added, checked and removed before the first one is
        // closed.
        again.setInitialSavedState(main.getSupportFragmentManager().saveFragmentInstanceState(document));
        main.getSupportFragmentManager().beginTransaction().add(R.id.fragment_pdf_container, again).commitNow();
        assertEquals(2, again.getPageCount());
        main.getSupportFragmentManager().beginTransaction().remove(again).commitNow();
        document.requireView().findViewById(R.id.btn_pdf_close).performClick();
        ShadowLooper.idleMainLooper();
        assertNull(main.getSupportFragmentManager().findFragmentByTag("PdfFragment"));

        // Ending the session returns to the camera.
        main.findViewById(R.id.remote_exit_btn).performClick();
        // Both conditions must hold: the remote view is gone and the camera fragment is back.
        TestSupport.waitFor("camera back", () -> !main.isRemoteShown()
                && main.getSupportFragmentManager().findFragmentByTag("CameraFragment") != null);
        assertEquals(View.GONE, main.findViewById(R.id.fab_area).getVisibility());
    }

    @Test
    public void refusingSendsStatus99() throws Exception {
        openMainScreen();
        State.Room room = callFromWeb();
        TestSupport.tapDialog(main, "DLG_TAG_RESPONSE", android.content.DialogInterface.BUTTON_NEGATIVE);
        // The server records member 101's status as STATUS_DENY once the negative button is
        // tapped.
        TestSupport.waitFor("status 99", () -> server.memberStatus(room.appRoomId, 101) == State.STATUS_DENY);
        // Refusing never opens the remote view.
        assertFalse(main.isRemoteShown());
    }

    @Test
    public void historyPictureFromThePausedSession() throws Exception {
        startSession();
        View history = main.findViewById(R.id.main_history);
        View pause = main.findViewById(R.id.widget_btn_pause);
        // The first tap selects the pause button; the second leads to the history panel showing an
        // image from the session.
        pause.performClick();
        assertTrue(pause.isSelected());
        pause.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, history.getVisibility());
        assertNotNull(((ImageView) main.findViewById(R.id.history_image)).getDrawable());
        main.findViewById(R.id.history_btn_close).performClick();
        assertEquals(View.GONE, history.getVisibility());
        View historyButton = main.findViewById(R.id.main_btn_history);
        // After the panel is closed, the history button stays enabled and opens the panel again.
        assertTrue(historyButton.isEnabled());
        historyButton.performClick();
        assertEquals(View.VISIBLE, history.getVisibility());
    }
}
