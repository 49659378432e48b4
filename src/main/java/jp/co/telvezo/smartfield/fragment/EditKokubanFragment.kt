/*
 * Edits the kokuban fields (title, subtitle, note, a title-suffix option index and a free tag)
 * plus up to five cascading tag pickers kept in TagManager.instance. onResume does all setup: it
 * wires listeners, loads stored text from default SharedPreferences and TagManager, and sets focus
 * behaviour that differs on Vuzix M300/M400. Back and save compare the screen with both stores;
 * save writes preferences, then TagManager.saveSelection, notifies the host activity through
 * Callback and removes the fragment. Clear and discard go through an in-layout yes/no popup, and
 * the tag on tv_message records which action the answer applies to. Picking a tag at one depth
 * refreshes every deeper picker.
 */
package jp.co.telvezo.smartfield.fragment

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager

import jp.co.telvezo.smartfield.R
import jp.co.telvezo.smartfield.dialog.SelectionDialogFragment
import jp.co.telvezo.smartfield.gadget.CustomFragmentActivity
import jp.co.telvezo.smartfield.util.DeviceUtils
import jp.co.telvezo.smartfield.util.TagManager

/**
 * The fragment is its own listener: clicks on every button and tag view, focus changes on the four
 * EditTexts, touches on the container, and the result of the suffix SelectionDialogFragment all
 * come back to the overrides below.
 */
