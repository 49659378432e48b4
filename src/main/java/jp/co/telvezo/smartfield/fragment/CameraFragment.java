package jp.co.telvezo.smartfield.fragment;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.location.Location;
import android.media.ExifInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import jp.co.telvezo.graphics.externalcamera.ExternalCameraParameter;
import jp.co.telvezo.graphics.externalcamera.ExternalCameraUtils;
import jp.co.telvezo.smartfield.R;
import jp.co.telvezo.smartfield.SmartFieldApplication;
import jp.co.telvezo.smartfield.activity.MainActivity;
import jp.co.telvezo.smartfield.gadget.VideoRecorder;
import jp.co.telvezo.smartfield.ocam.CameraBitmapView;
import jp.co.telvezo.smartfield.ocam.CameraCaptureSession;
import jp.co.telvezo.smartfield.ocam.CameraCaptureSessionManager;
import jp.co.telvezo.smartfield.ocam.ExternalCameraCaptureSession;
import jp.co.telvezo.smartfield.ocam.ICameraStatusCallback;
import jp.co.telvezo.smartfield.ocam.InternalCameraCaptureSession;
import jp.co.telvezo.smartfield.oview.ActivityObserver;
import jp.co.telvezo.smartfield.util.CacheFileUtils;
import jp.co.telvezo.smartfield.util.CameraUtils;
import jp.co.telvezo.smartfield.util.ExifUtils;
import jp.co.telvezo.smartfield.util.FileUtils;
import jp.co.telvezo.smartfield.util.ImageUtil;
import jp.co.telvezo.smartfield.util.LogUtils;
import jp.co.telvezo.smartfield.util.NotificationHelper;
import jp.co.telvezo.smartfield.util.PreferenceHelper;
import jp.co.telvezo.smartfield.util.StillQuality;
import jp.co.telvezo.smartfield.util.ToastUtils;
import jp.co.telvezo.smartfield.view.CommentView;

/**
 * The host activity receives events only if it implements ICameraCallback. Most methods use _app,
 * which onAttach sets, so they must not run before the fragment is attached.
 */
public class CameraFragment extends Fragment {

    private static final String TAG = "CameraFragment";
    private final float PREVIEW_SCALE_STEP = 0.2f;         // 拡大縮小率は20%ずつ
    private final float PREVIEW_SCALE_MIN = 1.0f;          // 最小はもとのプレビューと同じ
    private final float PREVIEW_SCALE_MAX = 3.0f;          // 最大は300%
    /**
     * If no frame reaches updateView within this delay after the preview-started status, the
     * camera is reset to the next camera in the cycle.
     */
    private final int WAIT_VIEW_UPDATE = 5000;             // カメラ開始後のViewUpdate待機時間(ms)
    /**
     * This is the application context taken in onAttach, so it stays valid after the activity goes
     * away; it is used for toasts, notifications and cache files.
     */
    private Context _context = null;
    private SmartFieldApplication _app = null;
    private CameraCaptureSessionManager _cameraManager;
    /**
     * Set by releaseCamera and cleared on the released status (1). Together with _cameraReleased,
     * it stops a USB disconnect from resetting a camera that is already being released, and it
     * blocks torch changes during a release.
     */
    private boolean _cameraReleasing = false;
    private boolean _cameraReleased = true;
    private boolean _cameraClosing = false;
    /**
     * Starts as true so that a stopPreview call before any preview has started returns early.
     * Status 2 clears it and status 3 sets it again; stopPreview itself does not change it.
     */
    private boolean _previewStopped = true;
    private boolean _previewStarted = false;
    private boolean _viewUpdated = false;
    /**
     * Holds the result of MainActivity.setOrientationDefault when the camera opens. When it is
     * true, the open runnable queued by startToUseCamera does not start the preview itself.
     */
    private boolean _orientationChanged = false;
    private ActivityObserver _observer = null;
    /**
     * Pinch-zoom factor, kept between PREVIEW_SCALE_MIN and PREVIEW_SCALE_MAX and sent to the
     * manager as a whole percentage.
     */
    private float _previewScale = 1.0f;
    /**
     * Events sent to the host activity; onAttach stores it only when the activity implements this
     * interface.
     */
    public interface ICameraCallback {
        void onCameraOpen(boolean hasTorch);
        void onCameraOpenFailed();
        void onTakePicture(boolean result);
        void onPreviewViewClicked(View view);
        boolean isPreviewVisible();
    }
    private ICameraCallback _parent = null;
    private boolean _previewVisible = true;
    /**
     * Camera that the next openCamera call will use. openCamera sets it back to null after each
     * open, and a null, empty or unknown value makes openCamera choose a camera through
     * getCameraUuid.
     */
    private String _nextCameraUuid = null;
    /**
     * These record a USB attach or detach that happened while the activation state was not 0, so
     * that onResume can show the message later. Setting one flag clears the other, so only the
     * latest event is shown.
     */
    private boolean _usbDeviceAttachedInBackground = false;
    private boolean _usbDeviceDettachedInBackground = false;

