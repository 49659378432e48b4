/*
 * Edits the offline blackboard's title, subtitle, note and suffix option, persisting them directly
 * in the default SharedPreferences rather than through intents. onCreate loads the stored values
 * into the views, and onResume wires the buttons, focus handling and background touch. Back and
 * Save compare the screen with the stored values through isEdited. A changed screen makes Back ask
 * before discarding, while an unchanged one makes Save do nothing. Confirmation dialogs report
 * through onAccept/onReject with a tag that tells clear from discard, and the suffix choice comes
 * back through onSelected into _currentOptionIndex, which execSave stores.
 */
package jp.co.telvezo.smartfield.activity

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.WindowInsets
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceManager
import jp.co.telvezo.smartfield.R
import jp.co.telvezo.smartfield.dialog.SelectionDialogFragment
import jp.co.telvezo.smartfield.dialog.TransferDialogFragment

class EditOfflineKokubanActivity : AppCompatActivity()
    , View.OnClickListener
    , SelectionDialogFragment.Callback
    , TransferDialogFragment.ICallback
    , View.OnFocusChangeListener
    , View.OnTouchListener
{

    val TAG = "EditOfflineKokubanActivity"

    // Suffix option index: 0 none, 1 to 3 the other suffixes, in the order of the items built in
    // onKoujimeiOptionClicked; the stored and compared value is this number, not the label text.
    var _currentOptionIndex : Int =0
    // Holds the most recently shown confirmation dialog so onAccept/onReject can dismiss it; it is
    // not reset after dismissal.
    var _transferDialogFragment : TransferDialogFragment? = null

    companion object {
        /**
         * Each key persists one field across launches; setDefaultValues, execSave and isEdited
         * must all use the same keys.
         */
        const val PrefsKeyKoujiMei = "prefs_key_koujimei"
        const val PrefsKeyKoushu = "prefs_key_koushu"
        const val PrefsKeyBikou = "prefs_key_Bikou"
        const val PrefsKeyKoujiMeiOption = "prefs_key_koujimei_option"

        /**
         * Passed as the dialog tag when showing and compared in onAccept to decide what Yes does.
         */
        const val TagClear = "tag_clear"
        const val TagDestruction = "tag_destruction"
        const val TagKoujimeiOption = "tag_koujimei_option"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_offline_kokuban)

        // Hides the status bar: through the insets controller on Android 11 and later, through the
        // fullscreen window flag before that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.insetsController?.hide(WindowInsets.Type.statusBars())
        } else {
            @Suppress("DEPRECATION")
            window.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
            )
        }

        // Must run after setContentView because it looks up the input views.
        setDefaultValues();
    }

    override fun onResume() {
        super.onResume()

        // Listeners are attached on every resume; setting them again only replaces the same
        // handler.
        findViewById<Button>(R.id.btn_back).setOnClickListener(this)
        findViewById<Button>(R.id.btn_save).setOnClickListener(this)
        findViewById<Button>(R.id.btn_clear).setOnClickListener(this)
        findViewById<ImageButton>(R.id.btn_koujimei_option).setOnClickListener(this)

        findViewById<EditText>(R.id.input_title).onFocusChangeListener = this;
        findViewById<EditText>(R.id.input_sub_title).onFocusChangeListener = this;
        findViewById<EditText>(R.id.input_note).onFocusChangeListener = this;

        // Touches on the background go to onTouch, which takes focus away from the text fields.
        findViewById<RelativeLayout>(R.id.container).setOnTouchListener(this);
    }

    override fun onBackPressed() {
        Log.d(TAG, "onBackPressed")
        onBackClicked();
    }

    override fun onClick(v: View?) {
        when(v?.id){
            R.id.btn_back -> onBackClicked()
            R.id.btn_save -> onSaveClicked()
            R.id.btn_clear-> onClearClicked()
            R.id.btn_koujimei_option -> onKoujimeiOptionClicked()
        }
    }

    // Moving focus to the container makes the focused field lose focus, which triggers
    // onFocusChange(false) and hides the keyboard; requestFocus only succeeds if the container is
    // focusable. Returning true consumes the touch.
    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        Log.d(TAG, "onTouch v")

        findViewById<RelativeLayout>(R.id.container).requestFocus()

        return true;
    }

    override fun onFocusChange(v: View?, hasFocus: Boolean) {
        Log.d(TAG, "onFocusChange hasFocus:" + hasFocus + " v:" + v);

        // Only focus loss hides the keyboard, using the window token of the field that lost focus.
        if (hasFocus == false) {
            (getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
                .hideSoftInputFromWindow(
                    v!!.getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS
                );
        }
    }

    // With nothing changed, Back closes at once; otherwise a Yes/No dialog tagged TagDestruction
    // appears, and Yes closes without saving.
    private fun onBackClicked() {
        Log.d(TAG, "onBackClicked")
        if (!isEdited()) {
            finish();
            return;
        }

        val message = getString(R.string.edit_kokuban_destruction_msg);
        val negative = getString(R.string.no);
        val positive = getString(R.string.yes);
        val fragment = TransferDialogFragment.newInstance(this, null, message, negative, positive);
        fragment.show(R.id.dialog_container, getFragmentManager(), TagDestruction);
        _transferDialogFragment = fragment;
    }

    // Unchanged input makes Save a no-op that leaves the screen open; otherwise the values are
    // stored and the screen closes.
    private fun onSaveClicked() {

        if (!isEdited()) {
            return;
        }

        execSave();
        finish();
    }

    // The prompt appears only when something is entered; Yes empties the screen but the stored
    // values stay until Save.
    private fun onClearClicked() {
        if (!isInputed()) {
            return;
        }

        val message = getString(R.string.edit_kokuban_clear_msg);
        val  negative = getString(R.string.no);
        val positive = getString(R.string.yes);
        val dialog = TransferDialogFragment.newInstance(this, null, message, negative, positive);
        dialog.show(R.id.dialog_container, getFragmentManager(), TagClear);
        _transferDialogFragment = dialog;
    }

    private fun onKoujimeiOptionClicked(){
        Log.d(TAG, "onKoujimeiOptionClicked")

        // The position in this array becomes the option index (0 none, 1, 2, 3), and
        // setDefaultValues maps those same numbers back to labels, so both must change together.
        val items = arrayOf<String>(
            getString(R.string.edit_kokuban_suffix_nothing),
            getString(R.string.edit_kokuban_suffix_sama),
            getString(R.string.edit_kokuban_suffix_samatei),
            getString(R.string.edit_kokuban_suffix_genba),
        )

        val fragment =  SelectionDialogFragment.Builder().setItems(items).create();
        fragment.setCallback(this);
        // The chosen item arrives in onSelected.
        fragment.show(supportFragmentManager, TagKoujimeiOption);
    }

    // Absent keys give empty text and option 0. An unknown stored index such as 5 shows the "none"
    // label while _currentOptionIndex keeps 5.
    private fun setDefaultValues() {
        val prefs = PreferenceManager.getDefaultSharedPreferences(applicationContext)

        val title = prefs.getString(PrefsKeyKoujiMei,"")
        findViewById<EditText>(R.id.input_title).setText(title, TextView.BufferType.EDITABLE)

        val subtitle = prefs.getString(PrefsKeyKoushu,"")
        findViewById<EditText>(R.id.input_sub_title).setText(subtitle, TextView.BufferType.EDITABLE)

        val comment = prefs.getString(PrefsKeyBikou,"")
        findViewById<EditText>(R.id.input_note).setText(comment, TextView.BufferType.EDITABLE)

        _currentOptionIndex = prefs.getInt(PrefsKeyKoujiMeiOption,0)
        findViewById<TextView>(R.id.suffix_label).setText(
            when(_currentOptionIndex){
                1 -> getString(R.string.edit_kokuban_suffix_sama)
                2 -> getString(R.string.edit_kokuban_suffix_samatei)
                3 -> getString(R.string.edit_kokuban_suffix_genba)
                else -> getString(R.string.edit_kokuban_suffix_nothing)
            }
        )
    }

    private fun execSave() {

        val prefs = PreferenceManager.getDefaultSharedPreferences(applicationContext)
        val editor = prefs.edit();

        editor.putString(
            PrefsKeyKoujiMei,
            findViewById<EditText>(R.id.input_title).text.toString());
        editor.putString(
            PrefsKeyKoushu,
            findViewById<EditText>(R.id.input_sub_title).text.toString());
        editor.putString(
            PrefsKeyBikou,
            findViewById<EditText>(R.id.input_note).text.toString());

        editor.putInt(PrefsKeyKoujiMeiOption, _currentOptionIndex);

        // apply() writes in the background, so finish() can follow immediately in onSaveClicked.
        editor.apply();
    }

    // Only changes the screen; preferences stay as they were, so isEdited then reports a change if
    // anything was stored.
    private fun execClear() {

        findViewById<EditText>(R.id.input_title).setText("", TextView.BufferType.EDITABLE)
        findViewById<EditText>(R.id.input_sub_title).setText("", TextView.BufferType.EDITABLE)
        findViewById<EditText>(R.id.input_note).setText("", TextView.BufferType.EDITABLE)

        findViewById<TextView>(R.id.suffix_label).setText(
            getString(R.string.edit_kokuban_suffix_nothing)
        )
        _currentOptionIndex = 0;
    }

    // Returns true at the first field that differs case-sensitively from its stored value, then
    // checks the option index. Example: stored title "" and field "A" gives true without looking
    // further.
    private fun isEdited(): Boolean {
        val prefs = PreferenceManager.getDefaultSharedPreferences(applicationContext)

        val title = prefs.getString(PrefsKeyKoujiMei,"")
        if (!title.equals(findViewById<EditText>(R.id.input_title).text.toString(), false)) {
            return true;
        }

        val subtitle = prefs.getString(PrefsKeyKoushu,"")
        if (!subtitle.equals(
                findViewById<EditText>(R.id.input_sub_title).text.toString(),
                false
            )
        ) {
            return true;
        }

        val comment= prefs.getString(PrefsKeyBikou,"")
        if (!comment.equals(findViewById<EditText>(R.id.input_note).text.toString(), false)) {
            return true;
        }

        if( prefs.getInt(PrefsKeyKoujiMeiOption,0) != _currentOptionIndex){
            return true;
        }

        return false;
    }

    // True if any text field is non-empty or a suffix other than none is chosen; this gates the
    // clear prompt.
    private fun isInputed(): Boolean {

        if (findViewById<EditText>(R.id.input_title).text.toString().length != 0) {
            return true;
        }

        if (findViewById<EditText>(R.id.input_sub_title).text.toString().length != 0) {
            return true;
        }

        if (findViewById<EditText>(R.id.input_note).text.toString().length != 0) {
            return true;
        }

        if (_currentOptionIndex != 0) {
            return true;
        }

        return false;
    }

    // Stores the chosen index and shows the chosen text as the label; nothing is saved until Save.
    override fun onSelected(index: Int, text: String) {
        _currentOptionIndex = index;
        findViewById<TextView>(R.id.suffix_label).setText(text);
    }

    override fun onDismissed() {
        TODO("Not yet implemented")
    }

    // No leaves all fields as they are and just closes the dialog.
    override fun onReject(tag: String?) {
        Log.d(TAG, "onReject");

        dismissDlgFragment();
    }

    override fun onAccept(tag: String?) {
        Log.d(TAG, "onAccept");

        // The dialog is closed first for either tag; a tag matching neither constant only closes
        // it.
        dismissDlgFragment();
        if (tag == TagClear) {
            execClear();
        }
        else if (tag == TagDestruction) {
            // Discards edits: the screen closes without execSave, so preferences keep their
            // previous values.
            finish();
        }
    }

    // 確認ダイアログを消す
    protected fun dismissDlgFragment() {
        // ダイアログを閉じる
        val fragment : TransferDialogFragment? = _transferDialogFragment;
        // No dialog has been shown yet when this is null, so nothing is dismissed.
        if (fragment != null) {
            fragment.dismiss(getFragmentManager());
        }
    }
}
