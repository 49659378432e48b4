/*
 * Opens SettingsActivity from the login screen or the main screen and checks its preferences: the
 * server URL's validation and storage, the board fields and their reset, video quality taken from
 * the camera's sizes, the items shown when logged in, location sending, and the EULA, licence and
 * version pages. settings() clicks a button, picks up the started intent and builds the activity
 * from it; prefs() returns its preference fragment; edit() and pick() drive the edit and list
 * dialogs. setUp starts the server and tearDown stops it, so each test has its own server.
 */
package jp.co.telvezo.smartfield.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.hardware.Camera;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import jp.co.telvezo.smartfield.R;
import jp.co.telvezo.smartfield.TestSupport;
import jp.co.telvezo.smartfield.activity.EulaActivity;
import jp.co.telvezo.smartfield.activity.LicenseActivity;
import jp.co.telvezo.smartfield.activity.LoginActivity;
import jp.co.telvezo.smartfield.activity.SettingsActivity;
import jp.co.telvezo.smartfield.gadget.DatabaseAdapter;
import jp.co.telvezo.smartfield.util.PreferenceHelper;
import jp.co.telvezo.smartfield.util.VideoRecordingQuality;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import standin.server.CompanyServer;
import standin.server.State;

/** The settings screen and its EULA, licence and version pages, opened from the login screen or the main screen. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {
    /**
     * Server state; tests change company tag data through it and count its location reports.
     */
    private State server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
    }

    @After
    public void tearDown() {
        TestSupport.stopServer();
    }

    private static SettingsActivity settings(Activity from, int button) {
        // The click only records an activity start; awaitStart returns that intent and Robolectric
        // builds and sets up the activity, since starting it does not create one by itself.
        from.findViewById(button).performClick();
        return Robolectric.buildActivity(SettingsActivity.class, TestSupport.awaitStart(SettingsActivity.class)).setup().get();
    }

    private static PreferenceFragmentCompat prefs(SettingsActivity settings) {
        // The preference fragment in fragment_container; the cast fails once another fragment,
        // such as the version page, has replaced it.
        return (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** Types the text into the edit dialog shown with the tag and taps OK. */
    private static void edit(SettingsActivity settings, String tag, String text) {
        // The dialog with the tag must already be shown, which is why callers wait for the tag
        // before calling.
        DialogFragment dialog = (DialogFragment) settings.getSupportFragmentManager().findFragmentByTag(tag);
        ((EditText) dialog.getDialog().findViewById(R.id.dialog_edit_text)).setText(text);
        TestSupport.tapDialog(settings, tag, DialogInterface.BUTTON_POSITIVE);
    }

    /** Opens the list dialog of the preference and taps the entry at the position. */
    private static void pick(SettingsActivity settings, String key, int position) {
        // Clicking a list preference shows the preference library's dialog under its fixed tag.
        prefs(settings).findPreference(key).performClick();
        ShadowLooper.idleMainLooper();
        DialogFragment dialog = (DialogFragment) settings.getSupportFragmentManager().findFragmentByTag("androidx.preference.PreferenceFragment.DIALOG");
        ((androidx.appcompat.app.AlertDialog) dialog.getDialog()).getListView().performItemClick(null, position, position);
        // Idles so the chosen value is saved and the summary redrawn before the caller checks
        // them.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void serverUrlRefusesHttpAndADeadServer() {
        // Opened from the login screen, so logged out.
        SettingsActivity settings = settings(TestSupport.launch(), R.id.login_btn_settings);
        prefs(settings).findPreference("smart_field_url").performClick();
        TestSupport.waitFor("dialog", () -> settings.getSupportFragmentManager().findFragmentByTag("DLG_TAG_EDIT_SERVER_URL") != null);
        // An http URL is refused with the URL error toast.
        edit(settings, "DLG_TAG_EDIT_SERVER_URL", "http://127.0.0.1:18481");
        TestSupport.waitFor("toast", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(settings.getString(R.string.sever_setting_url_error_message), ShadowToast.getTextOfLatestToast());

        prefs(settings).findPreference("smart_field_url").performClick();
        TestSupport.waitFor("dialog", () -> settings.getSupportFragmentManager().findFragmentByTag("DLG_TAG_EDIT_SERVER_URL") != null);
        // An https URL the alive check fails on gives the server info error toast.
        edit(settings, "DLG_TAG_EDIT_SERVER_URL", "https://127.0.0.1:9");
        TestSupport.waitFor("alive check", () -> settings.getString(R.string.err_server_info_message).equals(ShadowToast.getTextOfLatestToast()));
        // A failed check leaves the stored URL at the test server's.
        assertEquals(TestSupport.SERVER_URL, PreferenceHelper.getSmartFieldServerUrl());
    }

    @Test
    public void serverUrlOverHttpsIsCheckedStoredAndLoggedInAt() throws Exception {
        LoginActivity login = TestSupport.launch();
        SettingsActivity settings = settings(login, R.id.login_btn_settings);
        // The TLS URL of the current company server.
        String url = CompanyServer.current().tlsUrl();
        prefs(settings).findPreference("smart_field_url").performClick();
        TestSupport.waitFor("dialog", () -> settings.getSupportFragmentManager().findFragmentByTag("DLG_TAG_EDIT_SERVER_URL") != null);
        edit(settings, "DLG_TAG_EDIT_SERVER_URL", url);
        // stored only once the alive check passed
        TestSupport.waitFor("alive check", () -> url.equals(PreferenceHelper.getSmartFieldServerUrl()));

        // the next login page comes from it, over TLS with the stand-in's certificate
        login.findViewById(R.id.login_btn_switch_login).performClick();
        // Switching login puts LoginFragment on the login screen.
        TestSupport.waitFor("login fragment", () -> TestSupport.fragment(login) instanceof LoginFragment);
        // The shadow records the last URL given to the web view.
        ShadowWebView web = Shadow.extract(login.findViewById(R.id.login_web_view));
        TestSupport.waitFor("login page", () -> web.getLastLoadedUrl() != null);
        // The login page's address is the new server URL followed by /oauth2/authorize?state=.
        assertTrue(web.getLastLoadedUrl(), web.getLastLoadedUrl().startsWith(url + "/oauth2/authorize?state="));
        // The same URL is fetched with a separate OkHttpClient, and the page must contain an email
        // field; try-with-resources closes the response.
        try (Response page = new OkHttpClient().newCall(new Request.Builder().url(web.getLastLoadedUrl()).build()).execute()) {
            assertTrue(page.body().string().contains("id=\"email\""));
        }
    }

    @Test
    public void kokubanSettingsAreStoredAndResetToTheDefaults() {
        SettingsActivity settings = settings(TestSupport.launch(), R.id.login_btn_settings);
        // logged out: no user, location, support buttons; no camera permission: the standard quality only
        for (String key : new String[] {"send_location_info", "support_buttons_display_siwtching", "video_recording_quality"}) {
            // Each of these three preferences is disabled while logged out without camera
            // permission.
            assertFalse(key, prefs(settings).findPreference(key).isEnabled());
        }
        // The user info entry is hidden while logged out.
        assertFalse(prefs(settings).findPreference("user_info").isVisible());
        prefs(settings).findPreference("blackboard_title").performClick();
        TestSupport.waitFor("dialog", () -> settings.getSupportFragmentManager().findFragmentByTag("DLG_TAG_EDIT_KOKUBAN_TITLE") != null);
        edit(settings, "DLG_TAG_EDIT_KOKUBAN_TITLE", "A棟新築工事");
        // The edited title is stored under blackboard_title.
        assertEquals("A棟新築工事", PreferenceHelper.getString("blackboard_title", ""));
        prefs(settings).findPreference("blackboard_subtitle").performClick();
        TestSupport.waitFor("dialog", () -> settings.getSupportFragmentManager().findFragmentByTag("DLG_TAG_EDIT_KOKUBAN_SUBTITLE") != null);
        edit(settings, "DLG_TAG_EDIT_KOKUBAN_SUBTITLE", "電気設備");
        // The subtitle's summary shows the new value.
        assertEquals("電気設備", prefs(settings).findPreference("blackboard_subtitle").getSummary());
        // List entry 1 turns the suffix off and changes the summary.
        pick(settings, "blackboard_description", 1);
        assertFalse(PreferenceHelper.getKokubanSuffixEnabled());
        assertEquals("表示しない", prefs(settings).findPreference("blackboard_description").getSummary());
        // List entry 2 stores the size as the string "65".
        pick(settings, "blackboard_size", 2);
        assertEquals("65", PreferenceHelper.getString("blackboard_size", ""));

        prefs(settings).findPreference("blackboard_reset").performClick();
        TestSupport.waitFor("confirm", () -> settings.getSupportFragmentManager().findFragmentByTag("reset_kokuban_settings") != null);
        // Confirming the reset dialog brings the fields back.
        TestSupport.tapDialog(settings, "reset_kokuban_settings", DialogInterface.BUTTON_POSITIVE);
        assertEquals("工事名", PreferenceHelper.getString("blackboard_title", ""));
        assertEquals("工種", PreferenceHelper.getString("blackboard_subtitle", ""));
        assertTrue(PreferenceHelper.getKokubanSuffixEnabled());
        // The size reads "65" after the reset as well.
        assertEquals("65", PreferenceHelper.getString("blackboard_size", ""));
    }

    @Test
    public void videoQualityOffersWhatTheCameraRecords() {
        // the device: a back camera that records 1080p and 720p, a front one
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        // A front camera beside the default back camera at id 0.
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(1, front);
        // The back camera's parameters list 1920x1080 and then 1280x720 video sizes.
        Camera.open(0).getParameters().set("video-size-values", "1920x1080,1280x720");
        // With camera permission the quality list is built from those sizes.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        SettingsActivity settings = settings(TestSupport.launch(), R.id.login_btn_settings);
        Preference quality = prefs(settings).findPreference("video_recording_quality");
        // the first the camera records is taken for it
        assertEquals(VideoRecordingQuality._1080p, PreferenceHelper.getVideoRecordingQuality(settings));
        assertEquals("フルHD（1080p）", quality.getSummary());
        // List entry 1 is 720p.
        pick(settings, "video_recording_quality", 1);
        assertEquals(VideoRecordingQuality._720p, PreferenceHelper.getVideoRecordingQuality(settings));
        assertEquals("HD（720p）", quality.getSummary());
    }

    @Test
    public void tagMasterUpdateUserInfoAndSupportButtonsWhenLoggedIn() throws Exception {
        // Logged in, so user-only preferences apply.
        Activity main = TestSupport.login("tanaka@example.com", "tanaka-pass", "山田", "第一工事部");
        DatabaseAdapter db = new DatabaseAdapter(main);
        // Tag master items for "1001" arrive after login, so the test waits for them.
        TestSupport.waitFor("tags at login", () -> db.getTagMasterItems("1001").size() > 0);
        int before = db.getTagMasterItems("1001").size();
        // the company drops a tag in a newer tag master
        server.company("yamada").tags.removeIf(t -> t.id == 7);
        // A higher tag master version on the server, with one tag fewer.
        server.company("yamada").tagVersion = 3;
        // Opened from the main screen this time.
        SettingsActivity settings = settings(main, R.id.main2_settings_button);
        assertTrue(prefs(settings).findPreference("logout").isEnabled());
        // The server URL cannot be edited while logged in.
        assertFalse(prefs(settings).findPreference("smart_field_url").isEnabled());
        // no location permission given
        assertFalse(prefs(settings).findPreference("send_location_info").isEnabled());
        // The user info category row's texts must contain the user's and the company's
        // identifiers.
        String userInfo = TestSupport.texts(TestSupport.row(settings.findViewById(R.id.recycler_view), settings.getString(R.string.setting_category_user_info)));
        assertTrue(userInfo, userInfo.contains("tanaka") && userInfo.contains("yamada"));
        prefs(settings).findPreference("support_buttons_display_siwtching").performClick();
        // One click turns the support buttons setting on.
        assertTrue(PreferenceHelper.getSupportButtonsDisplaySetting());
        prefs(settings).findPreference("tag_master_update").performClick();
        // The update drops the removed tag locally: one item fewer than before.
        TestSupport.waitFor("tags", () -> db.getTagMasterItems("1001").size() == before - 1);
    }

    @Test
    public void sendLocationOffAndOnAndKeptOnWhenTheServerIsDown() throws Exception {
        // Logged in with a location fix available.
        Activity main = TestSupport.loginWithLocationFix();
        SettingsActivity settings = settings(main, R.id.main2_settings_button);
        Preference send = prefs(settings).findPreference("send_location_info");
        // Reports already received, as the baseline.
        int sent = server.locations().size();
        send.performClick();
        // Turning sending off clears the setting right away.
        assertFalse(PreferenceHelper.getSendLocationInfo());
        // Turning it off still sends one last report.
        TestSupport.waitFor("last report", () -> server.locations().size() == sent + 1);
        send.performClick();
        assertTrue(PreferenceHelper.getSendLocationInfo());
        // Advances the main looper's clock 6 s so reporting can run again after being turned back
        // on.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(6));
        // Two reports more than the baseline: the last one and the renewed one.
        TestSupport.waitFor("reports again", () -> server.locations().size() == sent + 2);

        // With the company server stopped, turning sending off cannot report.
        CompanyServer.stop();
        send.performClick();
        // The failure shows the location upload failed dialog.
        TestSupport.waitFor("error", () -> settings.getSupportFragmentManager().findFragmentByTag("DLG_TAG_LOCATION_UPLOAD_FAILED") != null);
        assertTrue(PreferenceHelper.getSendLocationInfo());
        // The setting and the switch both stay on.
        assertTrue(((androidx.preference.TwoStatePreference) send).isChecked());
    }

    @Test
    public void eulaLicencesAndVersionInfoShow() throws Exception {
        SettingsActivity settings = settings(TestSupport.launch(), R.id.login_btn_settings);
        prefs(settings).findPreference("eula").performClick();
        // The EULA preference starts EulaActivity, which follow builds.
        EulaActivity eula = TestSupport.follow(EulaActivity.class);
        // The EULA page comes from the server URL with /eula.
        assertEquals(TestSupport.SERVER_URL + "/eula",
                ((ShadowWebView) Shadow.extract(eula.findViewById(R.id.eula_webview))).getLastLoadedUrl());

        prefs(settings).findPreference("license").performClick();
        LicenseActivity licence = TestSupport.follow(LicenseActivity.class);
        // The licence screen's text starts with the fixed heading string.
        assertTrue(((TextView) licence.findViewById(R.id.license_text)).getText().toString().startsWith("オープンソースライセンス"));

        prefs(settings).findPreference("version").performClick();
        // The version page replaces the preferences in fragment_container, so prefs() would no
        // longer cast after this.
        TestSupport.waitFor("version info", () -> settings.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof VersionInfoFragment);
        VersionInfoFragment version = (VersionInfoFragment) settings.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // The release version summary equals the app's appinfo_release_version string.
        assertEquals(settings.getString(R.string.appinfo_release_version), version.findPreference("release_version").getSummary());
    }
}
