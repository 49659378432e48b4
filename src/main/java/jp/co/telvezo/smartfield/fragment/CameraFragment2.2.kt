package jp.co.telvezo.smartfield.fragment

import android.content.Context
import android.graphics.Bitmap
import android.hardware.Camera
import android.media.MediaRecorder
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.ScaleGestureDetector
import android.view.View
import android.view.WindowManager
import android.widget.Toast
import androidx.appcompat.widget.AppCompatImageButton
import androidx.constraintlayout.helper.widget.Carousel
import androidx.constraintlayout.motion.widget.MotionLayout
import androidx.fragment.app.Fragment
import java.io.File
import jp.co.telvezo.graphics.externalcamera.ExternalCameraParameter
import jp.co.telvezo.graphics.externalcamera.ExternalCameraUtils
import jp.co.telvezo.smartfield.R
import jp.co.telvezo.smartfield.SmartFieldApplication
import jp.co.telvezo.smartfield.activity.MainActivity2
import jp.co.telvezo.smartfield.gadget.AudioRecorder
import jp.co.telvezo.smartfield.gadget.VideoRecorder
import jp.co.telvezo.smartfield.ocam.CameraBitmapView2
import jp.co.telvezo.smartfield.ocam.CameraCaptureSession
import jp.co.telvezo.smartfield.ocam.CameraCaptureSessionManager
import jp.co.telvezo.smartfield.ocam.ExternalCameraCaptureSession
import jp.co.telvezo.smartfield.ocam.ICameraStatusCallback
import jp.co.telvezo.smartfield.util.CacheFileUtils
import jp.co.telvezo.smartfield.util.CameraUtils
import jp.co.telvezo.smartfield.util.ImageUtil
import jp.co.telvezo.smartfield.util.LogUtils
import jp.co.telvezo.smartfield.util.NotificationHelper
import jp.co.telvezo.smartfield.util.PreferenceHelper
import jp.co.telvezo.smartfield.util.ToastUtils
import jp.co.telvezo.smartfield.view.RecordTimerView
import kotlin.math.roundToInt

class CameraFragment2 : Fragment() {
    companion object {
        private val TAG = CameraFragment2::class.simpleName
    }

    interface ICallback {
        fun onCameraOpen(hasTorch: Boolean)
        fun onCameraOpenFailed()
        fun onVideoRecordingStart()
        fun onVideoRecordingStop()
        fun onAudioRecordingStart()
        fun onAudioRecordingStop()
        fun onTakePicture(file: File)
        fun onSetTorchOn(on: Boolean)
        fun onPausePreview(on: Boolean)
        fun onPreviewViewClicked(v: View)
        fun onEditKokubanClicked()
    }

    private val mAdjustTaskMaxCount = 2
    private val mAdjustTaskCountLock = Object()

    private lateinit var mApp : SmartFieldApplication
    private var mCallback : ICallback? = null

    private lateinit var mCameraManager : CameraCaptureSessionManager
    private lateinit var mMainActivity : MainActivity2

    private var mCameraReleasing = false
    private var mCameraReleased = true

    private val mHandler = Handler(Looper.getMainLooper())

    private var mOnCameraOpened : Runnable? = null
    private var mOnCameraReleased : Runnable? = null

    /** check start preview.  */
    private var mPreviewStarted = false
    /** check stop preview.  */
    private var mPreviewStopped = true

    private var mOnPreviewStopped : Runnable? = null
    private var mPreviewReleasing = false

    private var mOnViewNotUpdated : Runnable? = null

    /** uuid of the camera to be opened next.  */
    private var mNextCameraUuid = ""

    /** orientation while using external camera.  */
    private var mOrientation = 0

    /** if camera has torch.  */
    private var mHasTorch = false

