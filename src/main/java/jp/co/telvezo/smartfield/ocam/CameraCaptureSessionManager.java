/*
 * Routes camera operations, addressed by a camera uuid string, to one of two capture sessions: an
 * internal one and an optional external one. At construction it fills a uuid-to-CameraCapability
 * map from the built-in cameras (only when the internal session is an
 * InternalCameraCaptureSession), creates one GpuContext shared by both sessions, and initializes
 * them. The external session also receives a USB listener that adds and removes map entries as USB
 * cameras attach and detach. Each per-camera call looks up the lens facing stored for the uuid and
 * picks the session from it. destroy quits both sessions and releases the GpuContext.
 */
package jp.co.telvezo.smartfield.ocam;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.Surface;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.telvezo.smartfield.util.CameraUtils;
import jp.co.telvezo.graphics.gpu.GpuContext;
import jp.co.telvezo.graphics.gpu.GpuRenderCallback;
import jp.co.telvezo.smartfield.gadget.VideoRecorder;

public class CameraCaptureSessionManager implements ICameraCaptureSessionManager {
    // Log
    private static final String TAG = CameraCaptureSessionManager.class.getSimpleName();

    // ICameraCaptureSessionBase objects
    private ICameraCaptureSessionBase mInternalCameraCaptureSession; // use internal
    /**
     * May be null; calls for a camera whose lens facing is 2 then find no session and return
     * ErrorCode.GENERIC.
     */
    private ICameraCaptureSessionBase mExternalCameraCaptureSession; // use external

    // Capabilities
    private Object mCameraCapabilityMapLock;
    /**
     * Keyed by CameraCapability.getCameraUuid() and filled at construction and by the USB
     * listener. Every write, the findFirst loops and getCameraUuid hold mCameraCapabilityMapLock.
     * Because this is a HashMap, iteration order is unspecified, so a findFirst method returns
     * whichever matching entry iteration reaches first.
     */
    private Map<String, CameraCapability> mCameraCapabilityMap;

    // GpuContext
    private GpuContext mGpuContext;

    /**
     * Builds a manager with no external session, so the USB listener is never handed out and no
     * lens-facing-2 entry is ever added.
     */
    public CameraCaptureSessionManager(@NonNull ICameraCaptureSessionBase cameraCaptureSession) {
        CameraCaptureSessionManagerImpl(cameraCaptureSession, null);
    }

    public CameraCaptureSessionManager(@NonNull ICameraCaptureSessionBase internalCameraCaptureSession, @Nullable ICameraCaptureSessionBase externalCameraCaptureSession) {
        CameraCaptureSessionManagerImpl(internalCameraCaptureSession, externalCameraCaptureSession);
    }

    /**
     * Shared body of both constructors. The GpuContext is created before either init call because
     * both sessions receive it.
     */
    public void CameraCaptureSessionManagerImpl(@NonNull ICameraCaptureSessionBase internalCameraCaptureSession, @Nullable ICameraCaptureSessionBase externalCameraCaptureSession) {
        mInternalCameraCaptureSession = internalCameraCaptureSession;
        mExternalCameraCaptureSession = externalCameraCaptureSession;

        // initialize capabilities
        mCameraCapabilityMapLock = new Object();
        mCameraCapabilityMap = new HashMap<>();

        // internal camera capabilities
        if (mInternalCameraCaptureSession instanceof InternalCameraCaptureSession) {
            // Enumerates ids 0 to Camera.getNumberOfCameras()-1 through the legacy
            // android.hardware.Camera API. With two cameras, ids 0 and 1 each add one capability.
            for (int cameraId = 0, numberOfCameras = Camera.getNumberOfCameras(); cameraId < numberOfCameras; cameraId++) {
                Camera.CameraInfo cameraInfo = CameraUtils.getInfo(cameraId);
                CameraCapability cameraCapability = new CameraCapability(cameraId, cameraInfo);
                synchronized (mCameraCapabilityMapLock) {
                    mCameraCapabilityMap.put(cameraCapability.getCameraUuid(), cameraCapability);
                }
            }
        }

        // allocate GpuContext
        int flag = 0;
        // The flag passed to GpuContext is 3 on API level 18 (JELLY_BEAN_MR2) and later, and 0
        // below it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) flag = 3;
        mGpuContext = new GpuContext(null, flag);

        // initialize Camera Capture Session
        if (mInternalCameraCaptureSession != null) {
            // The internal session gets a null listener; its cameras come from the enumeration
            // above.
            mInternalCameraCaptureSession.init(null, mGpuContext);
        }
        if (mExternalCameraCaptureSession != null) {
            // mUsbDeviceConnectionListener is set by its field initializer, which runs before any
            // constructor body, so it is non-null here.
            mExternalCameraCaptureSession.init(mUsbDeviceConnectionListener, mGpuContext);
        }
    }

