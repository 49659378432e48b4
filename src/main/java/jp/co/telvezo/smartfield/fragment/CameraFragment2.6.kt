package jp.co.telvezo.smartfield.fragment

import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.ExifInterface
import android.media.MediaActionSound
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import jp.co.telvezo.smartfield.R
import jp.co.telvezo.smartfield.SmartFieldApplication
import jp.co.telvezo.smartfield.activity.MainActivity2
import jp.co.telvezo.smartfield.ocam.CameraBitmapView2
import jp.co.telvezo.smartfield.ocam.CameraCaptureSessionManager
import jp.co.telvezo.smartfield.util.CacheFileUtils
import jp.co.telvezo.smartfield.util.CameraUtils
import jp.co.telvezo.smartfield.util.ExifUtils
import jp.co.telvezo.smartfield.util.FileUtils
import jp.co.telvezo.smartfield.util.ImageUtil
import jp.co.telvezo.smartfield.util.Kokuban
import jp.co.telvezo.smartfield.util.LogUtils
import jp.co.telvezo.smartfield.util.PreferenceHelper
import jp.co.telvezo.smartfield.util.StillQuality
import jp.co.telvezo.smartfield.util.TagManager
import jp.co.telvezo.smartfield.view.CommentView

class CameraFragment2 : Fragment() {

    private var mPreviewStarted: Boolean = false

    private lateinit var mMainActivity: MainActivity2

    private lateinit var mCameraManager: CameraCaptureSessionManager

    private var mCallback: ICallback? = null

    private var mOrientation: Int = Configuration.ORIENTATION_LANDSCAPE

    private var mLastPreview: Bitmap? = null

    private lateinit var mApp: SmartFieldApplication

    companion object {
        private val TAG = CameraFragment2::class.simpleName
    }

    /**
     * Events sent to the host. onTakePicture gets the file only after overlays, EXIF and hash are
     * written.
     */
    interface ICallback {
        fun onSetTorchOn(on: Boolean)
        fun onAudioRecordingStart()
        fun onAudioRecordingStop()
        fun onVideoRecordingStart()
        fun onVideoRecordingStop()
        fun onPausePreview(on: Boolean)
        fun onTakePicture(file: File)
        fun onCameraOpenFailed()
        fun onPreviewViewClicked(v: View)
        fun onEditKokubanClicked()
        fun onCameraOpen(hasTorch: Boolean)
    }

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

        // Titles are refreshed in every state. Background, visibility, position and comment change
        // only in the NORMAL state.
        if (mMainActivity.state == MainActivity2.Companion.State.NORMAL) {
            requireView().findViewById<CommentView>(R.id.kokuban_view)?.resetBackground()

            when (PreferenceHelper.getBoolean(
                this.getString(R.string.submenu_key_blackboard_show), false
            )) {
                true -> requireView().findViewById<CommentView>(R.id.kokuban_view)?.show()
                false -> requireView().findViewById<CommentView>(R.id.kokuban_view)?.hide()
            }
            // The position is stored as a string and defaults to "0". A non-numeric value makes
            // toInt throw NumberFormatException.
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

    fun updateKokuban(kokuban: Kokuban) {
        // Only the suffix-enabled flag comes from preferences. Every other field comes from the
        // given Kokuban.
        requireView().findViewById<CommentView>(R.id.kokuban_view)?.updateComment(
            kokubanTitle = kokuban.title,
            kokubanSuffix = kokuban.suffix,
            isShowKdateEnabled = PreferenceHelper.getKokubanSuffixEnabled(),
            kokubanSubTitle = kokuban.subTitle,
            kokubanNote = kokuban.note
        )
    }

    fun updateTags() {
        val tm: TagManager = TagManager.getInstance()

        // Returns quietly if tags are not loaded yet or the fragment is detached.
        if (tm.isNotInitialized) {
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
            // With maxLevel 3 this shows the level-3 name, "...", then the level-1 name.
            displayTags = if (maxLevel > 1) {
                tm.getSavedTagNameOf(requireContext(), maxLevel) + "..." + tm.getSavedTagNameOf(requireContext(), 1)
            } else {
                tm.getSavedTagNameOf(requireContext(), maxLevel)
            }
        }

        // Tags are read on the calling thread, and only the view changes are posted to the main
        // thread.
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

            // This runs after both text views are set, because it reads their final visibility.
            requireView().findViewById<ConstraintLayout>(R.id.tags_layout)?.apply {
                val isFreeTagShow =
                    requireView().findViewById<TextView>(R.id.tags_free_textView).visibility == View.VISIBLE
                val isHierarchyTagShow =
                    requireView().findViewById<TextView>(R.id.tags_hierarchy_textView).visibility == View.VISIBLE

                if (isFreeTagShow || isHierarchyTagShow) {
                    visibility = View.VISIBLE
                } else {
                    visibility = View.GONE
                }
            }

            requireView().findViewById<View>(R.id.tags_divider)?.apply {
                val show = requireView().findViewById<ConstraintLayout>(R.id.tags_layout).visibility == View.VISIBLE
                visibility = if (show) {
                    View.VISIBLE
                } else {
                    // INVISIBLE rather than GONE keeps the divider's space in the layout.
                    View.INVISIBLE
                }
            }
        }
    }