class EditKokubanFragment : Fragment(), View.OnClickListener
        , SelectionDialogFragment.Callback
        , View.OnFocusChangeListener, View.OnTouchListener {

    companion object {
        const val FragmentTag = "EditKokubanFragment"
        /**
         * Values stored as the tag of tv_message by showPopup; onAccept and onReject compare
         * against them to decide what the popup's answer does.
         */
        const val DialogTagClear = "clear"
        const val DialogTagDestruction = "destruction"
        /**
         * SharedPreferences keys read by setDefaultValues and isEdited and written by execSave; a
         * renamed key reads as its default ("" or 0), so the screen would start empty and report
         * edits.
         */
        const val PrefsKeyKoujiMei = "prefs_key_koujimei"
        const val PrefsKeyKoushu = "prefs_key_koushu"
        const val PrefsKeyBikou = "prefs_key_Bikou"
        const val PrefsKeyKoujiMeiOption = "prefs_key_koujimei_option"
        /**
         * Fragment-manager tag under which the suffix selection dialog is shown.
         */
        const val TagKoujimeiOption = "tag_koujimei_option"
        const val TagClear = "tag_clear"
        const val TagDestruction = "tag_destruction"

        private const val TAG = "EditKokubanFragment"
        fun getTAG(): String {
            return TAG
        }

        fun newInstance() : EditKokubanFragment {
            return EditKokubanFragment()
        }
    }

    // Implemented by the host activity; calls are made through a safe cast, so an activity that
    // does not implement it just receives nothing.
    interface Callback {
        fun onKokubanUpdated()
        fun onKokubanFragmentFinished()
    }

    // Suffix choice as an index into the array built in onKoujimeiOptionClicked: 0 nothing, 1
    // sama, 2 samatei, 3 genba. It is saved under PrefsKeyKoujiMeiOption and compared with the
    // stored value in isEdited.
    var _currentOptionIndex = 0

    // One flag per depth, set by the matching resetPicker to whether TagManager has any items at
    // that depth; onTagNClicked ignores the click while the flag is false.
    var is_tag1_clickable = false
    var is_tag2_clickable = false
    var is_tag3_clickable = false
    var is_tag4_clickable = false
    var is_tag5_clickable = false


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_edit_kokuban, container, false)
    }

    // All setup runs on every resume, not once per view. Listeners are re-registered, and the
    // EditTexts and pickers are reloaded from stored values, so text typed before the fragment was
    // paused is replaced by what was last saved.
    override fun onResume() {
        super.onResume()

        var context = requireContext()

        // Runs before every TagManager read below (free tag, tag visibility, selected indexes).
        TagManager.instance.setupDefaults(context)

        // The popup overlay consumes every touch it receives, so taps on it are not passed on
        // while the confirmation is up.
        requireView().findViewById<FrameLayout>(R.id.popup_wrapper).setOnTouchListener {_,_->
            true
        }

        requireView().findViewById<Button>(R.id.btn_back).setOnClickListener(this)
        requireView().findViewById<Button>(R.id.btn_save).setOnClickListener(this)
        requireView().findViewById<Button>(R.id.btn_clear).setOnClickListener(this)
        requireView().findViewById<ImageButton>(R.id.btn_koujimei_option).setOnClickListener(this)
        requireView().findViewById<EditText>(R.id.tv_free_tag).setOnFocusChangeListener(this)
        requireView().findViewById<EditText>(R.id.input_title).setOnFocusChangeListener(this)
        requireView().findViewById<EditText>(R.id.input_sub_title).setOnFocusChangeListener(this)
        requireView().findViewById<EditText>(R.id.input_note).setOnFocusChangeListener(this)
        requireView().findViewById<Button>(R.id.yes).setOnClickListener(this)
        requireView().findViewById<Button>(R.id.no).setOnClickListener(this)

        var preference = PreferenceManager.getDefaultSharedPreferences(context)

        val simpleKey = getString(R.string.setting_key_blackboard_description)
        // A missing key reads as "0". "0" shows the suffix option row and tv_suffix_title; any
        // other stored string, for example "1", hides both.
        val simpleValue = preference.getString(simpleKey, "0") != "0"
        if (simpleValue) {
            requireView().findViewById<RelativeLayout>(R.id.wrapper_koujimei_option).setVisibility(View.GONE)
            requireView().findViewById<TextView>(R.id.tv_suffix_title).setVisibility(View.GONE)
        }
        else {
            requireView().findViewById<RelativeLayout>(R.id.wrapper_koujimei_option).setVisibility(View.VISIBLE)
            requireView().findViewById<TextView>(R.id.tv_suffix_title).setVisibility(View.VISIBLE)
        }

        //m300, m400のときだけ適用
        val is_vuzix = DeviceUtils.isVuzixM300() || DeviceUtils.isVuzixM400()

        // Buttons and tag views can take focus only on the two Vuzix models; elsewhere they stay
        // unfocusable, so requestFocus calls on them later have no effect.
        requireView().findViewById<Button>(R.id.yes).setFocusable(is_vuzix)
        requireView().findViewById<Button>(R.id.no).setFocusable(is_vuzix)
        requireView().findViewById<Button>(R.id.btn_back).setFocusable(is_vuzix)
        requireView().findViewById<Button>(R.id.btn_save).setFocusable(is_vuzix)
        requireView().findViewById<Button>(R.id.btn_clear).setFocusable(is_vuzix)
        requireView().findViewById<ImageButton>(R.id.btn_koujimei_option).setFocusable(is_vuzix)
        requireView().findViewById<TextView>(R.id.tv_tag_1).setFocusable(is_vuzix)
        requireView().findViewById<TextView>(R.id.tv_tag_2).setFocusable(is_vuzix)
        requireView().findViewById<TextView>(R.id.tv_tag_3).setFocusable(is_vuzix)
        requireView().findViewById<TextView>(R.id.tv_tag_4).setFocusable(is_vuzix)
        requireView().findViewById<TextView>(R.id.tv_tag_5).setFocusable(is_vuzix)

        if (is_vuzix) {
            requireView().findViewById<Button>(R.id.yes).setFocusableInTouchMode(true)
            requireView().findViewById<Button>(R.id.no).setFocusableInTouchMode(true)
            requireView().findViewById<Button>(R.id.btn_back).setFocusableInTouchMode(true)
            requireView().findViewById<Button>(R.id.btn_save).setFocusableInTouchMode(true)
            requireView().findViewById<Button>(R.id.btn_clear).setFocusableInTouchMode(true)
            requireView().findViewById<ImageButton>(R.id.btn_koujimei_option).setFocusableInTouchMode(true)
            requireView().findViewById<TextView>(R.id.tv_tag_1).setFocusableInTouchMode(true)
            requireView().findViewById<TextView>(R.id.tv_tag_2).setFocusableInTouchMode(true)
            requireView().findViewById<TextView>(R.id.tv_tag_3).setFocusableInTouchMode(true)
            requireView().findViewById<TextView>(R.id.tv_tag_4).setFocusableInTouchMode(true)
            requireView().findViewById<TextView>(R.id.tv_tag_5).setFocusableInTouchMode(true)

            // Builds the focus chain from the tag views' visibility and from the suffix wrapper's
            // visibility set just above. Initial focus then goes to btn_back.
            setupFocusMode()

            requireView().findViewById<Button>(R.id.btn_back).requestFocus()
        }

        //フォーカスはずすため.
        requireView().findViewById<RelativeLayout>(R.id.container).setOnTouchListener(this)

        //vuzix前提としてないので.
        if (!is_vuzix) {
            // requestFocus on the container only succeeds in touch mode if the view is focusable
            // in touch mode.
            requireView().findViewById<RelativeLayout>(R.id.container).setFocusableInTouchMode(true)
        }

        val titleKey = getString(R.string.setting_key_blackboard_title)
        // When the setting is absent, the label shows the default text passed here.
        val title = preference.getString(titleKey, "工事名")
        requireView().findViewById<TextView>(R.id.tv_title).setText("タイトル:" + title)

        val subtitleKey = getString(R.string.setting_key_blackboard_subtitle)
        val subtitle = preference.getString(subtitleKey, "工種")
        requireView().findViewById<TextView>(R.id.tv_subtitle).setText("サブタイトル:" + subtitle)

        // Order: fields and free tag first, then tag visibility and click listeners, then each
        // picker's text and clickability from TagManager's current selection.
        setDefaultValues()

        initTagSelections()

        resetPicker1()
        resetPicker2()
        resetPicker3()
        resetPicker4()
        resetPicker5()
    }


    // Dispatches on view id; a null view or an unlisted id does nothing.
    override fun onClick(v: View?) {
        Log.d(TAG, "onClick")

        when (v?.id) {
            R.id.btn_back -> onBackClicked()
            R.id.btn_save -> onSaveClicked()
            R.id.btn_clear -> onClearClicked()
            R.id.yes -> onAccept()
            R.id.no -> onReject()

            R.id.btn_koujimei_option -> onKoujimeiOptionClicked()

            R.id.tv_tag_1 -> onTag1Clicked()
            R.id.tv_tag_2 -> onTag2Clicked()
            R.id.tv_tag_3 -> onTag3Clicked()
            R.id.tv_tag_4 -> onTag4Clicked()
            R.id.tv_tag_5 -> onTag5Clicked()
        }
    }

    // Consumes every touch on the container and pulls focus onto it, which is how tapping empty
    // space dismisses the keyboard.
    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        Log.d(TAG, "onTouch v")

        requireView().findViewById<RelativeLayout>(R.id.container).requestFocus()

        return true
    }

    // Acts only when a view loses focus. HIDE_NOT_ALWAYS leaves the keyboard up if the user opened
    // it explicitly; the floating menu is hidden either way.
    override fun onFocusChange(v: View?, hasFocus: Boolean) {
        Log.d(TAG, "onFocusChange hasFocus:${hasFocus} v:${v}")

        if ( !hasFocus ) {
            val activity = requireActivity()
            val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(v!!.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)

            hideFloatingMenu()
        }
    }

    // The free-tag text is pushed into TagManager first, so TagManager.isEdited sees the current
    // text. With no change in either store the fragment closes at once; otherwise a discard
    // confirmation is shown, and answering yes closes it without saving.
    private fun onBackClicked() {
        hideKeyboard()

        val str = requireView().findViewById<EditText>(R.id.tv_free_tag).text.toString()
        TagManager.instance.updateFreeTag(str)

        // isEdited covers the preference-backed fields only; tag and free-tag changes are judged
        // by TagManager's own check on the next line.
        val is_edited = isEdited()
        val is_updated = TagManager.instance.isEdited(requireContext())

        Log.d(TAG, "onBackClicked b1:${is_edited} b2:${is_updated}")

        if ( !is_edited && !is_updated ) {
            finish()
            return
        }

        val message = getString(R.string.edit_kokuban_destruction_msg)
        showPopup(message, EditKokubanFragment.DialogTagDestruction)
    }

    // When nothing changed this returns and the fragment stays open. Otherwise it saves
    // preferences, then TagManager's selection, notifies the activity and closes, in that order.
    private fun onSaveClicked() {
        hideKeyboard()

        val str = requireView().findViewById<EditText>(R.id.tv_free_tag).text.toString()
        TagManager.instance.updateFreeTag(str)


        val is_edited = isEdited()
        val is_updated = TagManager.instance.isEdited(requireContext())

        if ( !is_edited && !is_updated ) {
            return
        }

        execSave()

        TagManager.instance.saveSelection(requireContext())

        val listener = activity as? Callback
        listener?.onKokubanUpdated()

        finish()
    }

    // The clear confirmation is skipped when every field is already empty and nothing is selected,
    // since clearing would change nothing.
    private fun onClearClicked() {
        hideKeyboard()

        if ( !isInputed() ) {
            return
        }

        val message = getString(R.string.edit_kokuban_clear_msg)
        showPopup(message, DialogTagClear)
    }

    // The array order defines the stored index: onSelected saves the position, and
    // setDefaultValues maps 1–3 back to these strings. Reordering it would change what saved
    // values mean.
    private fun onKoujimeiOptionClicked() {
        Log.d(TAG, "onKoujimeiOptionClicked")

        hideKeyboard()

        val selections = arrayOf(
            this.getString(R.string.edit_kokuban_suffix_nothing),
            this.getString(R.string.edit_kokuban_suffix_sama),
            this.getString(R.string.edit_kokuban_suffix_samatei),
            this.getString(R.string.edit_kokuban_suffix_genba)
        )

        val dialog = SelectionDialogFragment.Builder()
            .setItems(selections)
            .create()

        dialog.setCallback(this)
        dialog.show(this.getParentFragmentManager(), TagKoujimeiOption)
    }

    // Missing preferences give empty text and option 0.
    private fun setDefaultValues() {
        var preference = PreferenceManager.getDefaultSharedPreferences(context)

        val title = preference.getString(PrefsKeyKoujiMei, "")
        requireView().findViewById<EditText>(R.id.input_title).setText(title, TextView.BufferType.EDITABLE)

        val subtitle = preference.getString(PrefsKeyKoushu, "")
        requireView().findViewById<EditText>(R.id.input_sub_title).setText(subtitle, TextView.BufferType.EDITABLE)

        val bikou = preference.getString(PrefsKeyBikou, "")
        requireView().findViewById<EditText>(R.id.input_note).setText(bikou, TextView.BufferType.EDITABLE)

        _currentOptionIndex = preference.getInt(PrefsKeyKoujiMeiOption, 0)

        // Index 1–3 selects the matching suffix; 0 or any other stored number shows the "nothing"
        // label.
        requireView().findViewById<TextView>(R.id.suffix_label).setText(when (_currentOptionIndex) {
            1 -> getString(R.string.edit_kokuban_suffix_sama)
            2 -> getString(R.string.edit_kokuban_suffix_samatei)
            3 -> getString(R.string.edit_kokuban_suffix_genba)
            else -> getString(R.string.edit_kokuban_suffix_nothing)
        })

        // The free tag comes from TagManager's saved value, not from the preference keys above.
        val freeTag = TagManager.instance.getSavedFreeTag(requireContext())
        requireView().findViewById<EditText>(R.id.tv_free_tag).setText(freeTag)

    }


    private fun execSave() {
        // The inner apply is Kotlin's scope function, which runs the puts on the editor. The
        // trailing apply() is SharedPreferences.Editor.apply, which updates the in-memory
        // preferences at once and writes to disk in the background, so a later isEdited already
        // sees the new values.
        PreferenceManager.getDefaultSharedPreferences(context).edit().apply {

            val title = requireView().findViewById<EditText>(R.id.input_title).text.toString()
            putString(PrefsKeyKoujiMei, title)

            val subtitle = requireView().findViewById<EditText>(R.id.input_sub_title).text.toString()
            putString(PrefsKeyKoushu, subtitle)

            val bikou = requireView().findViewById<EditText>(R.id.input_note).text.toString()
            putString(PrefsKeyBikou, bikou)

            putInt(PrefsKeyKoujiMeiOption, _currentOptionIndex)
        }.apply()

    }


    // Empties the screen and TagManager's in-memory selection only; nothing is stored until save.
    // If the user then backs out, isEdited reports a change and the discard popup appears.
    private fun execClear() {
        requireView().findViewById<EditText>(R.id.input_title).setText("", TextView.BufferType.EDITABLE)
        requireView().findViewById<EditText>(R.id.input_sub_title).setText("", TextView.BufferType.EDITABLE)
        requireView().findViewById<EditText>(R.id.input_note).setText("", TextView.BufferType.EDITABLE)

        requireView().findViewById<TextView>(R.id.suffix_label).setText(R.string.edit_kokuban_suffix_nothing)
        _currentOptionIndex = 0

        TagManager.instance.clear()

        requireView().findViewById<EditText>(R.id.tv_free_tag).setText("")

        // The pickers are reset after TagManager.clear so they display the cleared selection and
        // recompute clickability.
        resetPicker1()
        resetPicker2()
        resetPicker3()
        resetPicker4()
        resetPicker5()
    }

    // Returns true at the first field whose screen value differs from its stored value. For
    // example, stored title "A" with "A" on screen and stored subtitle "" with "x" on screen gives
    // true at the subtitle check.
    private fun isEdited() : Boolean {
        var preference = PreferenceManager.getDefaultSharedPreferences(context)

        val title1 = preference.getString(PrefsKeyKoujiMei, "")
        val title2 = requireView().findViewById<EditText>(R.id.input_title).text.toString()

        if ( title1 != title2 ) {
            return true
        }

        val subtitle1 = preference.getString(PrefsKeyKoushu, "")
        val subtitle2 = requireView().findViewById<EditText>(R.id.input_sub_title).text.toString()

        if ( subtitle1 != subtitle2 ) {
            return true
        }

        val bikou1 = preference.getString(PrefsKeyBikou, "")
        val bikou2 = requireView().findViewById<EditText>(R.id.input_note).text.toString()

        if ( bikou1 != bikou2 ) {
            return true
        }

        val option1 = preference.getInt(PrefsKeyKoujiMeiOption, 0)
        val option2 = _currentOptionIndex

        if ( option1 != option2 ) {
            return true
        }

        return false
    }

    // Looks only at the current screen and TagManager state, not at stored values. Any non-empty
    // text, a non-zero suffix index, a non-empty free tag or any tag selection counts as input.
    private fun isInputed() : Boolean {

        if (requireView().findViewById<EditText>(R.id.input_title).text.toString().isNotEmpty()) {
            return true
        }

        if (requireView().findViewById<EditText>(R.id.input_sub_title).text.toString().isNotEmpty()) {
            return true
        }

        if (requireView().findViewById<EditText>(R.id.input_note).text.toString().isNotEmpty()) {
            return true
        }

        if ( _currentOptionIndex != 0 ) {
            return true
        }

        val free_tag = requireView().findViewById<EditText>(R.id.tv_free_tag).text.toString()
        if ( free_tag.isNotEmpty() ) {
            return true
        }

        if ( TagManager.instance.isSelected() ) {
            return true
        }

        return false
    }


    // The index and text come from the suffix dialog in array order. Only the field and label
    // change here; nothing is stored until save.
    override fun onSelected(index: Int, text: String) {
        _currentOptionIndex = index
        requireView().findViewById<TextView>(R.id.suffix_label).setText(text)
    }

    // Called by SelectionDialogFragment when it closes.
    override fun onDismissed() {
        hideFloatingMenu()
    }

    // Hides the popup, then returns focus to the button that opened it. The tag must have been set
    // by showPopup, since the cast fails on a null tag. For clear, focus is requested on every
    // device, but it only lands where the button is focusable, which is on Vuzix.
    private fun onReject() {
        Log.d(TAG, "onReject")

        requireView().findViewById<FrameLayout>(R.id.popup_wrapper).visibility = View.GONE

        val is_vuzix = DeviceUtils.isVuzixM300() || DeviceUtils.isVuzixM400()

        val tag = requireView().findViewById<TextView>(R.id.tv_message).getTag() as String
        if ( tag == DialogTagDestruction ) {
            if (is_vuzix) {
                requireView().findViewById<Button>(R.id.btn_back).requestFocus()
            }
        }
        else if ( tag == DialogTagClear ) {
            requireView().findViewById<Button>(R.id.btn_clear).requestFocus()
        }

    }

    // Yes on the discard popup closes without saving; yes on the clear popup empties the form and
    // leaves the fragment open.
    private fun onAccept() {
        Log.d(TAG, "onAccept")

        requireView().findViewById<FrameLayout>(R.id.popup_wrapper).visibility = View.GONE

        val tag = requireView().findViewById<TextView>(R.id.tv_message).getTag() as String
        if ( tag == DialogTagDestruction ) {
            finish()
        }
        else if ( tag == DialogTagClear ) {
            execClear()

            if (DeviceUtils.isVuzixM300() || DeviceUtils.isVuzixM400()) {
                requireView().findViewById<Button>(R.id.btn_clear).requestFocus()
            }
        }
    }

    // The tag records which action is pending for onAccept and onReject. "no" is focused where it
    // can take focus, so the default key answer is reject.
    private fun showPopup(message: String, tag: String) {
        requireView().findViewById<TextView>(R.id.tv_message).setText(message)
        requireView().findViewById<TextView>(R.id.tv_message).setTag(tag)

        requireView().findViewById<FrameLayout>(R.id.popup_wrapper).setVisibility(View.VISIBLE)

        if (requireView().findViewById<Button>(R.id.no).isFocusable) {
            requireView().findViewById<Button>(R.id.no).requestFocus()
        }
    }

    private fun isPopupShowing() : Boolean {
        return requireView().findViewById<FrameLayout>(R.id.popup_wrapper).visibility == View.VISIBLE
    }


    // The activity is notified before the fragment is removed. commitNow removes it synchronously.
    // When the fragment is no longer attached to an activity, neither happens.
    private fun finish() {
        Log.d(TAG, "finish")

        val listener = activity as? Callback
        listener?.onKokubanFragmentFinished()

        activity?.let {
            val fm = it.supportFragmentManager
            val transaction = fm.beginTransaction()
            transaction.remove(this)
            transaction.commitNow()
        }
    }


    // Depths 1–5 map to tv_tag_1…tv_tag_5. A tag view is shown only when
    // TagManager.isShowOf(depth) is true; hidden ones still get the click listener.
    fun initTagSelections()
    {
        requireView().findViewById<TextView>(R.id.tv_tag_1).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tv_tag_1).setVisibility(if ( TagManager.instance.isShowOf(1) ) View.VISIBLE else View.GONE)

        requireView().findViewById<TextView>(R.id.tv_tag_2).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tv_tag_2).setVisibility(if ( TagManager.instance.isShowOf(2) ) View.VISIBLE else View.GONE)

        requireView().findViewById<TextView>(R.id.tv_tag_3).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tv_tag_3).setVisibility(if ( TagManager.instance.isShowOf(3) ) View.VISIBLE else View.GONE)

        requireView().findViewById<TextView>(R.id.tv_tag_4).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tv_tag_4).setVisibility(if ( TagManager.instance.isShowOf(4) ) View.VISIBLE else View.GONE)

        requireView().findViewById<TextView>(R.id.tv_tag_5).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tv_tag_5).setVisibility(if ( TagManager.instance.isShowOf(5) ) View.VISIBLE else View.GONE)
    }


    // The five handlers differ only in depth. Each opens the item list only when its depth has
    // items.
    private fun onTag1Clicked() {
        if ( !is_tag1_clickable ) {
            return
        }

        showSelections(1)
    }

    private fun onTag2Clicked() {
        if ( !is_tag2_clickable ) {
            return
        }

        showSelections(2)
    }

    private fun onTag3Clicked() {
        if ( !is_tag3_clickable ) {
            return
        }

        showSelections(3)
    }

    private fun onTag4Clicked() {
        if ( !is_tag4_clickable ) {
            return
        }

        showSelections(4)
    }

    private fun onTag5Clicked() {
        if ( !is_tag5_clickable ) {
            return
        }

        showSelections(5)
    }

    // Lists item names in TagManager's order, so the tapped position indexes the same list in
    // onTagSelected. The dismiss listener runs after a pick, after cancel and after any other
    // dismissal.
    private fun showSelections(depth: Int)
    {
        val items_model = TagManager.instance.getItems(depth)

        var selections = ArrayList<String>()

        items_model.forEach {
            selections.add(it.name)
        }

        val context = requireContext()

        val dialog = AlertDialog.Builder(context)

        // A null listener makes cancel just close the list.
        dialog.setNegativeButton("キャンセル", null)

        dialog.setItems(selections.toTypedArray()){dialog, which ->
            onTagSelected(depth, which)
        }

        dialog.setOnDismissListener {
            hideFloatingMenu()
        }

        dialog.show()
    }

    // Does nothing when TagManager reports the pick is the current selection. Otherwise it stores
    // the item's id, not the position, then updates that depth's view and resets the deeper ones.
    private fun onTagSelected(depth: Int, index: Int)
    {
        Log.d(TAG, "onTagSelected depth:${depth} index:${index}")

        if ( !TagManager.instance.isSelectionChanged(depth, index))
        {
            return
        }

        val items_model = TagManager.instance.getItems(depth)

        val item_model = items_model[index]

        TagManager.instance.selectItem(depth, item_model.itemId)

        when(depth) {
            1 -> cmnTag1Selected(index, item_model.name)
            2 -> cmnTag2Selected(index, item_model.name)
            3 -> cmnTag3Selected(index, item_model.name)
            4 -> cmnTag4Selected(index, item_model.name)
            5 -> cmnTag5Selected(index, item_model.name)
        }
    }

    // Index 0 displays as blank, matching resetPicker, which also treats index 0 as nothing
    // chosen. For example, picking the first entry at depth 1 blanks tv_tag_1 and refreshes depths
    // 2–5.
    private fun cmnTag1Selected(index: Int, title: String)
    {
        val display_title = if ( index == 0 ) "" else title
        requireView().findViewById<TextView>(R.id.tv_tag_1).setText(display_title)

        // Re-reads depths 2–5 from TagManager after the new depth-1 selection, updating their text
        // and clickability.
        resetPicker2()
        resetPicker3()
        resetPicker4()
        resetPicker5()
    }

    // Same pattern for depth 2: blank for index 0, then depths 3–5 refreshed.
    private fun cmnTag2Selected(index: Int, title: String) {
        val display_title = if ( index == 0 ) "" else title
        requireView().findViewById<TextView>(R.id.tv_tag_2).setText(display_title)

        resetPicker3()
        resetPicker4()
        resetPicker5()
    }

    // Depth 3: blank for index 0, then depths 4–5 refreshed.
    private fun cmnTag3Selected(index: Int, title: String) {
        val display_title = if ( index == 0 ) "" else title
        requireView().findViewById<TextView>(R.id.tv_tag_3).setText(display_title)

        resetPicker4()
        resetPicker5()
    }

    // Depth 4: blank for index 0, then depth 5 refreshed.
    private fun cmnTag4Selected(index: Int, title: String) {
        val display_title = if ( index == 0 ) "" else title
        requireView().findViewById<TextView>(R.id.tv_tag_4).setText(display_title)

        resetPicker5()
    }

    // Deepest level, so there is nothing below it to refresh.
    private fun cmnTag5Selected(index: Int, title: String) {
        val display_title = if ( index == 0 ) "" else title
        requireView().findViewById<TextView>(R.id.tv_tag_5).setText(display_title)
    }

    // Shows the selected title unless TagManager's selected index is 0, which shows blank. The
    // picker is clickable only when depth 1 has at least one item. resetPicker2–5 repeat this for
    // their own depth.
    private fun resetPicker1()
    {
        val selected_index = TagManager.instance.getSelectedIndex(1)
        val display_title = TagManager.instance.getSelectedItemsTitle(1)

        val display_str = if ( selected_index == 0 ) "" else display_title

        requireView().findViewById<TextView>(R.id.tv_tag_1).setText(display_str)

        is_tag1_clickable = TagManager.instance.getItems(1).size > 0
    }

    private fun resetPicker2()
    {
        val selected_index = TagManager.instance.getSelectedIndex(2)
        val display_title = TagManager.instance.getSelectedItemsTitle(2)

        val display_str = if ( selected_index == 0 ) "" else display_title

        requireView().findViewById<TextView>(R.id.tv_tag_2).setText(display_str)

        is_tag2_clickable = TagManager.instance.getItems(2).size > 0
    }

    private fun resetPicker3()
    {
        val selected_index = TagManager.instance.getSelectedIndex(3)
        val display_title = TagManager.instance.getSelectedItemsTitle(3)

        val display_str = if ( selected_index == 0 ) "" else display_title

        requireView().findViewById<TextView>(R.id.tv_tag_3).setText(display_str)

        is_tag3_clickable = TagManager.instance.getItems(3).size > 0
    }

    private fun resetPicker4()
    {
        val selected_index = TagManager.instance.getSelectedIndex(4)
        val display_title = TagManager.instance.getSelectedItemsTitle(4)

        val display_str = if ( selected_index == 0 ) "" else display_title

        requireView().findViewById<TextView>(R.id.tv_tag_4).setText(display_str)

        is_tag4_clickable = TagManager.instance.getItems(4).size > 0
    }

    private fun resetPicker5()
    {
        val selected_index = TagManager.instance.getSelectedIndex(5)
        val display_title = TagManager.instance.getSelectedItemsTitle(5)

        val display_str = if ( selected_index == 0 ) "" else display_title

        requireView().findViewById<TextView>(R.id.tv_tag_5).setText(display_str)

        is_tag5_clickable = TagManager.instance.getItems(5).size > 0
    }


    // Sets right/down links forward from tv_free_tag through the visible tags to input_title, and
    // left/up links back from input_title. When a view's next tag is hidden but a later one is
    // visible, the empty branch leaves that view's link as it was before. For example, with tags 1
    // and 3 visible and tag 2 hidden, tv_tag_1 gets no new link.
    private fun setupFocusMode()
    {
        if ( requireView().findViewById<TextView>(R.id.tv_tag_1).visibility == View.VISIBLE )
        {
            requireView().findViewById<EditText>(R.id.tv_free_tag).setNextFocusRightId(R.id.tv_tag_1)
            requireView().findViewById<EditText>(R.id.tv_free_tag).setNextFocusDownId(R.id.tv_tag_1)
        }
        else if ( requireView().findViewById<TextView>(R.id.tv_tag_2).visibility == View.VISIBLE )
        {

        }
        else
        {
            requireView().findViewById<EditText>(R.id.tv_free_tag).setNextFocusRightId(R.id.input_title)
            requireView().findViewById<EditText>(R.id.tv_free_tag).setNextFocusDownId(R.id.input_title)
        }

        if ( requireView().findViewById<TextView>(R.id.tv_tag_2).visibility == View.VISIBLE )
        {
            requireView().findViewById<TextView>(R.id.tv_tag_1).setNextFocusRightId(R.id.tv_tag_2)
            requireView().findViewById<TextView>(R.id.tv_tag_1).setNextFocusDownId(R.id.tv_tag_2)
        }
        else if ( requireView().findViewById<TextView>(R.id.tv_tag_3).visibility == View.VISIBLE )
        {

        }
        else
        {
            requireView().findViewById<TextView>(R.id.tv_tag_1).setNextFocusRightId(R.id.input_title)
            requireView().findViewById<TextView>(R.id.tv_tag_1).setNextFocusDownId(R.id.input_title)
        }

        if ( requireView().findViewById<TextView>(R.id.tv_tag_3).visibility == View.VISIBLE )
        {
            requireView().findViewById<TextView>(R.id.tv_tag_2).setNextFocusRightId(R.id.tv_tag_3)
            requireView().findViewById<TextView>(R.id.tv_tag_2).setNextFocusDownId(R.id.tv_tag_3)
        }
        else if ( requireView().findViewById<TextView>(R.id.tv_tag_4).visibility == View.VISIBLE )
        {

        }
        else
        {
            requireView().findViewById<TextView>(R.id.tv_tag_2).setNextFocusRightId(R.id.input_title)
            requireView().findViewById<TextView>(R.id.tv_tag_2).setNextFocusDownId(R.id.input_title)
        }

        if ( requireView().findViewById<TextView>(R.id.tv_tag_4).visibility == View.VISIBLE )
        {
            requireView().findViewById<TextView>(R.id.tv_tag_3).setNextFocusRightId(R.id.tv_tag_4)
            requireView().findViewById<TextView>(R.id.tv_tag_3).setNextFocusDownId(R.id.tv_tag_4)
        }
        else if ( requireView().findViewById<TextView>(R.id.tv_tag_5).visibility == View.VISIBLE )
        {

        }
        else
        {
            requireView().findViewById<TextView>(R.id.tv_tag_3).setNextFocusRightId(R.id.input_title)
            requireView().findViewById<TextView>(R.id.tv_tag_3).setNextFocusDownId(R.id.input_title)
        }

        // tv_tag_4 is linked only when tag 5 is visible; otherwise its forward link is left as it
        // was.
        if ( requireView().findViewById<TextView>(R.id.tv_tag_5).visibility == View.VISIBLE )
        {
            requireView().findViewById<TextView>(R.id.tv_tag_4).setNextFocusRightId(R.id.tv_tag_5)
            requireView().findViewById<TextView>(R.id.tv_tag_4).setNextFocusDownId(R.id.tv_tag_5)
        }

        // Going back from input_title lands on the deepest visible tag, or on tv_free_tag when no
        // tag is visible.
        if ( requireView().findViewById<TextView>(R.id.tv_tag_5).visibility == View.VISIBLE )
        {
            requireView().findViewById<EditText>(R.id.input_title).setNextFocusLeftId(R.id.tv_tag_5)
            requireView().findViewById<EditText>(R.id.input_title).setNextFocusUpId(R.id.tv_tag_5)
        }
        else if ( requireView().findViewById<TextView>(R.id.tv_tag_4).visibility == View.VISIBLE )
        {
            requireView().findViewById<EditText>(R.id.input_title).setNextFocusLeftId(R.id.tv_tag_4)
            requireView().findViewById<EditText>(R.id.input_title).setNextFocusUpId(R.id.tv_tag_4)
        }
        else if ( requireView().findViewById<TextView>(R.id.tv_tag_3).visibility == View.VISIBLE )
        {
            requireView().findViewById<EditText>(R.id.input_title).setNextFocusLeftId(R.id.tv_tag_3)
            requireView().findViewById<EditText>(R.id.input_title).setNextFocusUpId(R.id.tv_tag_3)
        }
        else if ( requireView().findViewById<TextView>(R.id.tv_tag_2).visibility == View.VISIBLE )
        {
            requireView().findViewById<EditText>(R.id.input_title).setNextFocusLeftId(R.id.tv_tag_2)
            requireView().findViewById<EditText>(R.id.input_title).setNextFocusUpId(R.id.tv_tag_2)
        }
        else if ( requireView().findViewById<TextView>(R.id.tv_tag_1).visibility == View.VISIBLE )
        {
            requireView().findViewById<EditText>(R.id.input_title).setNextFocusLeftId(R.id.tv_tag_1)
            requireView().findViewById<EditText>(R.id.input_title).setNextFocusUpId(R.id.tv_tag_1)
        }
        else
        {
            requireView().findViewById<EditText>(R.id.input_title).setNextFocusLeftId(R.id.tv_free_tag)
            requireView().findViewById<EditText>(R.id.input_title).setNextFocusUpId(R.id.tv_free_tag)
        }

        //工事名接尾辞オプション有効
        Log.d(TAG, "wrapper_koujimei_option.isVisible:${requireView().findViewById<RelativeLayout>(R.id.wrapper_koujimei_option).visibility == View.VISIBLE}")
        // When the suffix row is shown, btn_koujimei_option is placed between input_title and
        // input_sub_title in both directions.
        if ( requireView().findViewById<RelativeLayout>(R.id.wrapper_koujimei_option).visibility == View.VISIBLE )
        {
            requireView().findViewById<EditText>(R.id.input_title).setNextFocusRightId(R.id.btn_koujimei_option)
            requireView().findViewById<EditText>(R.id.input_title).setNextFocusDownId(R.id.btn_koujimei_option)
            requireView().findViewById<EditText>(R.id.input_sub_title).setNextFocusLeftId(R.id.btn_koujimei_option)
            requireView().findViewById<EditText>(R.id.input_sub_title).setNextFocusUpId(R.id.btn_koujimei_option)
        }
    }


    // The keyboard is hidden only when some view in the activity has focus; the floating menu is
    // hidden in every case.
    private fun hideKeyboard() {
        var activity = activity

        var view = activity?.currentFocus
        if ( view != null ) {
            val imm = ContextCompat.getSystemService(requireContext(), InputMethodManager::class.java)
            imm?.hideSoftInputFromWindow(view.windowToken, 0)
        }

        hideFloatingMenu()
    }

    // Does nothing unless the host is a CustomFragmentActivity.
    private fun hideFloatingMenu() {
        var activity = activity as? CustomFragmentActivity
        activity?.hideNavitgation()
    }

    // Public back-key entry: with the popup up it acts as "no", otherwise it follows the same path
    // as btn_back, including the unsaved-changes check.
    fun onBackKeyPressed()
    {
        if ( isPopupShowing() ) {
            onReject()
            return
        }

        onBackClicked()
    }


}
