/*
 * Contract for one camera backend driven by CameraCaptureSessionManager. The manager calls init
 * once with the shared GpuContext (plus a USB listener for the external session), routes
 * per-camera calls here, and calls quit on destroy. Most methods return an int that the manager
 * passes back to its caller unchanged, and clearRenderingTarget compares it with ErrorCode.OK.
 */
package jp.co.telvezo.smartfield.ocam;

import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.view.Surface;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import jp.co.telvezo.graphics.gpu.GpuContext;
import jp.co.telvezo.graphics.gpu.GpuRenderCallback;
import jp.co.telvezo.smartfield.gadget.VideoRecorder;

public interface ICameraCaptureSessionBase {
    int init(IUsbDeviceConnectionListener connectionListener, GpuContext gpuContext);
    int quit();
    /**
     * Receives the camera id held by CameraCapability, not its uuid.
     */
    int open(@NonNull String cameraId);
    int release();
    int setRenderingTarget(@Nullable Surface surface, int width, int height);
    int setRenderingTarget(@Nullable SurfaceTexture surfaceTexture, int width, int height);
    int startPreview(int displayOrientation, int fps, float aspect);
    int stopPreview();
    int resumePreview();
    int pausePreview();
    int requestRender();
    int setZoom(int percent);
    int takePicture();
    int takePicture(boolean withFreeze);
    int setRenderCallback(@Nullable GpuRenderCallback callback);
    int setCameraStatusCallback(@Nullable ICameraStatusCallback callback);
    int setDisplayOrientation(int orientation);
    int getCaptureMethod();
    boolean isFaster();
    int setShutterSoundEnabled(boolean enabled);
    Handler getHandler();
    int runOnGLThread(@NonNull Runnable task);
    int setTorch(boolean on);
    int startRecording(boolean withVideo, @Nullable VideoRecorder.IRecorderEventListener callback);
    int stopRecording();
    boolean isRecording();
}