    @Override
    public int destroy() {
        // The returned code is that of the last quit called. That is the external session's result
        // if that session exists, else the internal one's, else OK.
        int res = ErrorCode.OK;

        // release Internal Camera Capture Session
        if (mInternalCameraCaptureSession != null) {
            res = mInternalCameraCaptureSession.quit();
        }

        // release External Camera Capture Session
        if (mExternalCameraCaptureSession != null) {
            res = mExternalCameraCaptureSession.quit();
        }

        // release GpuContext
        if (mGpuContext != null) {
            mGpuContext.release();
            // Nulled after release, so a second destroy skips it.
            mGpuContext = null;
        }

        return res;
    }

    @Override
    public List<CameraCapability> getCameraCapabilityList() {
        // Copies the map values and sorts them by ascending lens facing; for example, facings 2,
        // 0, 1 come out as 0, 1, 2. Collections.sort is stable, so entries with equal facing keep
        // the HashMap's iteration order.
        List<CameraCapability> list = new ArrayList<>(mCameraCapabilityMap.values());

        // sort
        Collections.sort(list, new Comparator<CameraCapability>() {
            @Override
            public int compare(CameraCapability o1, CameraCapability o2) {
                int result = o1.getLensFacing() - o2.getLensFacing();
                // Clamps the difference to -1, 0 or 1.
                return result > 0 ? 1 : result < 0 ? -1 : 0;
            }
        });

        return list;
    }

    @Override
    public String findFirstFrontCameraUuid() {
        // Matches lens facing Constants.OUT_CAMERA (0) and returns "" when no entry has it.
        synchronized (mCameraCapabilityMapLock) {
            for (CameraCapability cap : mCameraCapabilityMap.values()) {
                if (cap.getLensFacing() == Constants.OUT_CAMERA) return cap.getCameraUuid();
            }
            return "";
        }
    }

    @Override
    public String findFirstBackCameraUuid() {
        // Matches lens facing Constants.IN_CAMERA (1) and returns "" when no entry has it.
        synchronized (mCameraCapabilityMapLock) {
            for (CameraCapability cap : mCameraCapabilityMap.values()) {
                if (cap.getLensFacing() == Constants.IN_CAMERA) return cap.getCameraUuid();
            }
            return "";
        }
    }

    @Override
    public String findFirstExternalCameraUuid() {
        // Only entries added by the USB listener's onAttach carry facing 2.
        synchronized (mCameraCapabilityMapLock) {
            for (CameraCapability cap : mCameraCapabilityMap.values()) {
                // lens facing 2 means external camera
                if (cap.getLensFacing() == 2) return cap.getCameraUuid();
            }
            return "";
        }
    }

    @Override
    public boolean hasCamera() {
        // True once any capability, built-in or USB, is registered.
        return !mCameraCapabilityMap.isEmpty();
    }

    @Override
    public boolean hasFrontCamera() {
        // hasFrontCamera, hasBackCamera and hasExternalCamera each test the matching finder
        // against the "" it returns when nothing matches.
        return !findFirstFrontCameraUuid().equals("");
    }