    fun takePicture() {
        Log.d(TAG, LogUtils.getCurrentMethodName())

        if (!mPreviewStarted) {
            Log.w(TAG, "preview has not started.")
            return
        }

        // The runnable is run directly on the calling thread, not posted.
        val pictureHandler = Runnable {
            if (mApp.isRecordingVideo()) {
                // This branch uses the fragment's own orientation, while the still branch uses the
                // activity's.
                var output: ByteArrayOutputStream
                var inputByteArray: ByteArray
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

                // The two turns combine. With camera other than 3 in landscape, the picture turns
                // 270 then 0. In portrait it turns 0 then -90. With camera 3 it turns 0 then
                // -rotation.
                inputByteArray = ImageUtil.rotateJpegPicture(
                    inputByteArray,
                    (if (getMCurrentCamera() != 3) {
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
                // A held preview frame is saved in place of a camera capture, and the shutter
                // sound is played here by hand.
                val preview: Bitmap? = mLastPreview

                if (preview != null) {
                    // take still capture

                    MediaActionSound().play(MediaActionSound.SHUTTER_CLICK)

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
                    // In this branch the net turn is always -90 degrees. Landscape or square gives
                    // rotation 0 and turns by -0-90 = -90, portrait gives rotation 90 and turns by
                    // -90. Only the rotation passed to savePicture differs (0 or 90).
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
                    // The capture result is not handled in this method.
                    mCameraManager.takePicture(getMCurrentCameraUuid(), false)
                }
            }
        }

        pictureHandler.run()
    }

    private fun savePicture(orientation: Int, data: ByteArray) {
        Log.d(TAG, LogUtils.getCurrentMethodName())

        try {
            val previewBitmap: Bitmap =
                requireView().findViewById<CameraBitmapView2>(R.id.camera_preview).bitmap

            // the preview bitmap may already have been recycled
            if (previewBitmap.isRecycled) {
                Log.e(TAG, "no preview bitmap.")
                // With succeed false this call does nothing, so no callback reaches the host when
                // a capture fails.
                invokeOnTakePicture(false, null)
                return
            }
        } finally {
            mCameraManager.resumePreview(getMCurrentCameraUuid())
        }

        val savePath: File =
            CacheFileUtils
                .makeCacheFile(context, 0)

        val saveSuccess: Boolean = CameraUtils.saveJpegPicture(
            savePath,
            orientation,
            resizeJpegPictureIfWhenNeeded(data),
            true,
            mApp.lastLocation
        )

        if (!saveSuccess) {
            Toast.makeText(context, getString(R.string.message_error_save_picture), Toast.LENGTH_SHORT).show()
            Log.e(TAG, "CameraUtils.saveJpegPicture() failed.")
        }

        invokeOnTakePicture(saveSuccess, savePath)
    }

    private fun invokeOnTakePicture(
        succeed: Boolean,
        savePath: File?
    ) {
        // Stamping runs before the callback, so the host always receives the finished file.
        if (succeed && null != savePath) {
            procInvokeOnTakePicture(savePath)
            mCallback?.onTakePicture(savePath)
        }
    }

    private fun procInvokeOnTakePicture(savePath: File) {
        var picture = BitmapFactory.decodeFile(
            savePath.absolutePath,
            BitmapFactory.Options().apply {
                // Mutable so the overlays can draw straight into the decoded picture.
                inMutable = true
            })
        // EXIF is read before the file is overwritten, because Bitmap.compress writes no EXIF. It
        // is put back in the finally block even if compress fails.
        var exif: ExifInterface? = null

        try {
            // If reading EXIF throws, every overlay is skipped and exif stays null when passed to
            // saveExif.
            exif = ExifInterface(savePath.absolutePath)
            // The EXIF orientation is passed to each overlay so it lines up with how the stored
            // image is rotated.
            val orientation = exif.getAttributeInt(
                ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL
            )

            if (requireView().findViewById<CommentView>(R.id.kokuban_view) != null) {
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
        // The stored value doubles as the JPEG quality, so it must stay within 0 to 100 for
        // Bitmap.compress.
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
            ExifUtils.saveExif(File(savePath.absolutePath), exif)
        }

        // The hash is written last, after the pixels and EXIF are final.
        if (!FileUtils.writeHashIntoJpegPicture(context, savePath)) {
            Log.w(TAG, "failed to write hash into the picture.")
        }
    }

    private fun drawKokuban(
        stillImage: Bitmap,
        orientation: Int,
        isShowKokuban: Boolean
    ): Bitmap? {
        // When hidden, the input bitmap is returned unchanged.
        if (!isShowKokuban) {
            return stillImage
        }

        return requireView().findViewById<CommentView>(R.id.kokuban_view)
            ?.renderToBitmap(stillImage, orientation)
    }

}
