/*
 * Lets the user pick a chain of up to five hierarchical tags and returns the chosen tag ids as a
 * long array under EXTRA_TAG_IDS with RESULT_OK. Ids passed in under the same extra are first
 * stored by depth in the shared TagManager. TagManager then backs five cascading spinners, where
 * changing one depth rebuilds every deeper spinner. Focusing the search view flips to keyword
 * mode, where each query change or depth toggle starts a fresh one-task background search over the
 * checked depths. That search hands its rows to KeywordSearchResultAdapter and updates the status
 * views through posts to the main looper. Either the decision button (the current spinner
 * selection) or a tapped search result (that result's ids) ends the activity through onSelect.
 */
package jp.co.telvezo.smartfield.activity

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.text.SpannableString
import android.text.Spanned
import android.text.style.BackgroundColorSpan
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView
import android.widget.ViewFlipper
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.SearchView
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.children
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.flexbox.FlexboxLayout
import com.google.android.material.button.MaterialButton
import com.google.android.material.button.MaterialButtonToggleGroup
import java.util.regex.Pattern
import jp.co.telvezo.smartfield.R
import jp.co.telvezo.smartfield.gadget.CustomFragmentActivity
import jp.co.telvezo.smartfield.gadget.DatabaseAdapter
import jp.co.telvezo.smartfield.util.PreferenceHelper
import jp.co.telvezo.smartfield.util.TagManager

class SearchHierarchyTagsActivity : CustomFragmentActivity() {
    companion object {
        const val EXTRA_TAG_IDS = "extra_tag_ids"

        /**
         * Child indexes of the ViewFlipper: 0 holds the spinner page, 1 the keyword search page.
         */
        private const val INDEX_VIEW_SPINNERS = 0
        private const val INDEX_VIEW_KEYWORD_SEARCH = 1
        /**
         * Cap on rows shown; search() asks the database for one row more than this so that an
         * overflow can be detected.
         */
        private const val KEYWORD_SEARCH_LIMIT = 100
    }