    private val mTransitionListener : MotionLayout.TransitionListener = object : MotionLayout.TransitionListener {
        override fun onTransitionStarted(motionLayout : MotionLayout, startId : Int, endId : Int) {}
        override fun onTransitionChange(motionLayout : MotionLayout, startId : Int, endId : Int, progress : Float) {}
        override fun onTransitionCompleted(motionLayout : MotionLayout, currentId : Int) {
            updateActionButton(currentId)
        }

        override fun onTransitionTrigger(motionLayout : MotionLayout, triggerId : Int, positive : Boolean, progress : Float) {}
    }

    private val mCarouselAdapter = object : Carousel.Adapter {
        // With a count of 0, the carousel has no items to populate.
        override fun count() : Int = 0
        override fun populate(view : View, index : Int) {}
        override fun onNewItem(index : Int) {}
    }

    private val mInternalCameraCallback = object : CameraCaptureSession.Callback {
        override fun onCameraOpenFailed(e : Exception) {
            Log.e(TAG, "failed to open camera.", e)
            this@CameraFragment2.onCameraOpenFailed()
        }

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
                // Camera.Parameters expresses fps ranges multiplied by 1000, so 15000 means 15 fps
                // for both the minimum and the maximum.
                jp.co.telvezo.smartfield.util.CameraUtils.selectMaximumFpsRangeLowerOrEquals(parameter, 15000, 15000)
            }

