/*
 * Checks that ACTION_BOOT_COMPLETED starts LoginActivity only after auto start has been switched
 * on. The settings screen is opened from the login screen, and a boot broadcast is sent with the
 * setting still off; every intent started since then is drained and checked. Then the auto_start
 * preference is clicked, the boot is sent again, and LoginActivity must start. The server runs for
 * the length of the test.
 */
package jp.co.telvezo.smartfield.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Intent;

import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreferenceCompat;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.co.telvezo.smartfield.R;
import jp.co.telvezo.smartfield.TestSupport;
import jp.co.telvezo.smartfield.activity.LoginActivity;
import jp.co.telvezo.smartfield.activity.SettingsActivity;

/** Auto start: the login screen opens at boot when auto start is on, and not when it is off. */
@RunWith(RobolectricTestRunner.class)
public class BootCompleteReceiverTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
    }

    @After
    public void tearDown() {
        TestSupport.stopServer();
    }

    @Test
    public void bootOpensLoginOnlyWithAutoStartOn() throws Exception {
        LoginActivity login = TestSupport.launch();
        login.findViewById(R.id.login_btn_settings).performClick();
        // Robolectric does not launch started activities itself, so SettingsActivity is built from
        // the intent the settings button started.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                TestSupport.awaitStart(SettingsActivity.class)).setup().get();
        PreferenceFragmentCompat prefs = (PreferenceFragmentCompat)
                settings.getSupportFragmentManager().findFragmentById(R.id.fragment_container);

        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The condition holds at once, so this call only gives waitFor its turn before the started
        // intents are drained.
        TestSupport.waitFor("boot", () -> true);
        // Drains every started intent until nextStarted gives null; none may name LoginActivity,
        // and an intent with no component becomes the text "null" and passes.
        for (Intent i; (i = TestSupport.nextStarted()) != null; ) {
            assertNotEquals(LoginActivity.class.getName(), String.valueOf(i.getComponent() == null ? null : i.getComponent().getClassName()));
        }

        // The click switches auto start on, which the final assertion confirms.
        prefs.findPreference("auto_start").performClick();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        TestSupport.awaitStart(LoginActivity.class);
        assertEquals(true, PreferenceHelper.getAutoStartSetting());
    }
}
