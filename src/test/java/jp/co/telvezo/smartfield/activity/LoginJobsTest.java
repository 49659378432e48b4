package jp.co.telvezo.smartfield.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.co.telvezo.smartfield.TestSupport;
import jp.co.telvezo.smartfield.util.PreferenceHelper;
import standin.server.State;

/** J2-J6: logging in from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {
    private State server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
    }

    @After
    public void tearDown() {
        TestSupport.stopServer();
    }

    @Test
    public void webLoginStoresKeysAndOpensMainScreen() throws Exception {
        Activity main = TestSupport.login("tanaka@example.com", "tanaka-pass", "川田", "空調班");
        assertTrue(main instanceof MainActivity2);
        assertEquals(2, PreferenceHelper.getApiKeys().size());
        assertEquals("kawada", PreferenceHelper.getCompanyCode());
        assertEquals("21", PreferenceHelper.getGroupId());
    }
}