            // The picture size closest to 1920x1080 is chosen, because the size must be one the
            // camera supports.
            CameraUtils.selectClosestPictureSizeOf(parameter, 1920, 1080)
            // Continuous video focus is preferred, then continuous picture focus. If neither is
            // supported, the focus mode is left unchanged.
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
            // The toast is skipped when the fragment is detached, because it has no context to
            // show it in.
            if (!successed && context != null) {
                ToastUtils.makeText(context, getString(R.string.err_camera_focus), Toast.LENGTH_LONG)
            }
        }

        override fun onCameraJpegPicture(orientation : Int, data : ByteArray) {
            // The activity orientation decides the rotation: 1 gives 270, 2 gives 0, 3 gives 180
            // and anything else gives 90. The orientation argument passed to this method is not
            // used.
            savePicture(when (mMainActivity.orientation) {
                1 -> 270
                2 -> 0
                3 -> 180
                else -> 90
            }, ImageUtil.trimJpegPicture(data, requireView().findViewById<CameraBitmapView2>(R.id.camera_preview).width.toDouble() / requireView().findViewById<CameraBitmapView2>(R.id.camera_preview).height.toDouble()))
        }
    }

    private val mExternalCameraCallback = object : ExternalCameraCaptureSession.Callback {
        override fun onUsbDeviceAttached(uuid : String) {
            Log.d(TAG, LogUtils.getCurrentMethodName())
            // The attach message appears only once. The flag stays set until onUsbDeviceDettached
            // clears it.
            if (mApp.usbDeviceAttached) { return }
            mApp.usbDeviceAttached = true
            mApp.showUsbDeviceAttachedMessage()
        }

        override fun onUsbDeviceDisconnected(uuid : String) {
            Log.d(TAG, LogUtils.getCurrentMethodName() + "(uuid: " + uuid + ")")
            /* skip reset while the camera is being released or already released. */
            if (mCameraReleasing || mCameraReleased) { return }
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
            // The context is checked only here. The posted block uses requireContext, which throws
            // if the fragment has been detached before the block runs.
            if (context == null) { return }
            val handler = Handler(Looper.getMainLooper())
            handler.post {
                this@CameraFragment2.onCameraOpenFailed()
                ToastUtils.makeText(context, requireContext().resources.getString(R.string.external_camera_access_denied), Toast.LENGTH_LONG)

                // After a denial, the fragment falls back to any available camera so the preview
                // is not left empty.
                resetCamera(getAnyCameraUuid())
            }
        }

        override fun onCameraOpenFailed(e : Exception) {
            Log.e(TAG, "failed to open camera.", e)
            this@CameraFragment2.onCameraOpenFailed()
        }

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
            val trimData = ImageUtil.trimJpegPicture(data, requireView().findViewById<CameraBitmapView2>(R.id.camera_preview).width.toDouble() / requireView().findViewById<CameraBitmapView2>(R.id.camera_preview).height.toDouble())

            // MEMO: ExternalCameraのOrientationは考慮しない。
            savePicture(0, trimData)
        }
    }

    private val mCameraStatusCallback : ICameraStatusCallback

    private val mOnAttachedFileClickListener = object : AttachedFilesAdapter.OnItemClickListener {
        override fun onClick(file : AttachedFilesAdapter.File) {
            showFilePreview(file.name, file.type)
        }
    }

    private val mScaleListener = object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        private var mScale = 1.0f
        override fun onScaleBegin(detector : ScaleGestureDetector) : Boolean {
            return super.onScaleBegin(detector)
        }

        override fun onScale(detector : ScaleGestureDetector) : Boolean {
            // mScale lives in the listener, so zoom builds up across separate pinch gestures.
            mScale *= detector.scaleFactor
            // The scale is clamped to 1.0..3.0 and sent as a percentage in 100..300. For example,
            // 1.5 becomes 150.
            mScale = Math.max(1.0f, Math.min(mScale, 3.0f))
            val integerScale = (mScale * 100).roundToInt()
            mCameraManager.setZoom(mCurrentCameraUuid, integerScale)
            return super.onScale(detector)
        }

        override fun onScaleEnd(detector : ScaleGestureDetector) {}
    }

    private val mVideoRecorderListener = object : VideoRecorder.IRecorderEventListener {

        /** video recording will continue.  */
        private var mContinueRecording = false

        private var mRecordingError = false

        override fun onInfoCallback(mediaRecorder : MediaRecorder?, what : Int, extra : Int) {
            Log.d(TAG, LogUtils.getCurrentMethodName())
            // Hitting the duration or file size limit marks the recording to continue. onSaved
            // then starts a new recording.
            if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED || what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED) {
                mContinueRecording = true
            }
        }

        override fun onErrorCallback(mediaRecorder : MediaRecorder?, what : Int, extra : Int) {
            Log.d(TAG, LogUtils.getCurrentMethodName())
            // An error cancels any pending continuation, so onSaved shows the not-continuing
            // message instead of restarting.
            if (what == MediaRecorder.MEDIA_RECORDER_ERROR_UNKNOWN || what == MediaRecorder.MEDIA_ERROR_SERVER_DIED) {
                mRecordingError = true
                mContinueRecording = false
            }
        }

        override fun onStartRecord() {
            Log.d(TAG, LogUtils.getCurrentMethodName())
            mContinueRecording = false
            mRecordingError = false
            // The listener is told before the posted UI update runs.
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
            // This runs before the posted UI reset, because handler.post only queues that block.
            if (mCallback != null) { mCallback!!.onVideoRecordingStop() }
        }

        override fun onSaved(savedFile : File) {
            Log.d(TAG, LogUtils.getCurrentMethodName())
            mApp.getCacheUploadServiceClient().notifyVideoUpdating()
            // Continuation is checked before the error flag. The error path is reached only when
            // no restart is pending.
            if (mContinueRecording) {
                mContinueRecording = false
                ToastUtils.makeText(context, getString(R.string.message_continue_recording), Toast.LENGTH_LONG)
                onRecordVideoButton()
            } else if (mRecordingError) {
                showForNotContinueRecording()
                mRecordingError = false
            }
        }

        override fun onNotifyEvent(type : Int) {
            when (type) {
                // Type 1 cancels a pending continuation. Type 0 reports low device storage and
                // logs the size.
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

    private val mAudioRecorderListener = object : AudioRecorder.IRecorderEventListener {

        /** audio recording will continue.  */
        private var mContinueRecording = false

        private var mRecordingError = false

        override fun onReceivedBuffer(buffer : ByteArray?, bufferSize : Int, sampleRate : Int) {}
        override fun onRecordStart() {
            Log.d(TAG, LogUtils.getCurrentMethodName())
            // Both flags are reset at each start so a previous session's outcome cannot trigger a
            // restart or a message.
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
            // As with video, the listener is notified before the posted UI reset has run.
            mCallback?.onAudioRecordingStop()
        }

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

        override fun onNotifyEvent(type : AudioRecorder.EventType?) {
            Log.d(TAG, LogUtils.getCurrentMethodName())
            when (type) {
                // Time and size limits trigger an automatic restart in onSaved. A storage limit
                // turns that restart into the not-continuing message.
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

    private val mAppStateChangeListener = object : SmartFieldApplication.AppStateChangeListener {
        override fun onStateChangedForeground(app : SmartFieldApplication) {}
        override fun onStateChangedBackground(app : SmartFieldApplication) {
            // Going to the background ends any video or audio recording in progress.
            if (app.isRecordingVideo()) {
                stopVideoRecording()
            }
            if (app.isRecordingAudio()) {
                app.stopAudioRecording()
            }
        }
    }

    init {
        // Runs for every status the capture sessions report. It returns early once the fragment is
        // detached, because the branches call getString and requireContext, which need an attached
        // context. The codes are -1 not opened, 0 opened, 1 closed, 2 preview started and 3
        // preview stopped.
        mCameraStatusCallback = ICameraStatusCallback { status ->
            Log.d(TAG, LogUtils.getCurrentMethodName() + ": " + status)
            if (context == null) { return@ICameraStatusCallback }
            when (status) {
                // camera not opened.
                -1 -> {
                    mApp.setCameraOpened(false)
                    mCurrentCameraUuid = ""
                }
                // camera opened.
                0 -> {
                    mApp.setCameraOpened(true)
                    // The camera that just opened is taken to be the last one requested. The
                    // request is then cleared so a later open cannot reuse a stale uuid.
                    mCurrentCameraUuid = mNextCameraUuid
                    mNextCameraUuid = ""
                    // Once this is false, a USB disconnect goes on to resetCamera instead of being
                    // ignored.
                    mCameraReleased = false

                    val isTorchOn = PreferenceHelper.getBoolean(getString(R.string.submenu_key_camera_torch), false)
                    setTorchOn(isTorchOn)
                    // mHasTorch was set by onCameraConfigure before this point, so the callback
                    // gets the flag for the camera that just opened.
                    mCallback?.onCameraOpen(mHasTorch)
                    // The pending open action runs once and is then dropped, so a later reopen
                    // does not repeat it.
                    mOnCameraOpened?.run()
                    mOnCameraOpened = null
                    NotificationHelper.getInstance(context).sendNotification()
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
                    mCameraReleasing = false
                    // Marking the camera released makes onUsbDeviceDisconnected skip its reset
                    // from now on.
                    mCameraReleased = true
                    mPreviewReleasing = false
                    // This runs at most once per release request and is cleared afterwards.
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
                    // Watchdog for a stalled preview. If nothing removes this runnable from
                    // mHandler within 5000 ms, a toast is shown and the camera is reset to the
                    // next uuid.
                    val onViewNotUpdated = Runnable {
                        ToastUtils.makeText(context, getString(R.string.camera_preview_failed), Toast.LENGTH_LONG)
                        resetCamera(getNextCameraUuid())
                    }
                    mHandler.postDelayed(onViewNotUpdated, sleepTime.toLong())
                    // Kept so the pending check can be removed from mHandler once the view
                    // updates.
                    mOnViewNotUpdated = onViewNotUpdated
                }
                // preview stopped.
                3 -> {
                    mPreviewStopped = true
                    mPreviewStarted = false
                    // As with open and release, the stop action fires once and is then cleared.
                    mOnPreviewStopped?.run()
                    mOnPreviewStopped = null
                }
            }
        }
    }
}
