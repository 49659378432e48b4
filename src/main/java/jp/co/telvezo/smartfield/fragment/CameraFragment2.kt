/*
 * Runs the camera screen. It opens a camera through CameraCaptureSessionManager: internal only
 * below API 23, internal or external from API 23. It shows the preview frames and takes pictures,
 * video and audio, with the blackboard, tags and paint/pointer drawings layered on top. Opening
 * and closing the camera happen asynchronously. openPreview, releasePreview and resetCamera leave
 * Runnables in mOnCameraOpened, mOnPreviewStopped and mOnCameraReleased, and CameraStatusCallback
 * runs them as status codes arrive, guarded by the releasing and released flags. In REMOTE state
 * each preview frame is also composited on a HandlerThread and handed to MainActivity2.postFrame,
 * and incoming chats are listed and popped up. Nested classes supply the sub-menu bottom sheet,
 * the chat history list and the attached-file rows.
 */
package jp.co.telvezo.smartfield.fragment

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Rect
import android.hardware.Camera
import android.media.ExifInterface
import android.media.MediaActionSound
import android.media.MediaRecorder
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.util.DisplayMetrics
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import android.widget.ViewFlipper
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.helper.widget.Carousel
import androidx.constraintlayout.motion.widget.MotionLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.graphics.applyCanvas
import androidx.core.view.drawToBitmap
import androidx.fragment.app.Fragment
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SwitchPreference
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.button.MaterialButton
import com.google.android.material.snackbar.Snackbar
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import jp.co.telvezo.graphics.externalcamera.ExternalCameraParameter
import jp.co.telvezo.graphics.externalcamera.ExternalCameraUtils
import jp.co.telvezo.omp.Participant
import jp.co.telvezo.smartfield.R
import jp.co.telvezo.smartfield.SmartFieldApplication
import jp.co.telvezo.smartfield.activity.EditTagsActivity
import jp.co.telvezo.smartfield.activity.MainActivity2
import jp.co.telvezo.smartfield.activity.ParticipantsActivity
import jp.co.telvezo.smartfield.dialog.AlertDialogFragmentV7
import jp.co.telvezo.smartfield.gadget.AudioRecorder
import jp.co.telvezo.smartfield.gadget.VideoRecorder
import jp.co.telvezo.smartfield.multiEndpoint.Remote
import jp.co.telvezo.smartfield.ocam.CameraBitmapView2
import jp.co.telvezo.smartfield.ocam.CameraCaptureSession
import jp.co.telvezo.smartfield.ocam.CameraCaptureSessionManager
import jp.co.telvezo.smartfield.ocam.Constants
import jp.co.telvezo.smartfield.ocam.ExternalCameraCaptureSession
import jp.co.telvezo.smartfield.ocam.ICameraStatusCallback
import jp.co.telvezo.smartfield.ocam.InternalCameraCaptureSession
import jp.co.telvezo.smartfield.ocam.OCAMDevice
import jp.co.telvezo.smartfield.util.CacheFileUtils
import jp.co.telvezo.smartfield.util.CameraUtils
import jp.co.telvezo.smartfield.util.ExifUtils
import jp.co.telvezo.smartfield.util.FileUtils
import jp.co.telvezo.smartfield.util.ImageUtil
import jp.co.telvezo.smartfield.util.Kokuban
import jp.co.telvezo.smartfield.util.LogUtils
import jp.co.telvezo.smartfield.util.NotificationHelper
import jp.co.telvezo.smartfield.util.PreferenceHelper
import jp.co.telvezo.smartfield.util.StillQuality
import jp.co.telvezo.smartfield.util.TagManager
import jp.co.telvezo.smartfield.util.ToastUtils
import jp.co.telvezo.smartfield.view.CanvasPaintView2
import jp.co.telvezo.smartfield.view.CanvasPointerView2
import jp.co.telvezo.smartfield.view.CommentView
import jp.co.telvezo.smartfield.view.RecordTimerView
import kotlin.math.roundToInt

/**
 * Must be attached to a MainActivity2. onAttach casts the activity and builds the camera manager,
 * so the camera objects exist before onCreate and before any view is created.
 */
class CameraFragment2 : Fragment() {
    /**
     * Events reported to the host through mCallback, which is set by setCallback. Every call site
     * checks for a missing callback and then simply skips the call.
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

    private lateinit var mMainActivity: MainActivity2
    private lateinit var mCameraManager: CameraCaptureSessionManager
    /** if camera has torch.  */
    private var mHasTorch = false
    /**
     * Last orientation applied by updateViews(orientation). It is assigned only after the
     * rotations run, so each rotate call sees both the old and the new value. The values 2 and 3
     * take the landscape branch in rotatePointer, frame composition, takePicture and
     * getDrawingParameters.
     */
    private var mOrientation = 0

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
     * Main-thread handler that owns the preview watchdog. stopPreview and updatePreviewView remove
     * the watchdog through this same handler, and it also schedules hiding of the attached-camera
     * label.
     */
    private val mHandler = Handler(Looper.getMainLooper())
    // Task executed when the next camera is opened
    private var mOnCameraOpened: Runnable? = null

    // For camera boot-up processing
    private var mNextCameraUuid = ""  // UUID of attached camera next to boot

    /**
     * Frozen copy of the preview while paused. When non-null, onCameraPreviewFrame shows and sends
     * it instead of live frames, takePicture saves it directly, and isPreviewPaused reports true.
     */
    private var mLastPreview: Bitmap? = null
    /**
     * Created lazily on the first capture from a frozen frame, then reused. onDestroy releases it.
     */
    private var mActionSound: MediaActionSound? = null

    /**
     * Stored in the application object, so the UUID is shared beyond this fragment. An empty value
     * means no camera is current; statuses -1 and 1 clear it.
     */
    private var mCurrentCameraUuid: String
        get() = mApp.currentCameraUuid
        set(value) {
            mApp.currentCameraUuid = value
        }

    /**
     * Read-only camera kind from the application. The value 3 switches on the landscape preview,
     * the width/height swap in startPreview and the ExternalCameraUtils display orientation in
     * this class.
     */
    private val mCurrentCamera : Int
        get() = mApp.currentCamera

    // For image adjustment processing on local side
    private var mAdjustThread: HandlerThread? = null
    /**
     * Lock for mAdjustTaskCount, which the main thread raises and the adjust thread lowers.
     */
    private val mAdjustTaskCountLock = Any()
    /**
     * Number of frame compositions queued or running. postFrame drops a frame instead of queueing
     * it once this reaches mAdjustTaskMaxCount, which keeps at most two in flight.
     */
    private var mAdjustTaskCount: Int = 0
    private val mAdjustTaskMaxCount = 2

    // For ratio adjustment processing on local side
    private var mPreviewScale = PREVIEW_SCALE_MIN
    /**
     * Pinch zoom keeps its own running factor, separate from mPreviewScale used by the zoom
     * buttons. The factor is clamped to 1.0..3.0 and sent as a percentage.
     */
    private val mScaleListener = object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        private var mScale = 1.0f
        override fun onScaleBegin(detector : ScaleGestureDetector) : Boolean {
            return super.onScaleBegin(detector)
        }

        override fun onScale(detector : ScaleGestureDetector) : Boolean {
            mScale *= detector.scaleFactor
            mScale = Math.max(1.0f, Math.min(mScale, 3.0f))
            // Worked example: a factor of 1.0 pinched by 1.25 becomes 1.25 and sends setZoom(uuid,
            // 125). Pinching further past 3.0 stays at 300.
            val integerScale = (mScale * 100).roundToInt()
            mCameraManager.setZoom(mCurrentCameraUuid, integerScale)
            return true
        }

