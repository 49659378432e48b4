package jp.co.telvezo.smartfield.fragment

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.DisplayMetrics
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.fragment.app.Fragment
import jp.co.telvezo.smartfield.R
import jp.co.telvezo.smartfield.SmartFieldApplication
import jp.co.telvezo.smartfield.ocam.CameraBitmapView2
import jp.co.telvezo.smartfield.ocam.CameraCaptureSessionManager
import jp.co.telvezo.smartfield.ocam.Constants
import jp.co.telvezo.smartfield.ocam.ExternalCameraCaptureSession
import jp.co.telvezo.smartfield.ocam.ICameraStatusCallback
import jp.co.telvezo.smartfield.ocam.InternalCameraCaptureSession
import jp.co.telvezo.smartfield.util.LogUtils
import jp.co.telvezo.smartfield.view.CanvasPointerView2

class CameraFragment2 : Fragment() {
    companion object {
        private val TAG = CameraFragment2::class.simpleName
    }

    private val mHandler: Handler = Handler(Looper.getMainLooper())

    private lateinit var mApp: SmartFieldApplication

    private lateinit var mCameraManager: CameraCaptureSessionManager
    private var mOnCameraOpened: Runnable? = null
    private var mOnCameraReleased: Runnable? = null
    private var mOnPreviewStopped: Runnable? = null
    private var mNextCameraUuid = ""

    private var mOnViewNotUpdated: Runnable? = null
    private var mPreviewReleasing = false
    private var mPreviewStopped = true
    private var mCameraReleasing = false

    /**
     * 内蔵カメラのコールバック
     */
    private val mInternalCameraCallback = InternalCameraCallback()

    /**
     * 外部カメラのコールバック
     */
    private val mExternalCameraCallback = ExternalCameraCaptureSession.Callback()

    /**
     * カメラ状態のコールバック
     */
    private val mCameraStatusCallback: ICameraStatusCallback = CameraStatusCallback()

    private fun reverseCameraPreview(nextOrientation: Int, currentOrientation: Int) {
        // The reset happens only when exactly one of the two orientations is 1 or 3, so a move
        // from 1 to 3 or from 0 to 2 keeps the running preview. It is skipped while the preview is
        // paused and for camera 3.
        if (!isPreviewPaused() && mCurrentCamera != 3 && (nextOrientation == 1 || nextOrientation == 3) != (currentOrientation == 1 || currentOrientation == 3)) {
            resetCamera()
        }
    }

