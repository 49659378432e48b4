/*
 * Shows a company spinner and a searchable group list, and when a group row is tapped it saves
 * that company and group and closes with RESULT_OK. onCreate wires the views, and each onResume
 * refreshes company info through UserInfoUtils, then on the main thread refills the spinner from
 * DatabaseAdapter and the list with that company's groups. Changing the spinner selection or the
 * search text re-queries the groups with both current values. mViewUpdating keeps a second refresh
 * from starting while one is running, and back navigation is blocked while
 * UserInfoUtils.shouldSelect is true.
 */
package jp.co.telvezo.smartfield.activity

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ProgressBar
import android.widget.SearchView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.AppCompatImageButton
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import jp.co.telvezo.smartfield.R
import jp.co.telvezo.smartfield.gadget.CustomFragmentActivity
import jp.co.telvezo.smartfield.gadget.DatabaseAdapter
import jp.co.telvezo.smartfield.util.PreferenceHelper
import jp.co.telvezo.smartfield.util.ToastUtils
import jp.co.telvezo.smartfield.util.UserInfoUtils

class SelectCompanyGroupActivity : CustomFragmentActivity() {
    companion object {
        @Suppress("unused")
        private const val TAG = "SelectCompanyGroupActivity"
    }

    private lateinit var mCompanyAdapter: CompanyAdapter
    private lateinit var mGroupAdapter: GroupAdapter
    /**
     * Set true before updateViews starts and cleared only in its completion callback, so a resume
     * that arrives while a refresh is still running does not start another.
     */
    private var mViewUpdating = false
    private val mCompanySelectedListener = object : AdapterView.OnItemSelectedListener {
        override fun onItemSelected(
            parent: AdapterView<*>?,
            view: View?,
            position: Int,
            id: Long
        ) {
            // The company is read from the spinner's selected item, not from position; the safe
            // cast gives getGroups null if that item is not a Company. The current search text
            // filters the result too.
            val adapter = DatabaseAdapter(applicationContext)
            // 選択した企業に所属するグループを取得
            val groups = adapter.getGroups(
                findViewById<Spinner>(R.id.select_company_spinner).selectedItem as? DatabaseAdapter.Company,
                findViewById<SearchView>(R.id.groups_searchView).query.toString()
            )
            mGroupAdapter.replace(groups)
        }

        override fun onNothingSelected(parent: AdapterView<*>?) { /* なにもしない */
        }
    }
    private val mGroupSelectedListener = object : GroupAdapter.OnItemClickListener {
        override fun onItemClick(group: DatabaseAdapter.Group) {
            // With no Company selected the tap is ignored. The placeholder row is passed on like
            // any other group, so its id "-1" can reach onSelected.
            val company = findViewById<Spinner>(R.id.select_company_spinner).selectedItem as? DatabaseAdapter.Company ?: return
            this@SelectCompanyGroupActivity.onSelected(company.id, company.code, group.id)
        }
    }
    private val mGroupQueryTextListener = object : SearchView.OnQueryTextListener {
        override fun onQueryTextChange(newText: String): Boolean {
            // Re-queries on every change of the search text, using the spinner's current company.
            val adapter = DatabaseAdapter(applicationContext)
            // 選択した企業に所属するグループを検索
            val groups = adapter.getGroups(findViewById<Spinner>(R.id.select_company_spinner).selectedItem as? DatabaseAdapter.Company, newText)
            mGroupAdapter.replace(groups)
            return false
        }

        override fun onQueryTextSubmit(query: String): Boolean {
            return false
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initViews()
    }

    override fun onResume() {
        super.onResume()
        if (!mViewUpdating) {
            mViewUpdating = true
            updateViews(object : OnViewsUpdateCallback() {
                override fun onViewsUpdated() {
                    mViewUpdating = false
                }
            })
        }
    }

    private fun initViews() {
        setContentView(R.layout.activity_select_compnay_group2)
        findViewById<AppCompatImageButton>(R.id.select_company_group_back_arrow).apply {
            // Hidden exactly when onBackPressed would ignore the press, so the arrow is never
            // shown when it cannot do anything.
            visibility = if (UserInfoUtils.shouldSelect(context)) {
                View.GONE
            } else {
                View.VISIBLE
            }
            setOnClickListener {
                onBackPressed()
            }
        }

        findViewById<Spinner>(R.id.select_company_spinner).apply {
            // Starts empty and is filled in updateViews once company info has been fetched.
            mCompanyAdapter = CompanyAdapter(applicationContext, ArrayList())
            adapter = mCompanyAdapter
            onItemSelectedListener = mCompanySelectedListener
        }

        findViewById<RecyclerView>(R.id.groups_recyclerView).apply {
            addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL))
            layoutManager = object : LinearLayoutManager(this@SelectCompanyGroupActivity) {
                //RecyclerViewのスクロールを無効にする
                override fun canScrollVertically(): Boolean {
                    return false
                }
            }
            // Until updateViews runs, the list shows only the placeholder row that replace always
            // adds.
            mGroupAdapter = GroupAdapter(emptyList())
            // Must be set before the adapter is attached and a row can be tapped, because
            // mListener is lateinit.
            mGroupAdapter.setOnItemClickListener(mGroupSelectedListener)
            adapter = mGroupAdapter
        }

