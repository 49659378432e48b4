package jp.co.telvezo.smartfield.fragment

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Rect
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.ViewFlipper
import androidx.appcompat.widget.AppCompatImageButton
import androidx.constraintlayout.helper.widget.Carousel
import androidx.constraintlayout.motion.widget.MotionLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import jp.co.telvezo.smartfield.R
import jp.co.telvezo.smartfield.SmartFieldApplication
import jp.co.telvezo.smartfield.activity.MainActivity2
import jp.co.telvezo.smartfield.util.LogUtils
import jp.co.telvezo.smartfield.util.TagManager
import jp.co.telvezo.smartfield.view.CanvasPaintView2
import jp.co.telvezo.smartfield.view.CanvasPointerView2
import jp.co.telvezo.smartfield.view.CommentView

// Members of the class used here but declared elsewhere in it:
//   private fun reverseCameraPreview(nextOrientation: Int, currentOrientation: Int)
//   private fun rotatePointer(newOrientation: Int)
//   private fun showSubMenu()
//   private fun toggleOpenTags()
//   private fun updateActionButton(currentStateId: Int)
//   private fun initCamera()
//   private fun quitCamera()
//   private fun openPreview()
//   private fun releasePreview()
//   private fun resetCamera(nextCameraUuid: String)
//   fun updateKokuban()
//   fun updateTags()
//   private fun onTakePictureButton()
//   fun onRecordVideoButton()
//   fun onRecordAudioButton()
//   fun pausePreview(on: Boolean)
//   private fun getCurrentToolMode(): ToolMode
//   private fun switchToolMode(newToolMode: ToolMode)
//   private fun paint(event: MotionEvent)
//   private fun point(event: MotionEvent)
//   class ChatHistoryAdapter : RecyclerView.Adapter<ChatHistoryAdapter.ViewHolder>
//   class AttachedFilesAdapter : RecyclerView.Adapter<AttachedFilesAdapter.ViewHolder>
class CameraFragment2 : Fragment() {

    companion object {
        private val TAG = CameraFragment2::class.simpleName
    }

    private lateinit var mApp: SmartFieldApplication
    private lateinit var mMainActivity: jp.co.telvezo.smartfield.activity.MainActivity2

    private lateinit var mActionMode: MotionLayout

    private var mOrientation: Int = 0
    private var mNextCameraUuid: String = ""

    /**
     * Backed by the application object, so the selected camera is shared app-wide and outlives
     * this fragment; mApp must be set before any access.
     */
    private var mCurrentCameraUuid: String
        get() = mApp.currentCameraUuid
        set(value) {
            mApp.currentCameraUuid = value
        }

    /**
     * NONE uses -1 because no button is tied to it.
     */
    enum class ToolMode(val buttonResId: Int) {
        NONE(-1), PAINT(R.id.client_paint_button), POINTER(R.id.client_sticker_button)
    }

    private var mAdjustThread : HandlerThread? = null
    private var mAdjustTaskCount : Int = 0

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // mApp must be assigned before onCreate, which registers the state listener on it, and
        // before initCamera runs.
        mApp = context.applicationContext as SmartFieldApplication
        mMainActivity = activity as jp.co.telvezo.smartfield.activity.MainActivity2
        initCamera()
        TagManager.getInstance().setupDefaults(context)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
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

        requireView().findViewById<View>(R.id.camera_action_imageButton).setOnClickListener {
            when (mActionMode.currentState) {
                R.id.action_picture -> onTakePictureButton()
                R.id.action_video -> onRecordVideoButton()
                R.id.action_audio -> onRecordAudioButton()
            }
        }