    private fun rotatePointer(newOrientation: Int) {
        // Values 2 and 3 give landscape; every other value gives portrait.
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

    private fun toggleOpenTags() {
        // A single line means the tags are collapsed, so this call opens them.
        toggleOpenTags(requireView().findViewById<TextView>(R.id.tags_free_textView).maxLines == 1)
    }

    /**
     *  タグをトグル（開閉）する。
     */
    fun toggleOpenTags(open: Boolean) {
        // The view change is posted, so updateTags below runs before it takes effect.
        Handler(Looper.getMainLooper()).post {
            requireView().findViewById<TextView>(R.id.tags_free_textView).maxLines = if (open) Integer.MAX_VALUE else 1
            requireView().findViewById<AppCompatImageView>(R.id.tags_toggle_imageView).setImageResource(if (open) R.drawable.ic_baseline_keyboard_arrow_down_24 else R.drawable.ic_baseline_keyboard_arrow_up_24)
        }
        updateTags()
    }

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
            // Only video and audio reflect the recording state; every other action shows
            // unselected.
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

    private fun initCamera() {
        // This returns without setting mCameraManager, so any later access to it throws.
        if (context == null) {
            Log.w(TAG, LogUtils.getCurrentMethodName() + " was not done. Context is null.")
            return
        }
        // Below API M no external camera session is created.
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

    private fun quitCamera() {
        // The camera is released before the manager is destroyed, and the application's reference
        // is cleared after.
        releaseCamera()
        mCameraManager.destroy()
        mApp.cameraManager = null
    }
    
    private fun openPreview() {
        Log.d(TAG, LogUtils.getCurrentMethodName())
        // While a release is in progress, opening waits until the camera is released. Only one
        // pending action is kept, so a later call replaces it.
        if (mPreviewReleasing) {
            mOnCameraReleased = Runnable {
                openPreview()
            }
            return
        }
        // This is set before openCamera so the status callback can start the preview once the open
        // finishes.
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

    private fun releasePreview() {
        Log.d(TAG, LogUtils.getCurrentMethodName())
        // Release is chained after the stop through mOnPreviewStopped, so the camera is never
        // released mid-preview.
        mPreviewReleasing = true
        mOnPreviewStopped = Runnable {
            releaseCamera()
        }
        stopPreview()
    }

    private fun openCamera() {
        Log.d(TAG, LogUtils.getCurrentMethodName())
        // An opened camera is not opened again. The pending open action and the next UUID are
        // cleared instead.
        if (mApp.cameraOpened) {
            onCameraOpenFailed()
            return
        }
        // Fallback order is the requested camera, then the current one, then any camera. This can
        // still end as an empty string.
        if (!isValidUuid(mNextCameraUuid)) {
            mNextCameraUuid = if (isValidUuid(mCurrentCameraUuid)) {
                mCurrentCameraUuid
            } else {
                getAnyCameraUuid()
            }
        }
        mCameraManager.setCameraStatusCallback(mNextCameraUuid, mCameraStatusCallback)
        if (mCameraManager.open(mNextCameraUuid) != 0) {
            onCameraOpenFailed()
        }
    }

    private fun releaseCamera() {
        Log.d(TAG, LogUtils.getCurrentMethodName())
        mCameraReleasing = true
        // On a nonzero result both flags are cleared, so later stop and open calls are not held
        // back.
        if (mCameraManager.release(mCurrentCameraUuid) != 0) {
            mCameraReleasing = false
            mPreviewReleasing = false
        }
    }
    
    private fun startPreview() {
        Log.d(TAG, LogUtils.getCurrentMethodName())
        if (requireView().findViewById<CameraBitmapView2>(R.id.camera_preview) != null
                && requireView().findViewById<CameraBitmapView2>(R.id.camera_preview).width > 0
                && requireView().findViewById<CameraBitmapView2>(R.id.camera_preview).height > 0) {
            var w = requireView().findViewById<CameraBitmapView2>(R.id.camera_preview).width
            var h = requireView().findViewById<CameraBitmapView2>(R.id.camera_preview).height
            // Camera 3 gets swapped dimensions, and the view is set to landscape below.
            if (mCurrentCamera == 3) {
                val temp = h
                h = w
                w = temp
            }
            // View orientation
            Handler(Looper.getMainLooper()).post {
                requireView().findViewById<ProgressBar>(R.id.camera_preview_progressBar).visibility = View.VISIBLE
                val orientation =
                        if (mCurrentCamera == 3) {
                            CameraBitmapView2.Orientation.LANDSCAPE
                        } else {
                            CameraBitmapView2.Orientation.PORTRAIT
                        }
                requireView().findViewById<CameraBitmapView2>(R.id.camera_preview)?.setOrientation(orientation)
            }
            // This runs right away, without waiting for the posted view update above.
            mCameraManager.startPreview(mCurrentCameraUuid, w, h, getPreviewScale())
        } else {
            Log.w(TAG, LogUtils.getCurrentMethodName() + " was failed. View is invalid.")
        }
    }

    private fun stopPreview() {
        Log.d(TAG, LogUtils.getCurrentMethodName())
        // The not-updated check is cancelled first, so it cannot fire after the preview stops.
        mOnViewNotUpdated?.let {
            mHandler.removeCallbacks(it)
            mOnViewNotUpdated = null
        }
        // With nothing to stop, the pending stop action (the camera release from releasePreview)
        // runs right away.
        if (mPreviewStopped || mCameraReleasing || !mApp.cameraOpened) {
            Log.d(TAG, "Preview is already stopped.")
            mOnPreviewStopped?.run()
            mOnPreviewStopped = null
            mPreviewReleasing = false
        } else {
            Handler(Looper.getMainLooper()).post {
                requireView().findViewById<CameraBitmapView2>(R.id.camera_preview)?.setBitmap(null)
            }
            // A nonzero result means the stop failed, so the release is no longer treated as
            // pending.
            if (mCameraManager.stopPreview(mCurrentCameraUuid) != 0) {
                mPreviewReleasing = false
            }
        }
    }

    /**
     * Preference is back, then front, then external. An empty string means no camera can be
     * opened.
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

    private fun getNextCameraUuid(): String {
        if (!mCameraManager.hasCamera()) {
            Log.w(TAG, "${LogUtils.getCurrentMethodName()}: there is no openable camera.")
            return ""
        }
        // Walks the cycle 0 → 1 → 3 → 0 (front, external, back), at most once per entry in
        // Constants.CAMERAS. For example, from 1 with no external camera, the first step finds
        // nothing and the second returns the back camera. Any other starting value never changes,
        // so the current UUID is returned.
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

    private fun onCameraOpenFailed() {
        Log.d(TAG, LogUtils.getCurrentMethodName())
        mOnCameraOpened = null
        mNextCameraUuid = ""
    }

    /**
     * Only the first camera of each kind counts.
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
    
    private fun getPreviewScale(): Float {
        // Slower cameras are scaled by 1/density; for example, a density of 2.0 gives 0.5. Without
        // a context the scale stays 1.0.
        return if (!mCameraManager.isFaster(mCurrentCameraUuid) && context != null) {
            val wm: WindowManager = requireContext().getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val dm = DisplayMetrics()
            wm.defaultDisplay.getMetrics(dm)
            1.0f / dm.density
        } else {
            1.0f
        }
    }
}
