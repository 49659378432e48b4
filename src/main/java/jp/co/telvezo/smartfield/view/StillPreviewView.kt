/*
 * Shows a captured still photo as a full-screen overlay, turned upright by its EXIF angle, with
 * company, group, free-tag and tag labels. Button taps go to a Callback that the host supplies.
 * The host calls show() to load a file and display it, resume() to refresh the tag labels, and
 * hide() to drop the file and bitmap. Shown values are also kept in fields, so
 * onConfigurationChanged can throw away the child views, inflate the layout again and write the
 * values back. Cancel first opens a yes/no popup, and only Yes passes the cancel on to the
 * callback.
 */
package jp.co.telvezo.smartfield.view

import android.content.Context
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.util.AttributeSet
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView

import java.io.File

import jp.co.telvezo.smartfield.R
import jp.co.telvezo.smartfield.util.DeviceUtils
import jp.co.telvezo.smartfield.util.FileUtils

/**
 * Acts as its own click listener: initViews registers this view on the buttons, the preview image
 * and both popup buttons, and onClick dispatches by view id.
 */
class StillPreviewView : RelativeLayout, View.OnClickListener {

    companion object {
        val TAG = StillPreviewView::class.java.simpleName
    }

    /**
     * References to child views, assigned on every initViews; finalizeViews sets the buttons,
     * preview image and button wrapper back to null.
     */
    var _previewImage: ImageView? = null
    var _inputButton: Button? = null
    var _uploadButton: Button? = null
    var _cancelButton: Button? = null
    var _scrollView: ScrollView? = null
    var _buttonsWrapper: RelativeLayout? = null
    var _companyNameText: TextView? = null
    var _groupNameText: TextView? = null
    var _freeTagText: TextView? = null
    var _tagText: TextView? = null
    var popupWrapper: FrameLayout? = null
    var btnPopupYes: Button? = null
    var btnPopupNo: Button? = null

    /**
     * The file given to show(); it is what the upload click hands to the callback, and hide()
     * clears it.
     */
    var _file: File? = null
    /**
     * The decoded, rotated bitmap, kept so that it can be set on the new ImageView after
     * re-inflation.
     */
    var _img: Bitmap? = null

    /**
     * Empty strings mean the matching label is GONE wherever these values are applied.
     */
    var _companyName: String = ""
    var _groupName: String = ""

    /**
     * Null until the first show(); in that state onConfigurationChanged leaves the label text as
     * inflated, but makes it VISIBLE, because null is not equal to "".
     */
    var _freeTag: String? = null
    var _tags: String? = null

