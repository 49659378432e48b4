/*
 * Camera screen base that runs a camera through a CameraCaptureSessionManager and also serves as
 * the video source for an Rtc session. In onCreate, a CPU score is turned into a VideoPerformance,
 * whose maxPixels and maxFps limit both the preview size and the offered video format. Three
 * anonymous callback objects handle session events: they update shared fields such as mHasTorch,
 * mPreviewStopped and mCameraReleased, then forward to overridable no-op hook methods. openCamera,
 * getPreviewScale and the status callback use mCameraManager and mCurrentCameraUuid without null
 * checks, so both must be assigned before a camera is opened. USB attach and detach events that
 * arrive while the app is not active are held in flags and shown in onResume.
 */
package jp.co.telvezo.smartfield.multiEndpoint;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.io.File;

import jp.co.telvezo.graphics.externalcamera.ExternalCameraParameter;
import jp.co.telvezo.graphics.externalcamera.ExternalCameraUtils;
import jp.co.telvezo.graphics.gpu.GpuRenderCallback;
import jp.co.telvezo.orcp1.common.Rtc;
import jp.co.telvezo.orcp1.common.RtcVideoCaptureSignal;
import jp.co.telvezo.orcp1.common.RtcVideoFormat;
import jp.co.telvezo.smartfield.R;
import jp.co.telvezo.smartfield.SmartFieldApplication;
import jp.co.telvezo.smartfield.activity.MainActivity;
import jp.co.telvezo.smartfield.ocam.CameraCaptureSession;
import jp.co.telvezo.smartfield.ocam.CameraCaptureSessionManager;
import jp.co.telvezo.smartfield.ocam.ExternalCameraCaptureSession;
import jp.co.telvezo.smartfield.ocam.ICameraStatusCallback;
import jp.co.telvezo.smartfield.util.CacheFileUtils;
import jp.co.telvezo.smartfield.util.CameraUtils;
import jp.co.telvezo.smartfield.util.LogUtils;
import jp.co.telvezo.smartfield.util.ToastUtils;

abstract public class RemoteConnectionFragmentBase extends Fragment {
    private static final String TAG = RemoteConnectionFragmentBase.class.getSimpleName();

    private SmartFieldApplication mApp;
    /**
     * These pending-message flags are always set as a pair, one true and the other false, so only
     * the latest USB event is shown after resume.
     */
    private boolean mUsbDeviceAttachedInBackground = false;
    private boolean mUsbDeviceDettachedInBackground = false;

    /**
     * Set by whichever camera callback configured the camera last. It is read when the status-0
     * runnable posts onCameraOpen.
     */
    private boolean mHasTorch = false;

    /**
     * Starts true. Status 2 clears it and status 3 sets it.
     */
    protected boolean mPreviewStopped = true;

    /**
     * Only status 1 changes this here, clearing it as mCameraReleased becomes true. Status 0
     * clears mCameraReleased.
     */
    protected boolean mCameraReleasing = false;
    protected boolean mCameraReleased = false;

    protected CameraCaptureSessionManager mCameraManager;

    /**
     * Session key passed to every mCameraManager call, so all camera operations act on this one
     * camera.
     */
    protected String mCurrentCameraUuid;

    @Override
    public void onCreate(Bundle options) {
        super.onCreate(options);

        // Cached for the USB callbacks, which read and write the attached state and the activation
        // state on it.
        mApp = (SmartFieldApplication)getContext().getApplicationContext();

        // The score sets maxPixels, which startPreview and capturerStart use, and maxFps, which
        // sets the capture interval.
        int cpuScore = CpuInfo.computePerformanceScore();
        mVideoPerformance = new VideoPerformance(cpuScore);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The attach message is checked first, but the callbacks never leave both flags set. Each
        // flag is cleared before its message is shown, so it appears only once.
        if (mUsbDeviceAttachedInBackground) {
            mUsbDeviceAttachedInBackground = false;
            mApp.showUsbDeviceAttachedMessage();
        } else if (mUsbDeviceDettachedInBackground) {
            mUsbDeviceDettachedInBackground = false;
            mApp.showUsbDeviceDettachedMessage();
        }
    }

