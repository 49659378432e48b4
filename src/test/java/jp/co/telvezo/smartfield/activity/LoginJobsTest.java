/*
 * Drives the login screen under Robolectric against a server that setUp starts and tearDown stops
 * around each test. The tests cover logins by web form, QR code and stored key, plus forced
 * updates, the device limit and logout. Each test acts through the shared TestSupport helpers. It
 * then checks the activities, fragments and dialogs (found by tag), the intents started, the
 * stored preferences and the server's user and device records. The logout helper goes through the
 * settings screen and hands that screen's result back to the main screen, so tests that use it
 * depend on that order of steps. nv21 builds a camera frame for the QR page to decode.
 */
package jp.co.telvezo.smartfield.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Environment;
import android.provider.Settings;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.zip.ZipInputStream;

import jp.co.telvezo.smartfield.HostDevices;
import jp.co.telvezo.smartfield.R;
import jp.co.telvezo.smartfield.TestSupport;
import jp.co.telvezo.smartfield.fragment.LoginFragment;
import jp.co.telvezo.smartfield.fragment.ScanQrFragment;
import jp.co.telvezo.smartfield.gadget.ScanQrCameraView;
import jp.co.telvezo.smartfield.fragment.CameraFragment2;
import jp.co.telvezo.smartfield.util.PreferenceHelper;
import standin.server.CompanyServer;
import standin.server.State;

