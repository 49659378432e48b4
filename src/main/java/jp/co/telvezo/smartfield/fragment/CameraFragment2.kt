package jp.co.telvezo.smartfield.fragment

import android.graphics.Bitmap
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.view.ScaleGestureDetector
import android.view.View
import androidx.constraintlayout.motion.widget.MotionLayout
import androidx.fragment.app.Fragment
import com.google.android.material.snackbar.Snackbar
import jp.co.telvezo.smartfield.SmartFieldApplication
import jp.co.telvezo.smartfield.activity.MainActivity2
import jp.co.telvezo.smartfield.ocam.CameraCaptureSessionManager
import jp.co.telvezo.smartfield.ocam.ExternalCameraCaptureSession
import jp.co.telvezo.smartfield.ocam.ICameraStatusCallback
import java.io.File

class CameraFragment2 : Fragment() {
    /**
     * The host receives camera, recording and preview events through this interface. A successful
     * open reports whether a torch exists, and a failed open is reported through
     * onCameraOpenFailed.
     */
    interface ICallback {
        fun onPreviewViewClicked(v: View)
        fun onSetTorchOn(on: Boolean)
        fun onAudioRecordingStart()
        fun onAudioRecordingStop()
        fun onVideoRecordingStart()
        fun onVideoRecordingStop()
        fun onTakePicture(file: File)
        fun onPausePreview(on: Boolean)
        fun onCameraOpen(hasTorch: Boolean)
        fun onCameraOpenFailed()
        fun onEditKokubanClicked()
    }

    private var mCallback: ICallback? = null

    /**
     * Reading this before it is assigned throws UninitializedPropertyAccessException, and the same
     * holds for the other lateinit listeners and adapters below.
     */
    private lateinit var mMainActivity: MainActivity2
    private var mCameraManager: CameraCaptureSessionManager? = null
    private var mHasTorch = false
    private var mOrientation = 0

    /**
     * The start values describe a fragment with nothing open: the preview is stopped and never
     * started, and the camera counts as released while mCameraManager is still null.
     */
    private var mPreviewStopped = true  // State of preview (stop or not)
    private var mPreviewStarted = false    // State of preview (whether started once or not)
    private var mCameraReleased = true  // State of camera (release or not)
    private var mPreviewReleasing =
        false // Flag for releasing preview (mark preview is now under released)
    private var mCameraReleasing =
        false // Flag for releasing camera (mark camera is now under released)
    private var mOnPreviewStopped: Runnable? = null // Task to be done when preview released
    private var mOnCameraReleased: Runnable? = null // Task to be done when camera released
    /**
     * Runnables posted through this handler run on the main thread, whatever thread posts them.
     */
    private val mHandler = Handler(Looper.getMainLooper())
    // Task executed when the next camera is opened
    private var mOnCameraOpened: Runnable? = null

    // For camera boot-up processing
    private var mNextCameraUuid = ""  // UUID of attached camera next to boot

    private var mLastPreview: Bitmap? = null

    // For image adjustment processing on local side
    private var mAdjustThread: HandlerThread? = null
    private val mAdjustTaskCountLock = Any()
    private var mAdjustTaskCount: Int = 0
    private var mAdjustTaskMaxCount: Int = 0

    // For ratio adjustment processing on local side
    private var mPreviewScale = PREVIEW_SCALE_MIN
    private lateinit var mScaleListener: ScaleGestureDetector.SimpleOnScaleGestureListener

    // For processing that is executed after camera is opened on local side
    private var mOnViewNotUpdated: Runnable? = null

    // For monitoring slider operation
    private lateinit var mTransitionListener: MotionLayout.TransitionListener

    private lateinit var mCarouselAdapter: CarouselAdapter

    private var mChatHistoryAdapter: ChatHistoryAdapter? = null

    // For opening from translucent image of attached file
    private lateinit var mOnAttachedFileClickListener: OnAttachedFileClickListener

    // For checking internal camera state
    private lateinit var mCameraStatusCallback: ICameraStatusCallback

    // For external camera
    private lateinit var mExternalCameraCallback: ExternalCameraCaptureSession.Callback

    // For internal camera
    private lateinit var mInternalCameraCallback: InternalCameraCallback

    // For local camera
    private lateinit var mVideoRecorderListener: VideoRecorderListener
    private lateinit var mAudioRecorderListener: AudioRecorderListener

    private var mActionMode: MotionLayout? = null
    private var mChatPopupSnackbar: Snackbar? = null

    private var mApp: SmartFieldApplication? = null

    // For checking application background/foreground transitions
    private lateinit var mAppStateChangeListener: AppStateChangeListener

    companion object {
        private val TAG = CameraFragment2::class.simpleName

        /**
         * mPreviewScale starts at this lower bound.
         */
        private const val PREVIEW_SCALE_MIN = 1.0f
        private const val PREVIEW_SCALE_MAX = 3.0f

        /**
         * The steps are 0.5 apart, and the first and last entries equal PREVIEW_SCALE_MIN and
         * PREVIEW_SCALE_MAX, so the two constants and this table have to change together.
         */
        private val SCALES = floatArrayOf(1.0f, 1.5f, 2.0f, 2.5f, 3.0f)

        // Upper limits for the remote FPS range
        private const val REMOTE_FPS_MIN_UPPER = 15000
        private const val REMOTE_FPS_MAX_UPPER = 15000

        private const val WAIT_VIEW_UPDATE = 5000
    }
}