    @Override
    public boolean hasBackCamera() {
        return !findFirstBackCameraUuid().equals("");
    }

    @Override
    public boolean hasExternalCamera() {
        return !findFirstExternalCameraUuid().equals("");
    }

    @Override
    public boolean saveJpegPicture(File file, int orientation, byte[] jpeg) {
        return CameraUtils.saveJpegPicture(file, orientation, jpeg);
    }

    @Override
    public int quit(@NonNull String cameraUuid) {
        // Like every per-camera method here, this resolves the session from the uuid. It returns
        // ErrorCode.GENERIC when the uuid is unknown or its session is absent; otherwise it passes
        // back the session's own code.
        ICameraCaptureSessionBase cameraCaptureSession = getCameraCaptureSession(cameraUuid);
        return cameraCaptureSession == null ? ErrorCode.GENERIC : cameraCaptureSession.quit();
    }

    @Override
    public int open(@NonNull String cameraUuid) {
        ICameraCaptureSessionBase cameraCaptureSession = getCameraCaptureSession(cameraUuid);
        // The session is opened with the capability's camera id, not with the uuid.
        return cameraCaptureSession == null ? ErrorCode.GENERIC : cameraCaptureSession.open(mCameraCapabilityMap.get(cameraUuid).getCameraId());
    }

    @Override
    public int release(@NonNull String cameraUuid) {
        ICameraCaptureSessionBase cameraCaptureSession = getCameraCaptureSession(cameraUuid);
        return cameraCaptureSession == null ? ErrorCode.GENERIC : cameraCaptureSession.release();
    }

    @Override
    public int startPreview(@NonNull String cameraUuid, int displayOrientation, int fps, float aspect) {
        ICameraCaptureSessionBase cameraCaptureSession = getCameraCaptureSession(cameraUuid);
        return cameraCaptureSession == null ? ErrorCode.GENERIC : cameraCaptureSession.startPreview(displayOrientation, fps, aspect);
    }

    @Override
    public int stopPreview(@NonNull String cameraUuid) {
        ICameraCaptureSessionBase cameraCaptureSession = getCameraCaptureSession(cameraUuid);
        return cameraCaptureSession == null ? ErrorCode.GENERIC : cameraCaptureSession.stopPreview();
    }

    @Override
    public int resumePreview(@NonNull String cameraUuid) {
        ICameraCaptureSessionBase cameraCaptureSession = getCameraCaptureSession(cameraUuid);
        return cameraCaptureSession == null ? ErrorCode.GENERIC : cameraCaptureSession.resumePreview();
    }

    @Override
    public int pausePreview(@NonNull String cameraUuid) {
        ICameraCaptureSessionBase cameraCaptureSession = getCameraCaptureSession(cameraUuid);
        return cameraCaptureSession == null ? ErrorCode.GENERIC : cameraCaptureSession.pausePreview();
    }

    @Override
    public int setZoom(@NonNull String cameraUuid, int percent) {
        ICameraCaptureSessionBase cameraCaptureSession = getCameraCaptureSession(cameraUuid);
        return cameraCaptureSession == null ? ErrorCode.GENERIC : cameraCaptureSession.setZoom(percent);
    }

    @Override
    public int takePicture(@NonNull String cameraUuid) {
        ICameraCaptureSessionBase cameraCaptureSession = getCameraCaptureSession(cameraUuid);
        return cameraCaptureSession == null ? ErrorCode.GENERIC : cameraCaptureSession.takePicture();
    }

    @Override
    public int takePicture(@NonNull String cameraUuid, boolean withFreeze) {
        ICameraCaptureSessionBase cameraCaptureSession = getCameraCaptureSession(cameraUuid);
        return cameraCaptureSession == null ? ErrorCode.GENERIC : cameraCaptureSession.takePicture(withFreeze);
    }

