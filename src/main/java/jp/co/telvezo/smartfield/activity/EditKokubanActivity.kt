/*
 * Shows an editor for a blackboard's title, subtitle, note and suffix, fills it from the launching
 * intent's extras, and returns the edited values as the activity result under the same EXTRA_*
 * keys. initViews builds the screen once in onCreate. Save packs the current inputs into a
 * RESULT_OK intent and closes the screen. The back arrow and Clear set no result here.
 */
package jp.co.telvezo.smartfield.activity

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageButton
import com.google.android.material.button.MaterialButton
import java.io.Serializable
import jp.co.telvezo.smartfield.R
import jp.co.telvezo.smartfield.gadget.CustomFragmentActivity
import jp.co.telvezo.smartfield.util.PreferenceHelper

class EditKokubanActivity : CustomFragmentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        initViews()
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    private fun initViews() {
        setContentView(R.layout.activity_edit_kokuban)

        // The heading is a format string filled with the configured blackboard title from
        // preferences, or with a default resource string when that setting is absent; the subtitle
        // heading below works the same way.
        findViewById<TextView>(R.id.title_koujimei).text = getString(
            R.string.edit_kokuban_koujimei_title,
            PreferenceHelper.getString(
                getString(R.string.setting_key_blackboard_title),
                getString(R.string.edit_kokuban_koujimei_title_default)
            )
        )

        findViewById<TextView>(R.id.title_koushu).text = getString(
            R.string.edit_kokuban_koushu_title,
            PreferenceHelper.getString(
                getString(R.string.setting_key_blackboard_subtitle),
                getString(R.string.edit_kokuban_koushu_title_default)
            )
        )

        findViewById<AppCompatImageButton>(R.id.edit_kokuban_back_arrow_imageButton).setOnClickListener {
            onBackPressed()
        }

        findViewById<TextView>(R.id.edit_kokuban_save_text).setOnClickListener {
            onSaveClicked()
        }

        // A missing extra becomes an empty field rather than null, so a launch without extras
        // opens with blank inputs.
        findViewById<EditText>(R.id.input_title).setText(
            intent.getStringExtra(EXTRA_TITLE) ?: "",
            TextView.BufferType.EDITABLE
        )
        findViewById<EditText>(R.id.input_sub_title).setText(
            intent.getStringExtra(EXTRA_SUB_TITLE) ?: "",
            TextView.BufferType.EDITABLE
        )
        findViewById<EditText>(R.id.input_note).setText(
            intent.getStringExtra(EXTRA_NOTE) ?: "",
            TextView.BufferType.EDITABLE
        )

        val suffixSpinner = findViewById<Spinner>(R.id.suffix_spinner)
        // Hiding the spinner does not stop it being filled and read: its position is still
        // returned on save, 0 unless changed.
        suffixSpinner.visibility =
            if (PreferenceHelper.getKokubanSuffixEnabled()) View.VISIBLE else View.GONE

        suffixSpinner.adapter = ArrayAdapter.createFromResource(
            suffixSpinner.context,
            R.array.blackboard_suffixes,
            android.R.layout.simple_spinner_dropdown_item
        )
        // The extra is a position in R.array.blackboard_suffixes, defaulting to 0 (the first
        // entry); caller and array must agree on order because the same index is sent back.
        suffixSpinner.setSelection(intent.getIntExtra(EXTRA_SUFFIX, 0))

        val clearButton = findViewById<MaterialButton>(R.id.kokuban_clear_button)
        // With ?. the button gets no listener if the layout lacks it; the fields are emptied only
        // after the user confirms with Yes.
        clearButton?.setOnClickListener {
            val builder = AlertDialog.Builder(clearButton.context)
            builder.setMessage(R.string.edit_kokuban_clear_msg)
            // OK
            builder.setPositiveButton(R.string.yes) { _, _ -> clear() }
            // Cancel
            builder.setNegativeButton(R.string.no, null)
            builder.show()
        }
    }

    private fun onSaveClicked() {
        val result = Intent()
        result.putExtra(EXTRA_TITLE, findViewById<EditText>(R.id.input_title)?.text.toString())
        // The suffix goes back as its selected position, not its text.
        result.putExtra(
            EXTRA_SUFFIX,
            findViewById<Spinner>(R.id.suffix_spinner)?.selectedItemPosition as Serializable?
        )
        result.putExtra(
            EXTRA_SUB_TITLE,
            findViewById<EditText>(R.id.input_sub_title)?.text.toString()
        )
        result.putExtra(EXTRA_NOTE, findViewById<EditText>(R.id.input_note)?.text.toString())
        setResult(Activity.RESULT_OK, result)

        finish()
        // Called after finish(), this sets the closing animation: no enter animation and a
        // fade-out for this screen.
        overridePendingTransition(0, R.anim.fade_out_exit)
    }

    /**
     * Resets the inputs and spinner position without saving or closing, so the caller sees nothing
     * until Save is pressed.
     */
    private fun clear() {
        findViewById<EditText>(R.id.input_title).setText(
            "",
            TextView.BufferType.EDITABLE
        )
        findViewById<EditText>(R.id.input_sub_title).setText(
            "",
            TextView.BufferType.EDITABLE
        )
        findViewById<EditText>(R.id.input_note).setText(
            "",
            TextView.BufferType.EDITABLE
        )
        findViewById<Spinner>(R.id.suffix_spinner).setSelection(0)
    }

    override fun handleUIEvent(what: Int, args: Bundle?) {
    }

    companion object {
        const val EXTRA_TITLE = "extra_kokuban_title"
        const val EXTRA_SUFFIX = "extra_kokuban_suffix"
        const val EXTRA_NOTE = "extra_kokuban_note"
        const val EXTRA_SUB_TITLE = "extra_kokuban_sub_title"
    }
}
