package jp.co.telvezo.smartfield.fragment

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.coordinatorlayout.widget.CoordinatorLayout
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
import java.io.File
import jp.co.telvezo.omp.Participant
import jp.co.telvezo.smartfield.R
import jp.co.telvezo.smartfield.activity.EditTagsActivity
import jp.co.telvezo.smartfield.activity.MainActivity2
import jp.co.telvezo.smartfield.activity.ParticipantsActivity
import jp.co.telvezo.smartfield.multiEndpoint.Remote
import jp.co.telvezo.smartfield.util.PreferenceHelper
import jp.co.telvezo.smartfield.util.TagManager
import jp.co.telvezo.smartfield.util.ToastUtils

class CameraFragment2: Fragment() {
    private lateinit var mMainActivity: MainActivity2

    private var mChatHistoryAdapter: ChatHistoryAdapter? = null
    private var mLastPreview: Bitmap? = null
    private var mChatPopupSnackbar: Snackbar? = null

    private val mOnAttachedFileClickListener: AttachedFilesAdapter.OnItemClickListener =
        object : AttachedFilesAdapter.OnItemClickListener {
            override fun onReceivedFilesItemClick(fileName: String, fileType: Remote.FileType) {
                showFilePreview(fileName, fileType)
            }
        }

    interface ICallback {
        fun onEditKokubanClicked()
        fun onTakePicture(file: File)
        fun onAudioRecordingStart()
        fun onAudioRecordingStop()
        fun onVideoRecordingStart()
        fun onVideoRecordingStop()
        fun onCameraOpen(hasTorch: Boolean)
        fun onCameraOpenFailed()
        fun onPreviewViewClicked(v: View)
        fun onPausePreview(on: Boolean)
        fun onSetTorchOn(on: Boolean)
    }

    /**
     * NONE uses -1 because it has no toolbar button.
     */
    enum class ToolMode(val buttonResId: Int) {
        NONE(-1),
        PAINT(R.id.paint_button),
        POINTER(R.id.pointer_button),
    }

