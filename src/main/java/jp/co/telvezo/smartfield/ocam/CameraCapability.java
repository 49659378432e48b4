/*
 * Describes one camera in a single shape, whether it comes from the built-in camera API or from a
 * USB device, so the rest of the app can treat both alike. The private constructor sets defaults,
 * and each public constructor overwrites only the fields its source provides.
 */
package jp.co.telvezo.smartfield.ocam;

import android.hardware.Camera;
import android.hardware.usb.UsbDevice;

import java.util.UUID;

public class CameraCapability {
    private String mCameraUuid;
    private String mCameraId;
    private int mLensFacing;
    private int mOrientation;
    private boolean mCanDisabaleShutterSound;
    private String mDeviceName;
    private int mDeviceClass;
    private int mDeviceSubClass;

    private CameraCapability(String cameraId) {
        // Each instance gets a fresh random UUID, so two objects for the same camera id still
        // carry different UUIDs.
        mCameraUuid = UUID.randomUUID().toString();
        mCameraId = cameraId;
        mLensFacing = 0;
        mOrientation = 0;
        mCanDisabaleShutterSound = true;
        mDeviceName = "";
        // -1 means there is no USB class, and it stays that way for built-in cameras.
        mDeviceClass = -1;
        mDeviceSubClass = -1;
    }

    //for ocam
    public CameraCapability(int cameraId, Camera.CameraInfo info) {
        this(String.valueOf(cameraId));

        // Back-facing maps to 1 and every other facing to 0, the same numbering the USB
        // constructor uses.
        mLensFacing = info.facing == Camera.CameraInfo.CAMERA_FACING_BACK ? 1 : 0;
        mOrientation = info.orientation;
        mCanDisabaleShutterSound = info.canDisableShutterSound;
    }

    //for uvc
    public CameraCapability(UsbDevice device) {
        this(String.valueOf(device.getDeviceId()));

        //ios互換
        //  0: front
        //  1: back
        //  2: external
        mLensFacing = 2;

        mDeviceName = device.getDeviceName();
        mDeviceClass = device.getDeviceClass();
        mDeviceSubClass = device.getDeviceSubclass();
    }

    public String getCameraUuid() {
        return mCameraUuid;
    }

    public String getCameraId() {
        return mCameraId;
    }

    public int getLensFacing() {
        return mLensFacing;
    }

    public int getOrientation() {
        return mOrientation;
    }

    public boolean getCanDisableShutterSound() {
        return mCanDisabaleShutterSound;
    }

    public String getDeviceName() {
        return mDeviceName;
    }

    public int getDeviceClass() {
        return mDeviceClass;
    }

    public int getDeviceSubClass() {
        return mDeviceSubClass;
    }
}
