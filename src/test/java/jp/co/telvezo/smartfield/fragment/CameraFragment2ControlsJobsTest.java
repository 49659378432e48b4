/*
 * Robolectric tests that drive the camera fragment of the main screen through its controls on a
 * simulated device with two cameras. The controls covered are pinch zoom, pause, torch and camera
 * switch, the kokuban editor, tag picking through the hierarchy search screen, and the upload
 * status bar as queued image rows are sent, refused or cannot reach the server. Before each test,
 * setUp starts the server through TestSupport, grants the app's permissions, fixes the device id
 * and registers both cameras; tearDown undoes this in reverse. Screens opened from the main one
 * are built by hand: cover pauses and stops the main activity under them, and uncover hands back
 * the result and restarts it. Several helpers read private fields by reflection, so they depend on
 * those exact names.
 */
package jp.co.telvezo.smartfield.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.hardware.Camera;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jp.co.telvezo.smartfield.HostDevices;
import jp.co.telvezo.smartfield.R;
import jp.co.telvezo.smartfield.SmartFieldApplication;
import jp.co.telvezo.smartfield.TestSupport;
import jp.co.telvezo.smartfield.activity.EditKokubanActivity;
import jp.co.telvezo.smartfield.activity.EditTagsActivity;
import jp.co.telvezo.smartfield.activity.MainActivity2;
import jp.co.telvezo.smartfield.activity.SearchHierarchyTagsActivity;
import jp.co.telvezo.smartfield.ocam.CameraBitmapView2;
import jp.co.telvezo.smartfield.util.CacheFileUtils;
import jp.co.telvezo.smartfield.util.DeviceUtils;
import jp.co.telvezo.smartfield.util.PreferenceHelper;
import jp.co.telvezo.smartfield.util.TagManager;
import jp.co.telvezo.smartfield.util.UserPermissionUtils;
import jp.co.telvezo.smartfield.view.CommentView;
import standin.server.CompanyServer;
import standin.server.State;

/** The camera controls, kokuban and tag editing, and the upload status bar of the new main screen. */
@RunWith(RobolectricTestRunner.class)
public class CameraFragment2ControlsJobsTest {