    @Override
    public void onDestroy() {
        // A nonzero result is only logged. super.onDestroy still runs either way.
        if (mCameraManager != null) {
            int result = mCameraManager.destroy();
            if (result != 0) {
                Log.e(TAG, LogUtils.getCurrentMethodName() + ": failed to destroy camera capture sessions.");
            }
        }

        super.onDestroy();
    }

    protected void takePicture() {
        if (mCameraManager != null) {
            // The taking-picture flag is cleared right after the request, even when there is no
            // manager. The picture itself arrives later through onCameraJpegPicture.
            mCameraManager.takePicture(mCurrentCameraUuid, false);
        }
        ((SmartFieldApplication)getActivity().getApplication()).setTakingPicture(false);
    }

    /**
     * Maps session status codes onto the fields, then calls onCameraStatus on the bound fragment
     * for every code, including unlisted ones, after the fields are updated.
     */
    protected ICameraStatusCallback mCameraStatusCallback = new ICameraStatusCallback() {
        private RemoteConnectionFragmentBase activity;
        // The camera for which the orientation default was last applied. A repeated status 2 for
        // the same camera does not apply it again.
        private String lastCameraUuid = "";

        @Override
        public void onCameraStatus(int status) {
            Log.d(TAG, String.format("onCameraStatus: %d", status));
            switch (status) {
                case 1:
                    mCameraReleasing = false;
                    mCameraReleased = true;
                    break;
                case 0:
                    mCameraReleased = false;
                    // The open notification is posted to the main looper so
                    // MainActivity.onCameraOpen runs on the UI thread. mHasTorch is read when the
                    // runnable runs, not when it is posted.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if (getActivity() instanceof MainActivity) {
                                ((MainActivity) RemoteConnectionFragmentBase.this.getActivity()).onCameraOpen(mHasTorch);
                            }
                        }
                    });
                    break;
                case 2:
                    mPreviewStopped = false;
                    // Only the first external camera gets its display orientation from the current
                    // window rotation.
                    if(mCurrentCameraUuid.equals(mCameraManager.findFirstExternalCameraUuid())) {
                        mCameraManager.setDisplayOrientation(mCurrentCameraUuid, ExternalCameraUtils.getDisplayOrientation((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)));
                    }

                    // Applies the MainActivity orientation default only when preview starts on a
                    // different camera than last time.
                    if (!mCurrentCameraUuid.equals(lastCameraUuid)) {
                        MainActivity activity = (MainActivity)getActivity();
                        if (activity != null)
                            activity.setOrientationDefault(mCurrentCameraUuid, mCameraManager);

                        lastCameraUuid = mCurrentCameraUuid;
                    }
                    break;
                case 3:      mPreviewStopped = true;
                    break;
            }
            activity.onCameraStatus(status);
        }
        public ICameraStatusCallback init(RemoteConnectionFragmentBase activity) {
            this.activity = activity;
            return this;
        }
    }.init(this);

    /**
     * Returns quietly when the manager has no camera. The render and status callbacks are
     * registered before open, so they are already in place when the session reports.
     */
    protected void openCamera(GpuRenderCallback renderCallback) {
        if (mCameraManager.hasCamera() == false) {
            return;
        }

        mCameraManager.setShutterSoundEnabled(mCurrentCameraUuid, false);
        mCameraManager.setRenderCallback(mCurrentCameraUuid, renderCallback);
        mCameraManager.setCameraStatusCallback(mCurrentCameraUuid, mCameraStatusCallback);
        mCameraManager.open(mCurrentCameraUuid);
    }

    /**
     * Callback for the built-in camera. It adjusts the parameters, records torch support, saves
     * JPEG results to a cache file and forwards each event to the matching hook.
     */
    protected CameraCaptureSession.Callback mInternalCameraCallback = new CameraCaptureSession.Callback() {
        private RemoteConnectionFragmentBase activity;
        @Override public void onCameraOpenFailed(Exception e) {
            Log.d(TAG, "onCameraOpenFailed");
            e.printStackTrace();
            activity.onCameraOpenFailed(e);
        }

        @Override public void onCameraConfigure(Camera.Parameters params) {
            Log.d(TAG, "onCameraConfigure(): " + params.flatten());

            // Prefers continuous-video focus and falls back to continuous-picture focus. If
            // neither is supported, the focus mode is left unchanged.
            if (params.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)){
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            } else if(params.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            }

            mHasTorch = jp.co.telvezo.smartfield.util.CameraUtils.hasTorch(params);

            CameraUtils.selectClosestPictureSizeOf(params, 1920, 1080);

            // The hook runs after the base adjustments, so an override sees the focus mode and
            // picture size chosen above and can change them.
            activity.onCameraConfigure(params);
        }

        @Override public void onCameraPreviewFrame(Bitmap bitmap) {
            activity.onCameraPreviewFrame(bitmap);
        }

        @Override public void onCameraAutoFocus(boolean success) {
            // A failed focus ends the picture attempt by clearing the app's flag and showing an
            // error toast. The hook is still called with false.
            if (!success) {
                ((SmartFieldApplication) getContext().getApplicationContext()).setTakingPicture(false);
                ToastUtils.makeText(getContext(), getString(R.string.err_camera_focus), Toast.LENGTH_LONG);
            }
            activity.onCameraAutoFocus(success);
        }

        @Override public void onCameraJpegPicture(int degrees, byte[] data) {
            Log.d(TAG, "onCameraJpegPicture: " + String.valueOf(degrees));
            // The preview resumes before the file is written. The save result, even a failure, is
            // then passed to invokeOnTakePicture along with the file.
            mCameraManager.resumePreview(mCurrentCameraUuid);
            File file = CacheFileUtils.makeCacheFile(getActivity(), 0);
            boolean success = CameraUtils.saveJpegPicture(file, degrees, data, true, ((SmartFieldApplication) getActivity().getApplication()).getLastLocation());
            if (!success) {
                Log.e(TAG, "CameraUtils.saveJpegPicture() failed.");
            }
            invokeOnTakePicture(success, file);
        }

        public CameraCaptureSession.Callback set(RemoteConnectionFragmentBase activity) {
            this.activity = activity;
            return this;
        }
    }.set(this);

    /**
     * Does nothing if the host activity is gone or finishing. The host is cast to MainActivity, so
     * this assumes it is one. Both UI updates run on the UI thread.
     */
    protected void invokeOnTakePicture(final boolean success, final File file) {
        MainActivity activity = (MainActivity) getActivity();
        if ((activity != null) && (!activity.isFinishing())) {
            activity.runOnUiThread(new Runnable() {
                @Override public void run() {
                    if (activity != null) {
                        activity.onTakePicture(success);
                    }
                    if (activity instanceof MainActivity) {
                        activity.showStillPreview(file, success);
                    }
                }
            });
        }
    }

    /**
     * Callback for the external camera. Unlike the built-in one, it does not forward configure
     * events to a hook, and it hands raw JPEG data to onExternalCameraJpegPicture instead of
     * saving it.
     */
    protected ExternalCameraCaptureSession.Callback mExternalCameraCallback = new ExternalCameraCaptureSession.Callback() {
        private RemoteConnectionFragmentBase activity;
        @Override public void onCameraOpenFailed(Exception e) {
        }

        @Override public void onCameraConfigure(ExternalCameraParameter params) {
            // Cameras the manager reports as faster get their largest preview size. Others keep
            // the size they have.
            if(mCameraManager.isFaster(mCurrentCameraUuid)) {
                ExternalCameraUtils.selectMaximusPreviewSize(params);
            }
            mHasTorch = ExternalCameraUtils.hasTorch(params);
        }

        @Override public void onCameraPreviewFrame(Bitmap bitmap) {
            activity.onCameraPreviewFrame(bitmap);
        }

        @Override
        public void onCameraAutoFocus(boolean success) {
            if (!success) {
                ((SmartFieldApplication) getContext().getApplicationContext()).setTakingPicture(false);
                ToastUtils.makeText(getContext(), getString(R.string.err_camera_focus), Toast.LENGTH_LONG);
            }
            activity.onCameraAutoFocus(success);
        }

        @Override
        public void onCameraJpegPicture(int degrees, byte[] data) {
            mCameraManager.resumePreview(mCurrentCameraUuid);
            activity.onExternalCameraJpegPicture(degrees, data);
        }

        @Override
        public void onUsbDeviceAttached(String name)   {
            Log.d(TAG, LogUtils.getCurrentMethodName());
            // A repeated attach while the app already records a device is ignored.
            if (mApp.getUsbDeviceAttached()){
                return;
            }

            mApp.setUsbDeviceAttached(true);
            // Any nonzero activation state defers the message to onResume and cancels a pending
            // detach message.
            if (mApp.getActivationState() != 0) {
                // Resume後に表示する。
                mUsbDeviceAttachedInBackground = true;
                mUsbDeviceDettachedInBackground = false;
            } else {
                mApp.showUsbDeviceAttachedMessage();
            }
        }

        @Override
        public void onUsbDeviceDisconnected(String name) {
            activity.onUsbDeviceDisconnected(name);
        }

        @Override
        public void onUsbDeviceDettached(String name) {
            Log.d(TAG, LogUtils.getCurrentMethodName());
            // Detach has no duplicate guard. It always clears the attached state, which lets a
            // later attach show its message again.
            mApp.setUsbDeviceAttached(false);
            if (mApp.getActivationState() != 0) {
                // Resume後に表示する。
                mUsbDeviceAttachedInBackground = false;
                mUsbDeviceDettachedInBackground = true;
            } else {
                mApp.showUsbDeviceDettachedMessage();
            }
        }

        @Override
        public void onUsbDeviceConnected(String name) {
        }
        @Override
        public void onUsbDeviceCanceled(String name) {
            activity.onUsbDeviceCanceled(name);
        }

        public ExternalCameraCaptureSession.Callback set(RemoteConnectionFragmentBase activity) {
            this.activity = activity;
            return this;
        }
    }.set(this);

    /**
     * The preview scale factor, used only for cameras that are not reported as faster.
     */
    protected float mScale = 1.0f;  // 1.0f = no scaling
    protected float getPreviewScale() {
        // 高速なカメラではスケーリングしない
        if ( mCameraManager.isFaster(mCurrentCameraUuid)) {
            return 1f;
        } else {
            return mScale;
        }
    }

    /**
     * Nothing happens without a camera. The scale is reduced until the scaled area fits maxPixels.
     * For example, 1280x720 at scale 1 is 921,600 pixels. With maxPixels 460,800 the ratio is 2,
     * so scale becomes 1/√2 ≈ 0.707 and the view stays at 1280x720.
     */
    protected void startPreview(SurfaceTexture texture, int width, int height) {
        if (jp.co.telvezo.smartfield.util.CameraUtils.hasCamera() == false) {
            return;
        }

        int viewWidth, viewHeight;
        // Area scales with the square of scale, so dividing scale by the square root of the area
        // ratio brings the area down to exactly maxPixels.
        float scale = getPreviewScale(), previewPixels, maxPixels; {
            previewPixels = scale * scale * width * height;
            maxPixels = mVideoPerformance.maxPixels;
            if (previewPixels > maxPixels) {
                scale *= (1f / (float)Math.sqrt(previewPixels / maxPixels));
            }
        }
        // previewPixels still holds the area before the adjustment. In the other branch, for
        // example, 640x480 at scale 1 (307,200) with maxPixels 614,400 gives an area ratio of 2,
        // so viewScale is its root (about 1.414) and the view is 905x678.
        if (previewPixels > maxPixels) {
            // When the areas are equal, the else branch runs with viewScale 1, so the view keeps
            // the texture size.
            viewWidth = width;
            viewHeight = height;
        } else {
            final float viewScale = (float)Math.sqrt(maxPixels / previewPixels);
            viewWidth = ((int)(width * viewScale));
            viewHeight = ((int)(height * viewScale));
        }

        if (mCameraManager != null) {
            // The rendering target gets the texture's own size. Only startPreview gets the derived
            // view size and scale.
            mCameraManager.setRenderingTarget(mCurrentCameraUuid, texture, width, height);
            mCameraManager.startPreview(mCurrentCameraUuid, viewWidth, viewHeight, scale);
        }
        Log.d(TAG, String.format("startPreview(view: %dx%d, scale: %f)", viewWidth, viewHeight, scale));
    }

    /**
     * These helpers copy one extra from the host activity's launch intent into a new intent.
     * Boolean and int extras fall back to the given default when absent.
     */
    protected void cloneBooleanExtra(Intent intent, String key, boolean defaultValue) {
        intent.putExtra(key, getActivity().getIntent().getBooleanExtra(key, defaultValue));
    }
    protected void cloneIntegerExtra(Intent intent, String key, int defaultValue) {
        intent.putExtra(key, getActivity().getIntent().getIntExtra(key, defaultValue));
    }
    protected void cloneStringExtra(Intent intent, String key) {
        intent.putExtra(key, getActivity().getIntent().getStringExtra(key));
    }
    protected void cloneSerializableExtra(Intent intent, String key) {
        intent.putExtra(key, getActivity().getIntent().getSerializableExtra(key));
    }
    /**
     * No-op hooks called by the callback objects above. Override them to react to camera and USB
     * events.
     */
    protected void onCameraStatus(int status) {}

    public void onCameraPreviewFrame(Bitmap bitmap) {}
    protected void onExternalCameraJpegPicture(int degrees, byte[] data) {}

    public void onCameraAutoFocus(boolean success) {}
    public void onCameraJpegPicture(int degrees, byte[] data) {}

    public void onCameraOpenFailed(Exception e) {}
    public void onCameraConfigure(Camera.Parameters params) {}

    protected void onUsbDeviceCanceled(String name) {}
    protected void onUsbDeviceDisconnected(String name) {}

    /**
     * Rtc video-capturer adapter. Each call goes to the matching capturer* method of the bound
     * fragment, so these can be overridden.
     */
    protected Rtc.IVideoCapturer mVideoCapturer = new Rtc.IVideoCapturer() {
        private RemoteConnectionFragmentBase activity;

        @Override
        public RtcVideoFormat[] getSupportedVideoFormats() { return activity.capturerGetSupportedVideoFormats(); }

        @Override
        public boolean start(RtcVideoFormat format, RtcVideoCaptureSignal signal) { return activity.capturerStart(format, signal); }

        @Override
        public void stop() { activity.capturerStop(); }

        @Override
        public boolean isRunning() { return activity.capturerIsRunning(); }

        @Override
        public int[] getPreferedFourccs() { return activity.capturerGetPreferedFourccs(); }

        @Override
        public boolean isScreencast() { return activity.capturerIsScreencast(); }

        public Rtc.IVideoCapturer set(RemoteConnectionFragmentBase activity) {
            this.activity = activity;
            return this;
        }
    }.set(this);

    protected VideoPerformance mVideoPerformance;
    protected RtcVideoCaptureSignal mSignal;

    /**
     * Offers a single 320x240 format. The interval is an integer division, so a maxFps of 15 gives
     * 66 ms. The fourcc is the same code that capturerGetPreferedFourccs returns.
     */
    public RtcVideoFormat[] capturerGetSupportedVideoFormats() {
        RtcVideoFormat format = new RtcVideoFormat();
        RtcVideoFormat[] supportedVideoFormats = new RtcVideoFormat[1];

        int previewWidth = 320; int previewHeight = 240;
        format.widthPixels = (previewWidth);
        format.heightPixels = (previewHeight);
        format.intervalMillis = (1000 / mVideoPerformance.maxFps);
        format.fourcc = (4);

        supportedVideoFormats[0] = format;
        return supportedVideoFormats;
    }

    /**
     * The requested format is not used. The signal is kept, which marks the capturer as running,
     * and it is given the performance pixel cap. The method always reports success.
     */
    public boolean capturerStart(RtcVideoFormat format, RtcVideoCaptureSignal signal) {
        mSignal = signal;
        signal.setMaxPixels(mVideoPerformance.maxPixels);
        return true;
    }

    public void capturerStop() {
        mSignal = null;
    }

    /**
     * Running only means a signal is held. capturerStop clears it.
     */
    public boolean capturerIsRunning() { return mSignal != null; }

    public int[] capturerGetPreferedFourccs() {
        return new int[]{4};
    }

    public boolean capturerIsScreencast() { return false; }

}
