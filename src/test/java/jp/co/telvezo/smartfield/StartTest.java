/*
 * Checks app start under Robolectric: the launcher start shows the QR login page with the upload
 * service bound, prints the screen's texts and saves its drawing as a PNG. It also checks that the
 * sender id reaches the default preferences and that a version-1 database file is upgraded to
 * version 3 with its row kept. Every test runs between TestSupport.startServer and stopServer.
 */
package jp.co.telvezo.smartfield;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import jp.co.telvezo.smartfield.activity.LoginActivity;
import jp.co.telvezo.smartfield.fragment.ScanQrFragment;
import jp.co.telvezo.smartfield.gadget.DatabaseAdapter;
import jp.co.telvezo.smartfield.net.CacheUploadService;

/**
 * Start: the app starts as the launcher starts it. Also the README's start command
 * (mvn -B test -Dtest=StartTest): prints the texts the screen shows and saves it as
 * target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
    }

    @After
    public void tearDown() {
        // Destroys every service the test bound, so no poll thread outlives the test.
        TestSupport.stopServer();
    }

    @Test
    public void startBindsTheUploadServiceAndShowsTheLoginScreen() throws Exception {
        // Returns only once the version check has settled on the QR page, a dialog or a finishing
        // activity.
        LoginActivity login = TestSupport.launch();
        // Non-null only if ServiceBinding created the service for a bind call during launch.
        assertNotNull("upload service not bound", TestSupport.service(CacheUploadService.class));
        // after the version check a user without a key sees the QR login page
        assertTrue(TestSupport.fragment(login) instanceof ScanQrFragment);
        assertEquals(View.VISIBLE, login.findViewById(R.id.login_btn_switch_login).getVisibility());

        View screen = login.getWindow().getDecorView();
        String texts = TestSupport.texts(screen);
        System.out.println("Screen texts:\n" + texts);
        // The texts are the failure message, so a failing run shows what the screen held.
        assertTrue(texts, texts.contains(TestSupport.SERVER_URL));
        // Sized from the decor view's laid-out size; Bitmap.createBitmap throws on a zero width or
        // height.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // Relative path, resolved against the working directory, which is the project root under
        // Maven.
        File png = new File("target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved: " + png.getAbsolutePath());
    }

    /** The push sender id is kept in the app's preferences. */
    @Test
    public void senderIdIsStored() {
        SmartFieldApplication app = (SmartFieldApplication) RuntimeEnvironment.getApplication();
        app.writePreferenceSenderId("4711");
        assertEquals("4711", android.preference.PreferenceManager.getDefaultSharedPreferences(app)
                .getString(SmartFieldApplication.PREFERENCE_KEY_SENDER_ID, null));
    }

    /** A database of the first version, left by an old install, is brought up to date with its rows. */
    @Test
    public void firstVersionDatabaseIsUpgraded() {
        Context app = RuntimeEnvironment.getApplication();
        File path = app.getDatabasePath("smart_field.db");
        // The database directory may not exist yet in a fresh test application.
        path.getParentFile().mkdirs();
        SQLiteDatabase v1 = SQLiteDatabase.openOrCreateDatabase(path, null);
        v1.execSQL("CREATE TABLE cache_table (_id INTEGER PRIMARY KEY, company_code TEXT NOT NULL, cache_name TEXT NOT NULL,"
                + " type TEXT NOT NULL, create_time TEXT NOT NULL, recording_time TEXT NOT NULL, orientation TEXT NOT NULL,"
                + " latitude TEXT NOT NULL, longitude TEXT NOT NULL, location_service_enabled TEXT NOT NULL)");
        v1.execSQL("CREATE TABLE location_table (_id INTEGER PRIMARY KEY, latitude REAL NOT NULL, longitude REAL NOT NULL,"
                + " location_timestamp REAL NOT NULL)");
        v1.execSQL("INSERT INTO cache_table VALUES (1, 'C001', '/old.jpg', 'image', '2020-01-02T03:04:05', '', 'portrait', '35.6', '139.7', '1')");
        // Version 1 makes DatabaseAdapter's helper run its upgrade from 1 on the next open.
        v1.setVersion(1);
        v1.close();

        DatabaseAdapter db = new DatabaseAdapter(app);
        // Reading through the adapter opens the file and upgrades it; the kept orientation proves
        // the old row survived.
        assertEquals("portrait", db.getAllCache(DatabaseAdapter.TYPE_ALL).get(0).getOrientation());
        // A separate read-only connection confirms the version now stored in the file.
        assertEquals(3, SQLiteDatabase.openDatabase(path.getPath(), null, SQLiteDatabase.OPEN_READONLY).getVersion());
    }
}
