/*
 * Public camera API that addresses each camera by the uuid listed in getCameraCapabilityList or
 * returned by the findFirst methods. destroy ends the whole manager, while quit and release act on
 * one camera's session. clearRenderingTarget and isRecording take no uuid and cover every session.
 */
package jp.co.telvezo.smartfield.ocam;

import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.view.Surface;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.util.List;

import jp.co.telvezo.graphics.gpu.GpuRenderCallback;
import jp.co.telvezo.smartfield.gadget.VideoRecorder;

public interface ICameraCaptureSessionManager {
    int destroy();
    List<CameraCapability> getCameraCapabilityList();
    boolean hasCamera();
    boolean hasFrontCamera();
    boolean hasBackCamera();
    boolean hasExternalCamera();
    /**
     * In CameraCaptureSessionManager each finder returns "" when nothing matches, and the has
     * methods above test for that value.
     */
    String findFirstFrontCameraUuid();
    String findFirstBackCameraUuid();
    String findFirstExternalCameraUuid();
    boolean saveJpegPicture(File file, int orientation, byte[] jpeg);
    /**
     * In CameraCaptureSessionManager, int calls addressed to an unknown uuid return
     * ErrorCode.GENERIC.
     */
    int open(@NonNull String cameraUuid);
    int release(@NonNull String cameraUuid);
    int startPreview(@NonNull String cameraUuid, int displayOrientation, int fps, float aspect);
    int stopPreview(@NonNull String cameraUuid);
    int resumePreview(@NonNull String cameraUuid);
    int pausePreview(@NonNull String cameraUuid);
    int setZoom(@NonNull String cameraUuid, int percent);
    int takePicture(@NonNull String cameraUuid);
    int takePicture(@NonNull String cameraUuid, boolean withFreeze);
    int setDisplayOrientation(@NonNull String cameraUuid, int orientation);
    int requestRender(@NonNull String cameraUuid);
    int setRenderingTarget(@NonNull String cameraUuid, @Nullable SurfaceTexture surfaceTexture, int width, int height);
    /**
     * Resets the rendering target of every session at once, without a uuid.
     */
    int clearRenderingTarget();
    int setRenderCallback(@NonNull String cameraUuid,final @Nullable GpuRenderCallback callback);
    int quit(@NonNull String cameraUuid);
    int setCameraStatusCallback(@Nullable String cameraUuid, final ICameraStatusCallback callback);
    int getCaptureMethod(@NonNull String cameraUuid);
    boolean isFaster(@NonNull String cameraUuid);
    int setShutterSoundEnabled(@NonNull String cameraUuid, boolean enabled);
    Handler getHandler(@NonNull String cameraUuid);
    int runOnGLThread(@NonNull String cameraUuid, final @NonNull Runnable task);
    int setTorch(@NonNull String cameraUuid, boolean on);
    int setRenderingTarget(@NonNull String cameraUuid, @Nullable Surface surface, int width, int height);
    int startRecording(@NonNull String cameraUuid, boolean withVideo, @Nullable VideoRecorder.IRecorderEventListener callback);
    int stopRecording(@NonNull String cameraUuid);
    boolean isRecording();
}