        findViewById<SearchView>(R.id.groups_searchView).apply {
            // Opens the search field in expanded, non-iconified form and then drops its focus, so
            // it is visible but not active when the screen opens.
            onActionViewExpanded()
            isIconified = false
            clearFocus()
            setOnQueryTextListener(mGroupQueryTextListener)
        }
    }

    private fun updateViews(callback: OnViewsUpdateCallback?) {
        findViewById<ProgressBar>(R.id.select_company_group_progressBar).visibility = View.VISIBLE
        UserInfoUtils.updateCompanyInfo(
            applicationContext,
            object : UserInfoUtils.OnCompanyInfoUpdateCallback {
                override fun onFinished(success: Boolean) {
                    // All view and adapter work is posted to the main looper, whatever thread
                    // onFinished is called on.
                    Handler(mainLooper).post {
                        // On failure the user only gets a toast; the spinner and list are still
                        // rebuilt from whatever DatabaseAdapter already holds.
                        if (!success) {
                            ToastUtils.makeText(applicationContext, getString(R.string.company_group_get_failed), Toast.LENGTH_LONG)
                        }
                        val adapter = DatabaseAdapter(applicationContext)
                        mCompanyAdapter.replace(adapter.companies)

                        val spinner = findViewById<Spinner>(R.id.select_company_spinner)
                        // A selection that survives from an earlier resume is kept. Otherwise the
                        // saved company id is looked up, and getPosition gives INVALID_POSITION
                        // when it is not in the filtered list.
                        val selectedPosition = if (spinner.selectedItemPosition != AdapterView.INVALID_POSITION) {
                            spinner.selectedItemPosition
                        } else {
                            mCompanyAdapter.getPosition(PreferenceHelper.getCompanyId())
                        }
                        spinner.setSelection(selectedPosition)

                        mGroupAdapter.replace(adapter.getGroups(
                            (findViewById<Spinner>(R.id.select_company_spinner).selectedItem as? DatabaseAdapter.Company) ?: if (mCompanyAdapter.count > 0) {
                                mCompanyAdapter.getItem(0)
                            } else null,
                            findViewById<SearchView>(R.id.groups_searchView).query.toString()
                        ))

                        findViewById<ProgressBar>(R.id.select_company_group_progressBar).visibility = View.GONE
                        // Lets onResume clear mViewUpdating once the views are filled.
                        callback?.onViewsUpdated()
                    }
                }
            }
        )
    }

    private fun onSelected(companyId: String, companyCode: String, groupId: String) {
        // The selection is saved before the activity finishes. The exit uses the fade-out
        // animation with no enter animation.
        UserInfoUtils.saveSelectedCompanyGroup(applicationContext, companyId, companyCode, groupId)
        setResult(Activity.RESULT_OK)
        finish()
        overridePendingTransition(0, R.anim.fade_out_exit)
    }

    override fun onBackPressed() {
        // While a selection is still required, back is swallowed, so the only way out is choosing
        // a group.
        if (!UserInfoUtils.shouldSelect(applicationContext)) {
            super.onBackPressed()
        }
    }

    override fun handleUIEvent(what: Int, args: Bundle?) { /* なにもしない */
    }

    /**
     * Spinner adapter that lists only companies with a stored API key. data is the same list that
     * ArrayAdapter modifies, so data[position] follows clear and insert.
     */
    private class CompanyAdapter(context: Context, private val data: ArrayList<DatabaseAdapter.Company>)
        : ArrayAdapter<DatabaseAdapter.Company>(context, R.layout.company_spinner2, data) {

        override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
            @Suppress("UNUSED_VARIABLE")
            val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)
            // A new row is inflated for every call instead of reusing convertView, and it shows
            // only the company name.
            val convertView = View.inflate(context, R.layout.company_spinner_dropdown_item, null)
            convertView.findViewById<TextView>(android.R.id.text1).text = data[position].name
            return convertView
        }

        fun replace(companies: List<DatabaseAdapter.Company>) {
            clear()
            companies.forEach { company ->
                if (PreferenceHelper.getApiKey(company.code) != null) {  // APIKeyがあるかないかで判断
                    // Inserting at count appends, so the source order is kept. Example: of
                    // companies X, Y and Z, only Y has a key, so the spinner holds one item, Y at
                    // position 0.
                    insert(company, count)
                }
            }
            notifyDataSetChanged()
        }

        fun getPosition(companyId: String): Int {
            // Linear scan that returns the first index whose id matches, or INVALID_POSITION (-1)
            // when none does.
            for (i in 0 until count) {
                if (getItem(i)?.id == companyId) {
                    return i
                }
            }
            return AdapterView.INVALID_POSITION
        }
    }

    /**
     * The constructor list is used only to seed mData in init; the adapter shows mData afterwards.
     */
    private class GroupAdapter(private val data: List<DatabaseAdapter.Group>)
        : RecyclerView.Adapter<GroupAdapter.ViewHolder>() {

        companion object {
            /**
             * Placeholder row with id "-1" that replace puts at index 0 of every list.
             */
            private val NO_SELECT = DatabaseAdapter.Group(
                "-1",
                "未選択",
                ""
            )
        }

        private lateinit var mListener: OnItemClickListener
        private val mData: MutableList<DatabaseAdapter.Group> = ArrayList()

        /**
         * Runs after mData's initializer because it is declared below it. Moving it above mData
         * would call replace on an uninitialized list.
         */
        init {
            replace(data)
        }

        interface OnItemClickListener {
            fun onItemClick(group: DatabaseAdapter.Group)
        }

        class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            val view = inflater.inflate(R.layout.row_group, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val viewHolder = holder
            viewHolder.itemView.apply {
                (holder.itemView.findViewById<TextView>(R.id.row_group_name)).text = mData[position].name
                setOnClickListener {
                    // The position captured at bind time is used. notifyDataSetChanged in replace
                    // rebinds every row, so it stays in step with mData.
                    mListener.onItemClick(mData[position])
                }
            }
        }

        override fun getItemCount(): Int {
            return mData.size
        }

        fun setOnItemClickListener(listener: OnItemClickListener) {
            mListener = listener
        }

        /**
         * Example: groups [A, B] become mData [未選択, A, B], so getItemCount is 3. An empty groups
         * list still leaves one row.
         */
        fun replace(groups: List<DatabaseAdapter.Group>) {
            mData.clear()
            mData.add(NO_SELECT) // 未選択
            mData.addAll(groups)
            notifyDataSetChanged()
        }
    }

    /**
     * Completion hook for updateViews, invoked on the main thread after the spinner and list are
     * refilled.
     */
    private abstract class OnViewsUpdateCallback {
        abstract fun onViewsUpdated()
    }
}
