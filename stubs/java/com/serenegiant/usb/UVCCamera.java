// Stands in for the UVC USB camera library (com.serenegiant.usb.UVCCamera): a camera with no device behind it that keeps the values set on it.
package com.serenegiant.usb;

import android.graphics.SurfaceTexture;
import android.util.Pair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Brightness and the other image controls are percentages (0-100), as the library takes them.
 * No frame is ever produced.
 */
public class UVCCamera {
    public static final int FRAME_FORMAT_MJPEG = 1;

    public static final int PIXEL_FORMAT_RGB565 = 2;

    public static final int DEFAULT_PREVIEW_WIDTH = 640;
    public static final int DEFAULT_PREVIEW_HEIGHT = 480;
    public static final int DEFAULT_PREVIEW_MIN_FPS = 1;
    public static final int DEFAULT_PREVIEW_MAX_FPS = 30;

    /** The sizes the stand-in device offers, as a common MJPEG camera does. */
    private static final List<Pair<Integer, Integer>> SUPPORTED_SIZES = Arrays.asList(
            new Pair<>(640, 480), new Pair<>(1280, 720), new Pair<>(1920, 1080));

    private USBMonitor.UsbControlBlock mCtrlBlock;
    private boolean mPreviewing;
    private SurfaceTexture mPreviewTexture;
    private IFrameCallback mFrameCallback;
    private int mFramePixelFormat;

    private boolean mAutoFocus = true;
    private int mFocus = 0;
    private boolean mAutoWhiteBalance = true;
    private int mWhiteBalance = 50;
    private int mBrightness = 50;
    private int mContrast = 50;
    private int mSharpness = 50;
    private int mGain = 50;
    private int mGamma = 50;
    private int mSaturation = 50;
    private int mHue = 50;
    private int mPowerlineFrequency = 0;
    private int mZoom = 0;
    private int mPreviewWidth = DEFAULT_PREVIEW_WIDTH;
    private int mPreviewHeight = DEFAULT_PREVIEW_HEIGHT;
    private int mMinFps = DEFAULT_PREVIEW_MIN_FPS;
    private int mMaxFps = DEFAULT_PREVIEW_MAX_FPS;
    private int mFrameFormat = FRAME_FORMAT_MJPEG;

    public UVCCamera() {
    }

    /**
     * Only stores the block, and fails only on null; the library opens the camera device here.
     */
    public synchronized void open(USBMonitor.UsbControlBlock ctrlBlock) {
        if (ctrlBlock == null) {
            throw new IllegalArgumentException("no USB device to open");
        }
        mCtrlBlock = ctrlBlock;
    }

    public synchronized void destroy() {
        stopPreview();
        mFrameCallback = null;
        mPreviewTexture = null;
        mCtrlBlock = null;
    }

    /**
     * A fixed list in this stub, where the library reads the sizes from the device.
     */
    public synchronized List<Pair<Integer, Integer>> getSupportedSizeList() {
        return new ArrayList<>(SUPPORTED_SIZES);
    }

    public synchronized boolean hasAutoFocus() {
        // Always true in this stub, where the library asks the device.
        return true;
    }

    /**
     * Stores any size as given and ignores bandwidthFactor, where the library passes the request
     * on to the device.
     */
    public synchronized void setPreviewSize(int width, int height, int minFps, int maxFps, int frameFormat,
                                            float bandwidthFactor) {
        mPreviewWidth = width;
        mPreviewHeight = height;
        mMinFps = minFps;
        mMaxFps = maxFps;
        mFrameFormat = frameFormat;
    }

    public synchronized int getPreviewWidth() {
        return mPreviewWidth;
    }

    public synchronized int getPreviewHeight() {
        return mPreviewHeight;
    }

    public synchronized int getMinFps() {
        return mMinFps;
    }

    public synchronized int getMaxFps() {
        return mMaxFps;
    }

    public synchronized void setPreviewTexture(SurfaceTexture texture) {
        mPreviewTexture = texture;
    }

    public synchronized void setFrameCallback(IFrameCallback callback, int pixelFormat) {
        mFrameCallback = callback;
        mFramePixelFormat = pixelFormat;
    }

    /**
     * Only sets a flag, so nothing ever reaches the texture or the frame callback, unlike the
     * library, which streams frames to both.
     */
    public synchronized void startPreview() {
        if (mCtrlBlock != null) {
            mPreviewing = true;
        }
    }

    public synchronized void stopPreview() {
        mPreviewing = false;
    }

    /**
     * This setter and the other control setters only store the value as given, with no range check
     * and nothing sent to a device, where the library applies the value to the camera.
     */
    public synchronized void setAutoFocus(boolean autoFocus) {
        mAutoFocus = autoFocus;
    }

    public synchronized boolean getAutoFocus() {
        return mAutoFocus;
    }

    public synchronized void setFocus(int focus) {
        mFocus = focus;
    }

    public synchronized int getFocus() {
        return mFocus;
    }

    public synchronized void setAutoWhiteBlance(boolean autoWhiteBalance) {
        mAutoWhiteBalance = autoWhiteBalance;
    }

    public synchronized boolean getAutoWhiteBlance() {
        return mAutoWhiteBalance;
    }

    public synchronized void setWhiteBlance(int whiteBalance) {
        mWhiteBalance = whiteBalance;
    }

    public synchronized int getWhiteBlance() {
        return mWhiteBalance;
    }

    public synchronized void setBrightness(int brightness) {
        mBrightness = brightness;
    }

    public synchronized int getBrightness() {
        return mBrightness;
    }

    public synchronized void setContrast(int contrast) {
        mContrast = contrast;
    }

    public synchronized int getContrast() {
        return mContrast;
    }

    public synchronized void setSharpness(int sharpness) {
        mSharpness = sharpness;
    }

    public synchronized int getSharpness() {
        return mSharpness;
    }

    public synchronized void setGain(int gain) {
        mGain = gain;
    }

    public synchronized int getGain() {
        return mGain;
    }

    public synchronized void setGamma(int gamma) {
        mGamma = gamma;
    }

    public synchronized int getGamma() {
        return mGamma;
    }

    public synchronized void setSaturation(int saturation) {
        mSaturation = saturation;
    }

    public synchronized int getSaturation() {
        return mSaturation;
    }

    public synchronized void setHue(int hue) {
        mHue = hue;
    }

    public synchronized int getHue() {
        return mHue;
    }

    /**
     * @param frequency 0: off, 1: 50 Hz, 2: 60 Hz
     */
    public synchronized void setPowerlineFrequency(int frequency) {
        mPowerlineFrequency = frequency;
    }

    public synchronized int getPowerlineFrequency() {
        return mPowerlineFrequency;
    }

    public synchronized void setZoom(int zoom) {
        mZoom = zoom;
    }

    public synchronized int getZoom() {
        return mZoom;
    }
}
