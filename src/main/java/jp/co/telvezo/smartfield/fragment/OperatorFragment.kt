/*
 * Hosts the operator's view of a shared video stream and a column of tool buttons. Touches on the
 * video become paint, sticker or remote-mouse events, and button presses become callbacks or data
 * messages sent to the sharer held by MainActivity2. Paint, sticker and control buttons drive one
 * mActionMode through switchActionMode, which starts the new tool, records it and unchecks the old
 * tool's button; onTouchSharedScreen then dispatches each touch by that mode. Pause, picture,
 * torch and kokuban-show presses go to the ICallback stored by setCallback, while zoom and kokuban
 * position send data messages directly. updateViews turns the video, tool buttons and constraints
 * for the display orientation and remembers it in mOrientation for the next call.
 */
package jp.co.telvezo.smartfield.fragment

import android.app.AlertDialog
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.Surface
import android.view.View
import android.view.ViewGroup
import android.widget.ScrollView
import androidx.appcompat.widget.AppCompatImageButton
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.children
import androidx.fragment.app.Fragment
import com.google.android.material.button.MaterialButton
import jp.co.telvezo.graphics.gpu.GpuFillMode
import jp.co.telvezo.omp.Paint
import jp.co.telvezo.omp.RemoteControl
import jp.co.telvezo.omp.Sticker
import jp.co.telvezo.smartfield.R
import jp.co.telvezo.smartfield.activity.MainActivity2
import jp.co.telvezo.smartfield.multiEndpoint.RtcVideoFrameView
import jp.co.telvezo.smartfield.util.LogUtils

class OperatorFragment : Fragment() {
    /**
     * Receives the button events the fragment does not handle itself. The pause and torch methods
     * also get the button's isPressed state at the moment its checked state changed, so a listener
     * can tell a touch on the button apart from a change made in code, such as by setToolsChecked.
     */
    interface ICallback {
        fun onCheckPauseButton(isChecked: Boolean, isPressed: Boolean)
        fun onTakePictureButton()
        fun onCheckTorchButton(isChecked: Boolean, isPressed: Boolean)
        fun onCheckKokubanShowButton(isChecked: Boolean)
    }

    // ツールバーアイテム
    enum class Tool(val buttonResId: Int) {
        PAUSE(2131296818),
        PAINT(2131296817),
        STICKER(2131296820),
        CONTROL(2131296819),
        TAKE_PICTURE(2131296821),
        TORCH(2131296823),
        ZOOM_IN(2131296824),
        ZOOM_OUT(2131296825),
        SHOW_KOKUBAN(2131296815),
        SWITCH_KOKUBAN_POSITION(2131296814)
    }

    // ツールの種別
    enum class ActionMode(val tool: Tool?) {
        NONE(null),
        PAINT(Tool.PAINT),
        STICKER(Tool.STICKER),
        CONTROL(Tool.CONTROL)
    }

    /**
     * Set in onAttach and read by nearly every handler; using it before attach throws because the
     * lateinit property is still uninitialized.
     */
    private lateinit var mMainActivity: MainActivity2
    /**
     * Null until setCallback is called, and every callback call uses ?., so events are dropped
     * silently while it is null.
     */
    private var mCallback: ICallback? = null
    /**
     * The tool that touches on the video currently drive; it is changed only in switchActionMode.
     */
    private var mActionMode = ActionMode.NONE
    /**
     * Last orientation applied by updateViews, or -1 until the first pass finishes. It is passed
     * to rotate as the previous orientation and decides whether the upright branch must undo the
     * flipped constraints.
     */
    private var mOrientation: Int = -1

    // <editor-fold desc="Lifecycle">
    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The cast means a host activity of any other type throws here.
        mMainActivity = activity as MainActivity2
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_operator, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // RtcVideoFrameView
        val rtcVideoFrameView =
            requireView().findViewById<RtcVideoFrameView>(R.id.shared_rtcVideoFrameView)
        // Touches are mapped onto the texture in onTouchSharedScreen, which drops those that fall
        // outside it.
        rtcVideoFrameView.setGpuFillMode(GpuFillMode.PreserveAspectRatio)
        // Returning true consumes every touch, including those the current mode ignores, so the
        // view keeps receiving the MOVE and UP events that follow a DOWN.
        rtcVideoFrameView.setOnTouchListener { _, event ->
            onTouchSharedScreen(event)
            true
        }