    @Override
    public int setDisplayOrientation(@NonNull String cameraUuid, int orientation) {
        ICameraCaptureSessionBase cameraCaptureSession = getCameraCaptureSession(cameraUuid);
        return cameraCaptureSession == null ? ErrorCode.GENERIC : cameraCaptureSession.setDisplayOrientation(orientation);
    }

    @Override
    public int requestRender(@NonNull String cameraUuid) {
        ICameraCaptureSessionBase cameraCaptureSession = getCameraCaptureSession(cameraUuid);
        return cameraCaptureSession == null ? ErrorCode.GENERIC : cameraCaptureSession.requestRender();
    }

    @Override
    public int setRenderingTarget(@NonNull String cameraUuid, @Nullable SurfaceTexture surfaceTexture, int width, int height) {
        ICameraCaptureSessionBase cameraCaptureSession = getCameraCaptureSession(cameraUuid);
        return cameraCaptureSession == null ? ErrorCode.GENERIC : cameraCaptureSession.setRenderingTarget(surfaceTexture, width, height);
    }

    @Override
    public int clearRenderingTarget() {
        // Not routed by uuid; it clears the target on each existing session. Starting from GENERIC
        // makes it report GENERIC when neither session exists. With both sessions, the external
        // result is returned, and a failing internal result is only logged.
        int res = ErrorCode.GENERIC;

        if (mInternalCameraCaptureSession != null) {
            // The cast selects the SurfaceTexture overload, since a bare null would match both
            // setRenderingTarget overloads. A width and height of -1 accompany the null target.
            res = mInternalCameraCaptureSession.setRenderingTarget((SurfaceTexture) null, -1, -1);
            if (res != ErrorCode.OK)
                Log.e(TAG, String.format("InternalCameraCaptureSession setRenderingTarget failed(%d)", res));
        }

        if (mExternalCameraCaptureSession != null) {
            res = mExternalCameraCaptureSession.setRenderingTarget((SurfaceTexture) null, -1, -1);
            if (res != ErrorCode.OK)
                Log.e(TAG, String.format("ExternalCameraCaptureSession setRenderingTarget failed(%d)", res));
        }

        return res;
    }

    @Override
    public int setRenderCallback(@NonNull String cameraUuid, @Nullable GpuRenderCallback callback) {
        ICameraCaptureSessionBase cameraCaptureSession = getCameraCaptureSession(cameraUuid);
        // -1 equals ErrorCode.GENERIC.
        return cameraCaptureSession == null ? -1 : cameraCaptureSession.setRenderCallback(callback);
    }

    @Override
    public int setCameraStatusCallback(@NonNull String cameraUuid, @Nullable ICameraStatusCallback callback) {
        ICameraCaptureSessionBase cameraCaptureSession = getCameraCaptureSession(cameraUuid);
        return cameraCaptureSession == null ? ErrorCode.GENERIC : cameraCaptureSession.setCameraStatusCallback(callback);
    }

    @Override
    public int getCaptureMethod(@NonNull String cameraUuid) {
        ICameraCaptureSessionBase cameraCaptureSession = getCameraCaptureSession(cameraUuid);
        return cameraCaptureSession == null ? ErrorCode.GENERIC : cameraCaptureSession.getCaptureMethod();
    }

    @Override
    public boolean isFaster(@NonNull String cameraUuid) {
        ICameraCaptureSessionBase cameraCaptureSession = getCameraCaptureSession(cameraUuid);
        // An unknown uuid yields false rather than an error code.
        return cameraCaptureSession != null && cameraCaptureSession.isFaster();
    }

    @Override
    public int setShutterSoundEnabled(@NonNull String cameraUuid, boolean enabled) {
        ICameraCaptureSessionBase cameraCaptureSession = getCameraCaptureSession(cameraUuid);
        return cameraCaptureSession == null ? ErrorCode.GENERIC : cameraCaptureSession.setShutterSoundEnabled(enabled);
    }

    @Override
    public Handler getHandler(@NonNull String cameraUuid) {
        ICameraCaptureSessionBase cameraCaptureSession = getCameraCaptureSession(cameraUuid);
        // Returns null for an unknown uuid.
        return cameraCaptureSession == null ? null : cameraCaptureSession.getHandler();
    }

