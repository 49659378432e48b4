package jp.co.telvezo.smartfield.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceFragmentCompat;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import jp.co.telvezo.smartfield.R;
import jp.co.telvezo.smartfield.TestSupport;
import jp.co.telvezo.smartfield.activity.EulaActivity;
import jp.co.telvezo.smartfield.activity.LicenseActivity;
import jp.co.telvezo.smartfield.activity.SettingsActivity;
import jp.co.telvezo.smartfield.gadget.DatabaseAdapter;
import jp.co.telvezo.smartfield.util.PreferenceHelper;
import standin.server.State;

/** J9-J12: the settings screen, opened from the login screen or the main screen. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {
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
        from.findViewById(button).performClick();
        return Robolectric.buildActivity(SettingsActivity.class, TestSupport.awaitStart(SettingsActivity.class)).setup().get();
    }

    private static PreferenceFragmentCompat prefs(SettingsActivity settings) {
        return (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** Types the text into the edit dialog shown with the tag and taps OK. */
    private static void edit(SettingsActivity settings, String tag, String text) {
        DialogFragment dialog = (DialogFragment) settings.getSupportFragmentManager().findFragmentByTag(tag);
        ((EditText) dialog.getDialog().findViewById(R.id.dialog_edit_text)).setText(text);
        TestSupport.tapDialog(settings, tag, DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void serverUrlRefusesHttpAndADeadServer() {
        SettingsActivity settings = settings(TestSupport.launch(), R.id.login_btn_settings);
        prefs(settings).findPreference("smart_field_url").performClick();
        TestSupport.waitFor("dialog", () -> settings.getSupportFragmentManager().findFragmentByTag("DLG_TAG_EDIT_SERVER_URL") != null);
        edit(settings, "DLG_TAG_EDIT_SERVER_URL", "http://127.0.0.1:18481");
        TestSupport.waitFor("toast", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(settings.getString(R.string.sever_setting_url_error_message), ShadowToast.getTextOfLatestToast());

        prefs(settings).findPreference("smart_field_url").performClick();
        TestSupport.waitFor("dialog", () -> settings.getSupportFragmentManager().findFragmentByTag("DLG_TAG_EDIT_SERVER_URL") != null);
        edit(settings, "DLG_TAG_EDIT_SERVER_URL", "https://127.0.0.1:9");
        TestSupport.waitFor("alive check", () -> settings.getString(R.string.err_server_info_message).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(TestSupport.SERVER_URL, PreferenceHelper.getSmartFieldServerUrl());
    }

    @Test
    public void kokubanTitleIsStoredAndResetToTheDefault() {
        SettingsActivity settings = settings(TestSupport.launch(), R.id.login_btn_settings);
        prefs(settings).findPreference("blackboard_title").performClick();
        TestSupport.waitFor("dialog", () -> settings.getSupportFragmentManager().findFragmentByTag("DLG_TAG_EDIT_KOKUBAN_TITLE") != null);
        edit(settings, "DLG_TAG_EDIT_KOKUBAN_TITLE", "A棟新築工事");
        assertEquals("A棟新築工事", PreferenceHelper.getString("blackboard_title", ""));

        prefs(settings).findPreference("blackboard_reset").performClick();
        TestSupport.waitFor("confirm", () -> settings.getSupportFragmentManager().findFragmentByTag("reset_kokuban_settings") != null);
        TestSupport.tapDialog(settings, "reset_kokuban_settings", DialogInterface.BUTTON_POSITIVE);
        assertEquals("工事名", PreferenceHelper.getString("blackboard_title", ""));
    }

    @Test
    public void tagMasterUpdateAndLocationSwitchWhenLoggedIn() throws Exception {
        Activity main = TestSupport.login("tanaka@example.com", "tanaka-pass", "山田", "第一工事部");
        DatabaseAdapter db = new DatabaseAdapter(main);
        TestSupport.waitFor("tags at login", () -> db.getTagMasterItems("1001").size() > 0);
        int before = db.getTagMasterItems("1001").size();
        // the company drops a tag in a newer tag master
        server.company("yamada").tags.removeIf(t -> t.id == 7);
        server.company("yamada").tagVersion = 3;
        SettingsActivity settings = settings(main, R.id.main2_settings_button);
        assertTrue(prefs(settings).findPreference("logout").isEnabled());
        assertFalse(prefs(settings).findPreference("smart_field_url").isEnabled());
        prefs(settings).findPreference("tag_master_update").performClick();
        TestSupport.waitFor("tags", () -> db.getTagMasterItems("1001").size() == before - 1);
    }

    @Test
    public void eulaLicencesAndVersionInfoShow() throws Exception {
        SettingsActivity settings = settings(TestSupport.launch(), R.id.login_btn_settings);
        prefs(settings).findPreference("eula").performClick();
        EulaActivity eula = TestSupport.follow(EulaActivity.class);
        assertEquals(TestSupport.SERVER_URL + "/eula",
                ((ShadowWebView) Shadow.extract(eula.findViewById(R.id.eula_webview))).getLastLoadedUrl());

        prefs(settings).findPreference("license").performClick();
        LicenseActivity licence = TestSupport.follow(LicenseActivity.class);
        assertTrue(((TextView) licence.findViewById(R.id.license_text)).getText().toString().startsWith("オープンソースライセンス"));

        prefs(settings).findPreference("version").performClick();
        TestSupport.waitFor("version info", () -> settings.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof VersionInfoFragment);
        VersionInfoFragment version = (VersionInfoFragment) settings.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertEquals(settings.getString(R.string.appinfo_release_version), version.findPreference("release_version").getSummary());
    }
}