        // ボタン
        val operator_pause_button =
            requireView().findViewById<MaterialButton>(R.id.operator_pause_button)
        // Every tool button starts disabled, and setToolsEnabled turns them on later.
        operator_pause_button.isEnabled = false
        // The tag holds the id of the button's current background drawable; rotateToolButton reads
        // it to pick the background for the new orientation and writes the new id back.
        operator_pause_button.tag = R.drawable.bg_operator_top_btn
        operator_pause_button.addOnCheckedChangeListener { _, isChecked ->
            onCheckPauseButton(isChecked, operator_pause_button.isPressed)
        }
        val operator_paint_button =
            requireView().findViewById<MaterialButton>(R.id.operator_paint_button)
        operator_paint_button.isEnabled = false
        operator_paint_button.tag = R.drawable.bg_operator_middle_btn
        // Paint, sticker and remote control stay mutually exclusive because checking one calls
        // switchActionMode, which unchecks the button of the previous mode.
        operator_paint_button.addOnCheckedChangeListener { _, isChecked ->
            onCheckPaintButton(isChecked)
        }
        val operator_sticker_button =
            requireView().findViewById<MaterialButton>(R.id.operator_sticker_button)
        operator_sticker_button.isEnabled = false
        operator_sticker_button.tag = R.drawable.bg_operator_middle_btn
        operator_sticker_button.addOnCheckedChangeListener { _, isChecked ->
            onCheckStickerButton(isChecked)
        }
        val operator_remote_control_button =
            requireView().findViewById<MaterialButton>(R.id.operator_remote_control_button)
        operator_remote_control_button.isEnabled = false
        operator_remote_control_button.tag = R.drawable.bg_operator_bottom_btn
        operator_remote_control_button.addOnCheckedChangeListener { _, isChecked ->
            onCheckRemoteControlButton(isChecked)
        }
        val operator_take_picture_button =
            requireView().findViewById<MaterialButton>(R.id.operator_take_picture_button)
        operator_take_picture_button.isEnabled = false
        operator_take_picture_button.tag = R.drawable.bg_operator_top_btn
        // Taking a picture is a plain click with no checked state, so it is forwarded without
        // arguments.
        operator_take_picture_button.setOnClickListener {
            onTakePictureButton()
        }
        val operator_torch_button =
            requireView().findViewById<MaterialButton>(R.id.operator_torch_button)
        operator_torch_button.isEnabled = false
        operator_torch_button.tag = R.drawable.bg_operator_btn
        operator_torch_button.addOnCheckedChangeListener { _, isChecked ->
            onCheckTorchButton(isChecked, operator_torch_button.isPressed)
        }
        val operator_zoom_in_button =
            requireView().findViewById<AppCompatImageButton>(R.id.operator_zoom_in_button)
        operator_zoom_in_button.isEnabled = false
        operator_zoom_in_button.tag = R.drawable.bg_operator_top_btn
        // Zoom buttons are image buttons, not MaterialButton, so rotateToolButton skips them and
        // setToolsEnabled only enables or disables them.
        operator_zoom_in_button.setOnClickListener {
            onZoomInButton()
        }
        val operator_zoom_out_button =
            requireView().findViewById<AppCompatImageButton>(R.id.operator_zoom_out_button)
        operator_zoom_out_button.isEnabled = false
        operator_zoom_out_button.tag = R.drawable.bg_operator_bottom_btn
        operator_zoom_out_button.setOnClickListener {
            onZoomOutButton()
        }
        val operator_kokuban_show_button =
            requireView().findViewById<MaterialButton>(R.id.operator_kokuban_show_button)
        operator_kokuban_show_button.isEnabled = false
        operator_kokuban_show_button.tag = R.drawable.bg_operator_top_btn
        // The kokuban show state goes straight to the callback with no local handling.
        operator_kokuban_show_button.addOnCheckedChangeListener { _, isChecked ->
            mCallback?.onCheckKokubanShowButton(isChecked)
        }
        val operator_kokuban_position_button =
            requireView().findViewById<MaterialButton>(R.id.operator_kokuban_position_button)
        operator_kokuban_position_button.isEnabled = false
        operator_kokuban_position_button.tag = R.drawable.bg_operator_bottom_btn
        // A click opens the position dialog. The choice is sent to the sharer from the dialog, not
        // from here.
        operator_kokuban_position_button.setOnClickListener {
            showBlackboardPositionDialog(operator_kokuban_position_button)
        }
    }

    // 黒板位置選択ダイアログ表示
    private fun showBlackboardPositionDialog(button: MaterialButton) {
        // The dialog is built on the button's context, so it only needs the button and not the
        // fragment's view.
        val alertDialogBuilder = AlertDialog.Builder(button.context)

        alertDialogBuilder.setTitle("黒板位置")
        // which is the index of the chosen entry. It picks the value at the same index of
        // blackboard_position_values, so both arrays must share order and length. The value's
        // UTF-8 bytes are sent with code 305 to the sharer alone, and nothing is sent while data
        // is null.
        alertDialogBuilder.setItems(R.array.blackboard_position_entries) { _, which ->
            mMainActivity.data?.send(
                arrayOf(mMainActivity.sharer),
                305,
                button.resources.getStringArray(R.array.blackboard_position_values)[which].toByteArray()
            )
        }

        alertDialogBuilder.show()
    }

    override fun onResume() {
        super.onResume()
        // Logs the current method's name under TAG.
        Log.d(TAG, LogUtils.getCurrentMethodName())

        // Reapplies the layout for the activity's current orientation each time the fragment
        // resumes.
        if (activity is MainActivity2) {
            val orientation = (activity as MainActivity2).orientation
            updateViews(orientation)
        }
    }
    // </editor-fold>

    // <editor-fold desc="画面色表示/非表示">
    // 画面色表示/非表示
    fun showShareStop(visible: Boolean) {
        // The ?. skips the change when the layout has no such image; requireView still throws if
        // the fragment has no view.
        requireView().findViewById<View?>(R.id.shared_stop_imageView)?.visibility =
            if (visible) View.VISIBLE else View.GONE
    }
    // </editor-fold>

    // <editor-fold desc="RtcVideoFrameView Control">
    private fun onTouchSharedScreen(event: MotionEvent) {
        val rtcVideoFrameView =
            requireView().findViewById<RtcVideoFrameView>(R.id.shared_rtcVideoFrameView)
        // The texture size is read per touch, so a change in stream resolution is reflected on the
        // next event.
        val textureSize = rtcVideoFrameView.textureSize
        val textureWidth = textureSize.x.toLong()
        val textureHeight = textureSize.y.toLong()
        // The location is scaled by the texture size to get texture pixels. For example, a
        // 1280x720 texture and a relative point of (0.5, 0.25) give x=640 and y=180.
        val relativeLocationOnTexture =
            rtcVideoFrameView.getRelativeLocationOnTexture(event.x, event.y)
        val x = (relativeLocationOnTexture.x * textureWidth).toLong()
        val y = (relativeLocationOnTexture.y * textureHeight).toLong()

        // Points outside the texture are logged and dropped before any payload is built, so no
        // mode sees them. The accepted range includes the width and height themselves.
        if (x < 0 || textureWidth < x || y < 0 || textureHeight < y) {
            Log.i(TAG, "touched out of texture.")
            return
        }

        // Paint, sticker and mouse payloads are all built up front from the same texture size and
        // point. The event action and mActionMode later pick the one that is sent.
        val position = Paint.Position(textureWidth, textureHeight, x, y)
        val style =
            Paint.Style(
                Paint.Shape.LINE,
                0,
                0
            )

        val stickerPosition =
            Sticker.Position(textureWidth, textureHeight, x, y)

        // Every touch is sent as the left mouse button.
        val button = RemoteControl.MouseButton.LEFT
        // Any action other than DOWN, UP or MOVE, such as CANCEL, ends the method here, so no tool
        // receives it and the later when never reaches its else.
        val mouseState: RemoteControl.MouseState = when (event.action) {
            MotionEvent.ACTION_DOWN -> RemoteControl.MouseState.DOWN
            MotionEvent.ACTION_UP -> RemoteControl.MouseState.UP
            MotionEvent.ACTION_MOVE -> RemoteControl.MouseState.MOVE
            else -> return
        }
        val mouse =
            RemoteControl.Mouse(textureWidth, textureHeight, x, y, button, mouseState)

        // Control mode sends the same mouse call for all three actions, with the state chosen
        // above. Paint maps them to press, move and release. Sticker reshows the sticker at every
        // point, so it follows the finger. NONE ignores the touch.
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                when (mActionMode) {
                    ActionMode.CONTROL -> {
                        mMainActivity.remoteControl?.mouse(mMainActivity.sharer, mouse)
                    }

                    ActionMode.PAINT -> {
                        // Only press receives the style; move and release carry just the position.
                        mMainActivity.paint?.press(mMainActivity.sharer, position, style)
                    }

                    ActionMode.STICKER -> {
                        mMainActivity.sticker?.show(
                            mMainActivity.sharer,
                            stickerPosition,
                            ""
                        )
                    }

                    else -> {
                    }
                }
            }

            MotionEvent.ACTION_MOVE -> {
                when (mActionMode) {
                    ActionMode.CONTROL -> {
                        mMainActivity.remoteControl?.mouse(mMainActivity.sharer, mouse)
                    }

                    ActionMode.PAINT -> {
                        mMainActivity.paint?.move(mMainActivity.sharer, position)
                    }

                    ActionMode.STICKER -> {
                        mMainActivity.sticker?.show(
                            mMainActivity.sharer,
                            stickerPosition,
                            ""
                        )
                    }

                    else -> {
                    }
                }
            }

            MotionEvent.ACTION_UP -> {
                when (mActionMode) {
                    ActionMode.CONTROL -> {
                        mMainActivity.remoteControl?.mouse(mMainActivity.sharer, mouse)
                    }

                    ActionMode.PAINT -> {
                        mMainActivity.paint?.release(mMainActivity.sharer, position)
                    }

                    ActionMode.STICKER -> {
                        mMainActivity.sticker?.show(
                            mMainActivity.sharer,
                            stickerPosition,
                            ""
                        )
                    }

                    else -> {
                    }
                }
            }
        }
    }
    // </editor-fold>

    // <editor-fold desc="Button Callback">
    // <editor-fold desc="RemoteControlButton">
    private fun onCheckRemoteControlButton(isChecked: Boolean) {
        // Unchecking returns to NONE only if control is still the active mode. When another tool
        // was checked, switchActionMode has already changed the mode before unchecking this
        // button, so this listener then does nothing.
        if (isChecked) {
            switchActionMode(ActionMode.CONTROL)
        } else if (!isChecked && mActionMode == ActionMode.CONTROL) {
            switchActionMode(ActionMode.NONE)
        }
    }
    // </editor-fold>

    // <editor-fold desc="PauseButton">
    private fun onCheckPauseButton(isChecked: Boolean, isPressed: Boolean) {
        // Forwards the checked and pressed state unchanged.
        mCallback?.onCheckPauseButton(isChecked, isPressed)
    }
    // </editor-fold>

    // <editor-fold desc="TakePictureButton">
    private fun onTakePictureButton() {
        mCallback?.onTakePictureButton()
    }
    // </editor-fold>

    // <editor-fold desc="TorchButton">
    private fun onCheckTorchButton(isChecked: Boolean, isPressed: Boolean) {
        mCallback?.onCheckTorchButton(isChecked, isPressed)
    }
    // </editor-fold>

    // <editor-fold desc="PaintButton">
    private fun onCheckPaintButton(isChecked: Boolean) {
        // Unchecking paint always clears the sharer's paint, including when the uncheck comes from
        // switchActionMode choosing another tool. The mode is reset only if paint was still
        // active.
        if (isChecked) {
            switchActionMode(ActionMode.PAINT)
        } else if (!isChecked) {
            if (mActionMode == ActionMode.PAINT) {
                switchActionMode(ActionMode.NONE)
            }
            mMainActivity.paint?.clear(mMainActivity.sharer)
        }
    }
    // </editor-fold>

    // <editor-fold desc="StickerButton">
    private fun onCheckStickerButton(isChecked: Boolean) {
        // As with paint, unchecking always hides the sticker on the sharer, but resets the mode
        // only while sticker is still the active mode.
        if (isChecked) {
            switchActionMode(ActionMode.STICKER)
        } else if (!isChecked) {
            if (mActionMode == ActionMode.STICKER) {
                switchActionMode(ActionMode.NONE)
            }
            mMainActivity.sticker?.hide(mMainActivity.sharer)
        }
    }
    // </editor-fold>

    // <editor-fold desc="ZoomInButton">
    private fun onZoomInButton() {
        // Sends code 400 with an empty payload to the sharer only; nothing is sent while data is
        // null.
        mMainActivity.data?.send(
            arrayOf(mMainActivity.sharer),
            400,
            ByteArray(0)
        )
    }
    // </editor-fold>

    // <editor-fold desc="ZoomOutButton">
    private fun onZoomOutButton() {
        // Same as zoom in but with code 401.
        mMainActivity.data?.send(
            arrayOf(mMainActivity.sharer),
            401,
            ByteArray(0)
        )
    }
    // </editor-fold>
    // </editor-fold>

    // <editor-fold desc="Button Viewpoint">
    private fun switchActionMode(actionMode: ActionMode) {
        // The order of steps matters: start the new tool, record it, then uncheck the old tool's
        // button. Because mActionMode already holds the new mode when the old button's listener
        // runs, that listener does not reset the mode to NONE, though it still clears paint or
        // hides the sticker. Switching to NONE starts nothing.
        val oldMode = mActionMode

        // create
        when (actionMode) {
            ActionMode.PAINT -> {
                mMainActivity.paint?.start(mMainActivity.sharer)
            }

            ActionMode.STICKER -> {
                mMainActivity.sticker?.start(
                    mMainActivity.sharer,
                    emptyArray()
                )
            }

            ActionMode.CONTROL -> {
                mMainActivity.remoteControl?.start(mMainActivity.sharer)
            }

            else -> {
                // Nothing
            }
        }

        // switch
        mActionMode = actionMode

        // relese
        val tools =
            view?.findViewById<MaterialButton?>(oldMode.tool?.buttonResId ?: -1)
        // When the old mode has no tool the lookup uses -1, which findViewById treats as no id and
        // returns null for, so nothing is unchecked.
        tools?.isChecked = false
    }
    // </editor-fold>

    // <editor-fold desc="MainActivity Callback">
    fun updateViews(orientation: Int) {
        // Does nothing while the fragment is not resumed. onResume reads the orientation from the
        // activity again, so a change that arrives in that time is still applied.
        if (!isResumed) {
            return
        }

        view?.apply {
            // Posting defers the work to the view's message queue on the UI thread.
            post {
                requireView().findViewById<RtcVideoFrameView?>(R.id.shared_rtcVideoFrameView)?.let {
                    // mOrientation still holds the previous orientation here, because it is
                    // updated only at the end of the inner post.
                    mMainActivity.rotate(
                        it,
                        orientation,
                        mOrientation,
                        0,
                        0
                    )
                }
                requireView().findViewById<View?>(R.id.shared_stop_imageView)?.let {
                    mMainActivity.rotate(
                        it,
                        orientation,
                        mOrientation,
                        0,
                        0
                    )
                }

                requireView().findViewById<ScrollView?>(R.id.operator_tools_scrollView)?.apply {
                    // ROTATION_180 and ROTATION_270 turn the whole tool column by 180 degrees, and
                    // every other value leaves it upright.
                    this.rotation = when (orientation) {
                        Surface.ROTATION_270, Surface.ROTATION_180 -> {
                            180.0f
                        }
                        else -> {
                            0.0f
                        }
                    }

                    // ツールボタンの向きと背景を切り替える
                    (this.children.first() as? ViewGroup)?.children?.forEach {
                        // Only the direct children of the scroll view's first child are visited.
                        // Children that are not MaterialButton reach rotateToolButton as null and
                        // are left unchanged.
                        rotateToolButton(it as? MaterialButton, orientation)
                    }
                }

                // The constraint change below is posted again, behind this layout request, instead
                // of running in the same pass.
                requestLayout()

                post {
                    val layout =
                        requireView().findViewById<ConstraintLayout?>(R.id.fragment_operator_root)

                    layout?.run {
                        val constraintSet = ConstraintSet()
                        // In the flipped orientations the view 2131296822 moves from the parent's
                        // end to its start. The remote text and views 2131296971 and 2131296972
                        // are then pinned between that view's end and the parent's end.
                        when (orientation) {
                            Surface.ROTATION_270, Surface.ROTATION_180 -> {
                                constraintSet.clone(this)

                                // The END link is cleared first; otherwise the old END link and
                                // the new START link would both hold the view.
                                constraintSet.clear(2131296822, ConstraintSet.END)
                                constraintSet.connect(
                                    2131296822,
                                    ConstraintSet.START,
                                    ConstraintSet.PARENT_ID,
                                    ConstraintSet.START
                                )

                                // ON REMOTE TEXT
                                constraintSet.connect(
                                    R.id.operator_on_remote_textView,
                                    ConstraintSet.END,
                                    ConstraintSet.PARENT_ID,
                                    ConstraintSet.END
                                )
                                constraintSet.connect(
                                    R.id.operator_on_remote_textView,
                                    ConstraintSet.START,
                                    2131296822,
                                    ConstraintSet.END
                                )

                                constraintSet.connect(
                                    2131296971,
                                    ConstraintSet.END,
                                    ConstraintSet.PARENT_ID,
                                    ConstraintSet.END
                                )
                                constraintSet.connect(
                                    2131296971,
                                    ConstraintSet.START,
                                    2131296822,
                                    ConstraintSet.END
                                )

                                constraintSet.connect(
                                    2131296972,
                                    ConstraintSet.END,
                                    ConstraintSet.PARENT_ID,
                                    ConstraintSet.END
                                )
                                constraintSet.connect(
                                    2131296972,
                                    ConstraintSet.START,
                                    2131296822,
                                    ConstraintSet.END
                                )

                                // Applies the cloned and edited constraints back to the root
                                // layout.
                                constraintSet.applyTo(this)
                            }
                            else -> {
                                // The upright layout is restored only when the previous
                                // orientation was flipped. On the first pass (mOrientation -1), or
                                // when going from 90 to 0, the layout's own constraints stay
                                // untouched. Going from 180 to 0 mirrors every link set above.
                                if (mOrientation == Surface.ROTATION_270 || mOrientation == Surface.ROTATION_180) {
                                    constraintSet.clone(this)

                                    constraintSet.clear(
                                        2131296822,
                                        ConstraintSet.START
                                    )
                                    constraintSet.connect(
                                        2131296822,
                                        ConstraintSet.END,
                                        ConstraintSet.PARENT_ID,
                                        ConstraintSet.END
                                    )

                                    // ON REMOTE TEXT
                                    constraintSet.connect(
                                        R.id.operator_on_remote_textView,
                                        ConstraintSet.START,
                                        ConstraintSet.PARENT_ID,
                                        ConstraintSet.START
                                    )
                                    constraintSet.connect(
                                        R.id.operator_on_remote_textView,
                                        ConstraintSet.END,
                                        2131296822,
                                        ConstraintSet.START
                                    )

                                    constraintSet.connect(
                                        2131296971,
                                        ConstraintSet.START,
                                        ConstraintSet.PARENT_ID,
                                        ConstraintSet.START
                                    )
                                    constraintSet.connect(
                                        2131296971,
                                        ConstraintSet.END,
                                        2131296822,
                                        ConstraintSet.START
                                    )

                                    constraintSet.connect(
                                        2131296972,
                                        ConstraintSet.START,
                                        ConstraintSet.PARENT_ID,
                                        ConstraintSet.START
                                    )
                                    constraintSet.connect(
                                        2131296972,
                                        ConstraintSet.END,
                                        2131296822,
                                        ConstraintSet.START
                                    )

                                    constraintSet.applyTo(this)
                                }
                            }
                        }
                    }

                    // Updated only here, after the constraints, so both the rotate calls and the
                    // branch above compare against the previous orientation.
                    mOrientation = orientation
                }
            }
        }
    }

    private fun rotateToolButton(button: MaterialButton?, newOrientation: Int) {
        // A null button, such as a child that is not a MaterialButton, makes the whole method a
        // no-op.
        button?.apply {
            val index: Int
            when (newOrientation) {
                Surface.ROTATION_270, Surface.ROTATION_180 -> {
                    // Together with the column's 180 degrees, this leaves each button turned 90
                    // degrees overall.
                    this.rotation = -90f
                    // The tag holds the button's current background drawable id and must be an
                    // Int; onViewCreated sets one on every tool button. Top or end becomes end,
                    // bottom or start becomes start, and any other tag becomes middle.
                    index = when (this.tag as Int) {
                        R.drawable.bg_operator_top_btn, R.drawable.bg_operator_end_btn -> {
                            R.drawable.bg_operator_end_btn
                        }

                        R.drawable.bg_operator_bottom_btn, R.drawable.bg_operator_start_btn -> {
                            R.drawable.bg_operator_start_btn
                        }

                        R.drawable.bg_operator_btn -> {
                            R.drawable.bg_operator_btn
                        }

                        else -> {
                            R.drawable.bg_operator_middle_btn
                        }
                    }
                    // The new id is stored back in the tag so the next call maps from the current
                    // background. For example, top becomes end on 180, then end becomes top again
                    // on 0, and a second call for the same orientation changes nothing.
                    this.tag = index
                    this.background =
                        ResourcesCompat.getDrawable(this.resources, index, null)
                }
                else -> {
                    this.rotation = 0f
                    // This is the reverse mapping: end or top becomes top, start or bottom becomes
                    // bottom, and anything else becomes middle.
                    index = when (this.tag as Int) {
                        R.drawable.bg_operator_end_btn, R.drawable.bg_operator_top_btn -> {
                            R.drawable.bg_operator_top_btn
                        }

                        R.drawable.bg_operator_start_btn, R.drawable.bg_operator_bottom_btn -> {
                            R.drawable.bg_operator_bottom_btn
                        }

                        R.drawable.bg_operator_btn -> {
                            R.drawable.bg_operator_btn
                        }

                        else -> {
                            R.drawable.bg_operator_middle_btn
                        }
                    }
                    this.tag = index
                    this.background =
                        ResourcesCompat.getDrawable(this.resources, index, null)
                }
            }
        }
    }

    // com.google.android.material.button.MaterialButton.setEnabledまたはcom.google.android.material.button.MaterialButton.setCheckedをUIスレッドで実行
    fun setToolsEnabled(enabled: Boolean, tools: List<Tool> = emptyList()) {
        // Any thread may call this because the work is posted to the main looper. An empty list
        // means every Tool.
        Handler(Looper.getMainLooper()).post {
            (if (tools.isEmpty()) Tool.values().toList() else tools).map {
                view?.findViewById<View>(it.buttonResId)
            }.forEach {

                // Disabling a checkable MaterialButton unchecks it first, which fires its
                // listener. Disabling paint, sticker or control therefore also leaves that mode,
                // clears paint or hides the sticker, and pause or torch report false to the
                // callback.
                if (!enabled && it is MaterialButton) {
                    if (it.isCheckable) {
                        it.isChecked = false
                    }
                }

                // The ?. skips tools whose button is not found, including the case where the
                // fragment's view is gone by the time the post runs.
                it?.isEnabled = enabled
            }
        }

    }

    fun setToolsChecked(checked: Boolean, tools: List<Tool> = emptyList()) {
        // Only checkable MaterialButtons change, and each change fires the button's listener as a
        // user toggle would. If paint, sticker and control are all checkable, checking every Tool
        // runs them in enum order, and each switch unchecks the previous one, so only control
        // stays checked.
        Handler(Looper.getMainLooper()).post {
            (if (tools.isEmpty()) Tool.values().toList() else tools).map {
                view?.findViewById<View>(it.buttonResId)
            }.forEach {
                if (it is MaterialButton) {
                    if (it.isCheckable) {
                        it.isChecked = checked
                    }
                }
            }
        }
    }
    // </editor-fold>

    fun setCallback(callback: ICallback) {
        // Replaces any earlier callback; the fragment keeps only one listener.
        mCallback = callback
    }

    companion object {
        /**
         * Log tag used by onResume and by the message for touches outside the texture.
         */
        private const val TAG = "OperatorFragment"
    }
}
