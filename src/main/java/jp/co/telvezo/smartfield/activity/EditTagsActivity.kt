/*
 * Lets the user pick hierarchy tags and enter a free tag, and keeps all of that state in the
 * shared TagManager singleton. onCreate prepares TagManager and then builds the views. The search
 * field opens SearchHierarchyTagsActivity with the current selected IDs, and onActivityResult
 * writes the returned IDs back into TagManager by depth. Clear resets TagManager and the text
 * field after the user confirms. Save copies the free-tag text into TagManager, saves the
 * selection and finishes with RESULT_OK. Because the views only mirror TagManager,
 * updateSelectedHierarchyTags must run after each change to the selection so the summary stays
 * current.
 */
package jp.co.telvezo.smartfield.activity

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.ViewFlipper

import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.SearchView

import com.google.android.material.button.MaterialButton

import jp.co.telvezo.smartfield.R
import jp.co.telvezo.smartfield.gadget.CustomFragmentActivity
import jp.co.telvezo.smartfield.util.TagManager

class EditTagsActivity : CustomFragmentActivity() {
    /** TagManagerのシングルトンインスタンスを取得 */
    private val mTagManager = TagManager.instance

    /// ////////////////////////////////////////////////////////////////////////////////
    //
    // android lifecycle
    //
    /// ////////////////////////////////////////////////////////////////////////////////

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before initViews, because initViews reads the saved free tag and the current
        // selection from mTagManager to fill the views.
        mTagManager.setupDefaults(applicationContext)

