package jp.co.telvezo.smartfield.fragment

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.widget.Toast
import androidx.core.view.drawToBitmap
import androidx.fragment.app.Fragment
import com.google.android.material.button.MaterialButton
import java.io.ByteArrayOutputStream
import java.io.File
import jp.co.telvezo.smartfield.R
import jp.co.telvezo.smartfield.SmartFieldApplication
import jp.co.telvezo.smartfield.dialog.AlertDialogFragmentV7
import jp.co.telvezo.smartfield.gadget.AudioRecorder
import jp.co.telvezo.smartfield.gadget.VideoRecorder
import jp.co.telvezo.smartfield.ocam.CameraBitmapView2
import jp.co.telvezo.smartfield.ocam.CameraCaptureSessionManager
import jp.co.telvezo.smartfield.util.ImageUtil
import jp.co.telvezo.smartfield.util.LogUtils
import jp.co.telvezo.smartfield.util.PreferenceHelper
import jp.co.telvezo.smartfield.util.StillQuality
import jp.co.telvezo.smartfield.util.ToastUtils
import jp.co.telvezo.smartfield.view.CanvasPaintView2
import jp.co.telvezo.smartfield.view.CanvasPointerView2
import kotlin.math.roundToInt

class CameraFragment2 : Fragment() {
    private lateinit var mApp: SmartFieldApplication
    private lateinit var mCameraManager: CameraCaptureSessionManager

    private var mCallback: ICallback? = null
    private var mOrientation: Int = 0
    private var mLastPreview: Bitmap? = null
    private var mCameraReleasing: Boolean = false
    private var mPreviewScale = 1.0f
    private val mVideoRecorderListener = VideoRecorderListener()
    private val mAudioRecorderListener = AudioRecorderListener()

    enum class ToolMode(val buttonResId: Int) {
        // NONE has no button. -1 equals View.NO_ID, so its lookup finds no view.
        NONE(-1),
        PAINT(R.id.client_paint_button),
        POINTER(R.id.client_pointer_button)
    }

    companion object {
        /**
         * Zoom steps in ascending order. The zoom methods assume that 1.0 and 3.0 are the ends.
         */
        private val SCALES = floatArrayOf(1.0f, 1.5f, 2.0f, 2.5f, 3.0f)
        private val TAG = CameraFragment2::class.simpleName
    }

    interface ICallback {
        fun onVideoRecordingStart()
        fun onVideoRecordingStop()
        fun onAudioRecordingStart()
        fun onAudioRecordingStop()
        fun onTakePicture(file: File)
        fun onEditKokubanClicked()
        fun onSetTorchOn(on: Boolean)
        fun onPausePreview(on: Boolean)
        fun onCameraOpen(hasTorch: Boolean)
        fun onCameraOpenFailed()
        fun onPreviewViewClicked(v: View)
    }

    private fun resizeJpegPictureIfWhenNeeded(bytes: ByteArray): ByteArray {
        val context = context
        var imageQuolity = PreferenceHelper.getStillImageQuality(context).quality

        val bos = ByteArrayOutputStream()
        // The quality value doubles as the JPEG quality (0-100). Only Low is downscaled to
        // 1280x720 before re-encoding. Other levels are re-encoded at full size. `bytes` must
        // decode to a bitmap, because decodeByteArray returns null otherwise.
        if (imageQuolity == StillQuality.Low.quality) {
            val srcBitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            val dstBitmap = ImageUtil.resizeImage(srcBitmap, 1280, 720, true)
            dstBitmap.compress(Bitmap.CompressFormat.JPEG, imageQuolity, bos)
        } else {
            val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            bitmap.compress(Bitmap.CompressFormat.JPEG, imageQuolity, bos)
        }
        return bos.toByteArray()
    }


    fun setCallback(callback: ICallback) {
        mCallback = callback
    }

    private fun onTakePictureButton() {
        takePicture()
    }

