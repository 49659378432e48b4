/*
 * Shows a confirmation panel with an optional title, a message and up to two buttons. It is an
 * ordinary fragment added into a container view, not a system dialog. newInstance stores the texts
 * in the arguments and the callback in a companion field. onViewCreated fills the views and wires
 * clicks and D-pad keys to that callback, and onResume then decides which button gets focus. Every
 * instance shares the callback, so the one passed to the latest newInstance call receives the
 * events of all of them. Using a button before any newInstance call throws, because the field is
 * lateinit.
 */
package jp.co.telvezo.smartfield.dialog

import android.app.Fragment
import android.app.FragmentManager
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.RelativeLayout
import android.widget.TextView
import jp.co.telvezo.smartfield.R
import jp.co.telvezo.smartfield.util.DeviceUtils

/**
 * 転送・再設定ダイアログ.
 * タイトルの表示可否については渡すタイトルの値で調整する.
 * nullだと表示されない.
 */
class TransferDialogFragment : Fragment() {
    companion object {
        private const val KEY_TITLE = "key_title"
        private const val KEY_MESSAGE = "key_message"
        private const val KEY_NEGATIVE = "key_negative"
        private const val KEY_POSITIVE = "key_positive"
        lateinit var callback: ICallback

        /**
         * 新規Fragment生成
         * タイトルの表示可否については, 渡すタイトルの値で調整する. nullだと非表示になる.
         */
        fun newInstance(
            c: ICallback,
            title: String?,
            message: String?,
            negative: String?,
            positive: String?
        ) : TransferDialogFragment {
            callback = c
            val fragment = TransferDialogFragment()
            val bundle = Bundle()

            // Null texts are left out of the bundle, so getString returns null for them in
            // onViewCreated and the matching let block is skipped.
            if (title != null) {
                bundle.putString(KEY_TITLE, title)
            }
            if (message != null) {
                bundle.putString(KEY_MESSAGE, message)
            }
            if (negative != null) {
                bundle.putString(KEY_NEGATIVE, negative)
            }
            if (positive != null) {
                bundle.putString(KEY_POSITIVE, positive)
            }

            fragment.arguments = bundle
            return fragment
        }
    }

    interface ICallback {
        fun onReject(tag: String?)
        fun onAccept(tag: String?)
    }

    override fun onCreateView(
        inflater: LayoutInflater?,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater?.inflate(R.layout.fragment_transfer_dialog, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // タッチイベントをすべて消費する
        this.view!!.findViewById<FrameLayout>(R.id.dialog_root).setOnTouchListener { _, _ -> true }

        // タイトルの表示
        arguments!!.getString(KEY_TITLE)?.let {
            // タイトルの表示と領域の表示設定
            this.view!!.findViewById<TextView>(R.id.title).text = it
            // The title row and its underline are made visible only here, so they appear only when
            // a title was passed.
            this.view!!.findViewById<RelativeLayout>(R.id.layout_title).visibility = View.VISIBLE
            this.view!!.findViewById<View>(R.id.underline_title).visibility = View.VISIBLE
        }

        // メッセージ
        arguments!!.getString(KEY_MESSAGE)?.let {
            this.view!!.findViewById<TextView>(R.id.message).text = it
        }

        // Negativeボタンの表示文言
        arguments!!.getString(KEY_NEGATIVE)?.let {
            // The negative button and the partition line are made visible only in this block, so
            // the focus choice in onResume depends on whether negative text was passed.
            this.view!!.findViewById<Button>(R.id.negative).text = it
            this.view!!.findViewById<Button>(R.id.negative).visibility = View.VISIBLE
            this.view!!.findViewById<View>(R.id.partition_line).visibility = View.VISIBLE

            this.view!!.findViewById<Button>(R.id.negative).setOnClickListener {
                // tag is the fragment tag given to show, so the callback can tell which panel
                // answered.
                callback.onReject(tag)
            }
            // Only key-down is acted on, so one press calls onReject once. Returning false in
            // every case leaves the event to other handlers as well.
            this.view!!.findViewById<Button>(R.id.negative).setOnKeyListener { _, keyCode, event ->
                if (event.action != KeyEvent.ACTION_DOWN) {
                    return@setOnKeyListener false
                }

                when (keyCode) {
                    KeyEvent.KEYCODE_DPAD_LEFT -> {
                        callback.onReject(tag)
                    }
                }
                false
            }
        }

        // Positiveボタンの表示文言
        arguments!!.getString(KEY_POSITIVE)?.let {
            this.view!!.findViewById<Button>(R.id.positive).text = it

            this.view!!.findViewById<Button>(R.id.positive).setOnClickListener {
                callback.onAccept(tag)
            }

            this.view!!.findViewById<Button>(R.id.positive).setOnKeyListener { _, keyCode, event ->
                if (event.action == KeyEvent.ACTION_DOWN) {
                    when (keyCode) {
                        KeyEvent.KEYCODE_DPAD_RIGHT -> {
                            callback.onReject(tag)
                        }
                        KeyEvent.KEYCODE_DPAD_LEFT -> {
                            // Left on the positive button rejects only when the negative button is
                            // GONE. If the negative button is shown, nothing is called here and
                            // the key passes on.
                            if (this.view!!.findViewById<Button>(R.id.negative).visibility == View.GONE) {
                                callback.onReject(tag)
                            }
                        }
                    }
                }
                // イベントが複数の要素で発生するため、ここでは戻り値をfalseとする
                false
            }
        }
    }

    override fun onResume() {
        super.onResume()

        // Buttons are focusable only when DeviceUtils reports one of the two devices checked here.
        // Elsewhere no button takes focus and none is requested.
        val isGlassDevice = DeviceUtils.isVuzixM300() || DeviceUtils.isVuzixM400()

        view!!.findViewById<Button>(R.id.negative).isFocusable = isGlassDevice
        view!!.findViewById<Button>(R.id.positive).isFocusable = isGlassDevice

        // Negativeボタンが表示されている場合
        if (view!!.findViewById<Button>(R.id.negative).visibility == View.VISIBLE &&
            isGlassDevice) {
            // Initial focus goes to the negative button when it is shown, otherwise to the
            // positive one. isFocusableInTouchMode lets requestFocus succeed even in touch mode.
            view!!.findViewById<Button>(R.id.negative).isFocusableInTouchMode = true
            view!!.findViewById<Button>(R.id.negative).requestFocus()
        }

        // Negativeボタンが非表示の場合
        if (view!!.findViewById<Button>(R.id.negative).visibility != View.VISIBLE &&
            isGlassDevice) {
            view!!.findViewById<Button>(R.id.positive).isFocusableInTouchMode = true
            view!!.findViewById<Button>(R.id.positive).requestFocus()
        }
    }

    /**
     * 表示
     */
    fun show(containerId: Int, manager: FragmentManager, tag: String) {
        // The add runs later rather than at once, and commit throws IllegalStateException if the
        // manager's state has already been saved.
        val t = manager.beginTransaction()
        t.add(containerId, this, tag)
        t.commit()
    }

    /**
     * 非表示
     */
    fun dismiss(manager: FragmentManager) {
        // Removes this fragment from whichever container it was added to. As with show, the
        // removal is carried out later, not immediately.
        val t = manager.beginTransaction()
        t.remove(this)
        t.commit()
    }
}
