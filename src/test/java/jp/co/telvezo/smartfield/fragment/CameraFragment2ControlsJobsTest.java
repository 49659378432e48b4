package jp.co.telvezo.smartfield.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.provider.Settings;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;

import jp.co.telvezo.smartfield.R;
import jp.co.telvezo.smartfield.SmartFieldApplication;
import jp.co.telvezo.smartfield.TestSupport;
import jp.co.telvezo.smartfield.activity.MainActivity2;
import jp.co.telvezo.smartfield.util.PreferenceHelper;
import jp.co.telvezo.smartfield.util.UserPermissionUtils;
import standin.server.State;

/** J18-J21: the camera controls, kokuban and tag editing, and the upload status bar of the new main screen. */
@RunWith(RobolectricTestRunner.class)
public class CameraFragment2ControlsJobsTest {

    private State server;
    private SmartFieldApplication app;
    /** The parameters of the back (0) and front (1) cameras, as the device reports them. */
    private Camera.Parameters back;
    private Camera.Parameters front;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        app = (SmartFieldApplication) RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(UserPermissionUtils.getAppPermissions());
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        // the device: a back camera with a torch and a front camera without one
        back = camera(0, Camera.CameraInfo.CAMERA_FACING_BACK, Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_TORCH);
        front = camera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, Camera.Parameters.FLASH_MODE_OFF);
    }

    @After
    public void tearDown() {
        TestSupport.stopServer();
        ShadowCamera.clearCameraInfo();
    }

    @Test
    public void torchAndCameraSwitchFromTheSubMenu() throws Exception {
        MainActivity2 main = login();
        CameraFragment2 camera = cameraFragment(main);
        TestSupport.waitFor("back camera", () -> app.getCameraOpened() && app.getCurrentCamera() == 0);

        camera.requireView().findViewById(R.id.submenu_imageButton).performClick();
        ShadowLooper.idleMainLooper();
        tapMenu(camera, R.string.submenu_title_camera_torch);
        TestSupport.waitFor("torch on", () -> Camera.Parameters.FLASH_MODE_TORCH.equals(back.getFlashMode()));
        assertTrue(camera.isTorchOn());

        tapMenu(camera, R.string.submenu_title_camera_switch);
        TestSupport.waitFor("front camera", () -> app.getCameraOpened() && app.getCurrentCamera() == 1);
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
    }

    // ---- helpers ----

    private MainActivity2 login() throws Exception {
        return (MainActivity2) TestSupport.login("tanaka@example.com", "tanaka-pass", "山田", "第一工事部");
    }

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
        Fragment sheet = camera.getChildFragmentManager().getFragments().stream()
                .filter(f -> f instanceof CameraFragment2.SubMenuBottomSheetDialogFragment).findFirst().get();
        PreferenceFragmentCompat menu = (PreferenceFragmentCompat) sheet.getChildFragmentManager().findFragmentById(R.id.sub_menu_fragmentContainer);
        RecyclerView list = menu.getListView();
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, list.getMeasuredHeight());
        String text = camera.getString(title);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (TestSupport.texts(list.getChildAt(i)).contains(text)) {
                list.getChildAt(i).performClick();
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no menu entry " + text);
    }

    /** Adds a camera to the device and returns the parameters it will report to the app. */
    private static Camera.Parameters camera(int id, int facing, String... flashModes) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = 90;
        ShadowCamera.addCameraInfo(id, info);
        Camera device = Camera.open(id);
        Camera.Parameters parameters = device.getParameters();
        shadowOf(parameters).setSupportedFlashModes(flashModes);
        parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        device.release();
        return parameters;
    }
}
