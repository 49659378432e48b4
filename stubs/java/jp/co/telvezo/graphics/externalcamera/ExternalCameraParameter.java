// Stands in for the maker's external camera helpers (jp.co.telvezo.graphics.externalcamera): the settings of a UVC camera, read from it and applied by the session.
package jp.co.telvezo.graphics.externalcamera;

import android.util.Pair;

import com.serenegiant.usb.UVCCamera;

import java.util.List;

/**
 * Starts with the camera's current values. Changing a value here does not touch the camera; the
 * capture session applies it (ExternalCameraCaptureSession.setParams).
 */
public class ExternalCameraParameter {
    private final boolean mHasAutoFocus;
    private final List<Pair<Integer, Integer>> mSupportedPreviewSizes;
    private boolean mAutoFocus;
    private int mFocus;
    private boolean mAutoWhiteBalance;
    private int mWhiteBalance;
    private int mBrightness;
    private int mContrast;
    private int mSharpness;
    private int mGain;
    private int mGamma;
    private int mSaturation;
    private int mHue;
    private int mPowerlineFrequency;
    private int mZoom;
    private Pair<Integer, Integer> mPreviewSize;
    private Pair<Integer, Integer> mFps;

    public ExternalCameraParameter(UVCCamera camera) {
        mHasAutoFocus = camera.hasAutoFocus();
        mSupportedPreviewSizes = camera.getSupportedSizeList();
        mAutoFocus = camera.getAutoFocus();
        mFocus = camera.getFocus();
        mAutoWhiteBalance = camera.getAutoWhiteBlance();
        mWhiteBalance = camera.getWhiteBlance();
        mBrightness = camera.getBrightness();
        mContrast = camera.getContrast();
        mSharpness = camera.getSharpness();
        mGain = camera.getGain();
        mGamma = camera.getGamma();
        mSaturation = camera.getSaturation();
        mHue = camera.getHue();
        mPowerlineFrequency = camera.getPowerlineFrequency();
        mZoom = camera.getZoom();
        mPreviewSize = new Pair<>(camera.getPreviewWidth(), camera.getPreviewHeight());
        mFps = new Pair<>(camera.getMinFps(), camera.getMaxFps());
    }

    public boolean getHasAutoFocus() {
        return mHasAutoFocus;
    }

    public List<Pair<Integer, Integer>> getSupportedPreviewSizes() {
        return mSupportedPreviewSizes;
    }

    public boolean getAutoFocus() {
        return mAutoFocus;
    }

    public void setAutoFocus(boolean autoFocus) {
        mAutoFocus = autoFocus;
    }

    public int getFocus() {
        return mFocus;
    }

    public boolean getAutoWhiteBalance() {
        return mAutoWhiteBalance;
    }

    public int getWhiteBalance() {
        return mWhiteBalance;
    }

    public int getBrightness() {
        return mBrightness;
    }

    public int getContrast() {
        return mContrast;
    }

    public int getSharpness() {
        return mSharpness;
    }

    public int getGain() {
        return mGain;
    }

    public int getGamma() {
        return mGamma;
    }

    public int getSaturation() {
        return mSaturation;
    }

    public int getHue() {
        return mHue;
    }

    public int getPowerlineFrequency() {
        return mPowerlineFrequency;
    }

    public int getZoom() {
        return mZoom;
    }

    /** (width, height) */
    public Pair<Integer, Integer> getPreviewSize() {
        return mPreviewSize;
    }

    public void setPreviewSize(int width, int height) {
        mPreviewSize = new Pair<>(width, height);
    }

    /** (minimum, maximum) frames a second */
    public Pair<Integer, Integer> getFps() {
        return mFps;
    }
}