        initViews()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == REQUEST_CODE_SEARCH_HIERARCHY_TAGS_ACTIVITY && resultCode == Activity.RESULT_OK) {
            // A missing result Intent or a missing extra gives an empty list, so no item is
            // selected here and the summary is only redrawn.
            val tagIds = data?.getLongArrayExtra("extra_tag_ids")?.toList() ?: emptyList()
            // Depth is 1-based, so the list index is shifted by one. For example, IDs [10, 20]
            // select 10 at depth 1 and 20 at depth 2.
            tagIds.forEachIndexed { index, l ->
                mTagManager.selectItem(index + 1, l)
            }
            updateSelectedHierarchyTags()
        }
    }

    /// ////////////////////////////////////////////////////////////////////////////////
    //
    // local methods
    //
    /// ////////////////////////////////////////////////////////////////////////////////

    private fun initViews() {
        setContentView(R.layout.activity_edit_tag)

        // 戻るボタン
        findViewById<AppCompatImageButton>(R.id.edit_tags_back_arrow_imageButton).run {
            setOnClickListener { onBackPressed() }
        }

        // フリータグ
        findViewById<EditText>(R.id.text_free_tag).run {
            setText(mTagManager.getSavedFreeTag(context), TextView.BufferType.EDITABLE)
        }

        // クリア
        findViewById<MaterialButton>(R.id.tags_clear_button).run {
            setOnClickListener { onClearButton() }
        }

        // 保存
        findViewById<TextView>(R.id.edit_tags_save_text).run {
            setOnClickListener { onSaveClicked() }
        }

        // 検索
        findViewById<SearchView>(R.id.search_hierarchy_tags_button).run {
            // The SearchView works as a button. Gaining focus opens the search screen, and
            // clearFocus afterwards lets the next tap gain focus and trigger it again.
            setOnQueryTextFocusChangeListener { _, hasFocus ->

                // タグの検索画面に遷移する
                if (hasFocus) {
                    // 検索画面を開く
                    onSearchHierarchyTagsButton()

                    // 検索ボタンを非フォーカスに戻す
                    clearFocus()
                }
            }
        }

        // Draws the summary once from whatever selection mTagManager already holds.
        updateSelectedHierarchyTags()
    }

    /**
     * 保存ボタンタップ時に呼び出される
     */
    private fun onSaveClicked() {
        // フリータグの更新
        findViewById<EditText>(R.id.text_free_tag).run {
            // The text is pushed into mTagManager before saveSelection is called, so the save step
            // sees the current field contents.
            mTagManager.updateFreeTag(this.text.toString())
        }

        // 保存する
        mTagManager.saveSelection(applicationContext)

        // 元の画面に戻る
        setResult(Activity.RESULT_OK)
        // overridePendingTransition follows finish so that this exit uses fade_out_exit, with no
        // enter animation (0) for the screen underneath.
        finish()

        // アクティビティの遷移アニメーションを指定
        overridePendingTransition(0, R.anim.fade_out_exit)
    }

    /**
     * クリアボタンタップ時に呼び出される
     */
    private fun onClearButton() {
        val activity = this

        // ダイアログを表示
        val builder = AlertDialog.Builder(activity)
        builder.setMessage(R.string.edit_kokuban_clear_msg)
        // Only the "yes" button resets mTagManager, the free-tag field and the summary; "no" has a
        // null listener and just dismisses the dialog.
        builder.setPositiveButton(R.string.yes) { _, _ ->
            activity.mTagManager.clear()
            findViewById<EditText>(R.id.text_free_tag).run {
                setText("", TextView.BufferType.EDITABLE)
            }
            updateSelectedHierarchyTags()
        }
        builder.setNegativeButton(R.string.no, null)
        builder.show()
    }

    private fun onSearchHierarchyTagsButton() {
        Intent(applicationContext, SearchHierarchyTagsActivity::class.java).also { intent ->
            intent.putExtra("extra_tag_ids", mTagManager.getSelectedItemIds().toLongArray())
            // Request code 0 is matched in onActivityResult to pick up the IDs that the search
            // screen returns.
            startActivityForResult(intent, REQUEST_CODE_SEARCH_HIERARCHY_TAGS_ACTIVITY)
        }
    }

    private fun updateSelectedHierarchyTags() {
        val selectedHierarchyTags = findViewById<ViewFlipper>(R.id.edit_tags_selected_hierarchy_tags_viewFlipper)

        // The ViewFlipper shows child 1 when anything is selected and child 0 otherwise.
        selectedHierarchyTags.displayedChild = if (mTagManager.isSelected()) {
            val selectedDepth = mTagManager.getSelectedItemIds().size
            // Worked example with 3 selected IDs: the depth 1–3 texts get names and the depth 4–5
            // texts are blanked. Arrows at indices 0 and 1 are shown because 0 and 1 are less than
            // 3 − 1, and arrows from index 2 onward are hidden.
            DEPTH_TEXT_RES_IDS.forEachIndexed { index, resId ->
                selectedHierarchyTags.findViewById<TextView>(resId).text = if (index < selectedDepth) {
                    // The name lookup needs both the ID and its 1-based depth.
                    mTagManager.getTagNameOf(mTagManager.getSelectedItemIds()[index], index + 1)
                } else {
                    ""
                }

                // The fifth arrow ID is -1, which matches no view, so ?.let skips it.
                selectedHierarchyTags.findViewById<ImageView>(DEPTH_ARROW_RES_IDS[index])
                        ?.let { it.visibility = if (index < selectedDepth - 1) View.VISIBLE else View.GONE }
            }

            INDEX_VIEW_SELECTED_HIERARCHY_TAGS
        } else {
            INDEX_VIEW_SELECTED_HIERARCHY_TAGS_NONE
        }
    }

    /// ////////////////////////////////////////////////////////////////////////////////
    //
    // UIHandler callback
    //
    /// ////////////////////////////////////////////////////////////////////////////////

    override fun handleUIEvent(what: Int, args: Bundle?) {}

    /// ////////////////////////////////////////////////////////////////////////////////
    //
    // companion object
    //
    /// ////////////////////////////////////////////////////////////////////////////////

    companion object {
        private const val REQUEST_CODE_SEARCH_HIERARCHY_TAGS_ACTIVITY = 0
        /**
         * These are the ViewFlipper child indexes: 0 is the no-selection view and 1 is the
         * tag-path view.
         */
        private const val INDEX_VIEW_SELECTED_HIERARCHY_TAGS_NONE = 0
        private const val INDEX_VIEW_SELECTED_HIERARCHY_TAGS = 1
        /**
         * The text and arrow lists are indexed in parallel by depth 0–4. The arrow list ends with
         * -1 because no arrow follows the deepest level.
         */
        private val DEPTH_TEXT_RES_IDS = listOf(
                R.id.edit_tags_hierarchy_depth_1_text,
                R.id.edit_tags_hierarchy_depth_2_text,
                R.id.edit_tags_hierarchy_depth_3_text,
                R.id.edit_tags_hierarchy_depth_4_text,
                R.id.edit_tags_hierarchy_depth_5_text,
        )
        private val DEPTH_ARROW_RES_IDS = listOf(
                R.id.edit_tags_hierarchy_depth_1_arrow,
                R.id.edit_tags_hierarchy_depth_2_arrow,
                R.id.edit_tags_hierarchy_depth_3_arrow,
                R.id.edit_tags_hierarchy_depth_4_arrow,
                -1,
        )
    }
}
