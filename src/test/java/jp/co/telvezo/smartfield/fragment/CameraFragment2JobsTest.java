package jp.co.telvezo.smartfield.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Camera;
import android.media.ImageReader;
import android.view.Surface;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;

import jp.co.telvezo.smartfield.R;
import jp.co.telvezo.smartfield.SmartFieldApplication;
import jp.co.telvezo.smartfield.TestSupport;
import jp.co.telvezo.smartfield.activity.MainActivity2;
import jp.co.telvezo.smartfield.ocam.CameraBitmapView2;
import standin.server.State;

/** J15-J21: the new main screen's camera, recording, kokuban, tags and upload status. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraFragment2JobsTest.HostCamera.class)
public class CameraFragment2JobsTest {
    private State server;
    private MainActivity2 main;

    /** The camera hardware: a torch among the flash modes and a real JPEG for each picture. */
    @Implements(Camera.class)
    public static class HostCamera extends ShadowCamera {
        /** Opening the camera takes the hardware a while: it finishes once the screen is up. */
        static java.util.concurrent.CountDownLatch ready;
        @RealObject private Camera camera;

        @Implementation
        protected static Camera open(int id) {
            try {
                ready.await(10, java.util.concurrent.TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            return ShadowCamera.open(id);
        }

        @Implementation
        @Override
        protected Camera.Parameters getParameters() {
            Camera.Parameters p = super.getParameters();
            if (p.getSupportedFlashModes().indexOf(Camera.Parameters.FLASH_MODE_TORCH) < 0) {
                p.set("flash-mode-values", "auto,on,off,torch");
            }
            return p;
        }

        @Implementation
        @Override
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            if (shutter != null) {
                shutter.onShutter();
            }
            if (jpeg != null) {
                jpeg.onPictureTaken(jpeg(Color.BLUE, 1280, 960), camera);
            }
        }
    }

    static byte[] jpeg(int color, int w, int h) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    @Before
    public void setUp() throws Exception {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        org.robolectric.shadows.ShadowLog.stream = new java.io.PrintStream(new java.io.FileOutputStream("/tmp/jobs9a-logcat.txt"), true);
        ShadowCamera.addCameraInfo(0, back);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        ShadowCamera.addCameraInfo(1, front);
        HostCamera.ready = new java.util.concurrent.CountDownLatch(1);
        server = TestSupport.startServer();
        main = (MainActivity2) TestSupport.login("tanaka@example.com", "tanaka-pass", "山田建設", "第一工事部");
        HostCamera.ready.countDown();
    }

    @After
    public void tearDown() {
        TestSupport.stopServer();
    }

    private static Object field(Object o, String name) throws ReflectiveOperationException {
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** Plays the GPU: draws a camera frame into the capture reader's surface, as the renderer does. */
    private void deliverFrame(int color) throws Exception {
        SmartFieldApplication app = (SmartFieldApplication) main.getApplication();
        Object session = field(field(app.getCameraManager(), "mInternalCameraCaptureSession"), "mCameraCaptureSession");
        Object thread = field(session, "mThread");
        ImageReader[] reader = new ImageReader[1];
        TestSupport.waitFor("preview started", () -> {
            try {
                reader[0] = (ImageReader) field(thread, "mImageReader");
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
            return reader[0] != null;
        });
        Surface s = reader[0].getSurface();
        Canvas c = s.lockCanvas(null);
        c.drawColor(color);
        s.unlockCanvasAndPost(c);
        System.out.println("DBG surface shadow " + org.robolectric.shadow.api.Shadow.extract(s).getClass() + " reader " + org.robolectric.shadow.api.Shadow.extract(reader[0]).getClass() + " " + reader[0].getWidth() + "x" + reader[0].getHeight()+ " fmt " + reader[0].getImageFormat());
    }

    @Test
    public void j15TakePicture() throws Exception {
        CameraBitmapView2 preview = main.findViewById(R.id.camera_preview);
        System.out.println("preview " + preview.getWidth() + "x" + preview.getHeight());
        deliverFrame(Color.GREEN);
        TestSupport.waitFor("frame shown", () -> preview.getBitmap() != null);
        main.findViewById(R.id.camera_action_imageButton).performClick();
        TestSupport.waitFor("still preview", () -> main.findViewById(R.id.still_preview_view2).getVisibility() == View.VISIBLE);
    }
}