    fun showChat(sender: Participant?, message: String, fileNames: List<String>, fileTypes: List<Remote.FileType>) {
        // A chat needs text, or at least one file name and one file type. Text alone is enough.
        if (message.isEmpty() && (fileNames.isEmpty() || fileTypes.isEmpty())) {
            Log.d(TAG, "received chat is empty.")
            return
        }

        // The lists are copied so the history entry does not share the caller's lists.
        mChatHistoryAdapter?.add(ChatHistoryAdapter.Chat(
            mMainActivity.getParticipantInfo(sender),
            message,
            ArrayList(fileNames),
            ArrayList(fileTypes)
        ))

        requireView().findViewById<RecyclerView>(R.id.camera_chat_history)?.let { rv ->
            rv.layoutManager?.let {
                // Posted so the scroll runs after the new item reaches the layout manager and
                // lands on the last item.
                Handler(Looper.getMainLooper()).post {
                    it.scrollToPosition(it.itemCount - 1)
                }
            }
        }

        // When the chat panel is open the history already shows the message, so no popup is made.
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
        // An unknown sender gets a red dot and a fixed fallback name.
        senderView.setColorFilter(info?.color ?: Color.RED)
        senderNameView.text = mMainActivity.getParticipantInfo(sender)?.name ?: "不明なユーザー"
        messageTextRight.visibility = View.VISIBLE
        messageTextRight.text = message
        // Both text views get the message; the post below picks which one is shown.
        messageTextBottom.visibility = View.GONE
        messageTextBottom.text = message

        attachedFilesView.adapter = AttachedFilesAdapter(fileNames, fileTypes).apply {
            setOnItemClickListener(mOnAttachedFileClickListener)
        }
        // The attached file list lives inside the popup and is not scrolled on its own
        attachedFilesView.layoutManager = object : LinearLayoutManager(activity) {
            override fun canScrollVertically(): Boolean = false
        }

        // Line count is only known after the text has been laid out, so the choice waits for a
        // post. A one-line message stays to the right of the sender; a longer one moves below.
        chatView.post {
            messageTextRight.visibility = if (messageTextRight.lineCount == 1) View.VISIBLE else View.GONE
            messageTextBottom.visibility = if (messageTextRight.visibility == View.VISIBLE) View.GONE else View.VISIBLE
        }

        // Only one popup is kept: a visible one is dismissed before the next replaces it.
        mChatPopupSnackbar?.let {
            if (it.isShown) {
                it.dismiss()
            }
        }
        // The snackbar is only a 3000 ms timed host at the top of the screen. Its own text is
        // empty and its background removed, so only the inflated chat view shows.
        mChatPopupSnackbar = Snackbar
            .make(requireView().findViewById(R.id.camera_chat_popup), "",  3000)
            .apply {
                (view as Snackbar.SnackbarLayout).apply {
                    background = null
                    (layoutParams as CoordinatorLayout.LayoutParams).apply {
                        gravity = Gravity.TOP
                        // Assigned back so the changed gravity is applied.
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

    fun showFilePreview(fileName: String, fileType: Remote.FileType) {
        mMainActivity.supportFragmentManager.beginTransaction()
            .replace(R.id.display_fragment_container, FilePreviewFragment(fileName, fileType))
            .commit()
    }

    class SubMenuBottomSheetDialogFragment(): BottomSheetDialogFragment() {

        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
            return inflater.inflate(R.layout.fragment_sub_menu_bottom_sheet_dialog, container, false).also {
                // Width and height are zero until the first layout pass, so rotation waits for a
                // post. In orientations 2 and 3 the sheet turns 90 degrees about its centre and
                // swaps its size; the translation re-centres it. Example: w=1080, h=600 gives
                // translationX=240, translationY=-240, then width 600, height 1080.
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
            // The dialog's parent fragment is passed on. Menu actions cast it with as?, so they do
            // nothing when it is not a CameraFragment2.
            childFragmentManager
                .beginTransaction()
                .replace(R.id.sub_menu_fragmentContainer, SubMenuFragment(parentFragment))
                .commit()
        }

        override fun getTheme(): Int {
            return R.style.AppTheme2_BottomSheetDialogTheme
        }

        class SubMenuFragment(private val mParentFragment: Fragment?): PreferenceFragmentCompat() {
            override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
                addPreferencesFromResource(R.xml.submenu)
            }

            override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
                super.onViewCreated(view, savedInstanceState)

                setDividerHeight(0)

                findPreference<SwitchPreference>(getString(R.string.submenu_key_camera_torch))?.let {
                    // The switch toggles before this listener runs, so isChecked is the new state.
                    // Returning true marks the click handled.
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
                    // The kokuban entries are enabled only in the NORMAL state. This is checked
                    // once, when the menu view is created.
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
                    // The chosen entry value is parsed as an Int, so every entry value of this
                    // list must be an integer string or this throws.
                    it.setOnPreferenceChangeListener { _, p1 ->
                        (mParentFragment as? CameraFragment2)?.switchKokubanPosition(p1.toString().toInt())
                        true
                    }
                }
            }

            private fun showParticipants() {
                startActivity(Intent(context, ParticipantsActivity::class.java))
            }

            private fun showTagEdit() {
                // 以下の場合のみ、タグ編集画面を表示
                if (TagManager.getInstance().isNotInitialized()) {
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
     * A held preview bitmap is what marks the preview as paused; clearing it means resumed.
     */
    fun isPreviewPaused(): Boolean = mLastPreview != null

    /**
     * Reports false while the fragment is not attached to a context.
     */
    fun isTorchOn() = context?.let { PreferenceHelper.getTorchOn(requireContext()) } ?: false

   fun hasChat() = (mChatHistoryAdapter?.itemCount ?: 0) > 0

    companion object {
        private val TAG = CameraFragment2::class.simpleName
    }
}