    fun onRecordVideoButton() {
        Log.d(TAG, LogUtils.getCurrentMethodName())
        // Video and audio recording are mutually exclusive. Starting one while the other runs only
        // shows a toast.
        if (mApp.isRecordingVideo) {
            stopVideoRecording()
        } else {
            if (mApp.isRecordingAudio) {
                ToastUtils.makeText(context, getString(R.string.message_failed_for_recording_in_progress), Toast.LENGTH_LONG)
                return
            }
            // Location and GPS status are captured just before recording starts, so they are tied
            // to that recording.
            mApp.setRecordLocation(mApp.lastLocation)
            mApp.setRecordGpsStatus(mApp.gpsStatus)
            startVideoRecording()
        }
    }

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

    private fun startVideoRecording() {
        Log.d(TAG, LogUtils.getCurrentMethodName())
        mCameraManager.startRecording(mCurrentCameraUuid, false, mVideoRecorderListener)
    }

    private fun stopVideoRecording() {
        Log.d(TAG, LogUtils.getCurrentMethodName())
        mCameraManager.stopRecording(mCurrentCameraUuid)
    }

    fun pausePreview(on: Boolean) {
        Log.d(TAG, LogUtils.getCurrentMethodName())
        if (!isResumed) {
            Log.w(TAG, "pause preview was not done. fragment was not resumed.")
            return
        }

        // If the button state differs, only the button is toggled. The snapshot is taken only when
        // the button already matches `on`. onPausePreview fires in both cases.
        if (requireView().findViewById<MaterialButton>(R.id.client_pause_button).isChecked != on) {
            requireView().findViewById<MaterialButton>(R.id.client_pause_button).isChecked = on
        } else {
            Handler(Looper.getMainLooper()).post {
                // Keeps a copy of the current frame while paused, so later preview frames do not
                // change the saved image. Resuming drops it. This runs after the method returns,
                // because it is posted.
                mLastPreview = when (on) {
                    true -> {
                        requireView().findViewById<CameraBitmapView2>(R.id.camera_preview)?.bitmap
                                ?.copy(requireView().findViewById<CameraBitmapView2>(R.id.camera_preview)?.bitmap?.config, false)
                    }
                    false -> null
                }
            }
        }
        mCallback?.onPausePreview(on)
    }

    fun setTorchOn(isOn: Boolean) {
        Log.d(TAG, LogUtils.getCurrentMethodName() + "(isOn: " + isOn + ")")
        if (!isResumed) {
            Log.w(TAG, "switch torch on/off was not done. fragment was not resumed.")
            return
        }
        // Torch changes are ignored until the camera is open and while it is being released.
        if (!mApp.cameraOpened || mCameraReleasing) {
            Log.w(TAG, LogUtils.getCurrentMethodName() + " was not done. Camera is not yet open.")
            return
        }

        // The preference is saved before the camera call, so the chosen state persists.
        PreferenceHelper.putBoolean(getString(R.string.submenu_key_camera_torch), isOn)
        mCameraManager.setTorch(mCurrentCameraUuid, isOn)
        mCallback?.onSetTorchOn(isOn)
    }

    private fun getCurrentToolMode(): ToolMode {
        // The first checked button in enum order wins. NONE is returned only when no button is
        // checked.
        for (toolMode in ToolMode.values()) {
            val b = view?.findViewById<MaterialButton>(toolMode.buttonResId)?.isChecked?:false
            if (b) {
                return toolMode
            }
        }
        return ToolMode.NONE
    }

    private fun switchToolMode(newToolMode: ToolMode) {
        for (toolMode in ToolMode.values()) {
            // Checks the chosen mode's button and unchecks all others. NONE unchecks every button.
            view?.findViewById<MaterialButton>(toolMode.buttonResId)?.isChecked = (toolMode == newToolMode)
        }
    }

