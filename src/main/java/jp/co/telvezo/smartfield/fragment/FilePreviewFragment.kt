/*
 * Shows an attached image from the app's private files, together with its file name and a close
 * button. The file name and type are kept in the arguments and reread on each access, so they
 * survive recreation. The view is filled once in onViewCreated, which decodes the whole file into
 * a bitmap for GestureBitmapView. Closing removes the fragment through its own manager.
 */
package jp.co.telvezo.smartfield.fragment

import android.graphics.BitmapFactory
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageButton
import androidx.fragment.app.Fragment
import jp.co.telvezo.smartfield.R
import jp.co.telvezo.smartfield.multiEndpoint.Remote
import jp.co.telvezo.smartfield.pdf.GestureBitmapView
import jp.co.telvezo.smartfield.util.LogUtils

class FilePreviewFragment(): Fragment() {
    // Kept in the arguments, so the framework can make the fragment again after a restart.
    constructor(fileName: String, fileType: Remote.FileType) : this() {
        arguments = Bundle().apply {
            putString("fileName", fileName)
            putSerializable("fileType", fileType)
        }
    }
    /**
     * Throws if the fragment was built with the no-argument constructor and no arguments were set.
     */
    private val fileName: String get() = requireArguments().getString("fileName")!!
    private val fileType: Remote.FileType get() = requireArguments().getSerializable("fileType") as Remote.FileType
    companion object {
        private const val TAG = "FilePreviewFragment"
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_file_preview, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        requireView().findViewById<TextView>(R.id.file_preview_file_name_text).text = fileName

        requireView().findViewById<AppCompatImageButton>(R.id.file_preview_close_button).setOnClickListener {
            finish()
        }

        val filePreviewImageView: GestureBitmapView = requireView().findViewById(R.id.file_preview)
        // The path is filesDir/attachedFiles/ plus the name, so report.png resolves to
        // filesDir/attachedFiles/report.png. decodeFile returns null when the file is missing or
        // not a decodable image, and that null is passed on unchanged.
        val bitmap =
            BitmapFactory.decodeFile(
                filePreviewImageView.context.filesDir.absolutePath +
                    "/attachedFiles/$fileName"
            )
        filePreviewImageView.setBitmap(bitmap)
    }

    //* ------------------------ Privateメソッド -----------------------------------------------*//
    /**
     * Fragmentのクローズ処理
     */
    private fun finish() {
        // A fragment that is no longer attached has no manager. In that case the attempt is only
        // logged and nothing is removed.
        if (fragmentManager == null) {
            Log.w(TAG, "failed to ${LogUtils.getCurrentMethodName()}")
            return
        }
        val fm =
            fragmentManager!!
        fm.beginTransaction().remove(this).commit()
    }
}
