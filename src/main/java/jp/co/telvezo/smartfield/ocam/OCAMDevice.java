package jp.co.telvezo.smartfield.ocam;

/**
 * Camera states as ICameraStatusCallback.onCameraStatus reports them. The capture sessions send
 * the ICameraStatusCallback codes: OPENED is CAMERA_STATUS_OPEN, INITIALIZED is
 * CAMERA_STATUS_START_PREVIEW (the camera delivers frames) and DETACHED is CAMERA_STATUS_RELEASE
 * (the camera is gone). No session sends ATTACHED or OPEN_FAILED (an attached USB device and a
 * failed open arrive through the session callbacks instead), so they take codes of their own.
 */
public final class OCAMDevice {
    public static final int CAMERA_STATUS_OPENED = ICameraStatusCallback.CAMERA_STATUS_OPEN;
    public static final int CAMERA_STATUS_DETACHED = ICameraStatusCallback.CAMERA_STATUS_RELEASE;
    public static final int CAMERA_STATUS_INITIALIZED = ICameraStatusCallback.CAMERA_STATUS_START_PREVIEW;
    public static final int CAMERA_STATUS_ATTACHED = 100;
    public static final int CAMERA_STATUS_OPEN_FAILED = 101;

    private OCAMDevice() {
    }
}