        val frameLayout = requireView().findViewById<FrameLayout>(R.id.camera_touch_frame)
        val scaleGestureDetector = ScaleGestureDetector(frameLayout.context, mScaleListener)
        // This listener always returns true, so the frame consumes every touch. In PAINT or
        // POINTER mode the gesture goes only to the drawing or pointer handler.
        frameLayout.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_UP) {
                // Calls performClick on release so click-based accessibility handling still fires
                // while touches are consumed.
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
                    // With no tool active, touches are passed to the normal-mode MotionLayout and
                    // the pinch detector, whatever the current state is.
                    view.findViewById<View>(R.id.normal_camera_mode).onTouchEvent(event)
                    scaleGestureDetector.onTouchEvent(event)
                    true
                }
            }
        }

        requireView().findViewById<MaterialButton>(R.id.client_paint_button).addOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                switchToolMode(ToolMode.PAINT)
            } else {
                if (!isChecked) {
                    // Unchecking the paint button clears what was drawn.
                    view.findViewById<CanvasPaintView2>(R.id.camera_client_paintView)?.clear()
                }
            }
        }
        requireView().findViewById<MaterialButton>(R.id.client_sticker_button).addOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                switchToolMode(ToolMode.POINTER)
            } else {
                if (!isChecked) {
                    // Unchecking the pointer button hides the pointer.
                    view.findViewById<CanvasPointerView2>(R.id.camera_client_pointerView)?.hide()
                }
            }
        }
        // Passes true when no frame is held, false once a preview bitmap has been kept.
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

        val transaction = childFragmentManager.beginTransaction()
        val fragment1 = FileUploadStatusFragment()
        // The upload client reports status to the new child fragment's callback; replace keeps one
        // status fragment in the frame when the view is recreated.
        mApp.cacheUploadServiceClient.setUploadStatusCallback(fragment1.serviceCallback)
        transaction.replace(R.id.file_upload_status_frame, fragment1).commit()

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

        updateKokuban()
        updateTags()

        // 次のカメラが未指定の場合のみPreview開始
        if (mNextCameraUuid.isEmpty()) {
            openPreview()
        }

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

    override fun onDestroy() {
        super.onDestroy()

        // スレッド破棄
        view?.findViewById<CanvasPaintView2>(R.id.camera_client_paintView)?.stop()
        view?.findViewById<CanvasPointerView2>(R.id.camera_client_pointerView)?.stop()

        // カメラ終了
        quitCamera()
        // The shared camera manager is cleared only after quitCamera has used it.
        mApp.cameraManager = null
    }

    fun switchState(newState: MainActivity2.Companion.State) {
        // Runs only when both mode layouts are in the inflated view.
        if (requireView().findViewById<View>(R.id.normal_camera_mode) != null
            && requireView().findViewById<View>(R.id.remote_camera_mode) != null
        ) {
            // The camera is reset before mActionMode is chosen. mActionMode must be set before
            // updateViews runs, because the posted block reads its currentState.
            resetCamera(mCurrentCameraUuid)
            mActionMode = when (newState) {
                MainActivity2.Companion.State.REMOTE -> requireView().findViewById(R.id.remote_camera_mode)
                MainActivity2.Companion.State.NORMAL -> requireView().findViewById(R.id.normal_camera_mode)
            }
            when (newState) {
                // Remote mode starts a fresh frame-adjust thread and chat adapter.
                MainActivity2.Companion.State.REMOTE -> {
                    mAdjustThread = HandlerThread("Omp AdjustFrame")
                    mAdjustThread!!.start()
                    mChatHistoryAdapter = ChatHistoryAdapter()
                    mChatHistoryAdapter?.setOnAttachedFileClickListener(mOnAttachedFileClickListener)
                }
                MainActivity2.Companion.State.NORMAL -> {
                    // Leaving remote mode stops the adjust thread and drops per-session data:
                    // pending task count, last preview frame and chat adapter.
                    mAdjustThread?.quit()
                    mAdjustThread = null
                    mAdjustTaskCount = 0
                    mLastPreview = null
                    mChatHistoryAdapter = null
                }
            }
            updateViews(newState)
        }
    }

    /**
     * Does nothing if the host is not a MainActivity2 or has no state.
     */
    private fun switchState() {
        (activity as? MainActivity2)?.state?.let { state ->
            switchState(state)
        }
    }

    private fun updateViews(state: MainActivity2.Companion.State) {
        // Posted to the main looper so callers on any thread can use it. The view must still exist
        // when the block runs, because requireView is called inside it.
        Handler(Looper.getMainLooper()).post {
            requireView().findViewById<TextView>(R.id.camera_on_remote_textView)?.visibility =
                if (state == MainActivity2.Companion.State.REMOTE) View.VISIBLE else View.GONE
            // The ViewFlipper children must be laid out in the same order as the State enum
            // constants, because the ordinal picks the child.
            requireView().findViewById<ViewFlipper>(R.id.camera_mode_motionLayout)?.displayedChild = state.ordinal
            updateActionButton(mActionMode.currentState)
            updateKokuban()
            when(state) {
                MainActivity2.Companion.State.REMOTE -> {
                    // The adapter is created in switchState; in NORMAL it is null, and the list is
                    // hidden and detached instead.
                    requireView().findViewById<RecyclerView>(R.id.camera_chat_history).adapter = mChatHistoryAdapter
                }
                MainActivity2.Companion.State.NORMAL -> {
                    with(requireView().findViewById<RecyclerView>(R.id.camera_chat_history)) {
                        visibility = View.GONE
                        adapter = null
                    }
                }
            }
        }
    }

    fun updateViews(orientation: Int) {
        Log.d(TAG, LogUtils.getCurrentMethodName())
        // Orientation changes are ignored while not resumed; onResume applies the activity's
        // current orientation again.
        if (isResumed.not()) {
            Log.w(TAG, "fragment is not resumed.")
            return
        }
        val mainActivity = (activity as? MainActivity2) ?: return
        view?.let { v ->
            v.post {
                // mOrientation still holds the previous orientation here, so every rotate call
                // turns from old to new; it is overwritten only after all of them run.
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
                mChatHistoryAdapter?.notifyDataSetChanged()
                mOrientation = orientation
            }
        }
    }

    private val mCurrentCamera : Int
        get() = mApp.currentCamera

    private var mLastPreview: Bitmap? = null

    /**
     * The carousel always reports exactly one item and fills nothing in.
     */
    private val mCarouselAdapter = object : Carousel.Adapter {
        override fun count(): Int = 1
        override fun populate(view: View?, index: Int) {
        }
        override fun onNewItem(index: Int) {
        }
    }

    private val mTransitionListener = object : MotionLayout.TransitionListener {
        override fun onTransitionStarted(motionLayout: MotionLayout?, startId: Int, endId: Int) {
        }
        override fun onTransitionChange(motionLayout: MotionLayout?, startId: Int, endId: Int, progress: Float) {}
        override fun onTransitionCompleted(motionLayout: MotionLayout?, currentId: Int) {
        }
        override fun onTransitionTrigger(
            motionLayout: MotionLayout?,
            triggerId: Int,
            positive: Boolean,
            progress: Float
        ) {
        }
    }

    private val mOnAttachedFileClickListener: AttachedFilesAdapter.OnItemClickListener = object : AttachedFilesAdapter.OnItemClickListener {
        override fun onItemClick(file: FileContent.Item, path: String) {
        }

        override fun onDeleteClick(file: FileContent.Item, path: String) {
        }
    }

    // チャット履歴の余白
    private inner class ChatItemDecoration(view: RecyclerView) : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(
            outRect: Rect,
            view: View,
            parent: RecyclerView,
            state: RecyclerView.State
        ) {
            // Only the last item gets extra bottom space. For example, with 5 items the child at
            // position 4 matches, since 4 + 1 == 5. With no adapter, itemCount is null and nothing
            // matches.
            if (parent.getChildLayoutPosition(view) + 1 == parent.adapter?.itemCount) {
                outRect.bottom = resources.getDimension(R.dimen.screen_container_min_padding).toInt()
            }
            outRect.left = resources.getDimension(R.dimen.screen_container_margin).toInt()
        }
    }

    private var mChatHistoryAdapter: ChatHistoryAdapter? = null

    private val mScaleListener: ScaleGestureDetector.SimpleOnScaleGestureListener = object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            return true
        }
    }

    private val mAppStateChangeListener: SmartFieldApplication.AppStateChangeListener = object : SmartFieldApplication.AppStateChangeListener {
        override fun onCameraSizeChange(currentCamera: Int) {
            Log.d(TAG, LogUtils.getCurrentMethodName())
        }

        override fun onCameraChange(currentCamera: Int) {
            Log.d(TAG, LogUtils.getCurrentMethodName())
        }
    }

}
