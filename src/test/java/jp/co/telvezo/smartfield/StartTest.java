package jp.co.telvezo.smartfield;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

import jp.co.telvezo.smartfield.activity.LoginActivity;
import jp.co.telvezo.smartfield.fragment.ScanQrFragment;
import jp.co.telvezo.smartfield.net.CacheUploadService;

/**
 * J1: the app starts as the launcher starts it. Also the README's start command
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
        TestSupport.stopServer();
    }

    @Test
    public void startBindsTheUploadServiceAndShowsTheLoginScreen() throws Exception {
        LoginActivity login = TestSupport.launch();
        assertNotNull("upload service not bound", TestSupport.service(CacheUploadService.class));
        // after the version check a user without a key sees the QR login page
        assertTrue(TestSupport.fragment(login) instanceof ScanQrFragment);
        assertEquals(View.VISIBLE, login.findViewById(R.id.login_btn_switch_login).getVisibility());

        View screen = login.getWindow().getDecorView();
        String texts = TestSupport.texts(screen);
        System.out.println("Screen texts:\n" + texts);
        assertTrue(texts, texts.contains(TestSupport.SERVER_URL));
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved: " + png.getAbsolutePath());
    }
}
