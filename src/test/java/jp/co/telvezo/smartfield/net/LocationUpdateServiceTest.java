/*
 * Checks the periodic location reports. After a login with a location fix, the main looper is
 * advanced with Robolectric's idleFor so scheduled reports fire, and the locations the server
 * recorded are counted after each step. Switching the setting off in SettingsActivity must stop
 * the reports, even when a provider change is broadcast afterwards.
 */
package jp.co.telvezo.smartfield.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import jp.co.telvezo.smartfield.R;
import jp.co.telvezo.smartfield.SmartFieldApplication;
import jp.co.telvezo.smartfield.TestSupport;
import jp.co.telvezo.smartfield.activity.SettingsActivity;
import jp.co.telvezo.smartfield.util.PreferenceHelper;
import standin.server.State;

/** Location reporting: the device's location reported to the stand-in while sending is on. */
@RunWith(RobolectricTestRunner.class)
public class LocationUpdateServiceTest {

    private State state;
    private SmartFieldApplication app;

    @Before
    public void setUp() throws Exception {
        state = BackgroundJobs.start();
        app = (SmartFieldApplication) RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        BackgroundJobs.stop();
    }

    @Test
    public void locationIsSentEveryMinuteUntilTurnedOffInSettings() throws Exception {
        Activity main = TestSupport.loginWithLocationFix();

        // A tenth of a minute is 6 seconds of looper time, which is enough for the first report
        // but shorter than the one-minute period.
        idleMinutes(0.1);
        TestSupport.waitFor("first report", () -> state.locations().size() == 1);
        State.LocationRecord sent = state.locations().get(0);
        // Both coordinates must equal the fix from loginWithLocationFix to within 1e-9 degrees.
        assertEquals(35.681236, sent.latitude, 1e-9);
        assertEquals(139.767125, sent.longitude, 1e-9);
        assertEquals("tanaka@example.com", sent.email);
        // Sixty more seconds must bring exactly one more report.
        idleMinutes(1);
        TestSupport.waitFor("second report", () -> state.locations().size() == 2);

        main.findViewById(R.id.main2_settings_button).performClick();
        SettingsActivity settings = TestSupport.follow(SettingsActivity.class);
        // Clicks the settings row titled with the send-location string, which toggles that setting
        // from on to off.
        TestSupport.row(settings.findViewById(R.id.recycler_view), app.getString(R.string.setting_title_send_location_info)).performClick();
        assertFalse(PreferenceHelper.getSendLocationInfo());
        // Turning it off sends the last location once.
        TestSupport.waitFor("last report", () -> state.locations().size() == 3);
        // a provider change while it is off starts no reports
        app.sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        idleMinutes(2);
        // A real sleep gives work off the main looper time to run, since idleFor only moves
        // main-looper time forward.
        Thread.sleep(300);
        assertEquals(3, state.locations().size());
    }

    private static void idleMinutes(double minutes) {
        // Minutes times 60 is truncated to whole seconds: 0.1 gives 6, 1 gives 60 and 2 gives 120.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds((long) (minutes * 60)));
    }
}