    /**
     * Handle returned by TestSupport.startServer; tests read the uploads it recorded and set a
     * company's storage through it.
     */
    private State server;
    private SmartFieldApplication app;
    /** The parameters of the back (0) and front (1) cameras, as the device reports them. */
    private Camera.Parameters back;
    private Camera.Parameters front;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        app = (SmartFieldApplication) RuntimeEnvironment.getApplication();
        // Every permission from getAppPermissions is granted up front, so permission checks made
        // by the app see them as granted.
        shadowOf(app).grantPermissions(UserPermissionUtils.getAppPermissions());
        // A fixed ANDROID_ID, so the app reads the same device id on every run.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        // the device: a back camera with a torch and a front camera without one
        back = camera(0, Camera.CameraInfo.CAMERA_FACING_BACK, Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_TORCH);
        front = camera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, Camera.Parameters.FLASH_MODE_OFF);
    }

    @After
    public void tearDown() {
        TestSupport.stopServer();
        // the camera threads finish what the app asked of the cameras before the device loses them
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            // Loopers are matched by thread name, and threads that have already ended are skipped.
            if (looper.getThread().getName().equals("CameraCaptureSession") && looper.getThread().isAlive()) {
                shadowOf(looper).idle();
            }
        }
        // ShadowCamera's camera table is static, so it is cleared here only after the session
        // loopers are drained; the next setUp then registers ids 0 and 1 again.
        ShadowCamera.clearCameraInfo();
    }

    @Test
    public void zoomPauseTorchAndCameraSwitch() throws Exception {
        // HostCamera.screenUp is given login as the step that brings up the main screen; the wait
        // below checks that camera 0, the back one, opened.
        MainActivity2 main = HostDevices.HostCamera.screenUp(this::login);
        CameraFragment2 camera = cameraFragment(main);
        TestSupport.waitFor("back camera", () -> app.getCameraOpened() && app.getCurrentCamera() == 0);
        CameraBitmapView2 preview = main.findViewById(R.id.camera_preview);
        // frame() is called only after the texture exists, so the pushed frame has somewhere to
        // go.
        TestSupport.waitFor("preview started", () -> HostDevices.HostCamera.texture != null);
        HostDevices.HostCamera.frame();
        TestSupport.waitFor("frame shown", () -> preview.getBitmap() != null);
        // The object reference is kept: later checks compare identity (!= and ==) as well as
        // pixels.
        Bitmap live = preview.getBitmap();

        // two fingers on the preview, 200 px apart, move apart and then double their distance: frames are drawn at 2x
        pinch(camera.requireView().findViewById(R.id.camera_touch_frame), 200, 250, 375, 500);
        // pause: the next frame (drawn at 2x) is not shown, a copy of the last one stays; resuming shows the frames again
        camera.requireView().findViewById(R.id.client_pause_button).performClick();
        ShadowLooper.idleMainLooper();
        HostDevices.HostCamera.frame();
        // A different bitmap object means the paused view now holds its copy; sameAs then confirms
        // the 2x frame pushed after pausing was not shown.
        TestSupport.waitFor("frozen frame", () -> preview.getBitmap() != live);
        assertTrue(preview.getBitmap().sameAs(live));
        // Percent read from the capture thread, so 200 is the 2x the pinch reached even while the
        // display is frozen.
        assertEquals(200, zoom(camera));
        camera.requireView().findViewById(R.id.client_pause_button).performClick();
        ShadowLooper.idleMainLooper();
        HostDevices.HostCamera.frame();
        // Once resumed, the view is back on the same bitmap object it showed before pausing.
        TestSupport.waitFor("live frames", () -> preview.getBitmap() == live);

        // Opening the sub menu adds the bottom sheet that tapMenu looks up; idling the main looper
        // commits that fragment transaction.
        camera.requireView().findViewById(R.id.submenu_imageButton).performClick();
        ShadowLooper.idleMainLooper();
        tapMenu(camera, R.string.submenu_title_camera_torch);
        // Polled rather than asserted once, because the tap need not have reached the back
        // camera's parameters by the time tapMenu returns.
        TestSupport.waitFor("torch on", () -> Camera.Parameters.FLASH_MODE_TORCH.equals(back.getFlashMode()));
        assertTrue(camera.isTorchOn());

        tapMenu(camera, R.string.submenu_title_camera_switch);
        TestSupport.waitFor("front camera", () -> app.getCameraOpened() && app.getCurrentCamera() == 1);
        // ShadowCamera records the id last passed to Camera.open.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        // the torch stays chosen, but the front camera has none to turn on
        assertTrue(camera.isTorchOn());
        // The front camera was registered with only FLASH_MODE_OFF supported.
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, front.getFlashMode());
    }

    @Test
    public void kokubanEditedValuesAreStoredAndShownOnThePreview() throws Exception {
        MainActivity2 main = login();
        CameraFragment2 camera = cameraFragment(main);
        CommentView kokuban = camera.requireView().findViewById(R.id.kokuban_view);
        camera.requireView().findViewById(R.id.submenu_imageButton).performClick();
        ShadowLooper.idleMainLooper();
        // The sub menu stays open after a tap, so the edit entry below can be tapped without
        // reopening it.
        tapMenu(camera, R.string.submenu_title_blackboard_show);
        assertEquals(View.VISIBLE, kokuban.getVisibility());

        tapMenu(camera, R.string.submenu_title_kokuban_edit);
        // The Intent the main screen started is kept and passed to cover and uncover, so the
        // result is delivered against that same request.
        Intent request = TestSupport.awaitStart(EditKokubanActivity.class);
        EditKokubanActivity edit = cover(main, EditKokubanActivity.class, request);
        ((EditText) edit.findViewById(R.id.input_title)).setText("東町ビル新築工事");
        ((Spinner) edit.findViewById(R.id.suffix_spinner)).setSelection(3);
        ((EditText) edit.findViewById(R.id.input_sub_title)).setText("基礎配筋");
        ((EditText) edit.findViewById(R.id.input_note)).setText("北側\n検査済");
        edit.findViewById(R.id.edit_kokuban_save_text).performClick();
        uncover(main, request, edit);
        assertEquals("東町ビル新築工事", PreferenceHelper.getKokubanTitle());
        assertEquals(3, PreferenceHelper.getKokubanSuffix());
        assertEquals("基礎配筋", PreferenceHelper.getKokubanSubTitle());
        assertEquals("北側\n検査済", PreferenceHelper.getKokubanNote());
        // Drawn order is the three labels, the title with its suffix, the subtitle, and then the
        // note split into two texts at its newline.
        assertEquals(java.util.Arrays.asList("工事名", "工種", "備考", "東町ビル新築工事現場", "基礎配筋", "北側", "検査済"), drawnTexts(kokuban));

        // the editor opens with the stored values; leaving it with Back keeps them
        tapMenu(camera, R.string.submenu_title_kokuban_edit);
        request = TestSupport.awaitStart(EditKokubanActivity.class);
        edit = cover(main, EditKokubanActivity.class, request);
        assertEquals("基礎配筋", ((EditText) edit.findViewById(R.id.input_sub_title)).getText().toString());
        ((EditText) edit.findViewById(R.id.input_title)).setText("");
        edit.findViewById(R.id.edit_kokuban_back_arrow_imageButton).performClick();
        uncover(main, request, edit);
        assertEquals("東町ビル新築工事", PreferenceHelper.getKokubanTitle());
        assertTrue(drawnTexts(kokuban).contains("東町ビル新築工事現場"));
    }

    @Test
    public void tagsPickedBySearchAreStoredForTheNextCacheRowAndShown() throws Exception {
        MainActivity2 main = login();
        CameraFragment2 camera = cameraFragment(main);
        camera.requireView().findViewById(R.id.submenu_imageButton).performClick();
        ShadowLooper.idleMainLooper();
        tapMenu(camera, R.string.submenu_title_tag_edit);
        Intent request = TestSupport.awaitStart(EditTagsActivity.class);
        EditTagsActivity edit = cover(main, EditTagsActivity.class, request);

        // Focus, not a click, is what opens the search screen here.
        edit.findViewById(R.id.search_hierarchy_tags_button).requestFocus();
        Intent searchRequest = TestSupport.awaitStart(SearchHierarchyTagsActivity.class);
        // The search screen is built directly rather than through cover, since the edit screen,
        // not the main one, started it.
        SearchHierarchyTagsActivity search = Robolectric.buildActivity(SearchHierarchyTagsActivity.class, searchRequest).setup().get();
        SearchView keywords = search.findViewById(R.id.search_hierarchy_tags_searchView);
        keywords.requestFocus();
        // Setting the query without submitting is enough; the results list is awaited below.
        keywords.setQuery("継手", false);
        RecyclerView results = search.findViewById(R.id.search_hierarchy_tags_result_recyclerView);
        TestSupport.waitFor("search result", () -> results.getVisibility() == View.VISIBLE && !TestSupport.rows(results).isEmpty());
        assertEquals("検索結果 1件", ((TextView) search.findViewById(R.id.search_hierarchy_tags_result_count_text)).getText().toString());
        TestSupport.rows(results).get(0).performClick();
        assertTrue(search.isFinishing());
        // The result goes to the edit screen, which made the request.
        shadowOf(edit).receiveResult(searchRequest, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
        // The chosen tag is shown as its path, one level per line.
        assertEquals("基礎工事\n配筋\n継手位置", TestSupport.texts(edit.findViewById(R.id.edit_tags_selected_hierarchy_tags_viewFlipper)).trim());

        ((EditText) edit.findViewById(R.id.text_free_tag)).setText("柱脚 北側");
        edit.findViewById(R.id.edit_tags_save_text).performClick();
        // No request is passed because the main screen expects no result here; it is only
        // restarted.
        uncover(main, null, edit);
        // what the next cache row takes (MainActivity2.createCache and the recorders)
        TagManager tags = TagManager.Companion.getInstance();
        assertEquals("柱脚 北側", tags.getSavedFreeTag(app));
        // Slots 1 to 5 hold the picked ids for the three path levels, and 0 for the unused slots.
        assertEquals(java.util.Arrays.asList(1L, 3L, 7L, 0L, 0L), java.util.Arrays.asList(tags.getSavedTagOf(app, 1),
                tags.getSavedTagOf(app, 2), tags.getSavedTagOf(app, 3), tags.getSavedTagOf(app, 4), tags.getSavedTagOf(app, 5)));
        assertEquals("継手位置...基礎工事\n柱脚 北側", TestSupport.texts(camera.requireView().findViewById(R.id.tags_layout)).trim());
    }

    @Test
    public void uploadStatusBarCountsTheQueueAndShowsRefusedAndOffline() throws Exception {
        MainActivity2 main = login();
        ProgressBar bar = cameraFragment(main).requireView().findViewById(R.id.file_upload_status_frame).findViewById(R.id.progress);
        // Polled until startUpload returns true, which waits out the app's connection to the
        // upload service.
        TestSupport.waitFor("upload service", () -> app.getCacheUploadServiceClient().startUpload());
        // With nothing queued the bar is hidden.
        assertEquals(View.GONE, bar.getVisibility());

        // Two rows queued: the bar shows progress 1 of max 3 straight away and reaches 3 once both
        // uploads are on the server.
        queue(2);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals("1/3", bar.getProgress() + "/" + bar.getMax());
        TestSupport.waitFor("uploads", () -> server.uploads().size() == 2 && bar.getProgress() == 3);
        assertEquals(3, bar.getMax());
        assertColour(main, R.color.progress_bar_normal, bar);
        TestSupport.waitFor("bar hidden", () -> bar.getVisibility() == View.GONE);

        // the company's storage is full: the bar stays, red
        server.setStorageBytes("yamada", 0);
        // With the storage set to 0 bytes, the next row is refused; the bar turns the error colour
        // and holds at 1/2.
        queue(1);
        TestSupport.waitFor("refused", () -> colour(bar) == main.getColor(R.color.progress_bar_error));
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals("1/2", bar.getProgress() + "/" + bar.getMax());

        // the stand-in can't be reached: grey
        CompanyServer.stop();
        queue(1);
        TestSupport.waitFor("offline", () -> colour(bar) == main.getColor(R.color.progress_bar_offline));
        assertEquals("1/3", bar.getProgress() + "/" + bar.getMax());
        // Still 2, so neither the refused row nor the offline one reached the server.
        assertEquals(2, server.uploads().size());
    }

    // ---- helpers ----

    private MainActivity2 login() throws Exception {
        return (MainActivity2) TestSupport.login("tanaka@example.com", "tanaka-pass", "山田", "第一工事部");
    }

    /**
     * Returns the first CameraFragment2 among the activity's top-level fragments, and fails the
     * test if there is none.
     */
    private static CameraFragment2 cameraFragment(MainActivity2 main) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof CameraFragment2) {
                return (CameraFragment2) f;
            }
        }
        throw new AssertionError("no camera fragment");
    }

    /** Taps the entry of the camera's sub menu that has the title. */
    private static void tapMenu(CameraFragment2 camera, int title) {
        // get() throws if no sheet is present, so the caller must first open the sub menu with
        // submenu_imageButton.
        Fragment sheet = camera.getChildFragmentManager().getFragments().stream()
                .filter(f -> f instanceof CameraFragment2.SubMenuBottomSheetDialogFragment).findFirst().get();
        PreferenceFragmentCompat menu = (PreferenceFragmentCompat) sheet.getChildFragmentManager().findFragmentById(R.id.sub_menu_fragmentContainer);
        String text = camera.getString(title);
        // The first row whose texts contain the title is clicked, and the looper is idled so the
        // click's work runs before returning.
        for (View row : TestSupport.rows(menu.getListView())) {
            if (TestSupport.texts(row).contains(text)) {
                row.performClick();
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no menu entry " + text);
    }

    /** Two fingers on the view, the first span apart, spread through the spans, then lifted. */
    private static void pinch(View view, int... spans) {
        // Every event in the gesture shares this down time.
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(fingers(down, MotionEvent.ACTION_DOWN, 1, spans[0]));
        // The second finger's pointer index, 1, is shifted into the action as ACTION_POINTER_DOWN
        // requires.
        view.dispatchTouchEvent(fingers(down, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, spans[0]));
        for (int i = 1; i < spans.length; i++) {
            // Moves are spaced 20 ms apart: spans 200, 250, 375, 500 give moves of 250, 375 and
            // 500 at +20, +40 and +60 ms, and both lifts come at +80.
            view.dispatchTouchEvent(fingers(down + 20 * i, MotionEvent.ACTION_MOVE, 2, spans[i]));
        }
        int last = spans[spans.length - 1];
        // The second finger lifts first with both pointers reported, then ACTION_UP carries only
        // the first.
        view.dispatchTouchEvent(fingers(down + 20 * spans.length, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, last));
        view.dispatchTouchEvent(fingers(down + 20 * spans.length, MotionEvent.ACTION_UP, 1, last));
    }

    /**
     * Builds one event with count fingers on the horizontal line y 800, placed around x 540.
     */
    private static MotionEvent fingers(long at, int action, int count, int span) {
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] places = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            ids[i] = new MotionEvent.PointerProperties();
            ids[i].id = i;
            ids[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            places[i] = new MotionEvent.PointerCoords();
            // The first finger sits left of centre and the second right, each half the span away:
            // a span of 200 gives x 440 and 640, and a lone finger is at 540 − span/2.
            places[i].x = 540 + (i == 0 ? -span : span) / 2f;
            places[i].y = 800;
        }
        // Precision 1 on both axes, no meta state or flags, and a touchscreen source.
        return MotionEvent.obtain(at, at, action, count, ids, places, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
    }

    /** The zoom (percent) the camera thread draws the preview frames with. */
    private static int zoom(CameraFragment2 camera) {
        // The capture session is looked up by the uuid of the current camera through the private
        // mCameraManager; the field names below must match the app's code.
        Object session = ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(camera, "mCameraManager"), "getCameraCaptureSession",
                ReflectionHelpers.ClassParameter.from(String.class, ((SmartFieldApplication) camera.requireActivity().getApplication()).getCurrentCameraUuid()));
        return ReflectionHelpers.getField(ReflectionHelpers.getField(ReflectionHelpers.getField(session, "mCameraCaptureSession"), "mThread"), "mSizePercent");
    }

    /** Adds cache rows as the still preview's upload does and tells the app's upload service. */
    private void queue(int count) throws IOException {
        for (int i = 0; i < count; i++) {
            // Each row points to a real 64x48 JPEG written at quality 90.
            File file = CacheFileUtils.makeCacheFile(app, CacheFileUtils.TYPE_IMAGE);
            try (FileOutputStream out = new FileOutputStream(file)) {
                Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            // Company and group come from the stored preferences, and the time is now in ISO 8601
            // extended form.
            CacheFileUtils.getInstance(app).addImageCache(PreferenceHelper.getCompanyId(), PreferenceHelper.getCompanyCode(),
                    PreferenceHelper.getGroupId(), file.getAbsolutePath(), DeviceUtils.getFormatSysDateString(DeviceUtils.getFormatIso8601Extended()),
                    DeviceUtils.getCurrentOrientation(app), null, "0", "", 0, 0, 0, 0, 0);
        }
        // The test fails if the service client does not accept the notice.
        assertTrue(app.getCacheUploadServiceClient().notifyImageUpdating());
    }

    /** The colour the bar shows at its start. */
    private static int colour(ProgressBar bar) {
        // The bar is measured and laid out at 200x8 so that drawing has a size; pixel (1,4) sits
        // in its middle row at the left end.
        bar.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(8, View.MeasureSpec.EXACTLY));
        bar.layout(0, 0, 200, 8);
        Bitmap shown = Bitmap.createBitmap(200, 8, Bitmap.Config.ARGB_8888);
        bar.draw(new Canvas(shown));
        return shown.getPixel(1, 4);
    }

    private static void assertColour(MainActivity2 main, int colour, ProgressBar bar) {
        // Compared as hex strings so a failure prints readable colours.
        assertEquals(Integer.toHexString(main.getColor(colour)), Integer.toHexString(colour(bar)));
    }

    /**
     * Plays the system as the app's screen opens over the main screen: the main screen is paused
     * and stopped under it.
     */
    private static <T extends Activity> T cover(MainActivity2 main, Class<T> cls, Intent request) {
        // setup() takes the new screen through create, start and resume.
        T shown = Robolectric.buildActivity(cls, request).setup().get();
        controller(main).pause().stop();
        return shown;
    }

    /** The screen finished: the main screen gets the result it asked for (request), if any, and comes back. */
    private static void uncover(MainActivity2 main, Intent request, Activity finished) {
        assertTrue(finished.isFinishing());
        if (request != null) {
            shadowOf(main).receiveResult(request, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        }
        // The restart and resume run after any result is delivered, and the looper is then idled
        // so work posted on return runs.
        controller(main).restart().resume();
        ShadowLooper.idleMainLooper();
    }

    private static ActivityController<?> controller(Activity activity) {
        // The controller Robolectric stored in the activity's shadow, read from its private field.
        return ReflectionHelpers.getField(Shadow.extract(activity), "controller");
    }

    /** The texts the view draws, in order. */
    private static List<String> drawnTexts(View view) {
        List<String> texts = new ArrayList<>();
        // The view must already be laid out, as a zero width or height makes createBitmap throw;
        // only the drawText(String, float, float, Paint) overload is recorded.
        Canvas canvas = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                texts.add(text);
            }
        };
        view.draw(canvas);
        return texts;
    }

    /** Adds a camera to the device and returns the parameters it will report to the app. */
    private static Camera.Parameters camera(int id, int facing, String... flashModes) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        // Both cameras report a mounting orientation of 90 degrees.
        info.orientation = 90;
        ShadowCamera.addCameraInfo(id, info);
        Camera device = Camera.open(id);
        Camera.Parameters parameters = device.getParameters();
        // The supported flash modes are set on the shadow of these parameters, and every camera
        // starts with its flash off.
        shadowOf(parameters).setSupportedFlashModes(flashModes);
        parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        device.release();
        return parameters;
    }
}