    private fun paint(event: MotionEvent) {
        val x = event.x.toInt()
        val y = event.y.toInt()
        val paintView = requireView().findViewById<CanvasPaintView2>(R.id.camera_client_paintView)
        if (null == paintView) {
            Log.w(TAG, "client paint view is null.")
            return
        }

        // Other actions, such as ACTION_CANCEL, are ignored, so a cancelled stroke gets no release
        // call.
        when (event.action) {
            MotionEvent.ACTION_DOWN -> paintView.press(x, y)
            MotionEvent.ACTION_MOVE -> paintView.move(x, y)
            MotionEvent.ACTION_UP -> paintView.release(x, y)
        }
    }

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
        val paintBitmap = requireView().findViewById<CanvasPaintView2>(R.id.camera_client_paintView).drawToBitmap(Bitmap.Config.ARGB_8888)
        val pointerBitmap = requireView().findViewById<CanvasPointerView2>(R.id.camera_client_pointerView).drawToBitmap(Bitmap.Config.ARGB_8888)

        // Overlays are scaled to the target bitmap before rotation so that they line up with the
        // photo.
        val resizedPaintBitmap =  ImageUtil.resizeImage(paintBitmap, bitmap.width, bitmap.height, true, false)
        val resizedPointerBitmap =  ImageUtil.resizeImage(pointerBitmap, bitmap.width, bitmap.height, true, false)

        // Offsets come from the paint bitmap's size. The pointer bitmap was resized to the same
        // target, so it reuses them.
        val (d, dx, dy) = getDrawingParameters(resizedPaintBitmap.width, resizedPaintBitmap.height, rotation)

        val canvas = Canvas(bitmap)
        canvas.rotate(d, 0.0f, 0.0f)
        // Paint is drawn first and the pointer after, so the pointer ends up on top.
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

    private fun getDrawingParameters(width: Int, height: Int, rotation: Int) : Triple<Float, Float, Float> {
        // Orientations 2 and 3 need an extra quarter turn
        val d = when (mOrientation) {
            // Sample: mOrientation 0 with a rotation of 90 degrees gives d = -90, dx = -width, dy
            // = 0. Orientation 2 with 90 degrees gives d = -180.
            2, 3 -> -ImageUtil.getDegrees(rotation) - 90
            else -> -ImageUtil.getDegrees(rotation)
        }

        // After rotating the canvas about the origin, the overlay would fall at negative
        // coordinates; shifting by -width and/or -height brings it back into the bitmap. Any other
        // d, including -360 (a full turn), leaves both offsets at 0. The matches are exact float
        // comparisons.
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

    private inner class VideoRecorderListener : VideoRecorder.IRecorderEventListener {
        override fun onStarted(cameraId: String, filePath: String) {}
        override fun onStopped(cameraId: String, filePath: String) {}
        override fun onFailed(cameraId: String, filePath: String, reason: Exception?) {}
        override fun onError(cameraId: String, reason: Exception?) {}
        override fun onNeedSpace(cameraId: String) {
            showForNotContinueRecording()
        }
    }

    private inner class AudioRecorderListener : AudioRecorder.IRecorderEventListener {
        override fun onStarted(filePath: String) {
            if (null != filePath) {
                mCallback?.onAudioRecordingStart()
            }
        }
        override fun onStopped(filePath: String) {
            mCallback?.onAudioRecordingStop()
        }
        override fun onFailed(filePath: String, reason: Exception?) {}
        override fun onError(reason: Exception?) {}
        override fun onNeedSpace() {
            showForNotContinueRecording()
        }
    }

    private fun showForNotContinueRecording() {
        AlertDialogFragmentV7.Builder(context).apply{
            // Not cancelable, so the user has to acknowledge that recording cannot continue.
            setCancelable(false)
            setTitle(getString(R.string.cache_size_limit_over_title))
            setMessage(getString(R.string.message_not_continue_recording))
            setPositiveButtonTitle(R.string.ok)
            showInFragment(targetFragment, childFragmentManager, "DLG_TAG_NOT_CONTINUE_RECORDING")
        }
    }

    fun zoomInPreview() {
        // 3.0 is the last entry in SCALES. zoomInPreview moves to the next larger step, for
        // example 1.5 -> 2.0, which is sent as 200 percent.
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

    fun zoomOutPreview() {
        if (mPreviewScale <= 1.0f) return
        // Walks down to the largest step below the current scale, for example 2.5 -> 2.0.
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
}
