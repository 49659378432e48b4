package jp.co.telvezo.smartfield;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.graphics.pdf.PdfRenderer;
import android.hardware.Camera;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaCodec;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowNativeImageReader;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

import java.io.ByteArrayOutputStream;
import java.lang.ref.WeakReference;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The device's part that Robolectric lacks, shared by the job tests (registered in
 * jp/co/telvezo/robolectric.properties): camera, image reader, PDF renderer, codec, recorder.
 */
public final class HostDevices {

    private HostDevices() {
    }


    /** The camera: a frame into the preview texture on request, a real JPEG for each picture. */
    @Implements(Camera.class)
    public static class HostCamera extends ShadowCamera {
        /** Opening the camera takes the hardware a while: it finishes once the screen is up. */
        public static CountDownLatch ready = new CountDownLatch(0);
        public static SurfaceTexture texture;
        @RealObject private Camera camera;

        /** Starts a screen, no preview texture yet, whose camera opens once the screen is up. */
        public static <T> T screenUp(java.util.concurrent.Callable<T> start) throws Exception {
            texture = null;
            ready = new CountDownLatch(1);
            T screen = start.call();
            ready.countDown();
            return screen;
        }

        @Implementation
        protected static Camera open(int id) {
            try {
                ready.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            return ShadowCamera.open(id);
        }

        @Implementation
        protected void setPreviewTexture(SurfaceTexture surfaceTexture) {
            texture = surfaceTexture;
        }

        /** The sensor fills the preview texture: its listener hears of the frame. */
        public static void frame() {
            reflector(TextureEvents.class).postEventFromNative(new WeakReference<>(texture));
        }

        @Implementation
        @Override
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            if (shutter != null) {
                shutter.onShutter();
            }
            Bitmap b = Bitmap.createBitmap(1280, 960, Bitmap.Config.ARGB_8888);
            b.eraseColor(Color.BLUE);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            b.compress(Bitmap.CompressFormat.JPEG, 90, out);
            jpeg.onPictureTaken(out.toByteArray(), camera);
        }
    }

    @ForType(SurfaceTexture.class)
    interface TextureEvents {
        @Static
        void postEventFromNative(WeakReference<SurfaceTexture> weakSelf);
    }

    /**
     * The buffer queue behind an ImageReader: on SDK 35 Robolectric's native reader always holds
     * another image, so acquireLatestImage never ends; here it takes the frames posted to the
     * reader's surface since the last call, or none.
     */
    @Implements(value = ImageReader.class, isInAndroidSdk = false, callNativeMethodsByDefault = true)
    public static class HostImageReader extends ShadowNativeImageReader {
        private final AtomicInteger queued = new AtomicInteger();
        @RealObject private ImageReader reader;

        @Implementation
        protected static void postEventFromNative(Object selfRef) {
            ImageReader r = (ImageReader) ((WeakReference<?>) selfRef).get();
            if (r != null) {
                ((HostImageReader) Shadow.extract(r)).queued.incrementAndGet();
            }
            reflector(ReaderEvents.class).postEventFromNative(selfRef);
        }

        @Implementation
        protected Image acquireLatestImage() {
            return queued.getAndSet(0) == 0 ? null : reflector(ReaderEvents.class, reader).acquireNextImage();
        }
    }

    @ForType(ImageReader.class)
    interface ReaderEvents {
        @Static
        @Direct
        void postEventFromNative(Object selfRef);

        @Direct
        Image acquireNextImage();
    }

    /** The PDF renderer (the platform's pdfium, absent under Robolectric): counts the pages; each is a blank A4 sheet. */
    @Implements(PdfRenderer.class)
    public static class HostPdf {
        @RealObject private PdfRenderer renderer;
        private int pages;

        @Implementation
        protected void __constructor__(ParcelFileDescriptor input) throws java.io.IOException {
            try (java.io.InputStream in = new ParcelFileDescriptor.AutoCloseInputStream(input)) {
                pages = new String(in.readAllBytes(), java.nio.charset.StandardCharsets.ISO_8859_1).split("/Type\\s*/Page(?!s)", -1).length - 1;
            }
        }

        @Implementation
        protected int getPageCount() {
            return pages;
        }

        @Implementation
        protected PdfRenderer.Page openPage(int index) {
            return ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
                    ReflectionHelpers.ClassParameter.from(PdfRenderer.class, renderer), ReflectionHelpers.ClassParameter.from(int.class, index));
        }

        @Implementation
        protected void close() {
        }

        @Implementation
        protected void finalize() {
        }

        /** A page: 595 x 842 points, drawn as nothing on the white the caller laid. */
        @Implements(PdfRenderer.Page.class)
        public static class Page {
            @Implementation
            protected void __constructor__(PdfRenderer renderer, int index) {
            }

            @Implementation
            protected int getWidth() {
                return 595;
            }

            @Implementation
            protected int getHeight() {
                return 842;
            }

            @Implementation
            protected void render(Bitmap bitmap, android.graphics.Rect clip, android.graphics.Matrix transform, int mode) {
            }

            @Implementation
            protected void close() {
            }

            @Implementation
            protected void finalize() {
            }
        }
    }

    /**
     * A device's codec: its dequeue calls wait on the codec alone, whereas Robolectric's return
     * nothing once the calling thread is interrupted (the app's recorder stops its thread by an
     * interrupt and then drains the encoder on it).
     */
    @Implements(MediaCodec.class)
    public static class HostCodec extends ShadowMediaCodec {
        @Implementation
        @Override
        protected int native_dequeueInputBuffer(long timeoutUs) {
            boolean interrupted = Thread.interrupted();
            try {
                return super.native_dequeueInputBuffer(timeoutUs);
            } finally {
                if (interrupted) {
                    Thread.currentThread().interrupt();
                }
            }
        }

        @Implementation
        @Override
        protected int native_dequeueOutputBuffer(MediaCodec.BufferInfo info, long timeoutUs) {
            boolean interrupted = Thread.interrupted();
            try {
                return super.native_dequeueOutputBuffer(info, timeoutUs);
            } finally {
                if (interrupted) {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    /** The device's recorder: once it stops, what it recorded (3 s) is in its output file. */
    @Implements(MediaRecorder.class)
    public static class HostRecorder extends ShadowMediaRecorder {
        @Implementation
        @Override
        protected void stop() {
            super.stop();
            try (java.io.FileOutputStream out = new java.io.FileOutputStream(getOutputPath())) {
                out.write(new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2'});
            } catch (java.io.IOException e) {
                throw new AssertionError(e);
            }
            ShadowMediaMetadataRetriever.addMetadata(getOutputPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "3000");
        }
    }
}
