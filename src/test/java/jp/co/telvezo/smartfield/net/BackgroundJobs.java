package jp.co.telvezo.smartfield.net;

import android.provider.Settings;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;

import jp.co.telvezo.smartfield.SmartFieldApplication;
import jp.co.telvezo.smartfield.TestSupport;
import jp.co.telvezo.smartfield.util.PushUtils;
import standin.server.State;

/**
 * What the background-job tests share beyond TestSupport: Android binds the app's own push service,
 * which the app names by an action, for real (Robolectric's bindRealServices: onCreate and onBind,
 * onDestroy on unbind), and the device has its id.
 */
final class BackgroundJobs {

    private static final String BIND_REAL_SERVICES = "robolectric.bindRealServices";

    private BackgroundJobs() {
    }

    static State start() throws IOException {
        System.setProperty(BIND_REAL_SERVICES, "true");
        State state = TestSupport.startServer();
        // The device's own id: the serial number the app sends, and its token for the app's own push.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        return state;
    }

    /** Stops the ringing and unbinds the services as logout does, so no thread keeps polling. */
    static void stop() {
        SmartFieldApplication app = (SmartFieldApplication) RuntimeEnvironment.getApplication();
        ShadowLooper.idleMainLooper(); // a binding under way is finished first, or it is not undone
        PushUtils.stopCall(app);
        app.stopPushService();
        app.unbindLocationService();
        app.getCacheUploadServiceClient().stopService();
        ShadowLooper.idleMainLooper();
        TestSupport.stopServer();
        System.clearProperty(BIND_REAL_SERVICES);
    }
}