    var _callback: Callback? = null

    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    /**
     * The shorter constructors chain to this one, so every instance inflates its layout and sets
     * focus mode at construction time.
     */
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        initViews()
        initFocusMode()
    }

    override fun onConfigurationChanged(newConfig: Configuration?) {
        super.onConfigurationChanged(newConfig)
        Log.d(TAG, "onConfigurationChanged newConfig:$newConfig")

        // re-init
        val popupVisibility = popupWrapper?.getVisibility() ?: View.GONE
        // The popup's visibility is read before this teardown because removeAllViews discards the
        // old popup, and the re-inflated one does not keep its state.
        finalizeViews()
        initViews()
        initFocusMode()
        // The touch-consuming listener and the saved popup visibility are put back only while the
        // overlay is shown, which matches the state that show() and hide() leave.
        if (isShowing()) {
            // Returning true consumes every touch on the popup, so taps do not fall through to the
            // preview beneath it.
            popupWrapper?.setOnTouchListener { v, event -> true }
            popupWrapper?.setVisibility(popupVisibility)
        }

        // re-sync
        if (_img != null) {
            // The stored bitmap is reused here, so the file is not decoded again on rotation.
            _previewImage!!.setImageBitmap(_img)
        }
        _companyNameText!!.setText(_companyName)
        _companyNameText?.setVisibility(if (_companyName.isEmpty()) View.GONE else View.VISIBLE)
        _groupNameText!!.setText(_groupName)
        _groupNameText?.setVisibility(if (_groupName.isEmpty()) View.GONE else View.VISIBLE)
        if (_freeTag != null) {
            _freeTagText!!.setText(_freeTag)
        }
        if (_freeTag == "") {
            _freeTagText?.setVisibility(View.GONE)
        } else {
            _freeTagText?.setVisibility(View.VISIBLE)
        }
        if (_tags != null) {
            _tagText!!.setText(_tags)
        }
        if (_tags == "") {
            _tagText?.setVisibility(View.GONE)
        } else {
            _tagText?.setVisibility(View.VISIBLE)
        }
        // disable on landscape
        _previewImage!!.setEnabled(newConfig == null || newConfig!!.orientation != Configuration.ORIENTATION_LANDSCAPE)
    }

    /**
     * Decodes and rotates the image on the calling thread before anything is shown.
     */
    fun show(file: File, companyName: String, groupName: String, freeTag: String, tags: String) {
        _file = file

        val bitmap = procRotatedBitmap(file)
        _previewImage?.setImageBitmap(bitmap)
        _companyNameText?.setText(companyName)
        _companyNameText?.setVisibility(if (companyName.isEmpty()) View.GONE else View.VISIBLE)
        _groupNameText?.setText(groupName)
        _groupNameText?.setVisibility(if (groupName.isEmpty()) View.GONE else View.VISIBLE)
        _freeTagText?.setText(freeTag)
        // An empty free tag hides its label instead of showing a blank row; tags follow the same
        // rule below.
        if (freeTag == "") {
            _freeTagText?.setVisibility(View.GONE)
        } else {
            _freeTagText?.setVisibility(View.VISIBLE)
        }
        _tagText?.setText(tags)
        if (tags == "") {
            _tagText?.setVisibility(View.GONE)
        } else {
            _tagText?.setVisibility(View.VISIBLE)
        }

        // The values are stored only after the views are set, for the later re-sync in
        // onConfigurationChanged.
        _img = bitmap
        _companyName = companyName
        _groupName = groupName
        _freeTag = freeTag
        _tags = tags

        setVisibility(View.VISIBLE)
        // Only these devices get focus-based navigation, so the cancel button is given the initial
        // focus there.
        if (DeviceUtils.isVuzixM300() || DeviceUtils.isVuzixM400()) {
            _cancelButton?.requestFocus()
        }

        // Each show() starts with the confirm popup hidden, and installs the listener that stops
        // touches from passing through it.
        popupWrapper?.setOnTouchListener { v, event -> true }
        popupWrapper?.setVisibility(View.GONE)
    }

    /**
     * Drops the file and bitmap references, so a later upload tap would have no file until show()
     * runs again.
     */
    fun hide() {
        _file = null
        _img = null
        setVisibility(View.GONE)

        // remove event listener
        popupWrapper?.setOnTouchListener(null)
    }

    /**
     * Does nothing unless the overlay is shown. Company and group come from the stored fields,
     * while the free tag and tags come from the arguments and replace the stored ones.
     */
    fun resume(freeTag: String, tags: String) {
        Log.d(TAG, "resume freeTag:$freeTag tags:$tags")
        if (getVisibility() != View.VISIBLE) {
            return
        }

        _companyNameText?.setText(_companyName)
        _companyNameText?.setVisibility(if (_companyName.isEmpty()) View.GONE else View.VISIBLE)
        _groupNameText?.setText(_groupName)
        _groupNameText?.setVisibility(if (_groupName.isEmpty()) View.GONE else View.VISIBLE)
        _freeTagText?.setText(freeTag)
        if (freeTag == "") {
            _freeTagText?.setVisibility(View.GONE)
        } else {
            _freeTagText?.setVisibility(View.VISIBLE)
        }
        _tagText?.setText(tags)
        if (tags == "") {
            _tagText?.setVisibility(View.GONE)
        } else {
            _tagText?.setVisibility(View.VISIBLE)
        }

        _freeTag = freeTag
        _tags = tags
    }

    /**
     * Holds a single callback; a second call replaces the first.
     */
    fun addCallback(cb: Callback) {
        _callback = cb
    }

    fun removeCallback() {
        _callback = null
    }

    fun isShowing() : Boolean {
        return getVisibility() == View.VISIBLE
    }

    /**
     * Looks up the tag-input button by id in the current layout instead of using the _inputButton
     * field.
     */
    fun restoreFocus() {
        val btn = findViewById<Button>(R.id.btn_input_tags)
        btn.requestFocus()
    }

    /**
     * Rotates the decoded image about its center by the EXIF degree. For example, a 4000x3000
     * image at 90 degrees pivots on (2000, 1500), and createBitmap returns the rotated bounds,
     * 3000x4000, with filtering on.
     */
    private fun procRotatedBitmap(file: File): Bitmap {
        val path = file.getAbsolutePath()
        val degree = FileUtils.getExifDegree(path)

        val b = BitmapFactory.decodeFile(path)

        val cx = b.getWidth() * 0.5f
        val cy = b.getHeight() * 0.5f
        val mat = Matrix()
        mat.setRotate(degree.toFloat(), cx, cy)
        return Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), mat, true)
    }

    private fun initViews() {
        val inflater = LayoutInflater.from(getContext())
        // attachToRoot is true, so the children are added to this layout and the returned view is
        // this view itself.
        val view = inflater.inflate(R.layout.view_still_preview, this, true)
        _inputButton = view.findViewById<Button>(R.id.btn_input_tags)
        _inputButton!!.setOnClickListener(this)
        _uploadButton = view.findViewById<Button>(R.id.btn_preview_upload)
        _uploadButton!!.setOnClickListener(this)
        _cancelButton = view.findViewById<Button>(R.id.btn_preview_cancel)
        _cancelButton!!.setOnClickListener(this)
        _previewImage = view.findViewById<ImageView>(R.id.img_preview)
        _previewImage!!.setOnClickListener(this)
        _scrollView = view.findViewById<ScrollView>(R.id.scrollview)
        _buttonsWrapper = view.findViewById<RelativeLayout>(R.id.still_preview_bottom_buttons)
        _companyNameText = view.findViewById<TextView>(R.id.txt_company_name)
        _groupNameText = view.findViewById<TextView>(R.id.txt_group_name)
        _freeTagText = view.findViewById<TextView>(R.id.txt_free_tag)
        _tagText = view.findViewById<TextView>(R.id.txt_tag)
        // popup
        popupWrapper = view.findViewById<FrameLayout>(R.id.submenu_popup_wrapper)
        btnPopupYes = view.findViewById<Button>(R.id.btn_popup_yes)
        btnPopupYes!!.setOnClickListener(this)
        btnPopupNo = view.findViewById<Button>(R.id.btn_popup_no)
        btnPopupNo!!.setOnClickListener(this)
    }

    /**
     * Makes the main controls focusable, including in touch mode, and puts focus on cancel; on any
     * device other than the two Vuzix models it changes nothing.
     */
    private fun initFocusMode() {
        val canFocusable = DeviceUtils.isVuzixM300() || DeviceUtils.isVuzixM400()
        Log.d(TAG, "initFocusMode canFocusable:$canFocusable")
        if (!canFocusable) {
            return
        }

        // 1) can focus
        _inputButton?.setFocusable(true)
        _uploadButton?.setFocusable(true)
        _cancelButton?.setFocusable(true)
        _previewImage?.setFocusable(true)
        _scrollView?.setFocusable(true)
        // 2) can take focus in touch mode
        _inputButton?.setFocusableInTouchMode(true)
        _uploadButton?.setFocusableInTouchMode(true)
        _cancelButton?.setFocusableInTouchMode(true)
        _previewImage?.setFocusableInTouchMode(true)
        _scrollView?.setFocusableInTouchMode(true)
        // 3) request focus
        _cancelButton?.requestFocus()
    }

    /**
     * Removes every child first, then detaches the click listeners and clears the references, so
     * the old views no longer point back to this listener.
     */
    private fun finalizeViews() {
        removeAllViews()
        _inputButton?.setOnClickListener(null)
        _inputButton = null
        _uploadButton?.setOnClickListener(null)
        _uploadButton = null
        _cancelButton?.setOnClickListener(null)
        _cancelButton = null
        _previewImage?.setOnClickListener(null)
        _previewImage?.setImageBitmap(null)
        _previewImage = null
        _buttonsWrapper = null
        btnPopupYes?.setOnClickListener(null)
        btnPopupYes = null
        btnPopupNo?.setOnClickListener(null)
        btnPopupNo = null
    }

    /**
     * Toggles the bottom buttons between VISIBLE and GONE; any other state, such as INVISIBLE,
     * becomes VISIBLE.
     */
    private fun switchButtonsVisibility() {
        if (_buttonsWrapper == null) {
            return
        }
        val currentValue: Int = _buttonsWrapper!!.getVisibility()
        val nextValue = if (currentValue == View.VISIBLE) View.GONE else View.VISIBLE
        _buttonsWrapper!!.setVisibility(nextValue)
    }

    // callback
    override fun onClick(v: View?) {
        Log.d(TAG, "onClick callback:$_callback")
        val id = v?.getId()
        when (id) {
            R.id.btn_input_tags -> {
                if (_callback != null) {
                    _callback!!.onInputTagsClicked()
                }
            }
            R.id.btn_preview_upload -> {
                if (_callback != null) {
                    // Passes the file stored by the latest show().
                    _callback!!.onUploadPreviewClicked(_file!!)
                }
            }
            R.id.btn_preview_cancel -> onClickCancel()
            R.id.img_preview -> switchButtonsVisibility()

            R.id.btn_popup_yes -> onClickYes()
            R.id.btn_popup_no -> onClickNo()
        }
    }

    /**
     * Cancel only asks for confirmation here; the callback is reached through onClickYes.
     */
    private fun onClickCancel() {
        popupWrapper?.setVisibility(View.VISIBLE)
    }

    /**
     * Notifies the host first and then closes the popup.
     */
    private fun onClickYes() {
        if (_callback != null) {
            _callback!!.onPreviewCancelClicked()
        }
        popupWrapper?.setVisibility(View.GONE)
    }

    private fun onClickNo() {
        popupWrapper?.setVisibility(View.GONE)
    }

    /**
     * Implemented by the host to receive the tag-input, upload and confirmed-cancel actions.
     */
    interface Callback {
        fun onInputTagsClicked()
        fun onUploadPreviewClicked(file: File)
        fun onPreviewCancelClicked()
    }
}