    @Override
    public int runOnGLThread(@NonNull String cameraUuid, @NonNull Runnable task) {
        ICameraCaptureSessionBase cameraCaptureSession = getCameraCaptureSession(cameraUuid);
        return cameraCaptureSession == null ? ErrorCode.GENERIC : cameraCaptureSession.runOnGLThread(task);
    }

    @Override
    public int setTorch(@NonNull String cameraUuid, boolean on) {
        ICameraCaptureSessionBase cameraCaptureSession = getCameraCaptureSession(cameraUuid);
        return cameraCaptureSession == null ? ErrorCode.GENERIC : cameraCaptureSession.setTorch(on);
    }

    /**
     * Linear search for an entry whose camera id equals cameraId and whose facing equals
     * lensFacing. It returns that entry's uuid, or "" if none matches. The USB listener calls it
     * with the device id as a string and facing 2.
     */
    private String getCameraUuid(@NonNull String cameraId, int lensFacing) {
        synchronized (mCameraCapabilityMapLock) {
            for (CameraCapability cap : mCameraCapabilityMap.values()) {
                if (cap.getCameraId().equals(cameraId)&& cap.getLensFacing() == lensFacing) return cap.getCameraUuid();
            }
            return "";
        }
    }

    /**
     * Handed only to the external session. Each callback returns the uuid of the affected USB
     * camera, or "" when the device fails isCamera or has no registered entry.
     */
    private IUsbDeviceConnectionListener mUsbDeviceConnectionListener = new IUsbDeviceConnectionListener() {
        @Override
        public String onAttach(@NonNull UsbDevice device) {
            String retUuid;

            if (isCamera(device)) {
                // An entry already registered for this device id is removed before the new
                // capability is stored, so re-attaching the same device leaves a single entry for
                // it.
                retUuid = getCameraUuid(String.valueOf(device.getDeviceId()), 2);
                if (!retUuid.equals("")) {
                    // to prevent duplicate uuid
                    synchronized (mCameraCapabilityMapLock) {
                        mCameraCapabilityMap.remove(retUuid);
                        Log.e(TAG, String.format("%s has already attached.", device.getDeviceName()));
                    }
                }
                CameraCapability cap = new CameraCapability(device);
                // The uuid returned is the new capability's, which is now the key that routes
                // calls to the external session.
                retUuid = cap.getCameraUuid();
                synchronized (mCameraCapabilityMapLock) {
                    mCameraCapabilityMap.put(retUuid, cap);
                }
            } else {
                retUuid = "";
            }

            return retUuid;
        }

        @Override
        public String onConnect(@NonNull UsbDevice device) {
            // onConnect, onDisConnect and onCancel only look up the registered uuid and leave the
            // map untouched; they return "" for a device that was never attached as a camera.
            return getCameraUuid(String.valueOf(device.getDeviceId()), 2);
        }

        @Override
        public String onDisConnect(@NonNull UsbDevice device) {
            return getCameraUuid(String.valueOf(device.getDeviceId()), 2);
        }

        @Override
        public String onDettach(@NonNull UsbDevice device) {
            String retUuid;

            if (isCamera(device)) {
                retUuid = getCameraUuid(String.valueOf(device.getDeviceId()), 2);
                // Not found means the device was never registered or was already removed; after
                // logging, the empty uuid is returned.
                if (retUuid.equals("")) {
                    Log.e(TAG, String.format("%s has already dettached.", device.getDeviceName()));
                } else {
                    synchronized (mCameraCapabilityMapLock) {
                        mCameraCapabilityMap.remove(retUuid);
                    }
                }
            } else {
                retUuid = "";
            }

            return retUuid;
        }

        @Override
        public String onCancel(@NonNull UsbDevice device) {
            return getCameraUuid(String.valueOf(device.getDeviceId()), 2);
        }

        // miscellaneous device class (0xEF) with common subclass (2)
        private boolean isCamera(@NonNull  UsbDevice device) {
            // Only the device-level class and subclass are checked, not those of the device's
            // interfaces.
            return device.getDeviceClass() == UsbConstants.USB_CLASS_MISC && device.getDeviceSubclass() == 2;
        }
    };

