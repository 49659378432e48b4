/*
 * Drives the main screen's camera fragment under Robolectric through a still picture, a video
 * recording and a sound recording, and checks what each leaves behind: a cached database row, an
 * upload on the test server and, for video and sound, a queue that empties and deletes the file.
 * setUp registers two cameras, starts the server, sets the device id and logs in, so every test
 * starts on MainActivity2; tearDown clears the registered codecs and stops the server. The tests
 * change capture mode with swipeMode, reach menu entries with tapMenu and record through
 * recordAndUpload, which returns the server's single upload. assertHashHolds checks that a
 * picture's embedded SHA-256 segment matches the rest of its bytes.
 */
package jp.co.telvezo.smartfield.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.ExifInterface;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;

import androidx.constraintlayout.motion.widget.MotionLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowStatFs;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.List;
import java.util.concurrent.TimeUnit;

import jp.co.telvezo.smartfield.HostDevices;
import jp.co.telvezo.smartfield.R;
import jp.co.telvezo.smartfield.SmartFieldApplication;
import jp.co.telvezo.smartfield.TestSupport;
import jp.co.telvezo.smartfield.activity.MainActivity2;
import jp.co.telvezo.smartfield.gadget.DatabaseAdapter;
import jp.co.telvezo.smartfield.util.VideoRecordingQuality;
import standin.server.State;

/** The new main screen's still picture, video and sound recording. */
@RunWith(RobolectricTestRunner.class)
public class CameraFragment2JobsTest {
    /**
     * Server state from TestSupport.startServer; the tests wait on its uploads() list and each
     * expects exactly one entry.
     */
    private State server;
    /**
     * Activity reached by the login in setUp; every helper finds views and fragments through it.
     */
    private MainActivity2 main;

    @Before
    public void setUp() throws Exception {
        // Camera id 0 faces back and is mounted at 90 degrees; the picture test later expects EXIF
        // ORIENTATION_ROTATE_90 from it.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
        // Camera id 1 faces front at 270 degrees, so the device has a camera of each facing.
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        ShadowCamera.addCameraInfo(1, front);
        // The server is started before the login below, which goes through it.
        server = TestSupport.startServer();
        // the device has an id (the serial number sent with each upload)
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        // The cast holds only if the login ends on MainActivity2.
        main = HostDevices.HostCamera.screenUp(() -> (MainActivity2) TestSupport.login("tanaka@example.com", "tanaka-pass", "山田建設", "第一工事部"));
    }

    @After
    public void tearDown() {
        // Encoders added through ShadowMediaCodec are cleared here so the sound test's AAC encoder
        // does not carry over into later tests.
        ShadowMediaCodec.clearCodecs();
        TestSupport.stopServer();
    }

    /**
     * A new DatabaseAdapter on each call, reading rows of every type, so the waitFor lambdas
     * always see the current contents.
     */
    private List<DatabaseAdapter.CacheItem> rows() {
        return new DatabaseAdapter(main).getAllCache(DatabaseAdapter.TYPE_ALL);
    }