/** Logging in and out from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {
    /**
     * Server state returned by startServer; tests change its fields (forced update versions,
     * devices, sessions) before launching a screen to set up their case.
     */
    private State server;

    @Before
    public void setUp() throws Exception {
        // Started before any activity is launched, since every login path talks to it.
        server = TestSupport.startServer();
    }

    @After
    public void tearDown() {
        // Stopped after each test so the next setUp can start the server again.
        TestSupport.stopServer();
    }

    @Test
    public void webLoginStoresKeysPerCompanySavesTheUserAndOpensMainScreen() throws Exception {
        // TestSupport.login runs the whole login plus the company and group choice, and returns
        // the activity that comes up afterwards.
        Activity main = TestSupport.login("tanaka@example.com", "tanaka-pass", "川田", "空調班");
        assertTrue(main instanceof MainActivity2);
        assertTrue(((MainActivity2) main).getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof CameraFragment2));
        // One login leaves two keys, because keys are stored per company; the next line looks one
        // of them up by its company id.
        assertEquals(2, PreferenceHelper.getApiKeys().size());
        assertNotNull(PreferenceHelper.getApiKey("yamada"));
        // The saved user list records the e-mail address just used, in its first entry.
        assertEquals("tanaka@example.com", PreferenceHelper.getLoginUserSelection()[0]);
    }

    @Test
    public void wrongPasswordIsRefusedAndNothingIsStored() throws Exception {
        LoginActivity login = TestSupport.launch();
        String page = TestSupport.submitLoginPage(login, "tanaka@example.com", "wrong");
        // The page text is passed as the assertion message, so a failure shows what the page said.
        assertTrue(page, page.contains("正しくありません"));
        assertTrue(PreferenceHelper.getApiKeys().isEmpty());
        // The login page stays up and the activity keeps running, so the user can try again.
        assertTrue(TestSupport.fragment(login) instanceof LoginFragment);
        assertTrue(!login.isFinishing());
    }

    @Test
    public void qrLoginStoresKeysAndOpensMainScreen() throws Exception {
        // Permission is granted before launch, so the QR page can open the camera without asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Registers a back-facing camera at index 0 with ShadowCamera, so opening a camera finds
        // one.
        ShadowCamera.addCameraInfo(0, back);
        LoginActivity login = TestSupport.launch();
        // the host's part: the surface comes up and the camera delivers a frame holding the code
        ScanQrCameraView view = (ScanQrCameraView) ((FrameLayout) login.findViewById(R.id.barcode_scanner)).getChildAt(0);
        SurfaceHolder holder = view.getHolder();
        // Calls surfaceCreated on every callback the scanner view registered, as the system would
        // when the surface appears; this makes the view open its camera.
        for (SurfaceHolder.Callback c : ((ShadowSurfaceView.FakeSurfaceHolder) holder).getCallbacks()) {
            c.surfaceCreated(holder);
        }
        // The camera is read from the view's private mCamera field by reflection, because the
        // frame must reach the same camera object the view opened.
        Field f = ScanQrCameraView.class.getDeclaredField("mCamera");
        f.setAccessible(true);
        Camera camera = (Camera) f.get(view);
        // The frame is built at the camera's preview size so the view reads it with the dimensions
        // it expects.
        Camera.Size size = camera.getParameters().getPreviewSize();
        // issueQrContent gives the text the server accepts for that user; invokePreviewCallback
        // hands the NV21 bytes to the preview callback the view set.
        shadowOf(camera).invokePreviewCallback(nv21(CompanyServer.current().issueQrContent("suzuki@example.com"), size.width, size.height));

        TestSupport.follow(MainActivity2.class);
        assertNotNull(PreferenceHelper.getApiKey("yamada"));
        // Exactly one device on the user's record shows that the QR login registered this device.
        assertTrue(server.user("suzuki@example.com").devices.size() == 1);
    }

    @Test
    public void storedKeyLogsInAtStart() throws Exception {
        TestSupport.login("suzuki@example.com", "suzuki-pass", "山田", "第一工事部");
        // The first login stored a key, so this second launch should use it.
        LoginActivity again = TestSupport.launch();
        // The hidden switch button and the finishing activity show that the stored key skipped the
        // login page.
        assertEquals(View.GONE, again.findViewById(R.id.login_btn_switch_login).getVisibility());
        assertTrue(again.isFinishing());
        TestSupport.follow(MainActivity2.class);
        // The company choice made during the first login is still stored.
        assertTrue(PreferenceHelper.companySelected());

        // an update forced since is asked for before the main screen opens
        server.forcedUpdateVersionCode = 1;
        server.forcedUpdateVersionName = "1.0.1";
        LoginActivity third = TestSupport.launch();
        // With the forced update set, the screen stays up and shows the update dialog, found by
        // its tag.
        assertFalse(third.isFinishing());
        assertNotNull(third.getSupportFragmentManager().findFragmentByTag("DLG_TAG_UPDATE"));
    }

    @Test
    public void cameraAllowedOnTheQrPageGivesOneScanner() throws Exception {
        // A camera exists, but permission has not been granted yet, so the QR page has to ask for
        // it.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        LoginActivity login = TestSupport.launch();
        ScanQrFragment page = (ScanQrFragment) TestSupport.fragment(login);
        // the system's permission dialog covers the page; its answer comes just before the page resumes
        ActivityController<?> screen = ReflectionHelpers.getField(shadowOf(login), "controller");
        screen.pause();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The request code is read from the fragment's static field so that the result matches the
        // code the page checks.
        page.onRequestPermissionsResult(ReflectionHelpers.getStaticField(ScanQrFragment.class, "PERMISSIONS_REQUEST_CODE"),
                new String[] {Manifest.permission.CAMERA}, new int[] {android.content.pm.PackageManager.PERMISSION_GRANTED});
        screen.resume();
        // After both the grant and the resume, the scanner frame must hold exactly one child view.
        assertEquals(1, ((FrameLayout) login.findViewById(R.id.barcode_scanner)).getChildCount());
    }

    @Test
    public void storedKeyOfARemovedDeviceIsRefusedAtTheFirstUploadAndLogsOut() throws Exception {
        TestSupport.login("suzuki@example.com", "suzuki-pass", "山田", "第一工事部");
        // the device removed in the device management while the app was closed
        server.removeDevice("suzuki@example.com", server.devices("suzuki@example.com").iterator().next());
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        // screenUp runs the launch with the host camera available; the stored key carries the app
        // through to the main screen.
        MainActivity2 main = HostDevices.HostCamera.screenUp(() -> {
            TestSupport.launch();
            return TestSupport.follow(MainActivity2.class);
        });
        // takePicture returns the preview screen; its upload button starts the first upload, which
        // checks usage with the server.
        TestSupport.takePicture(main).findViewById(R.id.btn_preview_upload).performClick();
        // the usage check is refused (403, 3010): the app tells so, and OK logs out
        TestSupport.waitFor("error dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null && main.getString(R.string.err_storage_get_title)
                .equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        // The message must match the string for that refusal code as well as the title.
        assertEquals(main.getString(R.string.err_storage_get_msg_403_3010),
                String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // awaitStart waits for the intent that opens the login screen and launch builds the
        // activity from it; the ReturnLogout extra marks this return as a logout.
        assertTrue(TestSupport.launch(TestSupport.awaitStart(LoginActivity.class)).getIntent().getBooleanExtra("ReturnLogout", false));
        assertTrue(PreferenceHelper.getApiKeys().isEmpty());
    }

    @Test
    public void savedUserFillsTheFormAfterLogout() throws Exception {
        LoginActivity login = logout(TestSupport.login("suzuki@example.com", "suzuki-pass", "山田", "第一工事部"));
        TestSupport.submitLoginPage(login, "", "");  // the page shown again, nothing typed: refused
        // Opens the saved-user list, which is shown as a dialog fragment with a known tag.
        login.findViewById(R.id.login_btn_user_select).performClick();
        TestSupport.waitFor("user list", () -> login.getSupportFragmentManager().findFragmentByTag("DLG_TAG_USER_SELECT") != null);
        // the list stays open across a rotation
        ActivityController<?> rotation = ReflectionHelpers.getField(shadowOf(login), "controller");
        // recreate destroys the activity and builds a new one; the dialog is looked up again
        // through the new activity's fragment manager.
        LoginActivity turned = (LoginActivity) rotation.recreate().get();
        ListView list = ((AlertDialog) ((DialogFragment) turned.getSupportFragmentManager()
                .findFragmentByTag("DLG_TAG_USER_SELECT")).getDialog()).getListView();
        // Row 0 is the only saved user.
        list.performItemClick(list.getChildAt(0), 0, 0);
        // WebPage.of reads the form fields of the web view; the test waits because the form is
        // filled after the click, not during it.
        TestSupport.waitFor("form filled", () -> "suzuki-pass".equals(TestSupport.WebPage.of(
                turned.findViewById(R.id.login_web_view)).fields.get("password")));
        assertEquals("suzuki@example.com", TestSupport.WebPage.of(turned.findViewById(R.id.login_web_view)).fields.get("email"));
    }

    @Test
    public void deviceLimitShowsDeviceManagementButton() throws Exception {
        // Adds another device to the user beforehand, so this login hits the device limit.
        server.user("sato@example.com").devices.add("another-phone");
        // Gives the device an id that the server can compare against the user's registered
        // devices.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        LoginActivity login = TestSupport.launch();
        TestSupport.submitLoginPage(login, "sato@example.com", "sato-pass");
        TestSupport.waitFor("error dialog", () -> login.getSupportFragmentManager().findFragmentByTag("DLG_TAG_GET_OPERATOR_FAILED") != null);
        // The negative button of the failure dialog opens the device management page in a browser.
        TestSupport.tapDialog(login, "DLG_TAG_GET_OPERATOR_FAILED", DialogInterface.BUTTON_NEGATIVE);
        Intent browser = TestSupport.nextStarted();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The browser is pointed at the server URL with /ds/ appended.
        assertEquals(TestSupport.SERVER_URL + "/ds/", browser.getDataString());
        assertTrue(PreferenceHelper.getApiKeys().isEmpty());
    }

    @Test
    public void forcedUpdateDownloadsTheApkAndHandsItToTheInstaller() throws Exception {
        // The server asks for a forced update and offers version code 2 as the latest; the
        // downloaded file is checked for that code below.
        server.forcedUpdateVersionCode = 1;
        server.forcedUpdateVersionName = "1.0.1";
        server.latestVersionCode = 2;
        // Granted before launch, so no permission request comes between the update dialog and the
        // download.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        LoginActivity login = TestSupport.launch();
        TestSupport.tapDialog(login, "DLG_TAG_UPDATE", DialogInterface.BUTTON_POSITIVE);
        // A one-element array lets the lambda store the intent it polls for.
        Intent[] install = new Intent[1];
        TestSupport.waitFor("installer", () -> (install[0] = TestSupport.nextStarted()) != null);
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        assertEquals("jp.co.telvezo.smartfield.provider", install[0].getData().getAuthority());
        // the file the provider's uri names, in the downloads folder
        File apk = new File(login.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), install[0].getData().getLastPathSegment());
        // The file is opened as a zip; its first entry must be version.properties containing
        // versionCode=2, which ties it to latestVersionCode.
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(apk))) {
            assertEquals("version.properties", zip.getNextEntry().getName());
            assertTrue(new String(zip.readAllBytes(), "UTF-8").contains("versionCode=2"));
        }
    }

    @Test
    public void companyAndGroupChoiceIsForcedAndStoresTheCompanysKey() throws Exception {
        LoginActivity login = TestSupport.launch();
        TestSupport.submitLoginPage(login, "tanaka@example.com", "tanaka-pass");
        MainActivity2 main = TestSupport.follow(MainActivity2.class);
        // "-1" means no company has been chosen yet, even though the main screen is already open.
        assertEquals("-1", PreferenceHelper.getCompanyId());
        TestSupport.chooseCompanyGroup(main, "山田", "第二工事部");
        // These ids come from the server's data for the chosen company and group.
        assertEquals("1001", PreferenceHelper.getCompanyId());
        assertEquals("12", PreferenceHelper.getGroupId());
        // The current key is now the chosen company's key.
        assertEquals(PreferenceHelper.getApiKey("yamada"), PreferenceHelper.getApiKey());
        assertEquals("第二工事部", PreferenceHelper.getGroup(main).getName());
    }

    @Test
    public void logoutTellsTheServerClearsTheKeysAndReturnsToLogin() throws Exception {
        Activity main = TestSupport.login("suzuki@example.com", "suzuki-pass", "山田", "第一工事部");
        // One device before logout and none after it shows that logout deregistered the device on
        // the server.
        assertEquals(1, server.user("suzuki@example.com").devices.size());
        LoginActivity login = logout(main);
        assertTrue(login.getIntent().getBooleanExtra("ReturnLogout", false));
        assertTrue(server.user("suzuki@example.com").devices.isEmpty());
        assertTrue(PreferenceHelper.getApiKeys().isEmpty());
        // Back at the login screen, the QR page is shown first.
        assertTrue(TestSupport.fragment(login) instanceof ScanQrFragment);
    }

    @Test
    public void logoutWithAnExpiredSessionEndsItHereOnceTheErrorIsConfirmed() throws Exception {
        Activity main = TestSupport.login("suzuki@example.com", "suzuki-pass", "山田", "第一工事部");
        // Expired sessions make the server refuse the logout request, so the helper has to confirm
        // the session error with OK.
        server.expireSessions("suzuki@example.com");
        LoginActivity login = logout(main);
        assertTrue(login.getIntent().getBooleanExtra("ReturnLogout", false));
        assertTrue(PreferenceHelper.getApiKeys().isEmpty());
    }

    /** Settings, logout (a session error confirmed with OK); returns the login screen the app goes back to. */
    private static LoginActivity logout(Activity main) {
        // The settings button starts SettingsActivity; awaitStart returns that intent so the
        // activity can be built from it.
        main.findViewById(R.id.main2_settings_button).performClick();
        Intent request = TestSupport.awaitStart(SettingsActivity.class);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, request).setup().get();
        androidx.preference.PreferenceFragmentCompat prefs = (androidx.preference.PreferenceFragmentCompat)
                settings.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        prefs.findPreference("logout").performClick();
        // Waits for either outcome: settings finishes on its own, or the session error dialog
        // appears.
        TestSupport.waitFor("logout", () -> settings.isFinishing()
                || prefs.getParentFragmentManager().findFragmentByTag("DLG_TAG_SESSION_ERROR") != null);
        if (!settings.isFinishing()) {
            // Confirming the error with OK ends the logout here, on the device.
            TestSupport.tapDialog(settings, "DLG_TAG_SESSION_ERROR", android.content.DialogInterface.BUTTON_POSITIVE);
        }
        // Delivers the settings result to the main screen as onActivityResult would; the main
        // screen then starts the login screen.
        shadowOf(main).receiveResult(request, shadowOf(settings).getResultCode(), null);
        return TestSupport.launch(TestSupport.awaitStart(LoginActivity.class));
    }

    /** An NV21 preview frame showing the QR code of the text. */
    private static byte[] nv21(String text, int width, int height) throws Exception {
        // The code is drawn as a square that fits the frame; for 640x480 the side is 480.
        int side = Math.min(width, height);
        BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
        // NV21 holds a full-size luminance plane followed by interleaved chroma at a quarter
        // resolution, which is width*height/2 more bytes; for 640x480 that is 460800 bytes in all.
        byte[] frame = new byte[width * height * 3 / 2];
        // 128 makes the chroma bytes neutral gray; every luminance byte is overwritten below.
        Arrays.fill(frame, (byte) 128);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Centers the square horizontally (for 640x480, columns 80 to 559) and aligns it
                // to the top, so only rows below side hold the code.
                int qx = x - (width - side) / 2;
                boolean dark = qx >= 0 && qx < side && y < side && m.get(qx, y);
                // Dark modules get luminance 0; everything else, including the area outside the
                // square, gets 255.
                frame[y * width + x] = (byte) (dark ? 0 : 255);
            }
        }
        return frame;
    }
}
