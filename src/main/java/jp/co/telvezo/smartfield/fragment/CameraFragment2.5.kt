package jp.co.telvezo.smartfield.fragment

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.util.Log
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.graphics.applyCanvas
import androidx.fragment.app.Fragment
import java.io.File
import jp.co.telvezo.smartfield.R
import jp.co.telvezo.smartfield.activity.MainActivity2
import jp.co.telvezo.smartfield.ocam.CameraBitmapView2
import jp.co.telvezo.smartfield.ocam.ICameraStatusCallback
import jp.co.telvezo.smartfield.ocam.OCAMDevice
import jp.co.telvezo.smartfield.util.ImageUtil
import jp.co.telvezo.smartfield.util.LogUtils
import jp.co.telvezo.smartfield.util.PreferenceHelper
import jp.co.telvezo.smartfield.view.CanvasPaintView2
import jp.co.telvezo.smartfield.view.CanvasPointerView2
import jp.co.telvezo.smartfield.view.CommentView

class CameraFragment2 : Fragment() {
    companion object {
        private val TAG = CameraFragment2::class.simpleName
    }

    private lateinit var mMainActivity: MainActivity2
    private var mCallback: ICallback? = null

    private val mHandler = Handler(Looper.getMainLooper())

    private val mCameraStatusCallback: ICameraStatusCallback =
        object : ICameraStatusCallback {
            override fun onCameraStatus(status: Int) {
                // The context is taken before posting so the label strings still resolve inside
                // the UI-thread block. If the fragment is detached, the status is ignored.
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
                            // Schedules the auto-hide only when the label is already showing.
                            if (cameraLabel.visibility == View.VISIBLE) {
                                mHandler.postDelayed({
                                    // Hides the label only if its text is still the "attached"
                                    // message after 5000 ms, so a later status shown in the
                                    // meantime stays visible.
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

    private var mAdjustThread: HandlerThread? = null
    private var mAdjustTaskCount = 0
    private val mAdjustTaskMaxCount = 2
    private val mAdjustTaskCountLock = Any()
    private var mOrientation = 0

    interface ICallback {
        fun onVideoRecordingStart()
        fun onVideoRecordingStop()
        fun onAudioRecordingStart()
        fun onAudioRecordingStop()
        fun onTakePicture(file: File)
        fun onPreviewViewClicked(v: View)
        fun onPausePreview(on: Boolean)
        fun onSetTorchOn(on: Boolean)
        fun onEditKokubanClicked()
        fun onCameraOpen(hasTorch: Boolean)
        fun onCameraOpenFailed()
    }

    private var mNextCameraUuid: String = ""
    private var mOnCameraReleased: Runnable? = null
    private var mOnViewNotUpdated: Runnable? = null
    private var mLastPreview: Bitmap? = null

    private fun updatePreviewView(bitmap: Bitmap) {
        // A frame has arrived, so the pending "not updated" runnable is cancelled and cleared so
        // it cannot fire later.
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

    private fun resetCamera(next: String) {
        Log.d(TAG, "${LogUtils.getCurrentMethodName()}(next: $next)")
        // Has no effect unless the fragment is resumed. The camera is not reset from a paused or
        // stopped state.
        if (!isResumed) {
            Log.d(TAG, "${LogUtils.getCurrentMethodName()} was not done. fragment is not resumed.")
            return
        }
        var nextCameraUuid = next
        // An invalid target falls back to the current camera, then to any available camera.
        if (!isValidUuid(nextCameraUuid)) {
            nextCameraUuid = if (isValidUuid(mCurrentCameraUuid)) {
                mCurrentCameraUuid
            } else {
                getAnyCameraUuid()
            }
        }
        mNextCameraUuid = nextCameraUuid
        // mNextCameraUuid must be set before releasePreview so openPreview, run from
        // mOnCameraReleased after release, opens the chosen camera.
        mOnCameraReleased = Runnable {
            openPreview()
        }
        releasePreview()
        if (mCurrentCameraUuid.isEmpty()) {
            Log.d(TAG, "current camera UUID is invalid.")
            releaseCamera()
            mCameraStatusCallback.onCameraStatus(3)
            mCameraStatusCallback.onCameraStatus(1)
        }
    }

    fun switchCamera() {
        resetCamera(getNextCameraUuid())
    }

    private fun resetCamera() {
        // An empty UUID is not valid, so this keeps the current camera, or any camera if there is
        // no current one.
        resetCamera("")
    }

    private fun onCameraPreviewFrame(cameraPreviewFrame: Bitmap) {
        // When mLastPreview is set, it is sent and shown in place of every new camera frame, so
        // the picture stays fixed while frames keep arriving.
        val bitmap = mLastPreview ?: cameraPreviewFrame
        postFrame(bitmap)
        updatePreviewView(bitmap)
    }

    private fun postFrame(cameraPreviewFrame: Bitmap) {
        // Frames are sent only while the fragment is resumed and the activity is in REMOTE state.
        // A transferType other than 100 or 200 sends nothing.
        if (!isResumed) {
            return
        }

        if (mMainActivity.state != MainActivity2.Companion.State.REMOTE) {
            return
        }

        when (mMainActivity.transferType) {
            // camera frame with the overlay views drawn on top
            200 -> {
                // Caps in-flight frames at mAdjustTaskMaxCount. A frame that arrives while the cap
                // is reached is dropped, not queued, so a slow worker never builds a backlog.
                synchronized(mAdjustTaskCountLock) {
                    if (mAdjustTaskCount >= mAdjustTaskMaxCount) {
                        return
                    }
                    mAdjustTaskCount++
                }

                mAdjustThread?.let { thread ->
                    Handler(thread.looper).post {
                        try {
                            val (width, height) = if (mOrientation == 2 || mOrientation == 3) {
                                cameraPreviewFrame.height to cameraPreviewFrame.width
                            } else {
                                cameraPreviewFrame.width to cameraPreviewFrame.height
                            }

                            val movieQuality = PreferenceHelper.getMovieQuality(context)
                            val (dstWidth, dstHeight) = ImageUtil.getAppropriateSize(width, height, movieQuality.width, movieQuality.height, false, true)

                            val scaled = Bitmap.createBitmap(dstWidth, dstHeight, Bitmap.Config.ARGB_8888)
                            val scaleX = dstWidth.toFloat() / width.toFloat()
                            val scaleY = dstHeight.toFloat() / height.toFloat()

                            val rotate: Float
                            val offsetX: Float
                            val offsetY: Float
                            mMainActivity.orientation.let {
                                when (it) {
                                    2, 3 -> {
                                        // For orientation 2 or 3 the frame is turned a quarter
                                        // turn into a width x height box, where width and height
                                        // are the frame's swapped sides. The canvas applies
                                        // translate, then rotate, then scale, so a frame point (x,
                                        // y) lands at (y, frameWidth - x). For a 1280x720 frame
                                        // the box is 720x1280, and pixel (0, 0) lands at (0,
                                        // 1280), the bottom-left corner.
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
                                // The scale stays outside save/restore so every overlay below is
                                // scaled into dstWidth x dstHeight, while each rotation is undone
                                // separately.
                                this.save()
                                this.rotate(rotate)
                                this.translate(offsetX, offsetY)
                                this.drawBitmap(cameraPreviewFrame, Matrix(), null)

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

                                // Drops the rotation before the kokuban, so it is drawn upright
                                // over the rotated frame, with only the scale applied.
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
                                        // Moves the tag layout down to the bottom edge of the
                                        // frame in unrotated frame coordinates. Either branch
                                        // gives the frame's own height minus the layout's height.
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

                // The content view is looked up on the calling thread before the work is posted to
                // the worker.
                val view = mMainActivity.decorView.findViewById<View>(android.R.id.content)
                val thread = mAdjustThread ?: return

                Handler(thread.looper).post {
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
                                // Here the offset uses the view's own width, because the swapped
                                // width/height pair describes the rotated output, not the view.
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

                    // The content view is drawn on the main thread. The worker only works out
                    // sizes and transforms.
                    Handler(Looper.getMainLooper()).post {
                        // The output size is the rotated box times the per-axis scale, so in
                        // orientation 2 or 3 the bitmap is tall while the view is wide.
                        val bitmap = Bitmap.createBitmap((width * scaleX).toInt(), (height * scaleY).toInt(), Bitmap.Config.ARGB_8888)
                        bitmap.applyCanvas {
                            this.scale(scaleX, scaleY)
                            this.rotate(rotate)
                            this.translate(offsetX, offsetY)
                            view.draw(this)
                        }

                        mMainActivity.postFrame(bitmap)

                        // The slot is released only after the main-thread draw and send, so the
                        // cap covers the whole round trip, not just the worker step.
                        synchronized(mAdjustTaskCountLock) {
                            mAdjustTaskCount--
                        }
                    }
                }
            }
        }
    }

    /**
     * These kokuban helpers do nothing if the view is missing from the layout, but requireView
     * throws IllegalStateException if the fragment has no view yet.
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

    fun showKokubanEdit() {
        mCallback?.onEditKokubanClicked()
    }
}