    private lateinit var mKeywordSearchResultAdapter: KeywordSearchResultAdapter
    /**
     * Thread of the latest search; it is replaced on every search() call and stopped in onDestroy.
     */
    private var mSearchThread: HandlerThread? = null
    private val mSpinnerResIds = listOf(
        R.id.hierarchy_tag_1_spinner, R.id.hierarchy_tag_2_spinner, R.id.hierarchy_tag_3_spinner,
        R.id.hierarchy_tag_4_spinner, R.id.hierarchy_tag_5_spinner
    )
    /**
     * Placeholder with itemId 0, put into an empty spinner list; SpinnerAdapter shows it as the
     * hint for that depth.
     */
    private val mDummy = DatabaseAdapter.TagMasterItem(0, 0, 0, "", 0, "")
    private val mTagManager = TagManager.instance
    /**
     * Depths ticked in the toggle group, kept in descending order by its listener so that deeper
     * depths are searched first.
     */
    private var mCheckedDepths = arrayListOf<Int>()
    /**
     * Keywords split from the search text, rewritten on the main thread on every query change.
     */
    private var mInputKeywords = arrayListOf<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The extras must reach TagManager before initViews, because building the spinners reads
        // each depth's selected index from it.
        getExtras()
        initViews()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Interrupts and quits a search still in progress, so a task that has not yet reached its
        // interrupted check skips publishing its results.
        mSearchThread?.run {
            interrupt()
            quit()
            mSearchThread = null
        }
    }

    override fun onBackPressed() {
        // In keyword mode, back returns to the spinner page and scrolls it to the top; only from
        // the spinner page does it close the activity.
        when (findViewById<ViewFlipper>(R.id.search_hierarchy_tags_viewFlipper).displayedChild) {
            INDEX_VIEW_SPINNERS -> {
                super.onBackPressed()
            }
            INDEX_VIEW_KEYWORD_SEARCH -> {
                findViewById<SearchView>(R.id.search_hierarchy_tags_searchView).clearFocus()
                findViewById<ViewFlipper>(R.id.search_hierarchy_tags_viewFlipper)
                    .displayedChild = INDEX_VIEW_SPINNERS
                findViewById<NestedScrollView>(R.id.search_hierarchy_tags_scrollView)
                    .scrollTo(0, 0)
            }
        }
    }

    private fun getExtras() {
        // Index i of the array is stored as depth i + 1, so [10, 20] selects 10 at depth 1 and 20
        // at depth 2.
        intent.getLongArrayExtra(EXTRA_TAG_IDS)?.let {
            for ((i, tagMasterId) in it.withIndex()) {
                mTagManager.selectItem(i + 1, tagMasterId)
            }
        }
    }

    private fun initViews() {
        setContentView(R.layout.activity_search_hierarchy_tags)
        findViewById<AppCompatImageButton>(R.id.search_hierarchy_tags_back_arrow_imageButton)
            .setOnClickListener { onBackPressed() }
        findViewById<MaterialButton>(R.id.search_hierarchy_tags_clear_button)
            .setOnClickListener { onClearButton() }
        findViewById<MaterialButton>(R.id.search_hierarchy_tags_decision_button)
            .setOnClickListener { onSelect(mTagManager.getSelectedItemIds()) }
        findViewById<SearchView>(R.id.search_hierarchy_tags_searchView).run {
            setOnQueryTextListener(mOnQueryTextListener)
            // Gaining focus is the only way into keyword mode; losing focus does not switch back.
            setOnQueryTextFocusChangeListener { v, hasFocus ->
                v.rootView.findViewById<ViewFlipper>(R.id.search_hierarchy_tags_viewFlipper)
                    .run { if (hasFocus) { displayedChild = INDEX_VIEW_KEYWORD_SEARCH } }
                if (hasFocus) {
                    rootView.findViewById<MaterialButtonToggleGroup>(
                        R.id.search_hierarchy_tags_depth_toggleGroup
                    ).run {
                        // Example: with tags chosen down to depth 2, buttons 0 and 1 are disabled
                        // and buttons 2 to 4 are enabled.
                        children.forEachIndexed { i, v ->
                            // 選択階層より深い階層のみ選択可能
                            v.isEnabled = i > mTagManager.getSelectedItemsMaxDepth() - 1
                        }
                    }
                }
            }
        }

        findViewById<MaterialButtonToggleGroup>(R.id.search_hierarchy_tags_depth_toggleGroup).run {
            // Maximum depth of the company's tag master; when no info row exists it is 0, which
            // disables every depth button.
            val depth = DatabaseAdapter(applicationContext)
                .getTagMasterInfoItem(PreferenceHelper.getCompanyId())?.maxDepth ?: 0
            for (i in 0 until childCount) {
                val v = getChildAt(i)
                // 最大階層の深さ以下のみ選択可能
                v.isEnabled = i + 1 <= depth
            }
            // Checks the deepest available depth by default, so maxDepth 3 checks button index 2
            // and sets mCheckedDepths to [3]; this runs before the listener is added, so it starts
            // no search.
            if (depth >= 1) {
                check(getChildAt(depth - 1).id)
                mCheckedDepths.add(depth)
            }
            addOnButtonCheckedListener { group, checkedId, isChecked ->
                var checkedDepth = 0
                // Maps the button id back to its 1-based depth by child position; the depth stays
                // 0 if no child matches.
                for (i in 0 until group.childCount) {
                    val v = group.getChildAt(i)
                    if (v.id == checkedId) {
                        checkedDepth = i + 1
                        break
                    }
                }
                when {
                    isChecked -> mCheckedDepths.add(checkedDepth)
                    else -> if (!isChecked) { mCheckedDepths.remove(checkedDepth) }
                }
                // Descending order makes search() query deeper depths first, so when two depths
                // return the same id chain, the deeper one is kept.
                mCheckedDepths.sortDescending()
                // Every toggle change restarts the keyword search with the new set of depths.
                search()
            }
        }

        // 検索結果表示
        findViewById<TextView>(R.id.search_hierarchy_tags_result_none_text)
            .visibility = View.VISIBLE
        findViewById<TextView>(R.id.search_hierarchy_tags_result_count_text)
            .visibility = View.GONE
        findViewById<RecyclerView>(R.id.search_hierarchy_tags_result_recyclerView)
            .run {
                visibility = View.GONE
                addItemDecoration(DividerItemDecoration(context, LinearLayoutManager.VERTICAL))
                // The layout manager reports that it cannot scroll vertically, so the list itself
                // never consumes vertical scrolling.
                layoutManager = object : LinearLayoutManager(this@SearchHierarchyTagsActivity) {
                    override fun canScrollVertically(): Boolean { return false }
                }
                mKeywordSearchResultAdapter = KeywordSearchResultAdapter()
                mKeywordSearchResultAdapter.setOnClickListener(mOnKeywordSearchResultClickListener)
                adapter = mKeywordSearchResultAdapter
            }

        // Must run after setContentView, because it looks up the spinners by id.
        initHierarchyTags()
    }

    /**
     * Shared exit path for the decision button and a tapped search result; the activity finishes
     * with a fade-out instead of the default transition.
     */
    private fun onSelect(itemIds: List<Long>) {
        Intent().also {
            it.putExtra(EXTRA_TAG_IDS, itemIds.toLongArray())
            setResult(Activity.RESULT_OK, it)
            finish()
            overridePendingTransition(0, R.anim.fade_out_exit)
        }
    }

    override fun handleUIEvent(what: Int, args: Bundle?) {}

    private fun onClearButton() {
        AlertDialog.Builder(this).apply {
            setMessage(R.string.edit_kokuban_clear_msg)
            // TagManager is cleared first so that the rebuilt spinners read back empty selections.
            setPositiveButton(R.string.yes) { _, _ ->
                mTagManager.clear()
                resetHierarchyTags()
            }
            setNegativeButton(R.string.no, null)
            show()
        }
    }

    private fun initHierarchyTags() {
        // Adapters and selections are set before the listener is attached; callbacks that still
        // arrive for an unchanged position are dropped by the isSelectionChanged check.
        resetHierarchyTags()
        for (resId in mSpinnerResIds) {
            findViewById<Spinner>(resId)
                .onItemSelectedListener = mHierarchyTagSelectedListener
        }
    }

    private val mHierarchyTagSelectedListener = object : AdapterView.OnItemSelectedListener {
        override fun onItemSelected(
            parent: AdapterView<*>?,
            view: View?,
            position: Int,
            id: Long
        ) {
            // Depth is the spinner's 1-based place in mSpinnerResIds; a null or unknown parent
            // gives indexOf -1 and thus depth 0.
            val depth = mSpinnerResIds.indexOf(parent?.id) + 1
            // Leaves TagManager and the deeper spinners untouched when TagManager reports no
            // change at this depth and position.
            if (!mTagManager.isSelectionChanged(depth, position)) { return }
            val selectedItemId = mTagManager.getItems(depth)[position].itemId

            mTagManager.selectItem(depth, selectedItemId)
            // Choosing at depth 2 rebuilds spinners 3 to 5, whose item lists are read again from
            // TagManager after the new selection.
            for (d in depth + 1..mSpinnerResIds.size) {
                resetHierarchyTag(d)
            }
        }

        override fun onNothingSelected(parent: AdapterView<*>?) {}
    }

    private fun resetHierarchyTags() {
        for (depth in 1..mSpinnerResIds.size) { resetHierarchyTag(depth) }
    }

    private fun resetHierarchyTag(depth: Int) {
        findViewById<Spinner>(mSpinnerResIds[depth - 1]).run {
            background = null
            val items = mTagManager.getItems(depth)
            // Adds the placeholder to the list TagManager returned, so an empty depth still has
            // one row to show.
            if (items.isEmpty()) { items.add(mDummy) }
            adapter = SpinnerAdapter(context, depth, items)
            // The index comes from TagManager, so earlier selections, such as those from the
            // incoming extras, reappear after a rebuild.
            setSelection(mTagManager.getSelectedIndex(depth))
            // A spinner with a single row, such as one holding only the placeholder, is disabled.
            isEnabled = count > 1
        }
    }

    /**
     * Only getView is overridden, so the closed spinner uses tag_spinner_item while drop-down rows
     * come from ArrayAdapter's default layout, simple_selectable_list_item, and each item's
     * toString().
     */
    inner class SpinnerAdapter(
        context: Context, private val depth: Int,
        private val data: List<DatabaseAdapter.TagMasterItem>
    ): ArrayAdapter<DatabaseAdapter.TagMasterItem>(
        context, android.R.layout.simple_selectable_list_item, data,
    ) {
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // Recycled rows carry their ViewHolder in the view tag, which is set when a row is
            // first inflated below.
            return convertView?.let {
                (it.tag as ViewHolder).bindItem(data[position])
                it
            } ?: run {
                val row = LayoutInflater.from(context)
                    .inflate(R.layout.tag_spinner_item, parent, false)
                row.tag = ViewHolder(row.findViewById(R.id.spinner_text)).apply {
                    bindItem(data[position])
                }
                row
            }
        }

        inner class ViewHolder(private val text: TextView) {
            fun bindItem(data: DatabaseAdapter.TagMasterItem) {
                // itemId 0 marks the placeholder, which shows the hint text formatted with this
                // adapter's depth.
                text.text = when (data.itemId) {
                    0L -> getString(R.string.search_hierarchy_tags_hierarchy_hint, depth)
                    else -> data.name
                }
                if (data.itemId == 0L) {
                    text.setTextColor(
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            getColor(R.color.dark_gray)
                        } else {
                            @Suppress("DEPRECATION") text.resources.getColor(R.color.dark_gray)
                        }
                    )
                }
            }
        }
    }

    /**
     * Runs on the main thread: it shows only the progress bar, stops any earlier search and starts
     * a one-task HandlerThread, which queries each checked depth and then publishes through the
     * adapter and a main-looper post.
     */
    private fun search() {
        findViewById<TextView>(R.id.search_hierarchy_tags_result_none_text).visibility = View.GONE
        findViewById<TextView>(R.id.search_hierarchy_tags_result_count_text).visibility = View.GONE
        findViewById<RecyclerView>(R.id.search_hierarchy_tags_result_recyclerView)
            .visibility = View.GONE
        findViewById<ProgressBar>(R.id.search_hierarchy_tags_progressBar).visibility = View.VISIBLE

        // The older thread is interrupted and its looper quit; a task already running keeps going,
        // but it sees the interrupt flag before it publishes.
        mSearchThread?.run {
            interrupt()
            quit()
            mSearchThread = null
        }
        // The search thread reads its own copies, as the main thread changes the lists while it
        // runs.
        val keywords = ArrayList(mInputKeywords)
        val checkedDepths = ArrayList(mCheckedDepths)
        mSearchThread = HandlerThread("SearchTags").also { it.start() }
        Handler(mSearchThread!!.looper).post {
            val results = arrayListOf<KeywordSearchResultAdapter.Result>()
            // An empty keyword list yields no results, which leaves only the none text visible.
            when (keywords.isEmpty()) {
                true -> {}
                false -> {
                    // 階層の条件ごとに文字列検索し、リスト化
                    outer@ for (depth in checkedDepths) {
                        // Asks for one row more than the limit, so that more than 100 matches can
                        // be told apart from exactly 100.
                        val r = DatabaseAdapter(applicationContext).getTagMasterItems(
                            depth,
                            keywords,
                            mTagManager.getSelectedItemIds(),
                            KEYWORD_SEARCH_LIMIT + 1
                        ).map {
                            // Null ids or names from the database become empty lists.
                            KeywordSearchResultAdapter.Result(
                                ids = it.first ?: listOf(),
                                names = it.second ?: listOf(),
                                targetDepth = depth
                            )
                        }
                        // 階層同士で重複削除
                        results.addAll(results.let { r.toMutableList().apply { removeAll {
                            // A row is dropped when its whole id list equals one already collected
                            // from a deeper depth; rows within the same depth are not compared
                            // with each other.
                            it.ids in results.map(KeywordSearchResultAdapter.Result::ids)
                        } } })
                        // 検索結果が規定数を超えた場合は打ち切る
                        if (results.size > KEYWORD_SEARCH_LIMIT) { break@outer }
                    }
                }
            }
            // A newer search interrupted this one and publishes its own results instead.
            if (Thread.currentThread().isInterrupted) {
                Looper.myLooper()?.quit()
                return@post
            }
            // replace copies the lists and posts the swap to the main looper; that post is queued
            // before the visibility post below, so the adapter already holds the new rows when the
            // list is shown.
            mKeywordSearchResultAdapter.replace(
                // 検索結果規定数の制限
                when (results.size <= KEYWORD_SEARCH_LIMIT) {
                    true -> results
                    // With 101 collected rows, only the first 100 are shown.
                    false -> results.subList(0, KEYWORD_SEARCH_LIMIT)
                },
                keywords
            )

            // The view updates use the uncapped size: 101 rows show the upper-limit message
            // instead of a count.
            Handler(mainLooper).post {
                findViewById<TextView>(R.id.search_hierarchy_tags_result_none_text).visibility =
                    if (results.size == 0) View.VISIBLE else View.GONE
                findViewById<TextView>(R.id.search_hierarchy_tags_result_count_text).apply {
                    visibility = if (results.size > 0) View.VISIBLE else View.GONE
                    text = when (results.size <= KEYWORD_SEARCH_LIMIT) {
                        true -> getString(R.string.search_hierarchy_tags_result_count, results.size)
                        false -> getString(R.string.search_hierarchy_tags_result_count_reached_upper)
                    }
                }
                findViewById<RecyclerView>(R.id.search_hierarchy_tags_result_recyclerView)
                    .visibility = if (results.size > 0) View.VISIBLE else View.GONE
                findViewById<ProgressBar>(R.id.search_hierarchy_tags_progressBar)
                    .visibility = View.GONE
            }

            // The thread quits itself once its single task has run, leaving a newer search's
            // thread alone.
            Looper.myLooper()?.quit()
        }
    }

    private val mOnQueryTextListener = object : SearchView.OnQueryTextListener {
        // Returning false leaves submit to the search view's default handling, since a search
        // already follows every text change.
        override fun onQueryTextSubmit(query: String?): Boolean { return false }
        override fun onQueryTextChange(newText: String): Boolean {
            mInputKeywords.clear()
            if (newText.isNotEmpty()) {
                // The + in the pattern binds only to the ideographic space, which Java's \s does
                // not match by default. So "ab cd" gives [ab, cd], and a run of ideographic spaces
                // counts as one separator.
                mInputKeywords.addAll(
                    // 半角スペース または 全角スペース で区切る
                    "\\s|\u3000+".toPattern().split(newText)
                )
            }
            // Empty text still starts a search, which clears the result list.
            search()
            return true
        }
    }

    private val mOnKeywordSearchResultClickListener = object :
        KeywordSearchResultAdapter.IListener {
        override fun onClick(result: KeywordSearchResultAdapter.Result) {
            // Returns the result's full id list, in the same format the decision button sends.
            onSelect(result.ids)
        }
    }

    /**
     * キーワード検索結果の一覧表示.
     * 目的テキスト階層の該当テキストを背景色でハイライトする
     */
    private class KeywordSearchResultAdapter :
        RecyclerView.Adapter<KeywordSearchResultAdapter.ViewHolder>() {
        companion object {
            /**
             * Height cap for a collapsed depth chain, multiplied by the display density when rows
             * are created.
             */
            private const val HIERARCHY_MAX_HEIGHT = 120
            private val DEPTH_TEXT_RES_IDS = listOf(
                R.id.row_hierarchy_tag_depth_1_text, R.id.row_hierarchy_tag_depth_2_text,
                R.id.row_hierarchy_tag_depth_3_text, R.id.row_hierarchy_tag_depth_4_text,
                R.id.row_hierarchy_tag_depth_5_text
            )
            /**
             * The last depth has no following arrow; -1 is View.NO_ID, for which findViewById
             * returns null, so the arrow step is skipped.
             */
            private val DEPTH_ARROW_RES_IDS = listOf(
                R.id.row_hierarchy_tag_depth_1_arrow, R.id.row_hierarchy_tag_depth_2_arrow,
                R.id.row_hierarchy_tag_depth_3_arrow, R.id.row_hierarchy_tag_depth_4_arrow, -1
            )
        }

        private var mListener: IListener? = null
        private val mData = arrayListOf<Result>()
        private val mKeywords = arrayListOf<String>()
        /**
         * Both values are set from each newly inflated row and shared by all rows; they stay -1
         * until the first row is created.
         */
        private var mHierarchyDefaultHeight = -1
        private var mHierarchyDefaultMarginBottom = -1

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            LayoutInflater.from(parent.context).run {
                inflate(R.layout.row_hierarchy_tag, parent, false)
            }.also {
                it.findViewById<FlexboxLayout>(R.id.row_hierarchy_tag_hierarchy)?.let { view ->
                    val density = view.context.resources.displayMetrics.density
                    // Density is truncated before scaling, so at density 2.625 the cap is 2 × 120
                    // = 240 px.
                    mHierarchyDefaultHeight = density.toInt() * HIERARCHY_MAX_HEIGHT
                    // Bottom margin from the row layout, restored on rows that fit under the cap.
                    mHierarchyDefaultMarginBottom = (view.layoutParams as? ViewGroup.MarginLayoutParams)
                        ?.bottomMargin ?: 0
                }
            }.let { ViewHolder(it) }

        override fun getItemCount() = mData.size

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            // names must be non-empty and hold at least targetDepth entries, or last() and the
            // index lookup below throw.
            val (_, names, targetDepth) = mData[position]
            holder.name.text = names.last()

            holder.hierarchy.also { view ->
                val hierarchyFullSize = mData[position].names.size
                // Example: three names with targetDepth 2 show slots 1 to 3 with slot 2
                // highlighted, show the arrows after slots 1 and 2, and hide slots 4 and 5.
                for (i in DEPTH_TEXT_RES_IDS.indices) {
                    val targetField = i == targetDepth - 1
                    view.findViewById<TextView>(DEPTH_TEXT_RES_IDS[i]).also { text ->
                        text.text = when {
                            targetField -> getKeywordsHighlightedText(
                                names[targetDepth - 1], mKeywords
                            )
                            i <= hierarchyFullSize - 1 -> names[i]
                            else -> ""
                        }
                        text.visibility = if (i <= hierarchyFullSize - 1) {
                            View.VISIBLE
                        } else {
                            View.GONE
                        }
                    }
                    view.findViewById<ImageView>(DEPTH_ARROW_RES_IDS[i])?.let {
                        it.visibility = if (i >= hierarchyFullSize - 1) View.GONE else View.VISIBLE
                    }
                }
            }

            // Measures the chain at a fixed width of 1000 px with unbounded height, then compares
            // the result with the cap to decide whether the row starts collapsed.
            val isOverHeight = holder.hierarchy.also {
                it.measure(
                    View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
                )
            }.measuredHeight >= mHierarchyDefaultHeight
            holder.hierarchy.also {
                // Capped rows drop their bottom margin and show the toggle; rows that fit keep the
                // layout margin and wrap their content.
                it.layoutParams = (it.layoutParams as ViewGroup.MarginLayoutParams).apply {
                    bottomMargin = when (isOverHeight) {
                        true -> 0
                        false -> mHierarchyDefaultMarginBottom
                    }
                }
                it.layoutParams = it.layoutParams.apply {
                    height = when (isOverHeight) {
                        true -> mHierarchyDefaultHeight
                        false -> ViewGroup.LayoutParams.WRAP_CONTENT
                    }
                }
            }
            holder.toggle.also {
                it.visibility = when (isOverHeight) {
                    true -> View.VISIBLE
                    false -> View.GONE
                }
            }.also { toggle -> toggle.setOnClickListener {
                // The row counts as open when it is taller than the cap; a tap collapses an open
                // row back to the cap or expands a closed one to wrap content, and the label and
                // arrow change to match.
                val isOpen = holder.hierarchy.height > mHierarchyDefaultHeight
                holder.hierarchy.run {
                    layoutParams = layoutParams.apply {
                        height = when (isOpen) {
                            true -> mHierarchyDefaultHeight
                            false -> ViewGroup.LayoutParams.WRAP_CONTENT
                        }
                    }
                }
                toggle.text = toggle.resources.getString(
                    when (isOpen) {
                        true -> R.string.row_hierarchy_tag_toggle_expand
                        false -> R.string.row_hierarchy_tag_toggle_collapse
                    }
                )
                toggle.icon = ResourcesCompat.getDrawable(
                    toggle.resources,
                    when (isOpen) {
                        true -> R.drawable.ic_baseline_keyboard_arrow_down_24
                        false -> R.drawable.ic_baseline_keyboard_arrow_up_24
                    },
                    null
                )
            } }

            holder.itemView.setOnClickListener {
                if (mListener != null) {
                    // layoutPosition is read at click time, so the tap returns the row's current
                    // data even if the list changed after binding.
                    mData[holder.layoutPosition].run(mListener!!::onClick)
                }
            }
        }

        /**
         * Called from the search thread: the lists are copied there, and mData and mKeywords
         * change only inside the main-looper post.
         */
        fun replace(results: List<Result>, keywords: List<String>) {
            val r = ArrayList(results)
            val k = ArrayList(keywords)
            Handler(Looper.getMainLooper()).post {
                mData.clear()
                mData.addAll(r)
                mKeywords.clear()
                mKeywords.addAll(k)
                notifyDataSetChanged()
            }
        }

        fun setOnClickListener(listener: IListener) { mListener = listener }

        interface IListener { fun onClick(result: Result) }

        @Suppress("unused")
        private fun getKeywordsBigBoldText(text: String, keywords: List<String>): SpannableString {
            return SpannableString(text).apply {
                for (i in keywords) {
                    Pattern.compile(Pattern.quote(i)).matcher(text).run {
                        while (find()) {
                            setSpan(RelativeSizeSpan(1.2f), start(), end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                            setSpan(StyleSpan(Typeface.BOLD), start(), end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                        }
                    }
                }
            }
        }

        /**
         * Each keyword is matched literally, with regex characters quoted, and every occurrence
         * gets a yellow background; overlapping keywords stack their spans.
         */
        private fun getKeywordsHighlightedText(text: String, keywords: List<String>): SpannableString {
            return SpannableString(text).apply {
                for (i in keywords) {
                    Pattern.compile(Pattern.quote(i)).matcher(text).run {
                        while (find()) {
                            setSpan(
                                BackgroundColorSpan(Color.YELLOW), start(), end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                        } } } }
        }

        /**
         * Views are looked up once per row; hierarchy holds the five depth texts and arrows that
         * onBindViewHolder fills.
         */
        inner class ViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
            val name: TextView = itemView.findViewById(R.id.row_hierarchy_tag_text)
            val hierarchy: FlexboxLayout = itemView.findViewById(R.id.row_hierarchy_tag_hierarchy)
            val toggle: MaterialButton = itemView.findViewById(R.id.row_hierarchy_toggle_button)
        }

        /**
         * names gives one name per depth slot starting at depth 1, ids is what onSelect returns
         * when the row is tapped, and targetDepth is the 1-based slot that gets highlighted.
         */
        data class Result(
            val ids: List<Long>,
            val names: List<String>,
            /** 目的テキスト階層. */
            val targetDepth: Int
        )
    }
}
