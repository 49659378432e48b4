/*
 * Shows a camera preview and reads QR codes from it, tied to the surface and window lifecycle.
 * Creating the surface opens a camera and starts the preview, and destroying it releases the
 * camera. Attaching to a window creates the single decode thread and registers for display
 * changes; detaching undoes both. Each preview frame travels from the camera callback to the
 * decode thread and then back to the main thread. There it is checked against the current mCamera,
 * so results from a released camera are dropped. A change of display rotation is only reported to
 * the callback; the camera is not turned here.
 */
package jp.co.telvezo.smartfield.gadget;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.hardware.display.DisplayManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.co.telvezo.smartfield.util.CameraUtils;

/**
 * Camera preview that reads QR codes. One preview frame at a time is decoded on a worker thread;
 * a frame without a code asks for the next one, a decoded text goes to the callback on the main
 * thread and stops the reading until setPreviewCallback or startPreview is called.
 */
public class ScanQrCameraView extends SurfaceView implements SurfaceHolder.Callback,
        Camera.PreviewCallback, DisplayManager.DisplayListener {
    private static final String TAG = "ScanQrCameraView";

    public interface ICallBack {
        /**
         * @param qrContent QRコードの文字列
         */
        void scanQrCode(String qrContent);

        /**
         * 画面の向きが変わった（カメラビューを作り直す）
         */
        void changeCameraOrientation();
    }

    private final Activity mActivity;
    private final ICallBack mCallBack;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Used only on the single decode thread, so its state is never shared between two frames at
     * once.
     */
    private final QRCodeReader mReader = new QRCodeReader();
    /**
     * Filled in the constructor before any frame can arrive; it limits decoding to QR codes and
     * asks for the slower, more thorough search.
     */
    private final Map<DecodeHintType, Object> mHints = new EnumMap<>(DecodeHintType.class);

    /**
     * Exists only while attached; a null here makes onPreviewFrame drop the frame.
     */
    private ExecutorService mDecodeExecutor;
    private Camera mCamera;
    /**
     * Stays negative when no camera was found; it is passed to CameraUtils when working out the
     * display orientation.
     */
    private int mCameraId = -1;
    /**
     * Preview size as the camera reports it, before display rotation; while both are zero,
     * onMeasure keeps the default size.
     */
    private int mPreviewWidth;
    private int mPreviewHeight;
    private int mDisplayRotation;

    public ScanQrCameraView(Activity activity, ICallBack callBack) {
        super(activity);
        mActivity = activity;
        mCallBack = callBack;
        mHints.put(DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(BarcodeFormat.QR_CODE));
        mHints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        // Seeds the rotation so that onDisplayChanged reports only a real change.
        mDisplayRotation = getDisplayRotation();
        getHolder().addCallback(this);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        mDecodeExecutor = Executors.newSingleThreadExecutor();
        DisplayManager displayManager = (DisplayManager) mActivity.getSystemService(Context.DISPLAY_SERVICE);
        // The handler delivers display events on the main thread, where the camera fields are
        // changed.
        displayManager.registerDisplayListener(this, mMainHandler);
    }

    @Override
    protected void onDetachedFromWindow() {
        DisplayManager displayManager = (DisplayManager) mActivity.getSystemService(Context.DISPLAY_SERVICE);
        displayManager.unregisterDisplayListener(this);
        // Interrupts any decode still queued; later frames are ignored because the field becomes
        // null.
        mDecodeExecutor.shutdownNow();
        mDecodeExecutor = null;
        super.onDetachedFromWindow();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        if (mPreviewWidth > 0 && mPreviewHeight > 0 && width > 0 && height > 0) {
            // The preview fits inside the parent with its own aspect ratio, turned with the display.
            boolean portrait = (CameraUtils.getDisplayOrientation(mCameraId, getWindowManager()) % 180) != 0;
            int previewWidth = portrait ? mPreviewHeight : mPreviewWidth;
            int previewHeight = portrait ? mPreviewWidth : mPreviewHeight;
            // Compares the aspect ratios by cross-multiplying, in long to avoid int overflow. For
            // a 1080x2000 parent and a 1080x1920 preview, 2,073,600 is not greater than 2,160,000,
            // so height becomes 1080*1920/1080 = 1920.
            if ((long) width * previewHeight > (long) height * previewWidth) {
                width = height * previewWidth / previewHeight;
            } else {
                height = width * previewHeight / previewWidth;
            }
        }
        setMeasuredDimension(width, height);
    }

    // SurfaceHolder.Callback
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        openCamera(holder);
        // Does nothing if opening failed, because mCamera is still null.
        startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Frees the camera whenever the surface goes away; surfaceCreated opens it again.
        releasePreview();
    }

    private void openCamera(SurfaceHolder holder) {
        if (mCamera != null) {
            return;
        }
        // A back camera is preferred, and a front camera is used only when there is none.
        mCameraId = CameraUtils.findFirstBackCameraId();
        if (mCameraId < 0) {
            mCameraId = CameraUtils.findFirstFrontCameraId();
        }
        if (mCameraId < 0) {
            Log.e(TAG, "No camera");
            return;
        }
        try {
            mCamera = Camera.open(mCameraId);
            Camera.Parameters parameters = mCamera.getParameters();
            CameraUtils.selectMaximumPreviewSize(parameters);
            if (parameters.getSupportedFocusModes() != null
                    && parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            }
            mCamera.setParameters(parameters);
            // Reads the size back after setParameters, so the value used is the one the camera
            // accepted.
            Camera.Size size = mCamera.getParameters().getPreviewSize();
            mPreviewWidth = size.width;
            mPreviewHeight = size.height;
            mCamera.setDisplayOrientation(CameraUtils.getDisplayOrientation(mCameraId, getWindowManager()));
            mCamera.setPreviewDisplay(holder);
            // Re-runs onMeasure with the new preview size.
            requestLayout();
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "Failed to open the camera: " + e);
            if (mCamera != null) {
                mCamera.release();
                mCamera = null;
            }
        }
    }

    /**
     * プレビューを開始し、QRコードの読み取りを再開する
     */
    public void startPreview() {
        if (mCamera == null) {
            return;
        }
        try {
            mCamera.startPreview();
        } catch (RuntimeException e) {
            Log.e(TAG, "Failed to start the preview: " + e);
            // Returns before arming the frame callback, so no decoding starts on a failed preview.
            return;
        }
        setPreviewCallback();
    }

    /**
     * プレビューを停止する
     */
    public void stopPreview() {
        if (mCamera == null) {
            return;
        }
        // Clears the callback first so that no frame is delivered while stopping.
        mCamera.setPreviewCallback(null);
        mCamera.stopPreview();
    }

    /**
     * プレビューを停止してカメラを解放する
     */
    public void releasePreview() {
        if (mCamera == null) {
            return;
        }
        stopPreview();
        // Pending results compare their camera with mCamera, so after this they are dropped.
        mCamera.release();
        mCamera = null;
    }

    /**
     * 次のプレビューを1枚読み取る
     */
    public void setPreviewCallback() {
        if (mCamera == null) {
            return;
        }
        // A one-shot callback delivers a single frame and then clears itself, so each read must be
        // asked for again.
        mCamera.setOneShotPreviewCallback(this);
    }

    // Camera.PreviewCallback
    @Override
    public void onPreviewFrame(final byte[] data, final Camera camera) {
        // Drops frames from a replaced camera, or frames that arrive after detaching.
        if (data == null || camera != mCamera || mDecodeExecutor == null) {
            return;
        }
        // Copies the size on the main thread so that the worker uses the size that belongs to this
        // camera.
        final int width = mPreviewWidth;
        final int height = mPreviewHeight;
        mDecodeExecutor.execute(() -> {
            final String text = decode(data, width, height);
            mMainHandler.post(() -> {
                // Checked on the main thread, where mCamera changes, so the comparison can't race
                // with releasePreview.
                if (camera != mCamera) {
                    // 解放済み
                    return;
                }
                if (text == null) {
                    setPreviewCallback();
                } else {
                    mCallBack.scanQrCode(text);
                }
            });
        });
    }

    /**
     * @return the text of the QR code in the NV21 frame, or null if none is found
     */
    private String decode(byte[] data, int width, int height) {
        // The NV21 luminance plane is the first width*height bytes; a shorter buffer or an unknown
        // size gives no result.
        if (width <= 0 || height <= 0 || data.length < width * height) {
            return null;
        }
        PlanarYUVLuminanceSource source =
                new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
        try {
            Result result = mReader.decode(bitmap, mHints);
            return result.getText();
        } catch (ReaderException e) {
            return null;
        } finally {
            // Reset runs in finally so that state from a failed or successful decode doesn't carry
            // into the next frame.
            mReader.reset();
        }
    }

    // DisplayManager.DisplayListener
    @Override
    public void onDisplayAdded(int displayId) {
    }

    @Override
    public void onDisplayRemoved(int displayId) {
    }

    @Override
    public void onDisplayChanged(int displayId) {
        int rotation = getDisplayRotation();
        // Reports only when the rotation differs; the view is expected to be rebuilt by the
        // callback.
        if (rotation != mDisplayRotation) {
            mDisplayRotation = rotation;
            mCallBack.changeCameraOrientation();
        }
    }

    private WindowManager getWindowManager() {
        return (WindowManager) mActivity.getSystemService(Context.WINDOW_SERVICE);
    }

    private int getDisplayRotation() {
        return getWindowManager().getDefaultDisplay().getRotation();
    }
}