    /** Opens the camera's sub menu and taps the entry that has the title. */
    private void tapMenu(int title) {
        // The first CameraFragment2 among the activity's fragments; get() throws if none is
        // attached.
        CameraFragment2 camera = (CameraFragment2) main.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof CameraFragment2).findFirst().get();
        camera.requireView().findViewById(R.id.submenu_imageButton).performClick();
        // Runs the click's posted work so the bottom sheet is added before it is searched for.
        ShadowLooper.idleMainLooper();
        Fragment sheet = camera.getChildFragmentManager().getFragments().stream()
                .filter(f -> f instanceof CameraFragment2.SubMenuBottomSheetDialogFragment).findFirst().get();
        // The sheet's entries live in the PreferenceFragmentCompat in sub_menu_fragmentContainer;
        // its RecyclerView rows are matched by their visible texts.
        RecyclerView list = ((PreferenceFragmentCompat) sheet.getChildFragmentManager().findFragmentById(R.id.sub_menu_fragmentContainer)).getListView();
        for (View row : TestSupport.rows(list)) {
            if (TestSupport.texts(row).contains(main.getString(title))) {
                row.performClick();
                ((DialogFragment) sheet).dismiss();
                // The sheet is dismissed and the looper idled so both the entry's action and the
                // dismissal finish before returning.
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        // No row's texts contained the title, so the entry is not in the menu.
        throw new AssertionError("no menu entry " + main.getString(title));
    }

    /** Swipes the capture-mode selector one step on, a finger moving left across the preview, and lets the slide settle. */
    private void swipeMode(int mode) {
        View frame = main.findViewById(R.id.camera_touch_frame);
        MotionLayout selector = main.findViewById(R.id.normal_camera_mode);
        int[] at = new int[2];
        frame.getLocationInWindow(at);
        // The finger starts at 70% of the frame's width and half its height, in window
        // coordinates; for a 1000 px frame at x 0 that is x 700.
        float x = at[0] + frame.getWidth() * 0.7f, y = at[1] + frame.getHeight() / 2f;
        Bitmap screen = Bitmap.createBitmap(selector.getWidth(), selector.getHeight(), Bitmap.Config.ARGB_8888);
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i <= 6; i++) {
            // Seven events: DOWN at step 0, MOVE at steps 1 to 5, UP at step 6.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 6 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // Each step moves 2.5% of the width to the left, capped at 5 steps, so the UP lands
            // where the last MOVE did; for 1000 px the finger goes from 700 to 575.
            MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x - frame.getWidth() * 0.025f * Math.min(i, 5), y, 0);
            main.dispatchTouchEvent(e);
            e.recycle();
            // Advances the clock 10 ms between events so the gesture spans time.
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            // The bitmap only receives drawing and is never read.
            selector.draw(new Canvas(screen));
        }
        // the slide runs on as the screen is drawn
        TestSupport.waitFor("mode " + main.getResources().getResourceEntryName(mode), () -> {
            selector.draw(new Canvas(screen));
            // Done only when the MotionLayout's current state is the requested constraint set id.
            return selector.getCurrentState() == mode;
        });
    }

    /** The hash segment the app wrote ("HASH-SHA256:" + hex), checked against the SHA-256 of the rest of the file. */
    private static void assertHashHolds(byte[] jpeg) throws Exception {
        // ISO-8859-1 maps each byte to one char, so string indexes are byte offsets.
        String text = new String(jpeg, StandardCharsets.ISO_8859_1);
        int at = text.indexOf("HASH-SHA256:");
        // The marker must follow a 0xFF 0xFE pair (the JPEG comment marker) and two length bytes,
        // so the pair sits at at-4 and at-3; at > 4 keeps those indexes in range.
        assertTrue("no hash in the picture", at > 4 && (jpeg[at - 4] & 0xff) == 0xff && (jpeg[at - 3] & 0xff) == 0xfe);
        // The 64 chars after the 12-char marker are the hex digest, from at+12 up to at+76.
        String hex = text.substring(at + 12, at + 76);
        ByteArrayOutputStream rest = new ByteArrayOutputStream();
        // The hashed bytes are the file with the whole segment cut out, from its 0xFF at at-4 to
        // the end of the hex; for at = 100 that is bytes 0 to 95 and everything from 176 on.
        rest.write(jpeg, 0, at - 4);
        rest.write(jpeg, at + 76, jpeg.length - at - 76);
        StringBuilder digest = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(rest.toByteArray())) {
            // Two lower-case hex digits per byte, so the comparison only matches a lower-case
            // digest in the file.
            digest.append(String.format("%02x", b));
        }
        assertEquals(digest.toString(), hex);
    }

    @Test
    public void stillWithKokubanAndHashUploadQueuedCancelLeavesNoRow() throws Exception {
        // Turns the board on through the sub menu before any shot is taken.
        tapMenu(R.string.submenu_title_blackboard_show);
        View still = TestSupport.takePicture(main);
        // Cancel asks first: "no" keeps the picture on screen, "yes" drops it
        still.findViewById(R.id.btn_preview_cancel).performClick();
        still.findViewById(R.id.btn_popup_no).performClick();
        assertEquals(View.VISIBLE, still.getVisibility());
        still.findViewById(R.id.btn_preview_cancel).performClick();
        still.findViewById(R.id.btn_popup_yes).performClick();
        TestSupport.waitFor("still preview closed", () -> still.getVisibility() != View.VISIBLE);
        // Confirming the cancel stores nothing.
        assertEquals(0, rows().size());

        View shown = TestSupport.takePicture(main);
        // The preview's texts carry the board's two lines, built from the company and department
        // names passed at login.
        assertTrue(TestSupport.texts(shown).contains("山田建設株式会社\n第一工事部"));
        shown.findViewById(R.id.btn_preview_upload).performClick();
        List<DatabaseAdapter.CacheItem> rows = rows();
        // The upload tap writes the cached image row right away, before the upload completes.
        assertEquals(1, rows.size());
        assertEquals(DatabaseAdapter.TYPE_IMAGE, rows.get(0).getType());
        File photo = new File(rows.get(0).getCacheName());
        // The row's file sits in the camera directory under the app's internal files dir.
        assertEquals(new File(main.getFilesDir(), main.getString(R.string.dir_camera)), photo.getParentFile());

        // The upload reaches the server later, so the test waits for it.
        TestSupport.waitFor("upload", () -> server.uploads().size() == 1);
        byte[] sent = Files.readAllBytes(server.uploads().get(0).file);
        // The bytes the server received still carry a valid hash of themselves.
        assertHashHolds(sent);
        ExifInterface exif = new ExifInterface(new ByteArrayInputStream(sent));
        assertEquals(ExifInterface.ORIENTATION_ROTATE_90, exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0));
        assertTrue(exif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL) != null);
        // the camera's blue picture with the kokuban drawn in its corner (the picture is stored turned)
        Bitmap picture = BitmapFactory.decodeByteArray(sent, 0, sent.length);
        // Pixel (100, 100) must be strongly blue with little green.
        int sky = picture.getPixel(100, 100);
        assertTrue(Integer.toHexString(sky), Color.blue(sky) > 200 && Color.green(sky) < 50);
        // The point at 85% of the width and 70% of the height must show the board, which is
        // greener than it is blue.
        int board = picture.getPixel(picture.getWidth() * 85 / 100, picture.getHeight() * 70 / 100);
        assertTrue(Integer.toHexString(board), Color.green(board) > Color.blue(board));
    }

    @Test
    public void videoRecordedSavedAndQueued() throws Exception {
        // the back camera's recording profile and the device's storage
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_HIGH, ShadowCamcorderProfile.createProfile(30, CamcorderProfile.QUALITY_HIGH,
                MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264, 10_000_000, 30, 1280, 720, MediaRecorder.AudioEncoder.AAC, 96_000, 44_100, 1));
        // The external files dir reports 50,000 free and available blocks out of 100,000.
        ShadowStatFs.registerStats(main.getExternalFilesDir(""), 100_000, 50_000, 50_000);
        // Waits for the host camera's preview texture before frame() feeds it a frame.
        TestSupport.waitFor("preview started", () -> HostDevices.HostCamera.texture != null);
        HostDevices.HostCamera.frame();
        // One swipe moves the selector from the still mode to video.
        swipeMode(R.id.action_video);
        State.Upload up = recordAndUpload(((SmartFieldApplication) main.getApplication())::isRecordingVideo);
        // the row's values went out with the file: the recorder's 3 s and its bytes
        assertEquals("video/mp4", up.mimeType);
        // recordingTime is sent as the string "3".
        assertEquals("3", up.metadata.get("recordingTime").getAsString());
        // Everything after the first 4 bytes must be exactly "ftypmp42", so the uploaded file is
        // 12 bytes long.
        assertEquals("ftypmp42", new String(Files.readAllBytes(up.file), StandardCharsets.ISO_8859_1).substring(4));
        // The action button is unselected once recording has stopped.
        assertFalse(main.findViewById(R.id.camera_action_imageButton).isSelected());
        // the recorder's bit rate for the profile's 720p is 720p's own
        assertEquals(12_000_000, VideoRecordingQuality.Companion.getBitRate(1280, 720));
        File video = new File(new File(main.getFilesDir(), main.getString(R.string.dir_video)), up.fileName);
        // The queue is done when no cached row is left and the video file has been deleted.
        TestSupport.waitFor("queue done", () -> rows().isEmpty() && !video.exists());
    }

    @Test
    public void soundRecordedSavedAndQueued() throws Exception {
        // the device's AAC encoder and storage; the microphone is Robolectric's (silence)
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, new ShadowMediaCodec.CodecConfig(8192, 8192, (in, out) -> out.put(in)));
        ShadowStatFs.registerStats(main.getExternalFilesDir(""), 100_000, 50_000, 50_000);
        // Two swipes: still to video, then video to audio.
        swipeMode(R.id.action_video);
        swipeMode(R.id.action_audio);
        State.Upload up = recordAndUpload(((SmartFieldApplication) main.getApplication())::isRecordingAudio);
        assertEquals("audio/x-m4a", up.mimeType);
        // Only the presence of recordingTime is checked for sound.
        assertTrue(up.metadata.has("recordingTime"));
        File sound = new File(new File(main.getFilesDir(), main.getString(R.string.dir_audio)), up.fileName);
        // As for video, the row is gone and the sound file deleted.
        TestSupport.waitFor("queue done", () -> rows().isEmpty() && !sound.exists());
    }

    /** Starts a recording with the action button, checks that the app records, stops it; the upload that follows. */
    private State.Upload recordAndUpload(java.util.function.BooleanSupplier recording) {
        View action = main.findViewById(R.id.camera_action_imageButton);
        // The first click starts the recording.
        action.performClick();
        // The button turns selected once recording has begun.
        TestSupport.waitFor("recording", action::isSelected);
        // The application's own flag must agree that it records.
        assertTrue(recording.getAsBoolean());
        // The second click stops the recording, which leads to the upload.
        action.performClick();
        // Exactly one upload is expected, and it is returned.
        TestSupport.waitFor("upload", () -> server.uploads().size() == 1);
        return server.uploads().get(0);
    }
}