    // 表示されない場合はカメラの再起動を行う
    private Handler _handler = null;
    /**
     * Each of these one-shot runnables is run and then set to null by the status handler for its
     * status (0 for opened, 1 for released).
     */
    private Runnable _onCameraOpened = null;
    private Runnable _onCameraReleased = null;
    /**
     * Watchdog posted on preview start; it is cancelled by the first frame in updateView or by
     * stopPreview.
     */
    private Runnable _resetCameraWhenViewNotUpdated = null;

    // Views
    private CameraBitmapView _previewBitmapView = null;
    /**
     * Made visible by startToUseCamera and hidden again when the first preview frame arrives.
     */
    private FrameLayout _layoutProgress = null;

    // Camera settings
    private boolean _hasAutoFocus = false;
    /**
     * Set while the camera is being configured and passed to the host through onCameraOpen.
     */
    private boolean _hasTorch = false;
    // Camera callbacks
    private CameraCaptureSession.Callback _internalCameraCallback = new CameraCaptureSession.Callback() {
        @Override
        public void onCameraOpenFailed(Exception e) {
            Log.e(TAG, "failed to open camera.");
            e.printStackTrace();
        }

        // Chooses the camera parameters before use. Cameras the manager reports as faster get the
        // maximum preview size, and the others keep the default. The picture size closest to
        // 1920x1080 is selected. Continuous-video focus is preferred over continuous-picture
        // focus, and if neither is supported the default focus mode is kept.
        @Override
        public void onCameraConfigure(Camera.Parameters parameters) {
            // Torch
            _hasTorch = CameraUtils.hasTorch(parameters);
            // FpsRange
            CameraUtils.selectMaximumFpsRange(parameters);
            // PreviewSize
            if (_cameraManager.isFaster(_app.getCurrentCameraUuid())) {
                CameraUtils.selectMaximumPreviewSize(parameters);
            }
            // PictureSize
            CameraUtils.selectClosestPictureSizeOf(parameters, 1920, 1080);
            // Auto Focus Mode
            if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            }
            else if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            }
        }

        @Override
        public void onCameraPreviewFrame(Bitmap frame) {
            updateView(frame);
        }

        @Override
        public void onCameraAutoFocus(boolean success) {
            Log.d(TAG, "onCameraAutoFocus (succcess: " + String.valueOf(success) + ") in internal camera session.");
            // A failed focus clears the taking-picture flag so a new shot can be started. On
            // success the flag stays set until savePicture clears it.
            if (!success) {
                _app.setTakingPicture(false);
                ToastUtils.makeText(_context, getString(R.string.err_camera_focus), Toast.LENGTH_LONG);
            }
        }

        @Override
        public void onCameraJpegPicture(int orientation, byte[] jpegPicture) {
            // The internal camera's orientation is passed through unchanged, unlike the external
            // path, which trims and rotates the picture first.
            savePicture(orientation, jpegPicture);
        }
    };
    private ExternalCameraCaptureSession.Callback _externalCameraCallback = new ExternalCameraCaptureSession.Callback() {
        @Override
        public void onUsbDeviceAttached(String cameraUuid) {
            Log.d(TAG, LogUtils.getCurrentMethodName());
            // Repeated attach reports are ignored while the app-level flag is still set;
            // onUsbDeviceDettached clears it.
            if (_app.getUsbDeviceAttached()) {
                return;
            }
            _app.setUsbDeviceAttached(true);
            // When the activation state is not 0, the message is held back until onResume instead
            // of being shown now.
            if (_app.getActivationState() != 0) {
                _usbDeviceAttachedInBackground = true;
                _usbDeviceDettachedInBackground = false;
            }
            else {
                _app.showUsbDeviceAttachedMessage();
            }
        }

        @Override
        public void onUsbDeviceConnected(String cameraUuid) {
        }

        @Override
        public void onUsbDeviceDisconnected(String cameraUuid) {
            Log.d(TAG, LogUtils.getCurrentMethodName());
            // Only resets when a camera is open and not being released. A null target lets
            // openCamera choose the camera through getCameraUuid.
            if (!_cameraReleasing && !_cameraReleased) {
                resetCamera();
            }
        }

        @Override
        public void onUsbDeviceDettached(String cameraUuid) {
            Log.d(TAG, LogUtils.getCurrentMethodName());
            _app.setUsbDeviceAttached(false);
            if (_app.getActivationState() != 0) {
                _usbDeviceAttachedInBackground = false;
                _usbDeviceDettachedInBackground = true;
            }
            else {
                _app.showUsbDeviceDettachedMessage();
            }
        }

        @Override
        public void onUsbDeviceCanceled(final String cameraUuid) {
            Log.d(TAG, LogUtils.getCurrentMethodName());
            (new Handler(Looper.getMainLooper())).post(new Runnable() {
                public void run() {
                    ToastUtils.makeText(_context, _context.getResources().getString(R.string.external_camera_access_denied), Toast.LENGTH_LONG);
                    resetCamera(getNextCameraUuid(cameraUuid));
                }
            });
        }

        @Override
        public void onCameraOpenFailed(Exception e) {
            Log.e(TAG, "failed to open camera.");
            e.printStackTrace();
        }

        @Override
        public void onCameraConfigure(ExternalCameraParameter parameter) {
            // Torch
            _hasTorch = ExternalCameraUtils.hasTorch(parameter);
            // PreviewSize
            if (_cameraManager.isFaster(_app.getCurrentCameraUuid())) {
                ExternalCameraUtils.selectMaximusPreviewSize(parameter);
            }
        }

        @Override
        public void onCameraPreviewFrame(Bitmap frame) {
            updateView(frame);
        }

        @Override
        public void onCameraAutoFocus(boolean success) {
            Log.d(TAG, "onCameraAutoFocus (succcess: " + String.valueOf(success) + ") in external camera session.");
            if (!success) {
                _app.setTakingPicture(false);
                ToastUtils.makeText(_context, getString(R.string.err_camera_focus), Toast.LENGTH_LONG);
            }
        }

        @Override
        public void onCameraJpegPicture(int cameraOrientation, byte[] jpegPicture) {
            // Crops the JPEG to the aspect ratio of the preview view (height / width); for
            // example, a 1080x1920 view gives 1920/1080 ≈ 1.78.
            jpegPicture = ImageUtil.Companion.trimJpegPicture(jpegPicture,
                    (double) _previewBitmapView.getHeight() / (double) _previewBitmapView.getWidth());
            int orientation = 0;
            // A display orientation of 0 or 180 gives 90 % 180 != 0 false… rather, 0 % 180 == 0,
            // so the picture is rotated by -90 and saved with orientation 90. For 90 or 270 it is
            // not rotated and is saved with orientation 0.
            if (_app.getDisplayOrientation() % 180 == 0) {
                orientation = 90;
            }
            jpegPicture = ImageUtil.Companion.rotateJpegPicture(jpegPicture, -orientation);
            savePicture(orientation, jpegPicture);
        }
    };
    private ICameraStatusCallback _cameraStatusCallback = new ICameraStatusCallback() {
        private int lastCamera = -1;

        @Override
        public void onCameraStatus(final int status){
            Log.d(TAG, "onCameraStatus: " + status);
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    switch (status) {
                        // On open, the fragment marks the camera as open, asks MainActivity to set
                        // its default orientation for the selected camera, reports torch support,
                        // runs the pending open runnable once and shows the notification.
                        case 0: {
                            // Opened
                            _app.setCameraOpened(true);
                            _cameraReleased = false;
                            MainActivity activity = getActivity() instanceof MainActivity ? (MainActivity) getActivity() : null;
                            if (activity != null) {
                                _orientationChanged = activity.setOrientationDefault(
                                        CameraUtils.getSelectedCamera(_context));
                            }
                            if (_parent != null) {
                                _parent.onCameraOpen(_hasTorch);
                            }
                            if (_onCameraOpened != null) {
                                _onCameraOpened.run();
                                _onCameraOpened = null;
                            }
                            NotificationHelper.getInstance(_context).sendNotification();
                            break;
                        }
                        // On release, clearing the current UUID matches the check in resetCamera.
                        // The pending release runnable (for example startToUseCamera queued by
                        // resetCamera) runs here, once.
                        case 1: {
                            // Released
                            _app.setCameraOpened(false);
                            _cameraReleasing = false;
                            _cameraReleased = true;
                            _app.setCurrentCameraUuid(null);
                            if (_onCameraReleased != null) {
                                _onCameraReleased.run();
                                _onCameraReleased = null;
                            }
                            NotificationHelper.getInstance(_context).cancelNotification();
                            break;
                        }
                        case 2: {
                            // Preview started
                            _previewStopped = false;
                            _previewStarted = true;
                            // 3: external camera
                            if (CameraUtils.getSelectedCamera(_context) == 3) {
                                _cameraManager.setDisplayOrientation(_app.getCurrentCameraUuid(),
                                        ExternalCameraUtils.getDisplayOrientation(
                                                (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)));
                            }
                            // Arms the watchdog. If no frame arrives within WAIT_VIEW_UPDATE ms,
                            // the fragment shows a toast and resets to the next camera in the
                            // order back → front → external → back.
                            if (_handler != null) {
                                _resetCameraWhenViewNotUpdated = () -> {
                                    if (_context != null) {
                                        ToastUtils.makeText(_context, getString(R.string.camera_preview_failed), Toast.LENGTH_LONG);
                                    }
                                    resetCamera(getNextCameraUuid(_app.getCurrentCameraUuid()));
                                };
                                _handler.postDelayed(_resetCameraWhenViewNotUpdated, WAIT_VIEW_UPDATE);
                            }
                            break;
                        }
                        case 3: {
                            // Preview stopped
                            _previewStopped = true;
                            _previewStarted = false;
                            break;
                        }
                        case -1: {
                            // Closed
                            _cameraClosing = false;
                            // Dropping the manager makes the later null checks turn camera calls
                            // into no-ops until initCameraManager creates a new one.
                            _cameraManager = null;
                            _app.setCameraOpened(false);
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            });
        }
    };

    /**
     * This one-shot listener removes itself before starting the preview, so later layout passes do
     * not restart it. startPreview(true) uses it to wait until the view has its size.
     */
    private View.OnLayoutChangeListener _previewResizedListener = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            Log.d(TAG, LogUtils.getCurrentMethodName());
            _previewBitmapView.removeOnLayoutChangeListener(_previewResizedListener);
            startPreview();
        }
    };

    public CameraFragment() {

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.d(TAG, LogUtils.getCurrentMethodName());
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.d(TAG, LogUtils.getCurrentMethodName());
        _context = activity.getApplicationContext();
        if (activity instanceof ICameraCallback) {
            _parent = (ICameraCallback) activity;
        }
        _app = (SmartFieldApplication) _context.getApplicationContext();

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, LogUtils.getCurrentMethodName());
        super.onCreate(savedInstanceState);
        CameraUtils.setSelectedCamera(getContext(), 0);   // カメラの初期化において
        initCameraManager();                              // 無条件で内臓カメラが選択される
        // Created in onCreate, so it is bound to the main thread's looper; it runs the preview
        // watchdog.
        _handler = new Handler();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, LogUtils.getCurrentMethodName());
        View view = inflater.inflate(R.layout.pager_fragment_camera, container, false);
        initViewCondition(view);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, LogUtils.getCurrentMethodName());
        if (_usbDeviceAttachedInBackground) {
            _usbDeviceAttachedInBackground = false;
            _app.showUsbDeviceAttachedMessage();
        }
        else if (_usbDeviceDettachedInBackground) {
            _usbDeviceDettachedInBackground = false;
            _app.showUsbDeviceDettachedMessage();
        }
        MainActivity activity = getActivity() instanceof MainActivity ? (MainActivity) getActivity() : null;
        if (activity != null) {
            activity.openCamera();
        } else {
            _onCameraOpened = () -> startPreview(_previewBitmapView.getWidth() <= 0);
            openCamera();
        }
        if (_observer != null) {
            _observer.resume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, LogUtils.getCurrentMethodName());
        // While the wipe view is visible, the camera keeps running and the torch is left as it is;
        // otherwise the observer is paused and the torch is turned off.
        if (_app.getWipeVisibility() != View.VISIBLE) {
            if (_observer != null) {
                _observer.pause();
            }
            setTorchOn(false);
        }
    }

    @Override
    public void onDestroyView() {
        Log.d(TAG, "onDestroyView");
        // The camera stays open while video is recording, so the recording is not cut off when the
        // view is destroyed.
        if (!_app.isRecordingVideo()) {
            closeCamera();
        }
        super.onDestroyView();
    }



    @Override
    public void onDetach() {
        Log.d(TAG, LogUtils.getCurrentMethodName());
        // Cleared so that no more callbacks reach an activity that has been detached.
        _parent = null;
        super.onDetach();
    }

    private void releaseCamera() {
        // The flag is set before the release request; the released status (1) clears it.
        _cameraReleasing = true;
        if (_cameraManager != null) {
            _cameraManager.release(_app.getCurrentCameraUuid());
        }
    }

    /**
     * Releases the camera, then destroys the manager and the preview view. A second call, from
     * onDestroyView followed by onDestroy, finds both already null and only sets the flags again.
     */
    public void closeCamera() {
        _cameraClosing = true;
        // Closing
        releaseCamera();

        if (_cameraManager != null) {
            _cameraManager.destroy();
            _cameraManager = null;
            _app.setCurrentCameraUuid(null);
        }
        if (_previewBitmapView != null) {
            _previewBitmapView.destroy();
            _previewBitmapView = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, LogUtils.getCurrentMethodName());
        // Besides closing the camera, this clears the manager reference held by the application
        // object.
        closeCamera();
        setAppCameraManager(null);
    }

    /**
     * The observer is created only on the first call. Its global-layout callback starts the
     * preview again on each layout pass of the activity.
     */
    public void grantedToUseCamera() {
        // Set orientation changed listener.
        if (_observer == null) {
            _observer = new ActivityObserver(getActivity());
            _observer.setGlobalLayoutCallback(new ActivityObserver.GlobalLayoutCallback() {
                @Override
                public void onActivityGlobalLayout() {
                    startPreview();
                }
            });
        }
        Log.d("CameraTest", "openCamera: grantedToUseCamera");
        openCamera();
        _observer.resume();
    }

    public void setPreviewVisible(boolean visible) {
        _previewVisible = visible;
    }

    public void setTorchOn(boolean on) {
        Log.d(TAG, LogUtils.getCurrentMethodName() + "(isOn: " + on + ")");
        // Torch requests are ignored until the open status has arrived, and also while a release
        // is in progress.
        if (!_app.getCameraOpened() || _cameraReleasing) {
            Log.w(TAG, LogUtils.getCurrentMethodName() + " was not done. Camera is not yet open.");
            return;
        }
        if (_cameraManager != null) {
            _cameraManager.setTorch(_app.getCurrentCameraUuid(), on);
        }
    }

    /**
     * During video recording, the current preview bitmap is saved as the picture on a background
     * thread instead of asking the camera for one. Otherwise the result comes back through
     * onCameraJpegPicture, or through a failed autofocus.
     */
    public void takePicture() {
        if (_cameraManager != null) {
            if (_cameraManager.isRecording()) {
                // 録画中の場合
                new Thread() {
                    public void run() {
                        // Get preview bitmap
                        Bitmap bitmap = _previewBitmapView.getBitmap();
                        if (bitmap == null) {
                            invokeOnTakePicture(false, null);
                            return;
                        }
                        File cached = CacheFileUtils.makeCacheFile(_context, 0);
                        boolean ok = saveBitmapAsJpeg(bitmap, cached);
                        invokeOnTakePicture(ok, cached);
                    }
                }.start();
            }
            else {
                // 録画中でない場合
                _cameraManager.takePicture(_app.getCurrentCameraUuid(), false);
            }
        }
    }

    public void startVideoRecording(VideoRecorder.IRecorderEventListener listener) {
        Log.d(TAG, LogUtils.getCurrentMethodName());
        if (_cameraManager != null) {
            _cameraManager.startRecording(_app.getCurrentCameraUuid(), false, listener);
        }
    }

    public void stopVideoRecording() {
        Log.d(TAG, LogUtils.getCurrentMethodName());
        if (_cameraManager != null) {
            _cameraManager.stopRecording(_app.getCurrentCameraUuid());
        }
    }

    /**
     * Recreates the manager if a close has dropped it, queues the preview start and opens the
     * camera. The progress overlay stays visible until the first frame arrives in updateView.
     */
    public void startToUseCamera() {
        Log.d(TAG, LogUtils.getCurrentMethodName());
        if (_cameraManager == null) {
            initCameraManager();
        }

        // Set orientation changed listener.
        if (_observer == null) {
            _observer = new ActivityObserver(getActivity());
        }
        _observer.resume();

        _onCameraOpened = () -> {
            if (!_orientationChanged) {
                startPreview();
            }
        };
        // The open state is read before openCamera. If the camera was already open, the queued
        // runnable runs here; otherwise it waits for the opened status.
        boolean opened = _app.getCameraOpened();
        openCamera();
        // Depending on the camera open status, call the runnable now or later.
        if (opened) {
            _onCameraOpened.run();
            _onCameraOpened = null;
        }

        if (getActivity() != null) {
            // show progress
            getActivity().runOnUiThread(() -> _layoutProgress.setVisibility(View.VISIBLE));
        }
    }

    /**
     * The manager is kept, so startToUseCamera can reopen the camera later; stopPreview also
     * cancels any pending watchdog.
     */
    public void stopToUseCamera() {
        Log.d(TAG, LogUtils.getCurrentMethodName());
        if (_previewBitmapView != null) {
            // Remove preview bitmap
            _previewBitmapView.setBitmap(null);
        }
        stopPreview();
        releaseCamera();
        // unset orientation changed listener
        if (_observer != null) {
            _observer.pause();
        }
    }

    public void setNextCameraUuid(String uuid) {
        // Takes effect only at the next openCamera, which then sets the field back to null.
        _nextCameraUuid = uuid;
    }
    // Create views
    private void initViewCondition(View view) {
        _previewBitmapView = (CameraBitmapView)view.findViewById(R.id.bitmap_view_preview);

        _previewBitmapView.setScaleListener(mScaleListener);

        _previewBitmapView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (_parent != null) {
                    _parent.onPreviewViewClicked(v);
                }
            }
        });
        // Initialize layout progress
        _layoutProgress = (FrameLayout)view.findViewById(R.id.layout_camera_progress);

        // Get preview visible from parent
        if (_parent != null) {
            _previewVisible = _parent.isPreviewVisible();
        }
    }

    /**
     * Does nothing when there is no context yet. On API 23 and above, both internal and external
     * sessions are created. Below that, only the internal session exists, so no external camera
     * can be found. The new manager is also registered in the application object.
     */
    private void initCameraManager() {
        if (getContext() == null) {
            Log.w(TAG, LogUtils.getCurrentMethodName() + " was not done. Context is null.");
            return;
        }
        // Initialize camera manager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            InternalCameraCaptureSession internalSession = new InternalCameraCaptureSession(getContext(), _internalCameraCallback);
            ExternalCameraCaptureSession externalSession = new ExternalCameraCaptureSession(getContext(), _externalCameraCallback);
            _cameraManager = new CameraCaptureSessionManager(internalSession, externalSession);
        }
        else {
            InternalCameraCaptureSession session = new InternalCameraCaptureSession(getContext(), _internalCameraCallback);
            _cameraManager = new CameraCaptureSessionManager(session);
        }
        setAppCameraManager(_cameraManager);
    }

    private void setAppCameraManager(CameraCaptureSessionManager cameraMamaer) {
        _app.setCameraManager(cameraMamaer);
    }

    /**
     * Only the first back, first front and first external camera UUIDs count; callers must pass a
     * non-null UUID.
     */
    private boolean hasCamera(String cameraUuid) {
        return cameraUuid.equals(_cameraManager.findFirstBackCameraUuid())
                || cameraUuid.equals(_cameraManager.findFirstFrontCameraUuid())
                || cameraUuid.equals(_cameraManager.findFirstExternalCameraUuid());
    }

    // Selected camera: 0 = back, 1 = front, 3 = external
    private String getCameraUuid() {
        int selected;
        String cameraUuid;
        if (!_cameraManager.hasCamera()) {
            throw new IllegalStateException("must have at least one camera");
        }
        selected = CameraUtils.getSelectedCamera(getContext());
        if ((selected == 0 && !_cameraManager.hasBackCamera())
                || (selected == 1 && !_cameraManager.hasFrontCamera())
                || (selected == 3 && !_cameraManager.hasExternalCamera())) {
            if (_cameraManager.hasBackCamera()) {
                selected = 0;
            }
            else if (_cameraManager.hasFrontCamera()) {
                selected = 1;
            }
            else if (_cameraManager.hasExternalCamera()) {
                selected = 3;
            }
            else {
                throw new AssertionError();
            }
            CameraUtils.setSelectedCamera(getContext(), selected);
        }
        switch (selected) {
            case 1:
                cameraUuid = _cameraManager.findFirstFrontCameraUuid();
                break;
            case 3:
                cameraUuid = _cameraManager.findFirstExternalCameraUuid();
                break;
            case 0:
                cameraUuid = _cameraManager.findFirstBackCameraUuid();
                break;
            default:
                throw new AssertionError("Selected camera must exist");
        }
        return cameraUuid;
    }

    // Selected camera: 0 = back, 1 = front, 3 = external
    private String getNextCameraUuid(String cameraUuid) {
        if (!_cameraManager.hasCamera()) {
            throw new IllegalStateException("must have at least one camera");
        }
        // Get selected camera
        String associatedCameraUuid = "";
        int selected;
        int selectedIndex = 0;

        if (TextUtils.equals(cameraUuid, _cameraManager.findFirstBackCameraUuid())) {
            selected = 0;
        }
        else if (TextUtils.equals(cameraUuid, _cameraManager.findFirstFrontCameraUuid())) {
            selected = 1;
        }
        else if (TextUtils.equals(cameraUuid, _cameraManager.findFirstExternalCameraUuid())) {
            selected = 3;
        }
        else {
            throw new IllegalArgumentException("invalid camera nextCameraUuid.");
        }
        selectedIndex = selected;
        // Get next camera uuid
        for (int i = 0; i < 3 && associatedCameraUuid.equals(""); i++) {
            if (selectedIndex == 0) {
                associatedCameraUuid = _cameraManager.findFirstFrontCameraUuid();
                selectedIndex = 1;
            }
            else if (selectedIndex == 1) {
                associatedCameraUuid = _cameraManager.findFirstExternalCameraUuid();
                selectedIndex = 3;
            }
            else if (selectedIndex == 3) {
                associatedCameraUuid = _cameraManager.findFirstBackCameraUuid();
                selectedIndex = 0;
            }
        }
        // If no camera was found, the given UUID is returned and its own kind is stored as the
        // selection.
        if (!associatedCameraUuid.equals("")) {
            cameraUuid = associatedCameraUuid;
            selected = selectedIndex;
        }

        CameraUtils.setSelectedCamera(getContext(), selected);

        return cameraUuid;
    }

    private void openCamera() {
        Log.d(TAG, LogUtils.getCurrentMethodName());
        if (_cameraManager == null) { return; }
        // カメラUUIDがnullかあるいはすでに削除されたユーザーデバイスである場合は目的のカメラUUIDをあらためて取得
        if (_nextCameraUuid == null || _nextCameraUuid.equals("") || !hasCamera(_nextCameraUuid)) {
            _nextCameraUuid = getCameraUuid();
        }
        // The status callback is registered before open, so the opened status for this camera
        // reaches this fragment.
        _cameraManager.setCameraStatusCallback(_nextCameraUuid, _cameraStatusCallback);
        _cameraManager.open(_nextCameraUuid);
        // The current UUID is recorded as soon as open is requested, before the opened status
        // arrives. The released status and closeCamera clear it again.
        _app.setCurrentCameraUuid(_nextCameraUuid);
        _nextCameraUuid = null;
    }

    public void resetCamera() {
        resetCamera(null);
    }

    /**
     * Queues startToUseCamera for the released status and then stops and releases the camera. If
     * no current UUID is left (nothing was open, or it was cleared during stopToUseCamera), the
     * restart runs right away.
     */
    public void resetCamera(String cameraUuid) {
        Log.d(TAG, LogUtils.getCurrentMethodName());
        _nextCameraUuid = cameraUuid;
        _onCameraReleased = () -> startToUseCamera();
        stopToUseCamera();
        // If camera is closed without call onCameraReleased callback,
        // run it immediately.
        if (_app.getCurrentCameraUuid() == null) {
            _onCameraReleased.run();
            _onCameraReleased = null;
        }
    }

    /**
     * When waitForPreviewResized is true, the restart waits for the next layout change of the
     * preview view.
     */
    public void resetPreview(boolean waitForPreviewResized) {
        Log.d(TAG, LogUtils.getCurrentMethodName());
        stopPreview();
        startPreview(waitForPreviewResized);
    }

    // プレビューの縮小率をデバイスのピクセル密度から取得
    private float getPreviewScale() {

        if (_cameraManager.isFaster(_app.getCurrentCameraUuid())) { return 1f; }
        // getActivity is non-null here because startPreview checks it before calling this method.
        WindowManager manager = (WindowManager)getActivity().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        manager.getDefaultDisplay().getMetrics(metrics);
        return 1f / metrics.density;
    }

    /**
     * Returns quietly when there is no manager, no preview view or no activity. Under
     * MainActivity, the size comes from getWipeViewSize, where 1 is used as the width and 0 as the
     * height; otherwise it comes from the preview view.
     */
    private void startPreview() {
        Log.d(TAG, LogUtils.getCurrentMethodName());
        boolean safe = true;
        if (_cameraManager == null) {
            safe = false;
        }
        if (_previewBitmapView == null) {
            safe = false;
        }
        if (getActivity() == null) {
            safe = false;
        }
        if (!safe) {
            return;
        }
        MainActivity activity = getActivity() instanceof MainActivity ? (MainActivity) getActivity() : null;
        _cameraManager.startPreview(
                _app.getCurrentCameraUuid(),
                activity != null ? activity.getWipeViewSize(1) : _previewBitmapView.getWidth(),
                activity != null ? activity.getWipeViewSize(0) : _previewBitmapView.getHeight(),
                getPreviewScale());
    }

    public void startPreview(boolean waitForPreviewResized) {
        if (_previewBitmapView == null) { return; }
        if (waitForPreviewResized) {
            // The preview then starts on the next layout change, and the listener removes itself.
            _previewBitmapView.addOnLayoutChangeListener(_previewResizedListener);
        }
        else {
            startPreview();
        }
    }

    public void stopPreview() {
        Log.d(TAG, LogUtils.getCurrentMethodName());
        // Cancel resetting camera process.
        if (_resetCameraWhenViewNotUpdated != null) {
            if (_handler != null) {
                _handler.removeCallbacks(_resetCameraWhenViewNotUpdated);
            }
            _resetCameraWhenViewNotUpdated = null;
        }

        if (_previewStopped) {
            Log.i(TAG, LogUtils.getCurrentMethodName() + " was not done. Preview is already stopped.");
            return;
        }
        if (_previewBitmapView != null) {
            // Remove preview bitmap
            _previewBitmapView.setBitmap(null);
        }
        if (_cameraManager != null) {
            _cameraManager.stopPreview(_app.getCurrentCameraUuid());
        }
    }

    // Utilities

    private final ScaleGestureDetector.SimpleOnScaleGestureListener mScaleListener = new ScaleGestureDetector.SimpleOnScaleGestureListener() {

        private float _previousScale;                       // 前回のスケール変更時のスケール

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            _previousScale = _previewScale; // 始めに直前の値を保持する
            return super.onScaleBegin(detector);
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // スケール量は1倍から3倍の範囲に制限
            float scale = _previousScale * detector.getScaleFactor();
            _previewScale = Math.min(Math.max(scale, PREVIEW_SCALE_MIN), PREVIEW_SCALE_MAX);
            int zoom = Math.round(_previewScale * 100f);

            if(_cameraManager != null) {
                _cameraManager.setZoom(_app.getCurrentCameraUuid(), zoom);
            }
            return super.onScale(detector);
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
        }
    };

    /**
     * Can run on the background thread started by takePicture. File processing runs on the calling
     * thread whenever a file is given, even when result is false. The host is notified on the UI
     * thread only while the activity is not finishing.
     */
    private void invokeOnTakePicture(final boolean result, final File file) {

        _app.setTakingPicture(false);

        if (file != null) {
            procInvokeOnTakePicture(result, file);
        }

        if (getActivity() != null && !getActivity().isFinishing()) {
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    if (_parent != null) {
                        _parent.onTakePicture(result);
                    }
                    if (_parent instanceof MainActivity) {
                        ((MainActivity)_parent).showStillPreview(file, result);
                    }
                }
            });
        }
    }

    /**
     * Decodes the saved file and reads its EXIF orientation, falling back to normal when EXIF
     * cannot be read. It draws the comment when the comment view is visible, recompresses at the
     * chosen quality (Low is resized to 1280x720) and overwrites the file. If the file cannot be
     * decoded, it returns and leaves the file unchanged.
     */
    private void procInvokeOnTakePicture(final boolean result, final File file) {
        ExifInterface exifInterface = null;

        CommentView commentView = (CommentView) getActivity().findViewById(R.id.comment_view);
        boolean isCommentDrawing = commentView.getVisibility() == View.VISIBLE;

        Bitmap drawingBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
        if (drawingBitmap == null) {
            return;
        }
        Bitmap commentedBitmap = null;
        try {
            exifInterface = new ExifInterface(file.getAbsolutePath());
            int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            commentedBitmap = drawCommentToStillImage(drawingBitmap, orientation, isCommentDrawing);
        } catch (IOException e) {
            e.printStackTrace();
            commentedBitmap = drawCommentToStillImage(drawingBitmap, ExifInterface.ORIENTATION_NORMAL, isCommentDrawing);
        }

        Context context = getContext();
        // The quality setting serves both as the JPEG compression quality and, compared with
        // StillQuality.Low, as the switch that turns on resizing.
        int quality = PreferenceHelper.getStillImageQuality(context).getQuality();
        drawingBitmap = quality == StillQuality.Low.getQuality() ? ImageUtil.Companion.resizeImage(commentedBitmap, 1280, 720, true) : commentedBitmap;

        try {
            String fullPath = file.getAbsolutePath();
            try (FileOutputStream out = new FileOutputStream(fullPath)) {
                drawingBitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
                out.flush();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The EXIF data read before the rewrite is written back in every case, because
            // Bitmap.compress writes a JPEG without the original EXIF tags.
            ExifUtils.saveExif(new File(file.getAbsolutePath()), exifInterface);
        }

        // The hash is written after the EXIF data, so it is computed over the final file contents.
        if (!FileUtils.writeHashIntoJpegPicture(context, file)) {
            Log.w(TAG, "failed to write hash into the picture.");
        }
    }

    /**
     * Returns the input bitmap unchanged when the comment view is hidden; otherwise the comment
     * view draws into it using the EXIF orientation.
     */
    private Bitmap drawCommentToStillImage(Bitmap drawingBitmap, int orientation, boolean isDrawing) {
        Log.d(TAG, "drawCommentToStillImage isShowing:" + isDrawing);
        if (!isDrawing) {
            return drawingBitmap;
        }
        CommentView commentView = (CommentView) getActivity().findViewById(R.id.comment_view);
        Bitmap drawBmp = commentView.renderToBitmap(drawingBitmap, orientation);

        return drawBmp;
    }

    /**
     * Always decodes and recompresses at the chosen quality; only Low is also resized to 1280x720.
     * procInvokeOnTakePicture later decodes and compresses the saved file a second time.
     */
    private byte[] resizeJpegPictureIfNeeded(byte[] bytes) {
        int quality = PreferenceHelper.getStillImageQuality(getContext()).getQuality();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (quality == StillQuality.Low.getQuality()) {
            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            ImageUtil.Companion.resizeImage(bitmap, 1280, 720, true).compress(Bitmap.CompressFormat.JPEG, quality, out);
            return out.toByteArray();
        }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length).compress(Bitmap.CompressFormat.JPEG, quality, out);
        return out.toByteArray();
    }

    /**
     * Called for every frame by both sessions. The first frame cancels the watchdog and hides the
     * progress overlay; the frame is then drawn on the UI thread. While the preview is hidden, the
     * view's bitmap is cleared only if one is still set.
     */
    private void updateView(final Bitmap bitmap) {

        if (_resetCameraWhenViewNotUpdated != null) {
            _handler.removeCallbacks(_resetCameraWhenViewNotUpdated);
            _resetCameraWhenViewNotUpdated = null;
        }
        // Hide layout progress if first image comes.
        if (getActivity() != null && _layoutProgress.getVisibility() == View.VISIBLE) {
            getActivity().runOnUiThread(() -> _layoutProgress.setVisibility(View.GONE));
        }
        if ((getActivity() != null) && (!getActivity().isFinishing())) {
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    if (_previewBitmapView == null) {
                        Log.d(TAG, "_previewBitmapView is null.");
                    } else if (_previewVisible) {
                        _previewBitmapView.setBitmap(bitmap);
                    } else {
                        // Bitmapがnull以外の場合にnullを設定
                        if (_previewBitmapView.getBitmap() != null) {
                            _previewBitmapView.setBitmap(null);
                        }
                    }
                }
            });
        }
    }

    private void savePicture(int orientation, byte[] jpegPicture) {
        Log.d(TAG, LogUtils.getCurrentMethodName());
        // The flag is cleared first, so a failure below cannot leave the fragment stuck in the
        // taking-picture state.
        _app.setTakingPicture(false);
        // A missing or recycled preview bitmap ends the save with a failure. The finally block
        // resumes the preview on every path, including these early returns, before the file is
        // written.
        try {
            if (_previewBitmapView == null) {
                Log.e(TAG, "_previewBitmapView is null");
                // show still preview
                invokeOnTakePicture(false, null);
                return;
            }
            Bitmap bitmap = _previewBitmapView.getBitmap();
            if (bitmap == null || bitmap.isRecycled()) {
                Log.e(TAG, "no preview bitmap.");
                // show still preview
                invokeOnTakePicture(false, null);
                return;
            }
        } finally {
            if (_cameraManager != null) {
                _cameraManager.resumePreview(_app.getCurrentCameraUuid());
            }
        }
        // Save picture to file
        File file = CacheFileUtils.makeCacheFile(_context, 0);
        // The last known location from the application object goes into the saved picture.
        Location location = ((SmartFieldApplication)getActivity().getApplication()).getLastLocation();

        boolean saved = CameraUtils.saveJpegPicture(file, orientation, resizeJpegPictureIfNeeded(jpegPicture), true, location);
        if (!saved) {
            Toast.makeText(getContext(), getString(R.string.message_error_save_picture), Toast.LENGTH_SHORT).show();
            Log.e(TAG, "CameraUtils.saveJpegPicture() failed.");
        }

        // show still preview
        invokeOnTakePicture(saved, file);
    }


    /**
     * Writes the bitmap at JPEG quality 100 and returns false when the file cannot be opened or
     * written.
     */
    private boolean saveBitmapAsJpeg(Bitmap bitmap, File file) {
        boolean ok = true;
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            ok = false;
        } catch (IOException e) {
            e.printStackTrace();
            ok = false;
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return ok;
    }
}