        override fun onScaleEnd(detector : ScaleGestureDetector) {}
    }

    // For processing that is executed after camera is opened on local side
    private var mOnViewNotUpdated: Runnable? = null

    // For monitoring slider operation
    private val mTransitionListener : MotionLayout.TransitionListener = object : MotionLayout.TransitionListener {
        override fun onTransitionStarted(motionLayout : MotionLayout, startId : Int, endId : Int) {}
        override fun onTransitionChange(motionLayout : MotionLayout, startId : Int, endId : Int, progress : Float) {}
        // Refreshes the action button icon and selection once the mode slider settles on a state.
        override fun onTransitionCompleted(motionLayout : MotionLayout, currentId : Int) {
            updateActionButton(currentId)
        }

        override fun onTransitionTrigger(motionLayout : MotionLayout, triggerId : Int, positive : Boolean, progress : Float) {}
    }

    private val mCarouselAdapter = object : Carousel.Adapter {
        override fun count(): Int = 1
        override fun populate(view: View?, index: Int) {
        }
        override fun onNewItem(index: Int) {
        }
    }

    /**
     * Exists only in REMOTE state. switchState creates a fresh adapter on each entry to REMOTE and
     * drops it on NORMAL, so chat history does not survive a state change.
     */
    private var mChatHistoryAdapter: ChatHistoryAdapter? = null

    // For opening from translucent image of attached file
    private val mOnAttachedFileClickListener = object : AttachedFilesAdapter.OnItemClickListener {
        // Shared by the chat popup rows and the history rows. Opening a file replaces the
        // activity's display container with a file preview.
        override fun onClick(file : AttachedFilesAdapter.File) {
            showFilePreview(file.name, file.type)
        }
    }

    // For checking internal camera state
    /**
     * カメラ状態のコールバック
     */
    private val mCameraStatusCallback: ICameraStatusCallback = CameraStatusCallback()

    // For external camera
    /**
     * 外部カメラのコールバック
     */
    private val mExternalCameraCallback = object : ExternalCameraCaptureSession.Callback {
        // The attached message is shown once per attach. onUsbDeviceDettached clears the flag so
        // the next attach shows it again.
        override fun onUsbDeviceAttached(uuid : String) {
            Log.d(TAG, LogUtils.getCurrentMethodName())
            if (mApp.usbDeviceAttached) { return }
            mApp.usbDeviceAttached = true
            mApp.showUsbDeviceAttachedMessage()
        }

        override fun onUsbDeviceDisconnected(uuid : String) {
            Log.d(TAG, LogUtils.getCurrentMethodName() + "(uuid: " + uuid + ")")
            /* skip reset while the camera is being released or already released. */
            if (mCameraReleasing || mCameraReleased) { return }
            // resetCamera with no target uses the current UUID if it is still listed, otherwise
            // the first back, front or external camera.
            resetCamera()
        }

        override fun onUsbDeviceConnected(uuid: String) {}
        override fun onUsbDeviceDettached(uuid : String) {
            Log.d(TAG, LogUtils.getCurrentMethodName() + "(uuid: " + uuid + ")")
            mApp.usbDeviceAttached = false
            mApp.showUsbDeviceDettachedMessage()
        }

        /**
         * Called when access to the external camera is denied.
         */
        override fun onUsbDeviceCanceled(cameraUuid : String) {
            Log.d(TAG, LogUtils.getCurrentMethodName())
            // Needs a context when the callback arrives. The work is posted to the main thread
            // because it shows a toast and restarts the camera.
            if (context == null) { return }
            val handler = Handler(Looper.getMainLooper())
            handler.post {
                this@CameraFragment2.onCameraOpenFailed()
                ToastUtils.makeText(context, requireContext().resources.getString(R.string.external_camera_access_denied), Toast.LENGTH_LONG)

                // Moves away from the refused device. getAnyCameraUuid prefers a back camera, then
                // front, then external.
                resetCamera(getAnyCameraUuid())
            }
        }

        override fun onCameraOpenFailed(e : Exception) {
            Log.e(TAG, "failed to open camera.", e)
            this@CameraFragment2.onCameraOpenFailed()
        }

        // Records torch support and picks the largest preview size for the external device.
        override fun onCameraConfigure(parameter : ExternalCameraParameter) {
            mHasTorch = ExternalCameraUtils.hasTorch(parameter)
            ExternalCameraUtils.selectMaximusPreviewSize(parameter)

            mCameraManager.isFaster(mCurrentCameraUuid)
        }

        override fun onCameraPreviewFrame(bitmap : Bitmap) {
            this@CameraFragment2.onCameraPreviewFrame(bitmap)
        }

        override fun onCameraAutoFocus(succeed : Boolean) {
            Log.d(TAG, LogUtils.getCurrentMethodName() + "(succeed: " + succeed + ") in external camera session.")
            if (!succeed && context != null) {
                ToastUtils.makeText(context, getString(R.string.err_camera_focus), Toast.LENGTH_LONG)
            }
        }

        override fun onCameraJpegPicture(orientation : Int, data : ByteArray) {
            // Crops the JPEG to the on-screen preview's aspect ratio so the saved picture matches
            // what was shown. For example, a 1080x1920 view gives a ratio of 0.5625.
            val trimData = ImageUtil.trimJpegPicture(data, requireView().findViewById<CameraBitmapView2>(R.id.camera_preview).width.toDouble() / requireView().findViewById<CameraBitmapView2>(R.id.camera_preview).height.toDouble())

            // MEMO: ExternalCameraのOrientationは考慮しない。
            savePicture(0, trimData)
        }
    }

    // For internal camera
    /**
     * 内蔵カメラのコールバック
     */
    private val mInternalCameraCallback = InternalCameraCallback()

    // For local camera
    private val mVideoRecorderListener = VideoRecorderListener()
    private val mAudioRecorderListener = AudioRecorderListener()

    /**
     * The slider of the current state. switchState assigns it, so it must run before updateViews
     * or the action button click reads currentState.
     */
    private lateinit var mActionMode: MotionLayout
    /**
     * Kept so a new popup can dismiss the one still showing.
     */
    private var mChatPopupSnackbar: Snackbar? = null

    private lateinit var mApp: SmartFieldApplication

    // For checking application background/foreground transitions
    private val mAppStateChangeListener = object : SmartFieldApplication.AppStateChangeListener {
        override fun onStateChangedForeground(app : SmartFieldApplication) {}
        // Active video or audio recording is stopped when the app moves to the background.
        override fun onStateChangedBackground(app : SmartFieldApplication) {
            if (app.isRecordingVideo()) {
                stopVideoRecording()
            }
            if (app.isRecordingAudio()) {
                app.stopAudioRecording()
            }
        }
    }

    /**
     * Each tool maps to a toggle button. NONE uses -1, which matches no view, so
     * getCurrentToolMode falls through to NONE when neither button is checked.
     */
    enum class ToolMode(val buttonResId: Int) {
        NONE(-1), PAINT(R.id.client_paint_button), POINTER(R.id.client_sticker_button)
    }

    /**
     * The camera manager is built here, before onCreate, using the context onAttach has just
     * provided. It is also registered with the application.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        mApp = context.applicationContext as SmartFieldApplication
        mMainActivity = activity as jp.co.telvezo.smartfield.activity.MainActivity2
        initCamera()
        TagManager.instance.setupDefaults(context)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Removed again in onDestroy.
        mApp.addAppStateChangeListener(mAppStateChangeListener)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_camera, container, false)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<View>(R.id.submenu_imageButton).setOnClickListener {
            showSubMenu()
        }

        requireView().findViewById<ConstraintLayout>(R.id.tags_layout).setOnClickListener {
            toggleOpenTags()
        }

        requireView().findViewById<MotionLayout>(R.id.normal_camera_mode).setTransitionListener(mTransitionListener)
        requireView().findViewById<MotionLayout>(R.id.remote_camera_mode).setTransitionListener(mTransitionListener)

        requireView().findViewById<Carousel>(R.id.camera_mode_normal_carousel).setAdapter(mCarouselAdapter)
        requireView().findViewById<Carousel>(R.id.camera_mode_remote_carousel).setAdapter(mCarouselAdapter)

        // Dispatches on the slider's current state id. Any id other than the three actions does
        // nothing.
        requireView().findViewById<View>(R.id.camera_action_imageButton).setOnClickListener {
            when (mActionMode.currentState) {
                R.id.action_picture -> onTakePictureButton()
                R.id.action_video -> onRecordVideoButton()
                R.id.action_audio -> onRecordAudioButton()
            }
        }

        val frameLayout = requireView().findViewById<FrameLayout>(R.id.camera_touch_frame)
        val scaleGestureDetector = ScaleGestureDetector(frameLayout.context, mScaleListener)
        // When a tool is checked, touches go to the paint or pointer view. Otherwise they drive
        // the normal-mode slider and pinch zoom. Every event is consumed, and ACTION_UP also calls
        // performClick so click handling still fires.
        frameLayout.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_UP) {
                frameLayout.performClick()
            }
            when (getCurrentToolMode()) {
                ToolMode.PAINT -> {
                    paint(event); true
                }
                ToolMode.POINTER -> {
                    point(event); true
                }
                else -> {
                    // Forwarded by hand so that swiping over the camera area still moves the
                    // normal-mode slider.
                    view.findViewById<View>(R.id.normal_camera_mode).onTouchEvent(event)
                    scaleGestureDetector.onTouchEvent(event)
                    true
                }
            }
        }

        // Checking paint unchecks the other tool through switchToolMode. Unchecking clears the
        // client drawing.
        requireView().findViewById<MaterialButton>(R.id.client_paint_button).addOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                switchToolMode(ToolMode.PAINT)
            } else {
                if (!isChecked) {
                    view.findViewById<CanvasPaintView2>(R.id.camera_client_paintView)?.clear()
                }
            }
        }
        // Unchecking hides the client pointer.
        requireView().findViewById<MaterialButton>(R.id.client_sticker_button).addOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                switchToolMode(ToolMode.POINTER)
            } else {
                if (!isChecked) {
                    view.findViewById<CanvasPointerView2>(R.id.camera_client_pointerView)?.hide()
                }
            }
        }
        // Acts as a toggle: it pauses when no frozen frame exists and resumes when one does.
        // pausePreview can set this button itself, which re-enters this listener.
        requireView().findViewById<MaterialButton>(R.id.client_pause_button).addOnCheckedChangeListener { _, _ ->
            pausePreview(mLastPreview == null)
        }

        // 画面非表示で初期化
        requireView().findViewById<TextView>(R.id.camera_on_remote_textView).visibility = View.GONE
        requireView().findViewById<CommentView>(R.id.kokuban_view).visibility = View.INVISIBLE

        // 画面描画・ポインター表示のスレッドを起動
        requireView().findViewById<CanvasPaintView2>(R.id.camera_client_paintView).start()
        requireView().findViewById<CanvasPointerView2>(R.id.camera_client_pointerView).start()

        // タグ更新
        updateTags()

        // The status fragment receives progress straight from the cache upload service client
        // through its callback.
        val transaction = childFragmentManager.beginTransaction()
        val statusFragment = FileUploadStatusFragment()
        mApp.cacheUploadServiceClient.setUploadStatusCallback(statusFragment.serviceCallback)
        transaction.replace(R.id.file_upload_status_frame, statusFragment).commit()

        val historyView = requireView().findViewById<RecyclerView>(R.id.camera_chat_history)
        historyView.addItemDecoration(ChatItemDecoration(historyView))

        // 画面初期化
        switchState()
    }

    override fun onStart() {
        super.onStart()
        Log.d(TAG, LogUtils.getCurrentMethodName())
    }

    override fun onResume() {
        super.onResume()
        Log.d(TAG, LogUtils.getCurrentMethodName())

        // Blackboard and tags are re-read from preferences, so values stored while the fragment
        // was paused are shown.
        updateKokuban()
        updateTags()

        // 次のカメラが未指定の場合のみPreview開始
        if (mNextCameraUuid.isEmpty()) {
            openPreview()
        }

        // Both overloads run. The state overload posts its work; the orientation overload requires
        // the fragment to be resumed, which it now is.
        updateViews(mMainActivity.state)
        updateViews(mMainActivity.orientation)
    }


    override fun onPause() {
        super.onPause()
        Log.d(TAG, LogUtils.getCurrentMethodName())

        // 次のカメラが未指定の場合のみPreview解放
        if (mNextCameraUuid.isEmpty()) {
            releasePreview()
        }
    }

    override fun onStop() {
        super.onStop()
        Log.d(TAG, LogUtils.getCurrentMethodName())
    }

    /**
     * Teardown order matters: the drawing threads stop first, then quitCamera releases the camera
     * and destroys the manager.
     */
    override fun onDestroy() {
        super.onDestroy()
        mApp.removeAppStateChangeListener(mAppStateChangeListener)
        mActionSound?.release()
        mActionSound = null

        // スレッド破棄
        view?.findViewById<CanvasPaintView2>(R.id.camera_client_paintView)?.stop()
        view?.findViewById<CanvasPointerView2>(R.id.camera_client_pointerView)?.stop()

        // カメラ終了
        quitCamera()
        mApp.cameraManager = null
    }

    /**
     * Restarts the camera, selects the slider for the new state, and sets up or tears down the
     * REMOTE-only frame thread and chat history. Nothing happens if either slider view is missing
     * from the layout.
     */
    fun switchState(newState: MainActivity2.Companion.State) {
        if (requireView().findViewById<View>(R.id.normal_camera_mode) != null
            && requireView().findViewById<View>(R.id.remote_camera_mode) != null
        ) {
            // The camera restart comes first. InternalCameraCallback.onCameraConfigure reads the
            // activity state when the camera reopens and caps the frame rate in REMOTE.
            resetCamera(mCurrentCameraUuid)
            mActionMode = when (newState) {
                MainActivity2.Companion.State.REMOTE -> requireView().findViewById(R.id.remote_camera_mode)
                MainActivity2.Companion.State.NORMAL -> requireView().findViewById(R.id.normal_camera_mode)
            }
            when (newState) {
                MainActivity2.Companion.State.REMOTE -> {
                    // Frame composition runs on this thread. postFrame does not composite while it
                    // is null.
                    mAdjustThread = HandlerThread("Omp AdjustFrame")
                    mAdjustThread!!.start()
                    mChatHistoryAdapter = ChatHistoryAdapter()
                    mChatHistoryAdapter?.onAttachedFileClickListener = mOnAttachedFileClickListener
                }
                MainActivity2.Companion.State.NORMAL -> {
                    mAdjustThread?.quit()
                    mAdjustThread = null
                    // Leaving REMOTE clears the in-flight count, the frozen frame (ending any
                    // pause) and the chat history.
                    mAdjustTaskCount = 0
                    mLastPreview = null
                    mChatHistoryAdapter = null
                }
            }
            updateViews(newState)
        }
    }

    /**
     * Applies the activity's current state, but only if the host is a MainActivity2.
     */
    private fun switchState() {
        (activity as? MainActivity2)?.state?.let { state ->
            switchState(state)
        }
    }

    /**
     * Posted to the main thread, so callers may run on any thread.
     */
    private fun updateViews(state: MainActivity2.Companion.State) {
        Handler(Looper.getMainLooper()).post {
            requireView().findViewById<TextView>(R.id.camera_on_remote_textView)?.visibility =
                if (state == MainActivity2.Companion.State.REMOTE) View.VISIBLE else View.GONE
            // The flipper child index follows the State enum's declaration order, so reordering
            // State changes which child is displayed.
            requireView().findViewById<ViewFlipper>(R.id.camera_mode_motionLayout)?.displayedChild = state.ordinal
            updateActionButton(mActionMode.currentState)
            updateKokuban()
            when(state) {
                MainActivity2.Companion.State.REMOTE -> {
                    requireView().findViewById<RecyclerView>(R.id.camera_chat_history).adapter = mChatHistoryAdapter
                }
                MainActivity2.Companion.State.NORMAL -> {
                    with(requireView().findViewById<RecyclerView>(R.id.camera_chat_history)) {
                        // In NORMAL the history list is hidden and detached. In REMOTE only the
                        // adapter is set; this method does not change the list's visibility.
                        visibility = View.GONE
                        adapter = null
                    }
                }
            }
        }
    }

    /**
     * Runs only while resumed. The rotations are posted to the view, take the previous
     * mOrientation as their starting point, and mOrientation is updated last.
     */
    fun updateViews(orientation: Int) {
        Log.d(TAG, LogUtils.getCurrentMethodName())
        if (isResumed.not()) {
            Log.w(TAG, "fragment is not resumed.")
            return
        }
        val mainActivity = (activity as? MainActivity2) ?: return
        view?.let { v ->
            v.post {
                // May restart the camera when the orientation crosses between the {1, 3} group and
                // the other values.
                reverseCameraPreview(orientation, mOrientation)
                rotatePointer(orientation)
                mainActivity.rotate(
                        requireView().findViewById<CommentView>(R.id.kokuban_view),
                        orientation, mOrientation, 0, 0
                )
                mainActivity.rotate(
                    requireView().findViewById<AppCompatImageButton>(R.id.submenu_imageButton),
                    orientation, mOrientation
                )
                mainActivity.rotate(
                        requireView().findViewById<MaterialButton>(R.id.client_pause_button),
                        orientation, mOrientation)
                mainActivity.rotate(
                        requireView().findViewById<MaterialButton>(R.id.client_paint_button),
                        orientation, mOrientation)
                mainActivity.rotate(
                        requireView().findViewById<MaterialButton>(R.id.client_sticker_button),
                        orientation, mOrientation)
                mainActivity.rotate(
                        requireView().findViewById<ConstraintLayout>(R.id.camera_chat_area),
                        orientation, mOrientation, 0, 0
                )
                // Rebinds all chat rows after the chat area has been rotated.
                mChatHistoryAdapter?.notifyDataSetChanged()
                mOrientation = orientation
            }
        }
    }


    // チャット履歴の余白
    private inner class ChatItemDecoration(view: RecyclerView) : RecyclerView.ItemDecoration() {
        /**
         * Every row gets a left margin. Only the last row (position + 1 == itemCount) also gets
         * bottom padding; with 4 items that is the row at position 3.
         */
        override fun getItemOffsets(
            outRect: Rect,
            view: View,
            parent: RecyclerView,
            state: RecyclerView.State
        ) {
            if (parent.getChildLayoutPosition(view) + 1 == parent.adapter?.itemCount) {
                outRect.bottom = resources.getDimension(R.dimen.screen_container_min_padding).toInt()
            }
            outRect.left = resources.getDimension(R.dimen.screen_container_margin).toInt()
        }
    }

    /**
     * Drives the camera state machine. Each status code updates the open/released flags and runs
     * the pending Runnable left by openPreview, releasePreview or resetCamera. The same code is
     * then matched against the OCAMDevice constants to update the camera label. Callbacks are
     * ignored once the fragment has no context.
     */
    private inner class CameraStatusCallback : ICameraStatusCallback {
        override fun onCameraStatus(status: Int) {
            Log.d(TAG, LogUtils.getCurrentMethodName() + ": " + status)
            if (context == null) { return }
            when (status) {
                // camera not opened.
                -1 -> {
                    mApp.setCameraOpened(false)
                    mCurrentCameraUuid = ""
                }
                // camera opened.
                0 -> {
                    mApp.setCameraOpened(true)
                    // The UUID chosen by openCamera or resetCamera becomes current. Clearing
                    // mNextCameraUuid lets onResume and onPause open and release the preview
                    // again.
                    mCurrentCameraUuid = mNextCameraUuid
                    mNextCameraUuid = ""
                    mCameraReleased = false

                    // The torch is restored from the saved preference on every open.
                    val isTorchOn = PreferenceHelper.getBoolean(getString(R.string.submenu_key_camera_torch), false)
                    setTorchOn(isTorchOn)
                    mCallback?.onCameraOpen(mHasTorch)
                    // Normally runs startPreview, which openPreview queued.
                    mOnCameraOpened?.run()
                    mOnCameraOpened = null
                    NotificationHelper.getInstance(context).sendNotification()
                    // When mCurrentCamera is 3, the activity is re-laid out with orientation 0
                    // mapped to 2 and 1 mapped to 3. Other values pass through unchanged.
                    if (mCurrentCamera == 3) {
                        (activity as? MainActivity2)?.updateViews(when (mOrientation) {
                            0 -> 2
                            1 -> 3
                            else -> mOrientation
                        })
                    }
                }
                // camera closed.
                1 -> {
                    mApp.setCameraOpened(false)
                    mCurrentCameraUuid = ""
                    // A close ends both release phases and then runs the follow-up. For example,
                    // the openPreview queued by resetCamera starts the next camera here.
                    mCameraReleasing = false
                    mCameraReleased = true
                    mPreviewReleasing = false
                    mOnCameraReleased?.run()
                    mOnCameraReleased = null
                    NotificationHelper.getInstance(context).cancelNotification()
                    (activity as? MainActivity2)?.updateViews()
                }
                // preview started.
                2 -> {
                    mPreviewStopped = false
                    mPreviewStarted = true
                    if (mCurrentCamera == 3) {
                        mCameraManager.setDisplayOrientation(mCurrentCameraUuid, ExternalCameraUtils.getDisplayOrientation(requireContext().getSystemService(Context.WINDOW_SERVICE) as WindowManager))
                    }

                    // check camera preview update.
                    val sleepTime = 5000 // 5 sec
                    // Watchdog: if no frame reaches updatePreviewView within 5 seconds, a toast is
                    // shown and the camera is reset to the next one found by getNextCameraUuid.
                    // stopPreview and updatePreviewView cancel it.
                    val onViewNotUpdated = Runnable {
                        ToastUtils.makeText(context, getString(R.string.camera_preview_failed), Toast.LENGTH_LONG)
                        resetCamera(getNextCameraUuid())
                    }
                    mHandler.postDelayed(onViewNotUpdated, sleepTime.toLong())
                    mOnViewNotUpdated = onViewNotUpdated
                }
                // preview stopped.
                3 -> {
                    // Runs the step queued by releasePreview, normally releaseCamera, which
                    // continues the release chain.
                    mPreviewStopped = true
                    mPreviewStarted = false
                    mOnPreviewStopped?.run()
                    mOnPreviewStopped = null
                }
            }
            // The label is updated on the UI thread using the context captured here, so a later
            // detach does not affect the string lookups.
            val context = context ?: return
            Log.i(TAG, "onCameraStatus: $status")
            activity?.runOnUiThread {
                val cameraLabel = requireView().findViewById<TextView>(R.id.camera_label) ?: return@runOnUiThread
                when (status) {
                    OCAMDevice.CAMERA_STATUS_DETACHED -> {
                        cameraLabel.text = context.getString(R.string.camera_status_detached)
                    }
                    OCAMDevice.CAMERA_STATUS_ATTACHED -> {
                        cameraLabel.text = context.getString(R.string.camera_status_attached)
                        if (cameraLabel.visibility == View.VISIBLE) {
                            // Hides the attached label after 5 seconds, unless a later status has
                            // changed its text in the meantime.
                            mHandler.postDelayed({
                                if (cameraLabel.text == context.getString(R.string.camera_status_attached)) {
                                    cameraLabel.visibility = View.INVISIBLE
                                }
                            }, 5000L)
                        }
                    }
                    OCAMDevice.CAMERA_STATUS_OPENED -> {
                        cameraLabel.visibility = View.INVISIBLE
                    }
                    OCAMDevice.CAMERA_STATUS_OPEN_FAILED -> {
                        cameraLabel.text = context.getString(R.string.camera_status_open_failed, mCurrentCameraUuid)
                        cameraLabel.visibility = View.VISIBLE
                    }
                    OCAMDevice.CAMERA_STATUS_INITIALIZED -> {
                        cameraLabel.visibility = View.INVISIBLE
                    }
                }
            }
        }
    }

    /**
     * Restarts the camera when the orientation moves between the {1, 3} group and the other
     * values. For example, 0 to 1 restarts, while 1 to 3 does not. Skipped while paused or when
     * mCurrentCamera is 3.
     */
    private fun reverseCameraPreview(nextOrientation: Int, currentOrientation: Int) {
        if (!isPreviewPaused() && mCurrentCamera != 3 && (nextOrientation == 1 || nextOrientation == 3) != (currentOrientation == 1 || currentOrientation == 3)) {
            resetCamera()
        }
    }

    /**
     * Orientations 2 and 3 put the pointer view in landscape; all other values use portrait.
     */
    private fun rotatePointer(newOrientation: Int) {
        val orientation =
            if (newOrientation == 2 || newOrientation == 3) {
                CanvasPointerView2.Orientation.LANDSCAPE
            } else {
                CanvasPointerView2.Orientation.PORTRAIT
            }
        requireView().findViewById<CanvasPointerView2>(R.id.camera_client_pointerView)?.setOrientation(orientation)
    }

    private fun showSubMenu() {
        SubMenuBottomSheetDialogFragment().show(childFragmentManager, tag)
    }

    /**
     * Opens the tags when they are collapsed to one line, and collapses them otherwise.
     */
    private fun toggleOpenTags() {
        toggleOpenTags(requireView().findViewById<TextView>(R.id.tags_free_textView).maxLines == 1)
    }

    /**
     *  タグをトグル（開閉）する。
     */
    fun toggleOpenTags(open: Boolean) {
        // Posted so it may be called off the main thread. The arrow icon follows the open state.
        Handler(Looper.getMainLooper()).post {
            requireView().findViewById<TextView>(R.id.tags_free_textView).maxLines = if (open) Integer.MAX_VALUE else 1
            requireView().findViewById<AppCompatImageView>(R.id.tags_toggle_imageView).setImageResource(if (open) R.drawable.ic_baseline_keyboard_arrow_down_24 else R.drawable.ic_baseline_keyboard_arrow_up_24)
        }
        updateTags()
    }

    /**
     * Picture mode uses the plain button drawable; video and audio use the record drawable. The
     * selected state shows an active recording of the matching kind, so the button reflects
     * recordings started elsewhere.
     */
    private fun updateActionButton(currentStateId: Int) {
        Log.d(TAG, LogUtils.getCurrentMethodName())
        val actionButton = requireView().findViewById<AppCompatImageButton>(R.id.camera_action_imageButton)
        if (actionButton != null) {
            actionButton.setImageResource(
                when(currentStateId) {
                    R.id.action_picture -> R.drawable.bg_camera_action_button
                    R.id.action_video -> R.drawable.bg_camera_action_record_button
                    R.id.action_audio -> R.drawable.bg_camera_action_record_button
                    else -> R.drawable.bg_camera_action_button
                }
            )
            actionButton.isEnabled = true
            actionButton.isSelected =
                    when (currentStateId) {
                        R.id.action_picture -> false
                        R.id.action_video -> {
                            mApp.isRecordingVideo
                        }
                        R.id.action_audio -> {
                            mApp.isRecordingAudio
                        }
                        else -> false
                    }
        } else {
            Log.w(TAG, "action button is null.")
        }
    }

    /**
     * Returns early without a context. Otherwise one session is registered below API 23 and two
     * (internal plus external) from API 23 on.
     */
    private fun initCamera() {
        if (context == null) {
            Log.w(TAG, LogUtils.getCurrentMethodName() + " was not done. Context is null.")
            return
        }
        mCameraManager =
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                CameraCaptureSessionManager(
                    InternalCameraCaptureSession(requireContext(), mInternalCameraCallback),
                )
            } else {
                CameraCaptureSessionManager(
                    InternalCameraCaptureSession(requireContext(), mInternalCameraCallback),
                    ExternalCameraCaptureSession(requireContext(), mExternalCameraCallback),
                )
            }
        mApp.cameraManager = mCameraManager
    }

    /**
     * Requests a release of the current camera, destroys the manager and unregisters it from the
     * application.
     */
    private fun quitCamera() {
        releaseCamera()
        mCameraManager.destroy()
        mApp.cameraManager = null
    }
    
    /**
     * If a release is still running, opening is deferred until the camera-closed status. Otherwise
     * startPreview is queued for the opened status. When the camera is already open, openCamera
     * returns at once and the queued start runs here directly instead.
     */
    private fun openPreview() {
        Log.d(TAG, LogUtils.getCurrentMethodName())
        if (mPreviewReleasing) {
            mOnCameraReleased = Runnable {
                openPreview()
            }
            return
        }
        mOnCameraOpened = Runnable {
            startPreview()
        }
        openCamera()
        if (mApp.cameraOpened) {
            Log.d(TAG, "camera is already opened.")
            mOnCameraOpened?.run()
            mOnCameraOpened = null
        }
    }

    /**
     * Marks a release in progress and chains releaseCamera behind the preview stop. stopPreview
     * runs the chain immediately if nothing is running; otherwise status 3 runs it later.
     */
    private fun releasePreview() {
        Log.d(TAG, LogUtils.getCurrentMethodName())
        mPreviewReleasing = true
        mOnPreviewStopped = Runnable {
            releaseCamera()
        }
        stopPreview()
    }

    /**
     * An already open camera is not reopened. A valid pending UUID is used first, then the current
     * UUID if it is still listed, then the first back, front or external camera.
     */
    private fun openCamera() {
        Log.d(TAG, LogUtils.getCurrentMethodName())
        // An opened camera is not opened again. The next UUID is cleared instead, and openPreview
        // runs its pending open action itself.
        if (mApp.cameraOpened) {
            mNextCameraUuid = ""
            return
        }
        if (!isValidUuid(mNextCameraUuid)) {
            mNextCameraUuid = if (isValidUuid(mCurrentCameraUuid)) {
                mCurrentCameraUuid
            } else {
                getAnyCameraUuid()
            }
        }
        // The status callback is registered for this UUID before opening, so the opened status
        // reaches this fragment.
        mCameraManager.setCameraStatusCallback(mNextCameraUuid, mCameraStatusCallback)
        // A nonzero return counts as failure, so the pending start and the chosen UUID are
        // dropped.
        if (mCameraManager.open(mNextCameraUuid) != 0) {
            onCameraOpenFailed()
        }
    }

    private fun releaseCamera() {
        Log.d(TAG, LogUtils.getCurrentMethodName())
        mCameraReleasing = true
        // If the manager refuses the release, both releasing flags are cleared so openPreview does
        // not keep deferring its open.
        if (mCameraManager.release(mCurrentCameraUuid) != 0) {
            mCameraReleasing = false
            mPreviewReleasing = false
        }
    }
    
    /**
     * Needs a laid-out preview view. Before the first layout, width or height is 0, and the start
     * is skipped with a warning. When mCurrentCamera is 3 the sizes are swapped, so a 1080x1920
     * view starts at 1920x1080.
     */
    private fun startPreview() {
        Log.d(TAG, LogUtils.getCurrentMethodName())
        if (requireView().findViewById<CameraBitmapView2>(R.id.camera_preview) != null
                && requireView().findViewById<CameraBitmapView2>(R.id.camera_preview).width > 0
                && requireView().findViewById<CameraBitmapView2>(R.id.camera_preview).height > 0) {
            var w = requireView().findViewById<CameraBitmapView2>(R.id.camera_preview).width
            var h = requireView().findViewById<CameraBitmapView2>(R.id.camera_preview).height
            if (mCurrentCamera == 3) {
                val temp = h
                h = w
                w = temp
            }
            // View orientation
            Handler(Looper.getMainLooper()).post {
                // The progress bar stays visible until updatePreviewView draws the first frame.
                requireView().findViewById<ProgressBar>(R.id.camera_preview_progressBar).visibility = View.VISIBLE
                val orientation =
                        if (mCurrentCamera == 3) {
                            CameraBitmapView2.Orientation.LANDSCAPE
                        } else {
                            CameraBitmapView2.Orientation.PORTRAIT
                        }
                requireView().findViewById<CameraBitmapView2>(R.id.camera_preview)?.setOrientation(orientation)
            }
            mCameraManager.startPreview(mCurrentCameraUuid, w, h, getPreviewScale())
        } else {
            Log.w(TAG, LogUtils.getCurrentMethodName() + " was failed. View is invalid.")
        }
    }

    /**
     * Cancels the watchdog first so a deliberate stop does not trigger a camera reset.
     */
    private fun stopPreview() {
        Log.d(TAG, LogUtils.getCurrentMethodName())
        mOnViewNotUpdated?.let {
            mHandler.removeCallbacks(it)
            mOnViewNotUpdated = null
        }
        // Nothing to stop: the queued follow-up runs now and the preview-release flag is cleared.
        if (mPreviewStopped || mCameraReleasing || !mApp.cameraOpened) {
            Log.d(TAG, "Preview is already stopped.")
            mOnPreviewStopped?.run()
            mOnPreviewStopped = null
            mPreviewReleasing = false
        } else {
            Handler(Looper.getMainLooper()).post {
                // The preview view is blanked while stopping.
                requireView().findViewById<CameraBitmapView2>(R.id.camera_preview)?.setBitmap(null)
            }
            // On a refused stop, only the preview-release flag is cleared; any queued follow-up
            // stays pending.
            if (mCameraManager.stopPreview(mCurrentCameraUuid) != 0) {
                mPreviewReleasing = false
            }
        }
    }

    /**
     * The priority order is back, then front, then external. Returns an empty string when none
     * exists, which isValidUuid rejects.
     */
    private fun getAnyCameraUuid(): String {
        return if (mCameraManager.hasBackCamera()) {
            mCameraManager.findFirstBackCameraUuid()
        } else if (mCameraManager.hasFrontCamera()) {
            mCameraManager.findFirstFrontCameraUuid()
        } else if (mCameraManager.hasExternalCamera()) {
            mCameraManager.findFirstExternalCameraUuid()
        } else {
            Log.w(TAG, "${LogUtils.getCurrentMethodName()}: there is no openable camera.")
            ""
        }
    }

    /**
     * From mCurrentCamera 0 it looks for the first front camera, from 1 the first external, and
     * from 3 the first back, advancing to the next value on each miss. The loop runs once per
     * entry of Constants.CAMERAS. For example, 0 with no front camera tries external next. If
     * nothing is found, or mCurrentCamera is another value, the current UUID is returned.
     */
    private fun getNextCameraUuid(): String {
        if (!mCameraManager.hasCamera()) {
            Log.w(TAG, "${LogUtils.getCurrentMethodName()}: there is no openable camera.")
            return ""
        }
        var nextCamera = mCurrentCamera
        var nextUuid = ""
        for (i in Constants.CAMERAS.indices) {
            if (nextCamera == 0) {
                nextUuid = mCameraManager.findFirstFrontCameraUuid()
                nextCamera = 1
            } else if (nextCamera == 1) {
                nextUuid = mCameraManager.findFirstExternalCameraUuid()
                nextCamera = 3
            } else if (nextCamera == 3) {
                nextUuid = mCameraManager.findFirstBackCameraUuid()
                nextCamera = 0
            }
            if (nextUuid.isNotEmpty()) {
                break
            }
        }
        return if (nextUuid.isEmpty()) {
            // 他にカメラが存在しないので、現行カメラ
            mCurrentCameraUuid
        } else {
            nextUuid
        }
    }

    /**
     * Drops the pending start and the chosen UUID so the next open picks a camera afresh.
     */
    private fun onCameraOpenFailed() {
        Log.d(TAG, LogUtils.getCurrentMethodName())
        mOnCameraOpened = null
        mNextCameraUuid = ""
    }

    /**
     * Only the first camera of each kind is recognized; any other UUID counts as unknown.
     */
    private fun hasCamera(cameraUuid: String): Boolean {
        if (cameraUuid.isNotEmpty()) {
            val backCameraUuid = mCameraManager.findFirstBackCameraUuid()
            if (cameraUuid == backCameraUuid) {
                return true
            }
            val frontCameraUuid = mCameraManager.findFirstFrontCameraUuid()
            if (cameraUuid == frontCameraUuid) {
                return true
            }
            val externalCameraUuid = mCameraManager.findFirstExternalCameraUuid()
            if (cameraUuid == externalCameraUuid) {
                return true
            }
        }
        return false
    }

    private fun isValidUuid(cameraUuid: String): Boolean {
        return (cameraUuid.isNotEmpty() && hasCamera(cameraUuid))
    }
    
    /**
     * Cameras that are not faster get 1/density as the scale. For example, density 2.75 gives
     * about 0.364. Faster cameras, and the case without a context, get 1.0.
     */
    private fun getPreviewScale(): Float {
        return if (!mCameraManager.isFaster(mCurrentCameraUuid) && context != null) {
            val wm: WindowManager = requireContext().getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val dm = DisplayMetrics()
            wm.defaultDisplay.getMetrics(dm)
            1.0f / dm.density
        } else {
            1.0f
        }
    }

    private inner class InternalCameraCallback : CameraCaptureSession.Callback {
        override fun onCameraOpenFailed(e : Exception) {
            Log.e(TAG, "failed to open camera.", e)
            this@CameraFragment2.onCameraOpenFailed()
        }

        /**
         * Adjusts the internal camera's parameters on configuration. It records torch support,
         * picks the highest frame rate, and uses the largest preview size on faster cameras.
         */
        override fun onCameraConfigure(parameter : Camera.Parameters) {
            mHasTorch = CameraUtils.hasTorch(parameter)

            // set maximum preview fps.
            CameraUtils.selectMaximumFpsRange(parameter)

            // use the maximum preview size on faster cameras.
            if (mCameraManager.isFaster(mCurrentCameraUuid)) {
                CameraUtils.selectMaximumPreviewSize(parameter)
            }

            // limit to 15fps while in remote state.
            if (mMainActivity.state == MainActivity2.Companion.State.REMOTE) {
                // Camera frame-rate ranges are expressed in thousandths, so 15000 caps the range
                // at 15 fps while remote.
                CameraUtils.selectMaximumFpsRangeLowerOrEquals(parameter, 15000, 15000)
            }

            // Chooses the picture size nearest to 1920x1080.
            CameraUtils.selectClosestPictureSizeOf(parameter, 1920, 1080)
            // Continuous video focus is preferred, then continuous picture. If neither is
            // supported, the current focus mode is kept.
            if (parameter.supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                parameter.focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO
            } else if (parameter.supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameter.focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE
            }
        }

        override fun onCameraPreviewFrame(bitmap : Bitmap) {
            this@CameraFragment2.onCameraPreviewFrame(bitmap)
        }

        override fun onCameraAutoFocus(successed : Boolean) {
            Log.d(TAG, LogUtils.getCurrentMethodName() + "(successed: " + successed + ") in internal camera session.")
            if (!successed && context != null) {
                ToastUtils.makeText(context, getString(R.string.err_camera_focus), Toast.LENGTH_LONG)
            }
        }

        /**
         * The EXIF orientation comes from the activity orientation: 1→270, 2→0, 3→180, and 90
         * otherwise. The JPEG is first cropped to the preview's aspect ratio.
         */
        override fun onCameraJpegPicture(orientation : Int, data : ByteArray) {
            savePicture(when (mMainActivity.orientation) {
                1 -> 270
                2 -> 0
                3 -> 180
                else -> 90
            }, ImageUtil.trimJpegPicture(data, requireView().findViewById<CameraBitmapView2>(R.id.camera_preview).width.toDouble() / requireView().findViewById<CameraBitmapView2>(R.id.camera_preview).height.toDouble()))
        }
    }

    /**
     * Any frame proves the preview is alive, so the watchdog is cancelled before the UI update is
     * posted.
     */
    private fun updatePreviewView(bitmap: Bitmap) {
        mOnViewNotUpdated?.let {
            mHandler.removeCallbacks(it)
            mOnViewNotUpdated = null
        }

        activity?.runOnUiThread {
            // remove progress bar when the 1st frame is rendered.
            if (requireView().findViewById<ProgressBar>(R.id.camera_preview_progressBar)?.visibility == View.VISIBLE) {
                requireView().findViewById<ProgressBar>(R.id.camera_preview_progressBar)?.visibility = View.GONE
            }

            requireView().findViewById<CameraBitmapView2>(R.id.camera_preview)?.setBitmap(bitmap)
        }
    }

    /**
     * Runs only while resumed. The target falls back to the current UUID, then to any camera, and
     * is stored as mNextCameraUuid, which also makes onResume and onPause skip their own open and
     * release. openPreview is queued for the camera-closed status, and the preview is then
     * released.
     */
    private fun resetCamera(next: String) {
        Log.d(TAG, "${LogUtils.getCurrentMethodName()}(next: $next)")
        if (!isResumed) {
            Log.d(TAG, "${LogUtils.getCurrentMethodName()} was not done. fragment is not resumed.")
            return
        }
        var nextCameraUuid = next
        if (!isValidUuid(nextCameraUuid)) {
            nextCameraUuid = if (isValidUuid(mCurrentCameraUuid)) {
                mCurrentCameraUuid
            } else {
                getAnyCameraUuid()
            }
        }
        mNextCameraUuid = nextCameraUuid
        mOnCameraReleased = Runnable {
            openPreview()
        }
        releasePreview()
        // With no current camera there is nothing to close. So statuses 3 and 1 are fed in
        // directly, which runs the closed handling and then the queued openPreview for the chosen
        // camera.
        if (mCurrentCameraUuid.isEmpty()) {
            Log.d(TAG, "current camera UUID is invalid.")
            releaseCamera()
            mCameraStatusCallback.onCameraStatus(3)
            mCameraStatusCallback.onCameraStatus(1)
        }
    }

    /**
     * Called from the sub-menu; resets to the next camera found by getNextCameraUuid.
     */
    fun switchCamera() {
        resetCamera(getNextCameraUuid())
    }

    private fun resetCamera() {
        resetCamera("")
    }

    /**
     * While paused, the frozen frame replaces each live frame, both on screen and in what is sent.
     */
    private fun onCameraPreviewFrame(cameraPreviewFrame: Bitmap) {
        val bitmap = mLastPreview ?: cameraPreviewFrame
        postFrame(bitmap)
        updatePreviewView(bitmap)
    }

    /**
     * Sends nothing unless the fragment is resumed and the activity is in REMOTE state. The
     * transfer type selects what is captured; any other type sends nothing.
     */
    private fun postFrame(cameraPreviewFrame: Bitmap) {
        if (!isResumed) {
            return
        }

        if (mMainActivity.state != MainActivity2.Companion.State.REMOTE) {
            return
        }

        when (mMainActivity.transferType) {
            // camera frame with the overlay views drawn on top
            200 -> {
                // Throttle: with two compositions already queued or running, this frame is dropped
                // rather than queued.
                synchronized(mAdjustTaskCountLock) {
                    if (mAdjustTaskCount >= mAdjustTaskMaxCount) {
                        return
                    }
                    mAdjustTaskCount++
                }

                mAdjustThread?.let { thread ->
                    Handler(thread.looper).post {
                        try {
                            // For mOrientation 2 or 3 the frame's sides are swapped, so the output
                            // is sized for the rotated image.
                            val (width, height) = if (mOrientation == 2 || mOrientation == 3) {
                                cameraPreviewFrame.height to cameraPreviewFrame.width
                            } else {
                                cameraPreviewFrame.width to cameraPreviewFrame.height
                            }

                            val movieQuality = PreferenceHelper.getMovieQuality(context)
                            // Fits the frame into the movie-quality size from preferences.
                            val (dstWidth, dstHeight) = ImageUtil.getAppropriateSize(width, height, movieQuality.width, movieQuality.height, false, true)

                            val scaled = Bitmap.createBitmap(dstWidth, dstHeight, Bitmap.Config.ARGB_8888)
                            // Canvas scale from frame to output. For example, 1080 mapped to 720
                            // gives about 0.667.
                            val scaleX = dstWidth.toFloat() / width.toFloat()
                            val scaleY = dstHeight.toFloat() / height.toFloat()

                            val rotate: Float
                            val offsetX: Float
                            val offsetY: Float
                            // For activity orientation 2 or 3 the frame is rotated -90 degrees and
                            // shifted by -height. This maps frame point (px, py) to (py, height -
                            // px) before scaling, so the image lands inside the swapped bitmap.
                            mMainActivity.orientation.let {
                                when (it) {
                                    2, 3 -> {
                                        rotate = -90f
                                        offsetX = -height.toFloat()
                                        offsetY = 0f
                                    }
                                    else -> {
                                        rotate = 0f
                                        offsetX = 0f
                                        offsetY = 0f
                                    }
                                }
                            }

                            Canvas(scaled).apply {
                                this.scale(scaleX, scaleY)
                                this.save()
                                this.rotate(rotate)
                                this.translate(offsetX, offsetY)
                                this.drawBitmap(cameraPreviewFrame, Matrix(), null)

                                // Paint and pointer overlays are drawn in the rotated space, and
                                // only when they are visible and already drawn.
                                requireView().findViewById<CanvasPaintView2>(R.id.camera_client_paintView)?.let {
                                    if (it.visibility == View.VISIBLE && it.isDrawn) {
                                        it.draw(this)
                                    }
                                }
                                requireView().findViewById<CanvasPointerView2>(R.id.camera_client_pointerView)?.let {
                                    if (it.visibility == View.VISIBLE && it.isDrawn) {
                                        it.draw(this)
                                    }
                                }
                                requireView().findViewById<CanvasPaintView2>(R.id.main_operator_paintView)?.let {
                                    if (it.visibility == View.VISIBLE && it.isDrawn) {
                                        it.draw(this)
                                    }
                                }
                                requireView().findViewById<CanvasPointerView2>(R.id.main_operator_pointerView)?.let {
                                    if (it.visibility == View.VISIBLE && it.isDrawn) {
                                        it.draw(this)
                                    }
                                }

                                // The blackboard is drawn after restore, in the scaled but
                                // unrotated space.
                                this.restore()

                                requireView().findViewById<CommentView>(R.id.kokuban_view)?.let {
                                    if (it.visibility == View.VISIBLE) {
                                        it.draw(this)
                                    }
                                }

                                this.save()
                                this.rotate(rotate)
                                this.translate(offsetX, offsetY)
                                requireView().findViewById<ConstraintLayout>(R.id.tags_layout)?.let {
                                    if (it.visibility == View.VISIBLE) {
                                        // Moves the tags bar to the bottom edge of the frame. The
                                        // offset uses width when rotated and height otherwise,
                                        // minus the bar's own height.
                                        this.translate(0f, (if (rotate == -90f) width else height).toFloat() - it.height)
                                        it.draw(this)
                                    }
                                }
                                this.restore()

                                this.save()
                                this.rotate(rotate)
                                this.translate(offsetX, offsetY)
                                requireView().findViewById<ProgressBar>(R.id.file_upload_progress)?.let {
                                    if (it.visibility == View.VISIBLE) {
                                        it.draw(this)
                                    }
                                }
                                this.restore()
                            }

                            // Handed to the activity from the adjust thread.
                            mMainActivity.postFrame(scaled)
                        } finally {
                            synchronized(mAdjustTaskCountLock) {
                                mAdjustTaskCount--
                            }
                        }
                    }
                }
            }
            // whole content view of the activity
            100 -> {
                synchronized(mAdjustTaskCountLock) {
                    if (mAdjustTaskCount >= mAdjustTaskMaxCount) {
                        return
                    }
                    mAdjustTaskCount++
                }

                // Type 100 captures the activity's whole content view instead of the camera frame.
                val view = mMainActivity.decorView.findViewById<View>(android.R.id.content)
                val thread = mAdjustThread ?: return

                Handler(thread.looper).post {
                    // The output sides are swapped for activity orientation 2 or 3.
                    val (width, height) = if (mMainActivity.orientation == 2 || mMainActivity.orientation == 3) {
                        view.height to view.width
                    } else {
                        view.width to view.height
                    }

                    val rotate: Float
                    val offsetX: Float
                    val offsetY: Float
                    mMainActivity.orientation.let {
                        when (it) {
                            2, 3 -> {
                                rotate = -90f
                                // The shift uses view.width, so the view point (vx, vy) maps to
                                // (vy, view.width - vx) before scaling.
                                offsetX = -view.width.toFloat()
                                offsetY = 0f
                            }
                            else -> {
                                rotate = 0f
                                offsetX = 0f
                                offsetY = 0f
                            }
                        }
                    }

                    val movieQuality = PreferenceHelper.getMovieQuality(context)
                    val (dstWidth, dstHeight) = ImageUtil.getAppropriateSize(view.width, view.height, movieQuality.width, movieQuality.height, false, true)

                    val scaleX = dstWidth.toFloat() / view.width.toFloat()
                    val scaleY = dstHeight.toFloat() / view.height.toFloat()

                    // The view itself is drawn on the main thread; only the size calculation runs
                    // on the adjust thread.
                    Handler(Looper.getMainLooper()).post {
                        // The output bitmap size is the rotated size multiplied by the scale.
                        val bitmap = Bitmap.createBitmap((width * scaleX).toInt(), (height * scaleY).toInt(), Bitmap.Config.ARGB_8888)
                        bitmap.applyCanvas {
                            this.scale(scaleX, scaleY)
                            this.rotate(rotate)
                            this.translate(offsetX, offsetY)
                            view.draw(this)
                        }

                        mMainActivity.postFrame(bitmap)

                        // Released only after the bitmap has been posted.
                        synchronized(mAdjustTaskCountLock) {
                            mAdjustTaskCount--
                        }
                    }
                }
            }
        }
    }

    /**
     * This and the following blackboard calls forward to the CommentView and do nothing if it is
     * missing from the layout.
     */
    fun showKokuban() {
        requireView().findViewById<CommentView>(R.id.kokuban_view)?.show()
    }

    fun hideKokuban() {
        requireView().findViewById<CommentView>(R.id.kokuban_view)?.hide()
    }

    fun updateKokuban(jsonStr: String) {
        requireView().findViewById<CommentView>(R.id.kokuban_view)?.updateComment(jsonStr)
    }

    fun changeKokubanBackgroundColor(color: Int) {
        requireView().findViewById<CommentView>(R.id.kokuban_view)?.changeCommentBackgroundColor(color)
    }

    fun changeKokubanBackgroundOpacity(opacity: Int) {
        requireView().findViewById<CommentView>(R.id.kokuban_view)?.changeCommentBackgroundOpacity(opacity)
    }

    fun switchKokubanPosition() {
        requireView().findViewById<CommentView>(R.id.kokuban_view)?.switchPosition()
    }

    fun switchKokubanPosition(position: Int) {
        requireView().findViewById<CommentView>(R.id.kokuban_view)?.switchPosition(position)
    }

    /**
     * Editing is handled by the host through ICallback.
     */
    fun showKokubanEdit() {
        mCallback?.onEditKokubanClicked()
    }

    /**
     * Window size and titles are refreshed in every state. The saved show flag, the position
     * (default "0") and the contents are reapplied only in NORMAL state.
     */
    fun updateKokuban() {
        requireView().findViewById<CommentView>(R.id.kokuban_view)?.updateWindowSize()
        requireView().findViewById<CommentView>(R.id.kokuban_view)?.let { commentView ->

            val koujimei = PreferenceHelper.getString(
                this.getString(R.string.setting_key_blackboard_title),
                this.getString(R.string.edit_kokuban_koujimei_title_default)
            )
            val koshu = PreferenceHelper.getString(
                this.getString(R.string.setting_key_blackboard_subtitle),
                this.getString(R.string.edit_kokuban_koushu_title_default)
            )

            commentView.updateTitles(koujimei, koshu)
        }

        if (mMainActivity.state == MainActivity2.Companion.State.NORMAL) {
            requireView().findViewById<CommentView>(R.id.kokuban_view)?.resetBackground()

            when (PreferenceHelper.getBoolean(
                this.getString(R.string.submenu_key_blackboard_show), false
            )) {
                true -> requireView().findViewById<CommentView>(R.id.kokuban_view)?.show()
                false -> requireView().findViewById<CommentView>(R.id.kokuban_view)?.hide()
            }
            // The position preference is stored as a string and parsed to an int here.
            requireView().findViewById<CommentView>(R.id.kokuban_view)?.switchPosition(
                PreferenceHelper.getString(
                    this.getString(R.string.submenu_key_blackboard_position),
                    "0"
                ).toInt()
            )
            requireView().findViewById<CommentView>(R.id.kokuban_view)?.updateComment(
                kokubanTitle = PreferenceHelper.getKokubanTitle(),
                kokubanSuffix = PreferenceHelper.getKokubanSuffix(),
                isShowKdateEnabled = PreferenceHelper.getKokubanSuffixEnabled(),
                kokubanSubTitle = PreferenceHelper.getKokubanSubTitle(),
                kokubanNote = PreferenceHelper.getKokubanNote()
            )
        }
    }

    /**
     * Shows the given blackboard contents, while the date-suffix switch still comes from
     * preferences.
     */
    fun updateKokuban(kokuban: Kokuban) {
        requireView().findViewById<CommentView>(R.id.kokuban_view)?.updateComment(
            kokubanTitle = kokuban.title,
            kokubanSuffix = kokuban.suffix,
            isShowKdateEnabled = PreferenceHelper.getKokubanSuffixEnabled(),
            kokubanSubTitle = kokuban.subTitle,
            kokubanNote = kokuban.note
        )
    }

    /**
     * Returns quietly until TagManager is initialized, or while detached. The text is built on the
     * calling thread; the views are updated on the main thread.
     */
    fun updateTags() {
        val tm: TagManager = TagManager.instance

        if (tm.isNotInitialized()) {
            return
        }
        if (context == null) {
            return
        }

        val freeTags: String = tm.getSavedFreeTag(requireContext())
        val displayTags: String
        var isShorten = false

        view?.findViewById<TextView>(R.id.tags_free_textView)?.let { freeTagTextView ->
            if (freeTagTextView.maxLines == 1) {
                isShorten = true
            }
        }
        if (!isShorten) {
            displayTags = tm.getSavedTagsForDisplayString(requireContext())
        } else {
            // only the deepest and the top level tag names are shown when shortened
            val maxLevel: Int = tm.getSavedTagMaxDepth(requireContext())
            // For example, a maximum depth of 3 shows name(3) + "..." + name(1), while depth 1
            // shows only name(1).
            displayTags = if (maxLevel > 1) {
                tm.getSavedTagNameOf(requireContext(), maxLevel) + "..." + tm.getSavedTagNameOf(requireContext(), 1)
            } else {
                tm.getSavedTagNameOf(requireContext(), maxLevel)
            }
        }

        Handler(Looper.getMainLooper()).post {
            requireView().findViewById<TextView>(R.id.tags_free_textView)?.apply {
                text = freeTags
                visibility = if (text.isNotEmpty()) {
                    View.VISIBLE
                } else {
                    View.GONE
                }
            }

            requireView().findViewById<TextView>(R.id.tags_hierarchy_textView)?.apply {
                text = displayTags
                visibility = if (text.isNotEmpty()) {
                    View.VISIBLE
                } else {
                    View.GONE
                }
            }

            requireView().findViewById<ConstraintLayout>(R.id.tags_layout)?.apply {
                val isFreeTagShow =
                    requireView().findViewById<TextView>(R.id.tags_free_textView).visibility == View.VISIBLE
                val isHierarchyTagShow =
                    requireView().findViewById<TextView>(R.id.tags_hierarchy_textView).visibility == View.VISIBLE

                // The bar is shown when either tag line has text.
                if (isFreeTagShow || isHierarchyTagShow) {
                    visibility = View.VISIBLE
                } else {
                    visibility = View.GONE
                }
            }

            requireView().findViewById<View>(R.id.tags_divider)?.apply {
                val show = requireView().findViewById<ConstraintLayout>(R.id.tags_layout).visibility == View.VISIBLE
                // The divider becomes INVISIBLE, not GONE, so it keeps its space in the layout.
                visibility = if (show) {
                    View.VISIBLE
                } else {
                    View.INVISIBLE
                }
            }
        }
    }

    /**
     * Ignored until a preview has started. There are three paths. During video recording, the
     * on-screen bitmap is saved. While paused, the frozen frame is saved with a shutter sound.
     * Otherwise the camera captures, and the result arrives at onCameraJpegPicture.
     */
    fun takePicture() {
        Log.d(TAG, LogUtils.getCurrentMethodName())

        if (!mPreviewStarted) {
            Log.w(TAG, "preview has not started.")
            return
        }

        val pictureHandler = Runnable {
            if (mApp.isRecordingVideo()) {
                var output: ByteArrayOutputStream
                var inputByteArray: ByteArray
                // EXIF orientation is 0 when mOrientation is LANDSCAPE (2) or SQUARE (3), and 90
                // otherwise.
                var rotation = (if (mOrientation == Configuration.ORIENTATION_LANDSCAPE
                    ||  mOrientation == Configuration.ORIENTATION_SQUARE) {
                    0
                } else {
                    90
                })

                output = ByteArrayOutputStream()
                requireView().findViewById<CameraBitmapView2>(R.id.camera_preview).bitmap.compress(
                    Bitmap.CompressFormat.JPEG,
                    100,
                    output
                )
                inputByteArray = output.toByteArray()

                // Pixels are turned by 270 for landscape-like orientations unless mCurrentCamera
                // is 3, then turned back by -rotation. For example, mOrientation 0 gives turns of
                // 0 and then -90, saved with orientation 90.
                inputByteArray = ImageUtil.rotateJpegPicture(
                    inputByteArray,
                    (if (mCurrentCamera != 3) {
                        if (mOrientation == Configuration.ORIENTATION_LANDSCAPE
                        || mOrientation == Configuration.ORIENTATION_SQUARE) 270 else 0
                    } else {
                        0
                    })
                )
                inputByteArray =
                    ImageUtil.rotateJpegPicture(inputByteArray, -rotation)
                savePicture(rotation, inputByteArray)

            } else {
                val preview: Bitmap? = mLastPreview

                if (preview != null) {
                    // take still capture

                    val sound = mActionSound ?: MediaActionSound().also { mActionSound = it }
                    // The shutter sound plays before encoding.
                    sound.play(MediaActionSound.SHUTTER_CLICK)

                    var rotation = (if (mMainActivity.orientation == Configuration.ORIENTATION_LANDSCAPE
                        || mMainActivity.orientation == Configuration.ORIENTATION_SQUARE
                    ) {
                        0
                    } else {
                        90
                    })

                    val output = ByteArrayOutputStream()
                    preview.compress(
                        Bitmap.CompressFormat.JPEG,
                        100,
                        output
                    )
                    var inputByteArray = output.toByteArray()
                    // Both branches come to -90 in effect: portrait gives -90, and landscape gives
                    // -0 - 90. For example, activity orientation 2 yields orientation 0 with a -90
                    // pixel turn.
                    inputByteArray =
                        inputByteArray.let {
                            ImageUtil.rotateJpegPicture(
                                it,
                                if (mMainActivity.orientation != Configuration.ORIENTATION_LANDSCAPE
                                    && mMainActivity.orientation != Configuration.ORIENTATION_SQUARE
                                ) {
                                    -rotation
                                } else {
                                    -rotation - 90
                                }
                            )
                        }
                    savePicture(rotation, inputByteArray)

                } else {
                    // Live capture: the JPEG comes back through the session callback's
                    // onCameraJpegPicture, which calls savePicture.
                    mCameraManager.takePicture(mCurrentCameraUuid, false)
                }
            }
        }

        pictureHandler.run()
    }

    /**
     * The preview is resumed in every case through finally. A recycled preview bitmap aborts the
     * save, and invokeOnTakePicture(false) then reports nothing.
     */
    private fun savePicture(orientation: Int, data: ByteArray) {
        Log.d(TAG, LogUtils.getCurrentMethodName())

        try {
            val previewBitmap: Bitmap =
                requireView().findViewById<CameraBitmapView2>(R.id.camera_preview).bitmap

            // the preview bitmap may already have been recycled
            if (previewBitmap.isRecycled) {
                Log.e(TAG, "no preview bitmap.")
                invokeOnTakePicture(false, null)
                return
            }
        } finally {
            mCameraManager.resumePreview(mCurrentCameraUuid)
        }

        // Writes to a new cache file. The data is first re-encoded by resizeJpegPictureIfNeeded
        // and saved with the given orientation and the last known location.
        val savePath: File =
            CacheFileUtils
                .makeCacheFile(context, 0)

        val saveSuccess: Boolean = CameraUtils.saveJpegPicture(
            savePath,
            orientation,
            resizeJpegPictureIfNeeded(data),
            true,
            mApp.lastLocation
        )

        if (!saveSuccess) {
            Toast.makeText(context, getString(R.string.message_error_save_picture), Toast.LENGTH_SHORT).show()
            Log.e(TAG, "CameraUtils.saveJpegPicture() failed.")
        }

        // On success the file is post-processed first and then reported through
        // ICallback.onTakePicture.
        invokeOnTakePicture(saveSuccess, savePath)
    }

    /**
     * Reports only a successful save; a failure calls no callback.
     */
    private fun invokeOnTakePicture(
        succeed: Boolean,
        savePath: File?
    ) {
        if (succeed && null != savePath) {
            procInvokeOnTakePicture(savePath)
            mCallback?.onTakePicture(savePath)
        }
    }

    /**
     * Post-processes the saved file in place. It decodes a mutable bitmap, stamps the blackboard
     * and both drawing layers using the EXIF orientation, shrinks for Low quality, re-encodes,
     * restores the EXIF read before the rewrite, and embeds a hash. The EXIF is read first because
     * Bitmap.compress writes no EXIF.
     */
    private fun procInvokeOnTakePicture(savePath: File) {
        var picture = BitmapFactory.decodeFile(
            savePath.absolutePath,
            BitmapFactory.Options().apply {
                inMutable = true
            })
        var exif: ExifInterface? = null

        try {
            exif = ExifInterface(savePath.absolutePath)
            val orientation = exif.getAttributeInt(
                ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL
            )

            if (requireView().findViewById<CommentView>(R.id.kokuban_view) != null) {
                // drawKokuban may return a different bitmap, so its result replaces picture.
                picture = drawKokuban(
                    picture,
                    orientation,
                    requireView().findViewById<CommentView>(R.id.kokuban_view).visibility == View.VISIBLE
                )
            }

            drawClientDrawing(picture, orientation)
            drawOperatorDrawing(picture, orientation)
        } catch (exception: IOException) {
            exception.printStackTrace()
        }

        val context = context
        // Low quality shrinks to 1280x720 here, as well as before the first save.
        val quality = PreferenceHelper.getStillImageQuality(context).quality
        if (quality == StillQuality.Low.quality) {
            picture = ImageUtil.resizeImage(picture, 1280, 720, true)
        }

        try {
            try {
                val fos = FileOutputStream(savePath.absolutePath)
                picture.compress(
                    Bitmap.CompressFormat.JPEG,
                    quality,
                    fos
                )
                fos.flush()
                fos.close()
            } catch (exception: IOException) {
                exception.printStackTrace()
            }
        } finally {
            // EXIF is written back even if the re-encode failed.
            ExifUtils.saveExif(File(savePath.absolutePath), exif)
        }

        // A failed hash write is only logged; the picture is still reported.
        if (!FileUtils.writeHashIntoJpegPicture(context, savePath)) {
            Log.w(TAG, "failed to write hash into the picture.")
        }
    }

    /**
     * Returns the input unchanged when the blackboard is hidden. Otherwise the CommentView renders
     * it onto the still image.
     */
    private fun drawKokuban(
        stillImage: Bitmap,
        orientation: Int,
        isShowKokuban: Boolean
    ): Bitmap? {
        if (!isShowKokuban) {
            return stillImage
        }

        return requireView().findViewById<CommentView>(R.id.kokuban_view)
            ?.renderToBitmap(stillImage, orientation)
    }

    /**
     * Always decodes and re-encodes at the stored quality; Low quality also shrinks to 1280x720
     * first.
     */
    private fun resizeJpegPictureIfNeeded(bytes: ByteArray): ByteArray {
        val context = context
        val imageQuality = PreferenceHelper.getStillImageQuality(context).quality

        val bos = ByteArrayOutputStream()
        if (imageQuality == StillQuality.Low.quality) {
            val srcBitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            val dstBitmap = ImageUtil.resizeImage(srcBitmap, 1280, 720, true)
            dstBitmap.compress(Bitmap.CompressFormat.JPEG, imageQuality, bos)
        } else {
            val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            bitmap.compress(Bitmap.CompressFormat.JPEG, imageQuality, bos)
        }
        return bos.toByteArray()
    }


    fun setCallback(callback: ICallback) {
        mCallback = callback
    }

    private fun onTakePictureButton() {
        takePicture()
    }

    /**
     * Toggles video recording and refuses to start while audio is recording. Location and GPS
     * status are stored in the application before starting. The listener's onSaved also calls this
     * to start a follow-up recording.
     */
    fun onRecordVideoButton() {
        Log.d(TAG, LogUtils.getCurrentMethodName())
        if (mApp.isRecordingVideo) {
            stopVideoRecording()
        } else {
            if (mApp.isRecordingAudio) {
                ToastUtils.makeText(context, getString(R.string.message_failed_for_recording_in_progress), Toast.LENGTH_LONG)
                return
            }
            mApp.setRecordLocation(mApp.lastLocation)
            mApp.setRecordGpsStatus(mApp.gpsStatus)
            startVideoRecording()
        }
    }

    /**
     * Same toggle for audio, which refuses to start while video is recording. Recording is run by
     * the application with mAudioRecorderListener.
     */
    fun onRecordAudioButton() {
        if (mApp.isRecordingAudio) {
            mApp.stopAudioRecording()
        } else {
            if (mApp.isRecordingVideo) {
                ToastUtils.makeText(context, getString(R.string.message_failed_for_recording_in_progress), Toast.LENGTH_LONG)
                return
            }
            mApp.setRecordLocation(mApp.lastLocation)
            mApp.setRecordGpsStatus(mApp.gpsStatus)
            mApp.startAudioRecording(mAudioRecorderListener)
        }
    }

    /**
     * Recording runs through the current camera session, and start/stop events come back to
     * mVideoRecorderListener.
     */
    private fun startVideoRecording() {
        Log.d(TAG, LogUtils.getCurrentMethodName())
        mCameraManager.startRecording(mCurrentCameraUuid, false, mVideoRecorderListener)
    }

    private fun stopVideoRecording() {
        Log.d(TAG, LogUtils.getCurrentMethodName())
        mCameraManager.stopRecording(mCurrentCameraUuid)
    }

    /**
     * Requires the fragment to be resumed. Pausing copies the bitmap on screen into mLastPreview;
     * resuming drops it.
     */
    fun pausePreview(on: Boolean) {
        Log.d(TAG, LogUtils.getCurrentMethodName())
        if (!isResumed) {
            Log.w(TAG, "pause preview was not done. fragment was not resumed.")
            return
        }

        // If the button state differs, setting isChecked fires its listener, which calls back into
        // this method and takes the else branch.
        if (requireView().findViewById<MaterialButton>(R.id.client_pause_button).isChecked != on) {
            requireView().findViewById<MaterialButton>(R.id.client_pause_button).isChecked = on
        } else {
            Handler(Looper.getMainLooper()).post {
                // The copy is made on the main thread from the preview view's current bitmap.
                mLastPreview = when (on) {
                    true -> {
                        requireView().findViewById<CameraBitmapView2>(R.id.camera_preview)?.bitmap
                                ?.copy(requireView().findViewById<CameraBitmapView2>(R.id.camera_preview)?.bitmap?.config, false)
                    }
                    false -> null
                }
            }
        }
        // Reported to the host on every call that passes the resumed check.
        mCallback?.onPausePreview(on)
    }

    /**
     * Requires the fragment to be resumed and a camera that is open and not being released. The
     * choice is then persisted, applied to the camera and reported.
     */
    fun setTorchOn(isOn: Boolean) {
        Log.d(TAG, LogUtils.getCurrentMethodName() + "(isOn: " + isOn + ")")
        if (!isResumed) {
            Log.w(TAG, "switch torch on/off was not done. fragment was not resumed.")
            return
        }
        if (!mApp.cameraOpened || mCameraReleasing) {
            Log.w(TAG, LogUtils.getCurrentMethodName() + " was not done. Camera is not yet open.")
            return
        }

        PreferenceHelper.putBoolean(getString(R.string.submenu_key_camera_torch), isOn)
        mCameraManager.setTorch(mCurrentCameraUuid, isOn)
        mCallback?.onSetTorchOn(isOn)
    }

    /**
     * Returns the first mode, in declaration order, whose button is checked.
     */
    private fun getCurrentToolMode(): ToolMode {
        for (toolMode in ToolMode.values()) {
            val b = view?.findViewById<MaterialButton>(toolMode.buttonResId)?.isChecked?:false
            if (b) {
                return toolMode
            }
        }
        return ToolMode.NONE
    }

    /**
     * Checks only the new mode's button and unchecks the others, whose listeners then clear the
     * paint or hide the pointer.
     */
    private fun switchToolMode(newToolMode: ToolMode) {
        for (toolMode in ToolMode.values()) {
            view?.findViewById<MaterialButton>(toolMode.buttonResId)?.isChecked = (toolMode == newToolMode)
        }
    }

    /**
     * Down, move and up map to press, move and release on the paint view; other actions are
     * ignored.
     */
    private fun paint(event: MotionEvent) {
        val x = event.x.toInt()
        val y = event.y.toInt()
        val paintView = requireView().findViewById<CanvasPaintView2>(R.id.camera_client_paintView)
        if (null == paintView) {
            Log.w(TAG, "client paint view is null.")
            return
        }

        when (event.action) {
            MotionEvent.ACTION_DOWN -> paintView.press(x, y)
            MotionEvent.ACTION_MOVE -> paintView.move(x, y)
            MotionEvent.ACTION_UP -> paintView.release(x, y)
        }
    }

    /**
     * Every event, including move and up, moves the pointer to the touch point.
     */
    private fun point(event: MotionEvent) {
        val x = event.x.toInt()
        val y = event.y.toInt()
        val pointerView = requireView().findViewById<CanvasPointerView2>(R.id.camera_client_pointerView)
        if (pointerView != null) {
            pointerView.show(x, y)
        } else {
            Log.w(TAG, "client pointer view is null.")
        }
    }

    /**
     * Draw client's drawing onto the bitmap.
     *
     * @param bitmap The bitmap to draw drawing.
     * @param rotation The rotation used to orient the drawing.
     */
    private fun drawClientDrawing(bitmap: Bitmap, rotation: Int) {
        // Both layers are rendered from the views, resized to the picture, and drawn after the
        // canvas turns by getDrawingParameters.
        val paintBitmap = requireView().findViewById<CanvasPaintView2>(R.id.camera_client_paintView).drawToBitmap(Bitmap.Config.ARGB_8888)
        val pointerBitmap = requireView().findViewById<CanvasPointerView2>(R.id.camera_client_pointerView).drawToBitmap(Bitmap.Config.ARGB_8888)

        val resizedPaintBitmap =  ImageUtil.resizeImage(paintBitmap, bitmap.width, bitmap.height, true, false)
        val resizedPointerBitmap =  ImageUtil.resizeImage(pointerBitmap, bitmap.width, bitmap.height, true, false)

        val (d, dx, dy) = getDrawingParameters(resizedPaintBitmap.width, resizedPaintBitmap.height, rotation)

        val canvas = Canvas(bitmap)
        canvas.rotate(d, 0.0f, 0.0f)
        canvas.drawBitmap(resizedPaintBitmap, dx, dy, null)
        canvas.drawBitmap(resizedPointerBitmap, dx, dy, null)
    }

    /**
     * Draw operator's drawing onto the bitmap.
     *
     * @param bitmap The bitmap to draw drawing.
     * @param rotation The rotation used to orient the drawing.
     */
    private fun drawOperatorDrawing(bitmap: Bitmap, rotation: Int) {
        // Same procedure as drawClientDrawing, using the operator's paint and pointer views.
        val paintBitmap = requireView().findViewById<CanvasPaintView2>(R.id.main_operator_paintView).drawToBitmap(Bitmap.Config.ARGB_8888)
        val pointerBitmap = requireView().findViewById<CanvasPointerView2>(R.id.main_operator_pointerView).drawToBitmap(Bitmap.Config.ARGB_8888)

        val resizedPaintBitmap =  ImageUtil.resizeImage(paintBitmap, bitmap.width, bitmap.height, true, false)
        val resizedPointerBitmap =  ImageUtil.resizeImage(pointerBitmap, bitmap.width, bitmap.height, true, false)

        val (d, dx, dy) = getDrawingParameters(resizedPaintBitmap.width, resizedPaintBitmap.height, rotation)

        val canvas = Canvas(bitmap)
        canvas.rotate(d, 0.0f, 0.0f)
        canvas.drawBitmap(resizedPaintBitmap, dx, dy, null)
        canvas.drawBitmap(resizedPointerBitmap, dx, dy, null)
    }

    /**
     * The turn is minus the EXIF degrees, less a further 90 for mOrientation 2 or 3. Offsets move
     * the drawing back into the bitmap after a turn about the origin: -90 or -180 shift x by
     * -width, and -180 or -270 shift y by -height. For example, 90 degrees in orientation 2 gives
     * d = -180, dx = -width, dy = -height. Other angles get no shift.
     */
    private fun getDrawingParameters(width: Int, height: Int, rotation: Int) : Triple<Float, Float, Float> {
        // Orientations 2 and 3 need an extra quarter turn
        val d = when (mOrientation) {
            2, 3 -> -ImageUtil.getDegrees(rotation) - 90
            else -> -ImageUtil.getDegrees(rotation)
        }

        val dx = when (d) {
            -90.0f, -180.0f -> - width
            else -> 0
        }

        val dy = when (d) {
            -180.0f, -270.0f -> - height
            else -> 0
        }

        return Triple(d, dx.toFloat(), dy.toFloat())
    }

    /**
     * Decides what a finished file leads to: a new recording after a size or duration limit, or
     * the not-continued dialog after a recorder error.
     */
    private inner class VideoRecorderListener : VideoRecorder.IRecorderEventListener {

        /** video recording will continue.  */
        private var mContinueRecording = false

        private var mRecordingError = false

        override fun onInfoCallback(mediaRecorder : MediaRecorder?, what : Int, extra : Int) {
            Log.d(TAG, LogUtils.getCurrentMethodName())
            if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED || what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED) {
                mContinueRecording = true
            }
        }

        override fun onErrorCallback(mediaRecorder : MediaRecorder?, what : Int, extra : Int) {
            Log.d(TAG, LogUtils.getCurrentMethodName())
            // An error also cancels any pending follow-up recording.
            if (what == MediaRecorder.MEDIA_RECORDER_ERROR_UNKNOWN || what == MediaRecorder.MEDIA_ERROR_SERVER_DIED) {
                mRecordingError = true
                mContinueRecording = false
            }
        }

        /**
         * Flags are reset for the new recording; the button, timer and sub-menu updates are posted
         * to the main thread.
         */
        override fun onStartRecord() {
            Log.d(TAG, LogUtils.getCurrentMethodName())
            mContinueRecording = false
            mRecordingError = false
            if (mCallback != null) { mCallback!!.onVideoRecordingStart() }
            val handler = Handler(Looper.getMainLooper())
            handler.post {
                val actionButton = requireView().findViewById<AppCompatImageButton>(R.id.camera_action_imageButton)
                actionButton?.let {
                    it.isSelected = true
                    it.isEnabled = true
                }
                val recordTimer = requireView().findViewById<RecordTimerView>(R.id.record_timer)
                recordTimer?.startTimer(2)
                val submenuButton = requireView().findViewById<AppCompatImageButton>(R.id.submenu_imageButton)
                // The sub-menu stays disabled while recording and is re-enabled in onStopRecord.
                submenuButton?.isEnabled = false
            }
        }

        override fun onStopRecord() {
            Log.d(TAG, LogUtils.getCurrentMethodName())
            val handler = Handler(Looper.getMainLooper())
            handler.post {
                val submenuButton = requireView().findViewById<AppCompatImageButton>(R.id.submenu_imageButton)
                submenuButton?.let { it.isEnabled = true }
                val recordTimer = requireView().findViewById<RecordTimerView>(R.id.record_timer)
                recordTimer?.stopTimer()
                val actionButton = requireView().findViewById<AppCompatImageButton>(R.id.camera_action_imageButton)
                actionButton?.let {
                    it.isSelected = false
                    it.isEnabled = true
                }
                mMainActivity.resetViews()
            }
            if (mCallback != null) { mCallback!!.onVideoRecordingStop() }
        }

        /**
         * Runs after each saved file. Uploads are notified first; then a reached limit starts a
         * new recording through onRecordVideoButton, or an error shows the dialog once.
         */
        override fun onSaved(savedFile : File) {
            Log.d(TAG, LogUtils.getCurrentMethodName())
            mApp.getCacheUploadServiceClient().notifyVideoUpdating()
            if (mContinueRecording) {
                mContinueRecording = false
                ToastUtils.makeText(context, getString(R.string.message_continue_recording), Toast.LENGTH_LONG)
                onRecordVideoButton()
            } else if (mRecordingError) {
                showForNotContinueRecording()
                mRecordingError = false
            }
        }

        /**
         * Type 1 cancels a pending follow-up recording; type 0 logs the storage size and shows the
         * full-storage message.
         */
        override fun onNotifyEvent(type : Int) {
            when (type) {
                1 -> mContinueRecording = false
                0 -> {
                    Log.d(TAG, "storage size:" + CacheFileUtils.deviceStorage(context))
                    ToastUtils.makeText(context, getString(R.string.message_continue_full_storage_device), Toast.LENGTH_SHORT)
                }
            }
        }

        override fun onFailedToStart() {
            Toast.makeText(context, getString(R.string.message_cache_size_full_storage_device), Toast.LENGTH_SHORT).show()
        }

        override fun onReceivedBuffer(buffer : ByteArray?, bufferSize : Int, sampleRate : Int) {}
    }

    private inner class AudioRecorderListener : AudioRecorder.IRecorderEventListener {

        /** audio recording will continue.  */
        private var mContinueRecording = false

        private var mRecordingError = false

        override fun onReceivedBuffer(buffer : ByteArray?, bufferSize : Int, sampleRate : Int) {}
        /**
         * Flags are reset for the new recording; the button and timer updates are posted to the
         * main thread.
         */
        override fun onRecordStart() {
            Log.d(TAG, LogUtils.getCurrentMethodName())
            mContinueRecording = false
            mRecordingError = false
            mCallback?.onAudioRecordingStart()
            val handler = Handler(Looper.getMainLooper())
            handler.post {
                val actionButton = requireView().findViewById<AppCompatImageButton>(R.id.camera_action_imageButton)
                actionButton?.let {
                    it.isSelected = true
                    it.isEnabled = true
                }
                val recordTimer = requireView().findViewById<RecordTimerView>(R.id.record_timer)
                recordTimer?.startTimer(1)
            }
        }

        override fun onRecordStop() {
            Log.d(TAG, LogUtils.getCurrentMethodName())
            val handler = Handler(Looper.getMainLooper())
            handler.post {
                val recordTimer = requireView().findViewById<RecordTimerView>(R.id.record_timer)
                recordTimer?.stopTimer()
                val actionButton = requireView().findViewById<AppCompatImageButton>(R.id.camera_action_imageButton)
                actionButton?.let {
                    it.isSelected = false
                    it.isEnabled = true
                }
            }
            mCallback?.onAudioRecordingStop()
        }

        /**
         * Same follow-up rule as for video: a reached limit restarts through onRecordAudioButton,
         * and an error shows the dialog once.
         */
        override fun onSaved(savedFile : File) {
            Log.d(TAG, LogUtils.getCurrentMethodName())
            mApp.getCacheUploadServiceClient().notifyAudioUpdating()
            if (mContinueRecording) {
                mContinueRecording = false
                ToastUtils.makeText(context, getString(R.string.message_continue_recording), Toast.LENGTH_LONG)
                onRecordAudioButton()
            } else if (mRecordingError) {
                showForNotContinueRecording()
                mRecordingError = false
            }
        }

        /**
         * Time or size limits request a restart. The storage limit blocks it and marks an error,
         * so onSaved shows the dialog.
         */
        override fun onNotifyEvent(type : AudioRecorder.EventType?) {
            Log.d(TAG, LogUtils.getCurrentMethodName())
            when (type) {
                AudioRecorder.EventType.TIMER_LIMIT, AudioRecorder.EventType.SIZE_LIMIT -> mContinueRecording = true
                AudioRecorder.EventType.STORAGE_LIMIT -> {
                    mContinueRecording = false
                    mRecordingError = true
                }
                else -> {}
            }
        }

        override fun onFailedToStart() {
            Toast.makeText(context, getString(R.string.message_cache_size_full_storage_device), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * A notice that recording did not continue; it cannot be dismissed by cancelling.
     */
    private fun showForNotContinueRecording() {
        AlertDialogFragmentV7.Builder(context).apply{
            setCancelable(false)
            setTitle(getString(R.string.cache_size_limit_over_title))
            setMessage(getString(R.string.message_not_continue_recording))
            setPositiveButtonTitle(R.string.ok)
            showInFragment(targetFragment, childFragmentManager, "DLG_TAG_NOT_CONTINUE_RECORDING")
        }
    }

    /**
     * Steps to the next larger SCALES value, for example 1.0 to 1.5, which sends setZoom 150. Does
     * nothing at 3.0.
     */
    fun zoomInPreview() {
        if (3.0f <= mPreviewScale) return
        for (scale in SCALES) {
            if (mPreviewScale < scale) {
                mPreviewScale = scale
                break
            }
        }
        val percent = (100.0f * mPreviewScale).roundToInt()
        mCameraManager.setZoom(mCurrentCameraUuid, percent)
    }

    /**
     * Steps to the next smaller SCALES value, for example 2.0 to 1.5 (150). Does nothing at 1.0.
     */
    fun zoomOutPreview() {
        if (mPreviewScale <= 1.0f) return
        for (scale in SCALES.reversed()) {
            if (mPreviewScale > scale) {
                mPreviewScale = scale
                break
            }
        }
        val percent = (100.0f * mPreviewScale).roundToInt()
        mCameraManager.setZoom(mCurrentCameraUuid, percent)
    }

    fun zoomResetPreview() {
        mPreviewScale = 1.00f
        val percent = (100.0f * mPreviewScale).roundToInt()
        mCameraManager.setZoom(mCurrentCameraUuid, percent)
    }

    /**
     * Ignores a chat with no text and no complete file list. The chat is added to the history
     * (when one exists) and scrolled to. A popup is shown only while the activity's chat switch is
     * unchecked.
     */
    fun showChat(sender: Participant?, message: String, fileNames: List<String>, fileTypes: List<Remote.FileType>) {
        if (message.isEmpty() && (fileNames.isEmpty() || fileTypes.isEmpty())) {
            Log.d(TAG, "received chat is empty.")
            return
        }

        mChatHistoryAdapter?.add(ChatHistoryAdapter.Chat(
            mMainActivity.getParticipantInfo(sender),
            message,
            ArrayList(fileNames),
            ArrayList(fileTypes)
        ))

        requireView().findViewById<RecyclerView>(R.id.camera_chat_history)?.let { rv ->
            rv.layoutManager?.let {
                Handler(Looper.getMainLooper()).post {
                    // Posted so it runs after the insert notification, which the adapter also
                    // posts.
                    it.scrollToPosition(it.itemCount - 1)
                }
            }
        }

        if (mMainActivity.findViewById<MaterialButton>(R.id.switch_chat_button).isChecked) {
            return
        }

        val chatView = layoutInflater.inflate(R.layout.view_chat,
            requireView().findViewById<ConstraintLayout>(R.id.chat_root), false)
        val senderView = chatView.findViewById<ImageView>(R.id.chat_participant_color_dot)
        val senderNameView = chatView.findViewById<TextView>(R.id.chat_sender_name)
        val messageTextRight = chatView.findViewById<TextView>(R.id.chat_message_text_right)
        val messageTextBottom = chatView.findViewById<TextView>(R.id.chat_message_text_bottom)
        val attachedFilesView = chatView.findViewById<RecyclerView>(R.id.chat_attached_files_recyclerView)

        val info = mMainActivity.getParticipantInfo(sender)
        // An unknown sender gets a red dot and the fallback name.
        senderView.setColorFilter(info?.color ?: Color.RED)
        senderNameView.text = mMainActivity.getParticipantInfo(sender)?.name ?: "不明なユーザー"
        messageTextRight.visibility = View.VISIBLE
        messageTextRight.text = message
        messageTextBottom.visibility = View.GONE
        messageTextBottom.text = message

        attachedFilesView.adapter = AttachedFilesAdapter(fileNames, fileTypes).apply {
            onItemClickListener = mOnAttachedFileClickListener
        }
        // The attached file list lives inside the popup and is not scrolled on its own
        attachedFilesView.layoutManager = object : LinearLayoutManager(activity) {
            override fun canScrollVertically(): Boolean = false
        }

        // After layout, a one-line message stays on the right; longer messages move below.
        chatView.post {
            messageTextRight.visibility = if (messageTextRight.lineCount == 1) View.VISIBLE else View.GONE
            messageTextBottom.visibility = if (messageTextRight.visibility == View.VISIBLE) View.GONE else View.VISIBLE
        }

        // Only one popup is shown at a time.
        mChatPopupSnackbar?.let {
            if (it.isShown) {
                it.dismiss()
            }
        }
        // A Snackbar with empty text and a 3000 ms duration serves as the container. Its
        // background is removed, it is anchored to the top, and the chat view is added into its
        // layout.
        mChatPopupSnackbar = Snackbar
            .make(requireView().findViewById(R.id.camera_chat_popup), "",  3000)
            .apply {
                (view as Snackbar.SnackbarLayout).apply {
                    background = null
                    (layoutParams as CoordinatorLayout.LayoutParams).apply {
                        gravity = Gravity.TOP
                        layoutParams = this
                    }
                    addView(chatView)
                }
            }
            .run {
                show()
                this
            }
    }

    /**
     * Replaces whatever is in the activity's display container.
     */
    fun showFilePreview(fileName: String, fileType: Remote.FileType) {
        mMainActivity.supportFragmentManager.beginTransaction()
            .replace(R.id.display_fragment_container, FilePreviewFragment(fileName, fileType))
            .commit()
    }

    /**
     * Bottom sheet hosting SubMenuFragment. It is shown through CameraFragment2's child manager,
     * so its parentFragment is the camera fragment, which is passed down to the preferences.
     */
    class SubMenuBottomSheetDialogFragment(): BottomSheetDialogFragment() {

        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
            return inflater.inflate(R.layout.fragment_sub_menu_bottom_sheet_dialog, container, false).also {
                // For activity orientation 2 or 3, the content is turned 90 degrees, its sides are
                // swapped, and it is shifted to stay centered. For example, 1080x600 gets
                // translationX 240 and translationY -240.
                it.post {
                    if (activity is MainActivity2) {
                        (activity as MainActivity2).run {
                            if (orientation == 2 || orientation == 3) {
                                it.rotation = 90F
                                (it.width to it.height).let { size ->
                                    val w = size.first
                                    val h = size.second
                                    it.translationX = (w - h) / 2F
                                    it.translationY = (h - w) / 2F
                                    it.layoutParams.also {
                                        it.width = h
                                        it.height = w
                                    }.run {
                                        it.layoutParams = this
                                        it.requestLayout()
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            super.onViewCreated(view, savedInstanceState)
            childFragmentManager
                .beginTransaction()
                .replace(R.id.sub_menu_fragmentContainer, SubMenuFragment(parentFragment))
                .commit()
        }

        override fun getTheme(): Int {
            return R.style.AppTheme2_BottomSheetDialogTheme
        }

        /**
         * Preference screen whose clicks call back into the CameraFragment2 passed in. With any
         * other parent, those items do nothing.
         */
        class SubMenuFragment(private val mParentFragment: Fragment?): PreferenceFragmentCompat() {
            override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
                addPreferencesFromResource(R.xml.submenu)
            }

            override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
                super.onViewCreated(view, savedInstanceState)

                setDividerHeight(0)

                // Passes the switch's checked state on to setTorchOn, which also persists it.
                findPreference<SwitchPreference>(getString(R.string.submenu_key_camera_torch))?.let {
                    it.setOnPreferenceClickListener { _ ->
                        (mParentFragment as? CameraFragment2)?.setTorchOn(it.isChecked); true
                    }
                }
                findPreference<Preference>(KEY_CAMERA_SWITCH)?.let {
                    it.setOnPreferenceClickListener { _ ->
                        (mParentFragment as? CameraFragment2)?.switchCamera(); true
                    }
                }
                findPreference<Preference>(KEY_TAG_EDIT)?.let {
                    it.setOnPreferenceClickListener { _ ->
                        showTagEdit(); true
                    }
                }
                findPreference<Preference>(KEY_KOKUBAN_EDIT)?.let {
                    // Blackboard items are enabled only in NORMAL state.
                    it.isEnabled = (activity as? MainActivity2)?.state == MainActivity2.Companion.State.NORMAL
                    it.setOnPreferenceClickListener { _ ->
                        (mParentFragment as? CameraFragment2)?.showKokubanEdit(); true
                    }
                }
                findPreference<SwitchPreference>(getString(R.string.submenu_key_blackboard_show))?.let {
                    it.isEnabled = (activity as? MainActivity2)?.state == MainActivity2.Companion.State.NORMAL
                    it.setOnPreferenceClickListener { _ ->
                        if (it.isChecked) {
                            (mParentFragment as? CameraFragment2)?.showKokuban()
                        } else if (!it.isChecked) {
                            (mParentFragment as? CameraFragment2)?.hideKokuban()
                        }
                        true
                    }
                }
                findPreference<ListPreference>(getString(R.string.submenu_key_blackboard_position))?.let {
                    it.isEnabled = (activity as? MainActivity2)?.state == MainActivity2.Companion.State.NORMAL
                    // The list value is a position string converted to an int. Returning true lets
                    // the preference store the new value.
                    it.setOnPreferenceChangeListener { _, newValue ->
                        (mParentFragment as? CameraFragment2)?.switchKokubanPosition(newValue.toString().toInt())
                        true
                    }
                }
            }

            private fun showParticipants() {
                startActivity(Intent(context, ParticipantsActivity::class.java))
            }

            private fun showTagEdit() {
                // 以下の場合のみ、タグ編集画面を表示
                if (TagManager.instance.isNotInitialized()) {
                    ToastUtils.makeText(
                        context,
                        getString(R.string.edit_tags_hierarchy_not_initialized),
                        Toast.LENGTH_LONG
                    )
                } else {
                    startActivity(Intent(context, EditTagsActivity::class.java))
                }
            }

            companion object {
                private val TAG = SubMenuFragment::class.simpleName
                private const val KEY_CAMERA_SWITCH = "camera_switch"
                private const val KEY_TAG_EDIT = "tag_edit"
                private const val KEY_KOKUBAN_EDIT = "kokuban_edit"
            }
        }

    }

    /**
     * Paused means a frozen frame is held.
     */
    fun isPreviewPaused(): Boolean = mLastPreview != null

    /**
     * Reads the saved torch preference; returns false when detached.
     */
    fun isTorchOn() = context?.let { PreferenceHelper.getTorchOn(requireContext()) } ?: false

   fun hasChat() = (mChatHistoryAdapter?.itemCount ?: 0) > 0


    /**
     * Chat history list, filled by showChat only in REMOTE state.
     */
    class ChatHistoryAdapter : RecyclerView.Adapter<ChatHistoryAdapter.ViewHolder>() {

        private val data = mutableListOf<Chat>()
        var onAttachedFileClickListener: AttachedFilesAdapter.OnItemClickListener? = null

        class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val senderColorDot: ImageView = view.findViewById(R.id.chat_participant_color_dot)
            val senderName: TextView = view.findViewById(R.id.chat_sender_name)
            val msgRight: TextView = view.findViewById(R.id.chat_message_text_right)
            val msgBottom: TextView = view.findViewById(R.id.chat_message_text_bottom)
            val attachedFiles: RecyclerView = view.findViewById(R.id.chat_attached_files_recyclerView)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.view_chat, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.senderColorDot.setColorFilter(data[position].sender?.color ?: Color.RED)
            // A null or empty name falls back to the unknown-user label.
            holder.senderName.text = data[position].sender?.name.let { name ->
                if (name != null && name.isNotEmpty()) {
                    name
                } else {
                    "不明なユーザー"
                }
            }

            holder.msgRight.apply {
                visibility = View.VISIBLE
                text = data[position].message
            }

            holder.msgBottom.apply {
                visibility = View.GONE
                text = data[position].message
            }

            // A new inner adapter per bind forwards clicks to onAttachedFileClickListener at click
            // time, so a listener set later still applies.
            holder.attachedFiles.apply {
                adapter = AttachedFilesAdapter(
                    data[position].fileNames,
                    data[position].fileTypes
                ).also {
                    it.onItemClickListener = object : AttachedFilesAdapter.OnItemClickListener {
                        override fun onClick(file: AttachedFilesAdapter.File) {
                            onAttachedFileClickListener?.onClick(file)
                        }
                    }
                }
                // The attached files list does not scroll on its own inside the chat row
                layoutManager = object : LinearLayoutManager(context) {
                    override fun canScrollVertically(): Boolean = false
                }
            }

            // Once laid out, a single-line message stays on the right, longer ones move below
            holder.itemView.post {
                holder.msgRight.apply {
                    visibility = if (lineCount == 1) {
                        View.VISIBLE
                    } else {
                        View.GONE
                    }
                }
                holder.msgBottom.apply {
                    visibility = if (holder.msgRight.visibility == View.VISIBLE) {
                        View.GONE
                    } else {
                        View.VISIBLE
                    }
                }
            }
        }

        override fun getItemCount(): Int {
            return data.size
        }

        /**
         * The list grows immediately, but the insert notification is posted to the main thread, so
         * add may be called from any thread.
         */
        fun add(chat: Chat) {
            data.add(chat)
            Handler(Looper.getMainLooper()).post {
                notifyItemInserted(data.size - 1)
            }
        }

        /**
         * One history row: the sender (null when unknown), the text, and parallel name and type
         * lists.
         */
        data class Chat(
                val sender: Remote.Participant?,
                val message: String,
                val fileNames: List<String>,
                val fileTypes: List<Remote.FileType>
        )

    }

    /**
     * Pairs names and types by index up to the shorter list, so 3 names and 2 types yield 2 rows.
     * Its File class is a name/type pair, not java.io.File.
     */
    class AttachedFilesAdapter(fileNames: List<String>, fileTypes: List<Remote.FileType>) : RecyclerView.Adapter<AttachedFilesAdapter.ViewHolder>() {

        private val data = mutableListOf<File>()
        var onItemClickListener: OnItemClickListener? = null

        init {
            addAll(fileNames, fileTypes)
        }

        inner class File(val name: String, val type: Remote.FileType)

        inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val fileName: TextView = view.findViewById(R.id.row_attached_file_name_text)
        }

        interface OnItemClickListener {
            fun onClick(file: File)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.row_chat_attached_file, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.apply {
                fileName.apply {
                    // The whole name is one white clickable span; LinkMovementMethod is what lets
                    // the span receive taps.
                    val string = SpannableString(data[position].name)
                    lateinit var span: ClickableSpan
                    span = object : ClickableSpan() {
                        override fun onClick(widget: View) {
                            // Looks up the row by its position at click time, not at bind time.
                            onItemClickListener?.onClick(data[holder.layoutPosition])
                        }

                        override fun updateDrawState(ds: TextPaint) {
                            super.updateDrawState(ds)
                            ds.color = Color.WHITE
                        }
                    }
                    string.setSpan(span, 0, string.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    text = string
                    movementMethod = LinkMovementMethod.getInstance()
                }
            }
        }

        override fun getItemCount(): Int {
            return data.size
        }

        fun addAll(fileNames: List<String>, fileTypes: List<Remote.FileType>) {
            var i = 0
            while (i < fileNames.size && i < fileTypes.size) {
                data.add(File(fileNames[i], fileTypes[i]))
                i++
            }
            // Rows are inserted at index 0 during construction, when no observer is attached yet.
            notifyItemRangeInserted(0, i)
        }

    }

    companion object {
        private val TAG = CameraFragment2::class.simpleName

        private const val PREVIEW_SCALE_MIN = 1.0f
        private const val PREVIEW_SCALE_MAX = 3.0f

        /**
         * Zoom steps in ascending order; the zoom-in and zoom-out loops rely on this order.
         */
        private val SCALES = floatArrayOf(1.0f, 1.5f, 2.0f, 2.5f, 3.0f)

        // Upper limits for the remote FPS range
        private const val REMOTE_FPS_MIN_UPPER = 15000
        private const val REMOTE_FPS_MAX_UPPER = 15000

        private const val WAIT_VIEW_UPDATE = 5000
    }
}
