/*
 * Shows a plain list of strings in an AlertDialog and reports which entry was tapped. The Builder
 * or the Args constructor puts the items into the fragment arguments, and args rebuilds them from
 * there on each read. The callback lives only in a field. After the framework recreates the
 * fragment it stays null until setCallback is called again, and taps are ignored until then.
 */
package jp.co.telvezo.smartfield.dialog

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

/**
 * 選択ダイアログ
 */
class SelectionDialogFragment(): DialogFragment() {
    // Kept in the arguments, so the framework can make the dialog again after a restart.
    constructor(args: Args) : this() {
        arguments = Bundle().apply { putStringArray("items", args.items) }
    }
    /**
     * Throws if the fragment was created without arguments or without the items entry.
     */
    val args: Args get() = Args(requireArguments().getStringArray("items")!!)
    interface Callback {
        fun onSelected(index: Int, text: String)

        fun onDismissed()
    }

    class Args(val items: Array<String>)

    class Builder {
        private lateinit var _items: Array<String>

        fun setItems(items: Array<String>): Builder {
            this._items = items
            return this
        }

        /**
         * Calling this before setItems throws, because _items is lateinit.
         */
        fun create(): SelectionDialogFragment {
            val args = Args(this._items)
            return SelectionDialogFragment(args)
        }
    }

    private var _callback: Callback? = null

    @Suppress("UNCHECKED_CAST")
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        Log.d(
            "SelectionDialogFragment",
            "actifity:" + this.activity
        )
        val dialog: AlertDialog? = activity?.let {
            val builder = AlertDialog.Builder(it)

            // A click on a list item also closes the dialog, so onSelected is followed by
            // onDismissed through onDismiss.
            builder.setItems(args.items as Array<out CharSequence>?) { _, position ->
                _callback?.onSelected(position, args.items[position])
            }

            builder.create()
        }
        return dialog ?: throw IllegalStateException("Activity cannot be null")
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        _callback?.onDismissed()
    }

    fun setCallback(cb: Callback) {
        _callback = cb
    }
}
