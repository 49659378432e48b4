/*
 * A full-screen overlay that shows a captured still image with company, group and tag labels, and
 * forwards button presses to a registered Callback. show() decodes the file, rotates it by its
 * Exif degree, fills the labels and makes the overlay visible, while hide() drops the file and
 * bitmap and hides it. The label strings and the bitmap are kept in fields so that
 * onConfigurationChanged can tear down and re-inflate the layout, then write them into the new
 * views. Cancelling goes through a yes/no popup, and only the yes button reports cancellation to
 * the callback.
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
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView

import java.io.File

import jp.co.telvezo.smartfield.R
import jp.co.telvezo.smartfield.util.DeviceUtils
import jp.co.telvezo.smartfield.util.FileUtils
import jp.co.telvezo.smartfield.util.LogUtils

class StillPreviewView2 @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    RelativeLayout(context, attrs, defStyleAttr), View.OnClickListener {

    /**
     * Implemented by the owner of this view; each method is invoked from a click handler, and
     * nothing is delivered while no callback is registered.
     */
    interface Callback {
        fun onPreviewCancelClicked()
        fun onUploadPreviewClicked(imgFile: File)
        fun onInputTagsClicked()
        fun onInputKokubanClicked()
    }

    enum class Orientation(val degrees: Int) {
        PORTRAIT(0),
        LANDSCAPE(90),
    }

    companion object {
        val TAG = "StillPreviewView2"

        const val BUTTONS_WRAPPER_LAND_WIDTH = 180
    }

    var _inputButton: Button? = null
    var _uploadButton: Button? = null
    var _cancelButton: Button? = null
    var _previewImage: ImageView? = null
    var _callback: Callback? = null
    /**
     * Image file of the current preview: set by show(), cleared by hide(), and passed to
     * onUploadPreviewClicked.
     */
    var _file: File? = null
    /**
     * Rotated bitmap kept so it can be set on the new ImageView after a configuration change
     * re-inflates the layout.
     */
    var _img: Bitmap? = null

    var _scrollView: ScrollView? = null
    var _buttonsWrapper: RelativeLayout? = null

    var popupWrapper: FrameLayout? = null
    var btnPopupYes: Button? = null
    var btnPopupNo: Button? = null

    /**
     * Last company and group names accepted by show(); resume() and onConfigurationChanged refill
     * the labels from these.
     */
    var _companyName: String = ""
    var _companyNameText: TextView? = null
    var _groupName: String = ""
    var _groupNameText: TextView? = null
    lateinit var _hierarchyTagsText: TextView
    lateinit var _freeTagText: TextView
    /**
     * Last strings recorded by updateTags, null until its first call.
     */
    var _freeTag: String? = null
    var _tags: String? = null

    /**
     * Inflates and wires the layout at construction, so the view fields, including the lateinit
     * ones, are set before any public method runs.
     */
    init {
        initViews()
        initFocusMode()
    }

    override fun onConfigurationChanged(newConfig: Configuration?) {
        super.onConfigurationChanged(newConfig)

        Log.d(TAG, "onConfigurationChanged newConfig:$newConfig")

        // finalizeViews must run first: initViews inflates with attachToRoot true, so without
        // removeAllViews a second copy of the layout would be appended beside the old one.
        finalizeViews()
        initViews()
        initFocusMode()

        if (_img != null) {
            _previewImage!!.setImageBitmap(_img)
        }

        // Layout changes
        _companyNameText!!.text = _companyName
        _companyNameText?.visibility = if (_companyName.isEmpty()) View.GONE else View.VISIBLE
        _groupNameText!!.text = _groupName
        _groupNameText?.visibility = if (_groupName.isEmpty()) View.GONE else View.VISIBLE
        if (_freeTag != null) {
            _freeTagText.text = _freeTag
        }
        if (_freeTag.equals("")) {
            _freeTagText.visibility = View.GONE
        } else {
            _freeTagText.visibility = View.VISIBLE
        }
        if (_tags != null) {
            _hierarchyTagsText.text = _tags
        }
        if (_tags.equals("")) {
            _hierarchyTagsText.visibility = View.GONE
        } else {
            _hierarchyTagsText.visibility = View.VISIBLE
        }
        // updateTags settles the final text and visibility of both tag labels and of the divider,
        // overriding the two blocks above.
        updateTags(_freeTag ?: "", _tags ?: "")

        // for landscape
        val isLand = newConfig != null && newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE
        // In landscape the image click, which toggles the button bar, is disabled.
        _previewImage!!.isEnabled = !isLand
    }

    /**
     * Returns without showing anything when companyName is empty, leaving the previous state
     * untouched.
     */
    fun show(file: File, companyName: String, groupName: String, freeTags: String, hierarchyTags: String, orientation: Orientation = Orientation.PORTRAIT) {
        if (companyName.isEmpty()) {
            Log.e(TAG, "failed to ${LogUtils.getCurrentMethodName()}. company name is empty.")
            return
        }

        _file = file
        // Decoding and rotation run synchronously on the calling thread.
        val img = procRotatedBitmap(_file!!)
        _previewImage?.setImageBitmap(img)
        _companyNameText?.text = companyName
        _companyNameText?.visibility = View.VISIBLE
        _groupNameText?.text = groupName
        _groupNameText?.visibility = if (groupName.isEmpty()) View.GONE else View.VISIBLE
        updateTags(freeTags, hierarchyTags)
        _img = img
        _companyName = companyName
        _groupName = groupName

        visibility = View.VISIBLE

        if (DeviceUtils.isVuzixM300() || DeviceUtils.isVuzixM400()) {
            _cancelButton?.requestFocus()
        }

        // The listener returns true, so touches on the popup area are consumed and do not reach
        // the views beneath; the popup itself starts hidden.
        popupWrapper?.setOnTouchListener { _, _ -> true }
        popupWrapper?.visibility = View.GONE
    }

    /**
     * Only the file and bitmap are cleared; company, group and tag strings stay in their fields.
     */
    fun hide() {
        _file = null
        _img = null

        visibility = View.GONE

        popupWrapper?.setOnTouchListener(null)
    }

    /**
     * Refreshes the labels from the stored names plus the new tags; ignored unless the overlay is
     * visible.
     */
    fun resume(freeTags: String, hierarchyTags: String) {
        Log.d(TAG, "resume freeTag:$freeTags tags:$hierarchyTags")

        if (visibility != View.VISIBLE) return

        _companyNameText?.text = _companyName
        _companyNameText?.visibility = if (_companyName.isEmpty()) View.GONE else View.VISIBLE
        _groupNameText?.text = _groupName
        _groupNameText?.visibility = if (_groupName.isEmpty()) View.GONE else View.VISIBLE
        updateTags(freeTags, hierarchyTags)
    }

    fun addCallback(cb: Callback) {
        _callback = cb
    }

    fun removeCallback() {
        _callback = null
    }

    fun isShowing(): Boolean {
        return visibility == View.VISIBLE
    }

    fun restoreFocus() {
        // Looks up btn_input_tags, which is a different button from _inputButton
        // (btn_input_tags2), though both report onInputTagsClicked.
        val inputTagsBtn = findViewById<Button>(R.id.btn_input_tags)
        inputTagsBtn.requestFocus()
    }

    /**
     * Rotates the decoded image around its center by the degree read from its Exif data.
     */
    private fun procRotatedBitmap(imgFile: File): Bitmap {
        val path = imgFile.absolutePath
        val rotation = FileUtils.getExifDegree(path)
        val bmp = BitmapFactory.decodeFile(path)
        // The pivot is the image center. For example, a 4000x3000 image with degree 90 rotates
        // around (2000, 1500), and createBitmap sizes the output to the rotated bounds, 3000x4000.
        val px = bmp.width * 0.5f
        val py = bmp.height * 0.5f
        val matrix = Matrix()
        matrix.setRotate(rotation.toFloat(), px, py)
        return Bitmap.createBitmap(bmp, 0, 0, bmp.width, bmp.height, matrix, true)
    }

    private fun initViews() {
        // With attachToRoot true the returned view is this layout itself, so the lookups search
        // the whole inflated tree.
        val view = LayoutInflater.from(context).inflate(R.layout.view_still_preview2, this, true)
        _inputButton = view.findViewById<View>(R.id.btn_input_tags2) as Button
        _inputButton!!.setOnClickListener(this)
        _uploadButton = view.findViewById<View>(R.id.btn_preview_upload) as Button
        _uploadButton!!.setOnClickListener(this)
        _cancelButton = view.findViewById<View>(R.id.btn_preview_cancel) as Button
        _cancelButton!!.setOnClickListener(this)
        _previewImage = view.findViewById<View>(R.id.img_preview) as ImageView
        _previewImage!!.setOnClickListener(this)

        _scrollView = view.findViewById<View>(R.id.scrollview) as ScrollView
        _buttonsWrapper = view.findViewById<View>(R.id.buttons_wrapper2) as RelativeLayout
        _companyNameText = view.findViewById(R.id.txt_company_name)
        _groupNameText = view.findViewById(R.id.txt_group_name)
        _freeTagText = view.findViewById<View>(R.id.txt_free_tag) as TextView
        _hierarchyTagsText = view.findViewById<View>(R.id.txt_hierarchy_tags) as TextView
        // These two buttons use their own lambdas rather than onClick, so their ids do not appear
        // in its when.
        findViewById<Button>(R.id.btn_input_tags).setOnClickListener {
            _callback?.onInputTagsClicked()
        }
        findViewById<Button>(R.id.btn_input_kokuban).setOnClickListener {
            _callback?.onInputKokubanClicked()
        }

        popupWrapper = view.findViewById<View>(R.id.popup_wrapper) as FrameLayout
        // After re-inflation while the overlay is visible, the touch-consuming listener is put
        // back on the new popup view.
        if (isShowing()) popupWrapper?.setOnTouchListener { _, _ -> true }
        btnPopupYes = view.findViewById<View>(R.id.btn_popup_yes) as Button
        btnPopupYes!!.setOnClickListener(this)
        btnPopupNo = view.findViewById<View>(R.id.btn_popup_no) as Button
        btnPopupNo!!.setOnClickListener(this)
    }

    private fun initFocusMode() {
        // Controls become focusable only when either DeviceUtils check returns true; the cancel
        // button then takes the initial focus.
        val canFocusable = DeviceUtils.isVuzixM300() || DeviceUtils.isVuzixM400()

        Log.d(TAG, "initFocusMode canFocusable:$canFocusable")

        if (!canFocusable) return
        _inputButton?.isFocusable = true
        _uploadButton?.isFocusable = true
        _cancelButton?.isFocusable = true
        _previewImage?.isFocusable = true
        _scrollView?.isFocusable = true

        _inputButton?.isFocusableInTouchMode = true
        _uploadButton?.isFocusableInTouchMode = true
        _cancelButton?.isFocusableInTouchMode = true
        _previewImage?.isFocusableInTouchMode = true
        _scrollView?.isFocusableInTouchMode = true

        _cancelButton?.requestFocus()
    }

    private fun finalizeViews() {
        // Removes the inflated children, then detaches listeners and nulls the fields so they no
        // longer reference the discarded views.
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

    private fun switchButtonsVisibility() {
        if (_buttonsWrapper == null) return
        // Flips between VISIBLE and GONE; a wrapper in any state other than VISIBLE becomes
        // VISIBLE.
        _buttonsWrapper!!.visibility = if (_buttonsWrapper!!.visibility == View.VISIBLE) View.GONE else View.VISIBLE
    }

    override fun onClick(v: View?) {
        Log.d(TAG, "onClick callback:$_callback")

        when (v?.id) {
            R.id.btn_preview_upload -> {
                // Relies on _file having been set by show(); the non-null assertion throws once
                // hide() has cleared it.
                _callback?.onUploadPreviewClicked(_file!!)
            }
            R.id.img_preview -> {
                switchButtonsVisibility()
            }
            R.id.btn_popup_yes -> {
                onClickYes()
            }
            R.id.btn_popup_no -> {
                onClickNo()
            }
            R.id.btn_preview_cancel -> {
                onClickCancel()
            }
            R.id.btn_input_tags2 -> {
                _callback?.onInputTagsClicked()
            }
        }
    }

    /**
     * Cancel only opens the confirmation popup; the callback fires later from onClickYes.
     */
    private fun onClickCancel() {
        popupWrapper?.visibility = View.VISIBLE
    }

    private fun onClickYes() {
        _callback?.onPreviewCancelClicked()
        popupWrapper?.visibility = View.GONE
    }

    private fun onClickNo() {
        popupWrapper?.visibility = View.GONE
    }

    /**
     * Each label is shown only for a non-empty string and is blanked when hidden, and the divider
     * and tags container show if either label does. Example: freeTags "" and hierarchyTags "A>B"
     * hide the free tag, show the hierarchy label, and keep the divider and container visible.
     */
    private fun updateTags(freeTags: String, hierarchyTags: String) {
        _freeTagText.visibility = if (freeTags.isNotEmpty()) View.VISIBLE else View.GONE
        _freeTagText.text = if (_freeTagText.visibility == View.VISIBLE) freeTags else ""
        _hierarchyTagsText.visibility = if (hierarchyTags.isNotEmpty()) View.VISIBLE else View.GONE
        _hierarchyTagsText.text = if (_hierarchyTagsText.visibility == View.VISIBLE) hierarchyTags else ""

        val hasTags = _freeTagText.visibility == View.VISIBLE || _hierarchyTagsText.visibility == View.VISIBLE
        findViewById<View>(R.id.divider_views_and_buttons).visibility = if (hasTags) View.VISIBLE else View.GONE
        findViewById<LinearLayout>(R.id.tags_layout).visibility = if (hasTags) View.VISIBLE else View.GONE
        // Stores the strings as passed, so onConfigurationChanged can redraw them later.
        _freeTag = freeTags
        _tags = hierarchyTags
    }
}