    private int getLensFacing(@NonNull String cameraUuid) {
        CameraCapability capability = mCameraCapabilityMap.get(cameraUuid);
        // An unknown uuid gives ErrorCode.GENERIC (-1), which no case in
        // getCameraCaptureSession(int) matches, so it falls to the default branch and yields null.
        return capability == null ? ErrorCode.GENERIC : capability.getLensFacing();
    }

    private ICameraCaptureSessionBase getCameraCaptureSession(int lensFacing) {
        ICameraCaptureSessionBase cameraCaptureSession;

        // Facings 0 (OUT_CAMERA) and 1 (IN_CAMERA) both select the internal session, and 2 selects
        // the external one, which may itself be null.
        switch (lensFacing) {
            case Constants.OUT_CAMERA:
            case Constants.IN_CAMERA:
                cameraCaptureSession = mInternalCameraCaptureSession;
                break;
            case 2:
                cameraCaptureSession = mExternalCameraCaptureSession;
                break;
            default:
                Log.e(TAG, "The parameter 'facing' in getCameraCaptureSession is invalid value.");
                cameraCaptureSession = null;
        }

        return cameraCaptureSession;
    }

    private ICameraCaptureSessionBase getCameraCaptureSession(@NonNull String cameraUuid) {
        // For example, a uuid added by onAttach has facing 2 and resolves to
        // mExternalCameraCaptureSession. An unregistered uuid gives -1 and then null, which is
        // logged both in the default branch and here.
        ICameraCaptureSessionBase cameraCaptureSession = getCameraCaptureSession(getLensFacing(cameraUuid));

        if (cameraCaptureSession == null) {
            Log.e(TAG, String.format("CameraCaptureSession corresponding to cameraUuid:%s does not exist.", cameraUuid));
        }

        return cameraCaptureSession;
    }

    @Override
    public int setRenderingTarget(@NonNull String cameraUuid, @Nullable Surface surface, int width, int height) {
        ICameraCaptureSessionBase cameraCaptureSession = getCameraCaptureSession(cameraUuid);
        // Surface overload of setRenderingTarget, routed the same way as the SurfaceTexture one.
        return cameraCaptureSession == null ? ErrorCode.GENERIC : cameraCaptureSession.setRenderingTarget(surface, width, height);
    }

    @Override
    public int startRecording(@NonNull String cameraUuid, boolean withVideo, @Nullable VideoRecorder.IRecorderEventListener callback) {
        ICameraCaptureSessionBase cameraCaptureSession = getCameraCaptureSession(cameraUuid);
        return cameraCaptureSession == null ? ErrorCode.GENERIC : cameraCaptureSession.startRecording(withVideo, callback);
    }

    @Override
    public int stopRecording(@NonNull String cameraUuid) {
        ICameraCaptureSessionBase cameraCaptureSession = getCameraCaptureSession(cameraUuid);
        return cameraCaptureSession == null ? ErrorCode.GENERIC : cameraCaptureSession.stopRecording();
    }

    @Override
    public boolean isRecording() {
        // Not routed by uuid: true when any existing session reports recording, and false when
        // there is none. With both sessions, the || skips the external check once the internal one
        // is recording.
        boolean res = false;

        if (mInternalCameraCaptureSession == null) {
            if (mExternalCameraCaptureSession != null) res = mExternalCameraCaptureSession.isRecording();
        } else {
            if (mExternalCameraCaptureSession == null) res = mInternalCameraCaptureSession.isRecording();
            else res = mInternalCameraCaptureSession.isRecording() || mExternalCameraCaptureSession.isRecording();
        }

        return res;
    }
}
