/*
 * Shows three lists from which the user picks whom to call: current remote sessions, operators and
 * favorites. A pick either joins an existing session or creates a room, and the result is handed
 * to MainActivity2.startRemote. onResume starts three fetches through OkHttpManager, each with the
 * X-Oss-Api-Key header, parses the JSON replies with org.json and posts the results to the main
 * looper into the adapters. mProgressCount, guarded by mProgressCountLock, counts outstanding
 * fetches so the shared progress bar hides only when every fetch has finished. The adapters'
 * listeners clear one another's selections, and the search keywords refilter whichever destination
 * tab is showing.
 */
package jp.co.telvezo.smartfield.fragment

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.SearchView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import com.google.android.material.tabs.TabLayout
import java.io.IOException
import java.util.regex.Pattern
import java.util.regex.PatternSyntaxException
import jp.co.telvezo.smartfield.R
import jp.co.telvezo.smartfield.SmartFieldApplication
import jp.co.telvezo.smartfield.activity.MainActivity2
import jp.co.telvezo.smartfield.multiEndpoint.Remote
import jp.co.telvezo.smartfield.net.OkHttpManager
import jp.co.telvezo.smartfield.util.PreferenceHelper
import jp.co.telvezo.smartfield.util.ToastUtils
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Fragment that owns the three adapters, the unfiltered operator and favorite lists and the
 * request bookkeeping. Adapters are created in onCreate, views are wired in onViewCreated and data
 * is reloaded in every onResume.
 */
class CallFragment : Fragment() {

    companion object {

        /**
         * Tag for the Log calls in updateDestinations and onCallButton.
         */
        private val TAG = CallFragment::class.simpleName

        /**
         * Sent as "memberType" by both createRoom overloads.
         */
        private const val MY_MEMBER_TYPE = "2"

        /**
         * Compared with TabLayout.selectedTabPosition, so the tab order in the layout must be
         * operators first and favorites second. Destination.Type ordinals follow the same order.
         */
        private const val TAB_POSITION_OPERATORS = 0
        private const val TAB_POSITION_FAVORITES = 1
    }

    /**
     * Set in onAttach from the application context.
     */
    private var mApp: SmartFieldApplication? = null

    /**
     * Guards both counters below, which are changed inside network callbacks and inside runnables
     * posted to the main looper.
     */
    private val mProgressCountLock = Any()
    /**
     * Number of list requests still in flight, including per-room lookups. Example: onResume
     * starts three fetches (3), rooms/me returns two rooms (5), and the bar is hidden only after
     * all five finish.
     */
    private var mProgressCount = 0
    /**
     * Rooms from the latest rooms/me reply that have not yet been added or failed. When it reaches
     * zero, the session list or the empty text is shown depending on the adapter's item count.
     */
    private var mAddRemoteSessionProgressCount = 0

    private lateinit var mRemoteSessionsAdapter: RemoteSessionsAdapter
    private lateinit var mOperatorsAdapter: OperatorsAdapter
    private lateinit var mFavoritesAdapter: FavoritesAdapter

    /**
     * Previous orientation passed to MainActivity2.rotate along with the new one; it stays -1
     * until updateViews has run once.
     */
    private var mOrientation = -1

    /**
     * Current search keywords. They are rebuilt on every query change and reused by
     * setDestinationAdapter, so a newly selected tab is filtered the same way.
     */
    private var mKeywords: ArrayList<String> = arrayListOf()

    /**
     * Unfiltered lists as received from the server. The adapters only get filtered copies, so
     * searching never loses entries.
     */
    private val mOperators = arrayListOf<Destination.Operator>()
    private val mFavorites = arrayListOf<Destination.Favorite>()

    /**
     * Single-choice list of joinable sessions. The checked row is tracked by position, because
     * radio buttons in separate rows are not in one RadioGroup and the adapter has to enforce
     * single choice itself.
     */
    private class RemoteSessionsAdapter : RecyclerView.Adapter<RemoteSessionsAdapter.ViewHolder>() {

        // When favoriteName is empty, the row label is built from participants instead.
        data class Session(val appRoomId: Int, val favoriteName: String, val participants: List<String>)

        // Told about every check change so the fragment can clear the other two lists.
        interface IListener {

            fun onCheckedChange(isChecked: Boolean)
        }

        internal class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

            val radioButton = itemView.findViewById<RadioButton>(R.id.row_group_radioButton)
        }

        private val mData = arrayListOf<Session>()
        private var mListener: IListener? = null
        // Adapter position of the checked session, or -1 when none is checked.
        private var mCheckedPosition = -1

        override fun getItemCount(): Int {
            return mData.size
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            val view = inflater.inflate(R.layout.row_check_radio, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {

            val radioButton = holder.radioButton
            val session = mData[position]
            // Example: favoriteName "" with participants ["Alpha", "Beta"] shows "Alpha, Beta"; a
            // non-empty favoriteName is shown as is.
            radioButton.text = (if (session.favoriteName.isEmpty()) session.participants.joinToString(", ") else session.favoriteName)
            // The checked state is set on every bind, so a recycled row never keeps another row's
            // radio state.
            radioButton.isChecked = (position == mCheckedPosition)
            // layoutPosition is read inside the listener, so the current position is used even if
            // rows moved after binding.
            radioButton.setOnCheckedChangeListener { _, isChecked ->
                val layoutPosition = holder.layoutPosition
                if (isChecked) {
                    // The old position is saved before it is overwritten, so that row can be
                    // rebound and drawn unchecked.
                    val last = mCheckedPosition
                    mCheckedPosition = layoutPosition
                    // Skips the refresh when nothing was checked before (-1) or the old position
                    // no longer exists.
                    if (last in 0 until mData.size) {
                        notifyItemChanged(last)
                    }
                }
                // Called for unchecks as well; the fragment acts only on isChecked == true.
                mListener?.onCheckedChange(isChecked)
            }
        }

        // The data is swapped at once, but the notification is posted to the main looper, so this
        // can be called from any thread.
        fun replace(sessions: List<Session>) {
            mData.clear()
            mData.addAll(sessions)
            Handler(Looper.getMainLooper()).post {
                notifyDataSetChanged()
            }
        }

        // Notifies directly, so it must run on the main thread; every caller posts to the main
        // looper first.
        fun add(session: Session) {
            mData.add(session)
            notifyItemInserted(mData.size - 1)
        }

        fun clear() {
            mData.clear()
            Handler(Looper.getMainLooper()).post {
                notifyDataSetChanged()
            }
        }

        // Null when nothing is checked or the saved position is past the end. Example: position 2
        // after clear() empties the list yields null instead of throwing.
        val checkedSession: Session?
            get() {
                return if (mCheckedPosition < 0 || mData.size <= mCheckedPosition) {
                    null
                } else {
                    mData[mCheckedPosition]
                }
            }

        // Rebinds the previously checked row so its radio is drawn off; after this, checkedSession
        // is null.
        fun clearCheck() {
            val last = mCheckedPosition
            mCheckedPosition = -1
            notifyItemChanged(last)
        }

        fun setListener(listener: IListener) {
            mListener = listener
        }
    }

    /**
     * Checking a session drops any operator or favorite selection, so onCallButton sees at most
     * one kind chosen.
     */
    private val mRemoteSessionsAdapterListener = object : RemoteSessionsAdapter.IListener {

        override fun onCheckedChange(isChecked: Boolean) {
            if (isChecked) {
                mOperatorsAdapter.clearCheck()
                mFavoritesAdapter.clearCheck()
            }
        }
    }

    /**
     * Multi-select operator list with checkboxes. Checked operators are kept by value for binding
     * and by position for refreshing.
     */
    private class OperatorsAdapter : RecyclerView.Adapter<OperatorsAdapter.ViewHolder>() {

        interface IListener {

            fun onCheckedChange(isChecked: Boolean)
        }

        internal class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

            val checkBox = itemView.findViewById<CheckBox>(R.id.row_group_checkBox)
        }

        private val mData = arrayListOf<Destination.Operator>()
        /**
         * Checked operators in the order they were checked; onCallButton turns this list into the
         * invited operator ids.
         */
        private var mCheckedDatas = arrayListOf<Destination.Operator>()
        /**
         * Kept only so clearCheck knows which rows to rebind.
         */
        private var mCheckedPositions = arrayListOf<Int>()
        private var mListener: IListener? = null

        override fun getItemCount(): Int {
            return mData.size
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {

            val inflater = LayoutInflater.from(parent.context)
            val view = inflater.inflate(R.layout.row_check, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {

            // The checkbox is looked up again here rather than read from holder.checkBox; both
            // resolve the same view id.
            val checkBox: CheckBox = holder.itemView.findViewById(R.id.row_group_checkBox)

            checkBox.text = mData[position].name

            // contains uses data-class equality on id and name, so a rebound row shows its state
            // even after the list was refiltered.
            checkBox.isChecked = mCheckedDatas.contains(mData[position])

            checkBox.setOnCheckedChangeListener { _, isChecked ->

                val layoutPosition = holder.layoutPosition

                if (isChecked) {
                    // Allows at most nine checked operators. On a tenth check the row is rebound,
                    // and because the item is not in mCheckedDatas the bind sets the box back to
                    // unchecked.
                    if (mCheckedDatas.size >= 9) {
                        notifyItemChanged(layoutPosition)
                    } else {
                        mCheckedDatas.add(mData[layoutPosition])
                        mCheckedPositions.add(layoutPosition)
                    }
                } else if (!isChecked) {
                    // On ArrayList<Int>, remove(Int) removes the matching value, not the element
                    // at that index, so the right position entry goes.
                    mCheckedDatas.remove(mData[layoutPosition])
                    mCheckedPositions.remove(layoutPosition)
                }

                // Also runs when a check was refused at the nine-item limit, still with isChecked
                // true, so the other lists' selections are cleared in that case too.
                if (mListener != null) {
                    mListener!!.onCheckedChange(isChecked)
                }
            }
        }

        fun setListener(listener: IListener) {
            mListener = listener
        }

        /**
         * Rebinds each previously checked row so the box is drawn off, then forgets those
         * positions.
         */
        fun clearCheck() {

            mCheckedDatas.clear()

            for (position in mCheckedPositions) {
                notifyItemChanged(position)
            }

            mCheckedPositions.clear()
        }

        /**
         * Any selection is dropped because the saved positions refer to the old list. update then
         * removes the user's own operator and posts the refresh.
         */
        fun replace(operators: List<Destination.Operator>) {
            mData.clear()
            mData.addAll(operators)
            mCheckedDatas.clear()
            mCheckedPositions.clear()
            update()
        }

        fun clear() {
            replace(emptyList())
        }

        /**
         * Returns the adapter's live list, not a copy, so later check changes show up in it.
         */
        val checked: ArrayList<Destination.Operator>
            get() = mCheckedDatas

        val isChecked: Boolean
            get() = mCheckedDatas.isNotEmpty()

        /**
         * Also the live internal list, which update may shrink by one entry.
         */
        val allItems: ArrayList<Destination.Operator>
            get() = mData

        /**
         * Removes the first entry whose id equals PreferenceHelper.getOperatorId(), so users never
         * see themselves as a destination, then posts a full refresh to the main looper. The
         * fragment's mOperators is not touched, because replace copied the entries into mData.
         */
        fun update() {

            var removeIndex = -1

            for ((i, operator) in mData.withIndex()) {
                if (operator.id == PreferenceHelper.getOperatorId()) {
                    removeIndex = i
                    break
                }
            }

            if (removeIndex >= 0) {
                mData.removeAt(removeIndex)
            }

            Handler(Looper.getMainLooper()).post {
                notifyDataSetChanged()
            }
        }
    }

    /**
     * Checking an operator drops any session or favorite selection.
     */
    private val mOperatorsAdapterListener = object : OperatorsAdapter.IListener {

        override fun onCheckedChange(isChecked: Boolean) {
            if (isChecked) {
                mRemoteSessionsAdapter.clearCheck()
                mFavoritesAdapter.clearCheck()
            }
        }
    }

    /**
     * Single-choice favorite list. The checked item is held by value for drawing and by position
     * so the old row can be rebound.
     */
    private class FavoritesAdapter : RecyclerView.Adapter<FavoritesAdapter.ViewHolder>() {

        interface IListener {

            fun onCheckedChange(isChecked: Boolean)
        }

        /**
         * Holds no view references; onBindViewHolder looks up the radio button on each bind.
         */
        internal class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

        private var mCheckedData: Destination.Favorite? = null
        private var mCheckedPosition = -1
        private val mData = ArrayList<Destination.Favorite>()
        private var mListener: IListener? = null

        override fun getItemCount(): Int {
            return mData.size
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            val view = inflater.inflate(R.layout.row_check_radio, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val radioButton = holder.itemView.findViewById<RadioButton>(R.id.row_group_radioButton)
            radioButton.text = mData[position].name
            // Data-class equality, so the right row shows as checked after a rebind or a refilter.
            radioButton.isChecked = mData[position] == mCheckedData
            radioButton.setOnCheckedChangeListener { _, isChecked ->
                val layoutPosition = holder.layoutPosition
                // The old row is rebound before mCheckedPosition moves to the new row, so only the
                // new row stays checked.
                if (isChecked) {
                    mCheckedData = mData[layoutPosition]
                    notifyItemChanged(mCheckedPosition)
                    mCheckedPosition = layoutPosition
                }
                mListener?.onCheckedChange(isChecked)
            }
        }

        fun setListener(listener: IListener) {
            mListener = listener
        }

        /**
         * Rebinds the previously checked row so it is drawn unchecked, then resets the position.
         */
        fun clearCheck() {
            mCheckedData = null
            notifyItemChanged(mCheckedPosition)
            mCheckedPosition = -1
        }

        /**
         * Both selection fields are reset because the new list may not contain the old pick; the
         * notification is posted so any thread can call this.
         */
        fun replace(favorites: List<Destination.Favorite>) {
            mData.clear()
            mData.addAll(favorites)
            mCheckedData = null
            mCheckedPosition = -1
            Handler(Looper.getMainLooper()).post {
                notifyDataSetChanged()
            }
        }

        fun clear() {
            replace(emptyList())
        }

        val checked: Destination.Favorite?
            get() = mCheckedData

        /**
         * onCallButton uses this to see whether a favorite destination exists.
         */
        val isChecked: Boolean
            get() = mCheckedData != null

        val allItems: ArrayList<Destination.Favorite>
            get() = mData
    }

    /**
     * Checking a favorite drops any session or operator selection.
     */
    private val mFavoritesAdapterListener = object : FavoritesAdapter.IListener {

        override fun onCheckedChange(isChecked: Boolean) {
            if (isChecked) {
                mRemoteSessionsAdapter.clearCheck()
                mOperatorsAdapter.clearCheck()
            }
        }
    }

    /**
     * Splits the query into keywords and refilters the visible destination list on every
     * keystroke.
     */
    private val mDestinationQueryTextListener = object : SearchView.OnQueryTextListener {

        override fun onQueryTextSubmit(query: String?): Boolean {
            // Returning false leaves submit handling to the SearchView itself.
            return false
        }

        override fun onQueryTextChange(newText: String): Boolean {

            mKeywords.clear()
            if (newText.isNotEmpty()) {
                // Splits on a single whitespace character or a run of full-width spaces. Example:
                // "ab cd" gives ["ab", "cd"]; "ab  cd" gives ["ab", "", "cd"], and the empty
                // keyword matches every name, so the result is the same.
                mKeywords.addAll(Pattern.compile("\\s|　+").split(newText))
            }

            // Only the visible tab is refiltered; the other one is refiltered with mKeywords when
            // it gets selected.
            when (requireView().findViewById<TabLayout>(R.id.destination_type_tabLayout).selectedTabPosition) {
                TAB_POSITION_OPERATORS -> mOperatorsAdapter.replace(searchOperators(mOperators, mKeywords))
                TAB_POSITION_FAVORITES -> mFavoritesAdapter.replace(searchFavorites(mFavorites, mKeywords))
            }

            return true
        }
    }

    /**
     * Casting the application context throws if the application is not a SmartFieldApplication.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        mApp = context.applicationContext as SmartFieldApplication
    }

    /**
     * The adapters and their cross-clearing listeners are created here, before any view exists, so
     * onResume and the network callbacks can use the lateinit fields.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        mRemoteSessionsAdapter = RemoteSessionsAdapter()
        mRemoteSessionsAdapter.setListener(mRemoteSessionsAdapterListener)

        mOperatorsAdapter = OperatorsAdapter()
        mOperatorsAdapter.setListener(mOperatorsAdapterListener)

        mFavoritesAdapter = FavoritesAdapter()
        mFavoritesAdapter.setListener(mFavoritesAdapterListener)
    }

    /**
     * Every resume reapplies the activity's orientation and reloads all three lists, each fetch
     * adding one to mProgressCount.
     */
    override fun onResume() {
        super.onResume()

        if (activity is MainActivity2) {
            updateViews((activity as MainActivity2).orientation)
        }

        updateRemoteSessions()

        updateDestinations()

        updateFavorites()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_call, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // onCallButton reads the current selection of all three adapters.
        requireView().findViewById<MaterialButton>(R.id.call_button).setOnClickListener { onCallButton() }

        // Remote Sessions
        requireView().findViewById<RecyclerView>(R.id.remote_sessions_recyclerView).run {
            addItemDecoration(DividerItemDecoration(context, LinearLayoutManager.VERTICAL))
            // Vertical scrolling is turned off for this list, so it does not scroll its rows by
            // itself.
            layoutManager = object : LinearLayoutManager(context) {

                override fun canScrollVertically(): Boolean {
                    return false
                }
            }
            adapter = mRemoteSessionsAdapter
        }

        // Destination Recycler View
        val destinationRecyclerView = requireView().findViewById<RecyclerView>(R.id.destination_recyclerView)
        destinationRecyclerView.addItemDecoration(DividerItemDecoration(destinationRecyclerView.context, LinearLayoutManager.VERTICAL))
        // Same non-scrolling layout manager as the session list; its adapter is set by
        // setDestinationAdapter.
        destinationRecyclerView.layoutManager = object : LinearLayoutManager(destinationRecyclerView.context) {

            override fun canScrollVertically(): Boolean {
                return false
            }
        }

        // Switching tabs swaps the destination RecyclerView's adapter; unselect and reselect are
        // ignored.
        requireView().findViewById<TabLayout>(R.id.destination_type_tabLayout).addOnTabSelectedListener(
            object : TabLayout.OnTabSelectedListener {

                override fun onTabSelected(tab: TabLayout.Tab) {
                    setDestinationAdapter(tab.position)
                }

                override fun onTabUnselected(tab: TabLayout.Tab) {
                }

                override fun onTabReselected(tab: TabLayout.Tab) {
                }
            }
        )

        requireView().findViewById<SearchView>(R.id.destination_searchView).setOnQueryTextListener(mDestinationQueryTextListener)

        // Attaches the adapter for whichever tab is selected when the view is created.
        setDestinationAdapter(requireView().findViewById<TabLayout>(R.id.destination_type_tabLayout).selectedTabPosition)
    }

    /**
     * Refilters the chosen tab's full list with the current keywords and attaches that tab's
     * adapter. Positions other than the two tab constants change nothing.
     */
    private fun setDestinationAdapter(tabPosition: Int) {

        val destinationRecyclerView = requireView().findViewById<RecyclerView>(R.id.destination_recyclerView) ?: return

        when (tabPosition) {
            TAB_POSITION_OPERATORS -> {
                mOperatorsAdapter.replace(searchOperators(mOperators, mKeywords))
                destinationRecyclerView.adapter = mOperatorsAdapter
            }
            TAB_POSITION_FAVORITES -> {
                mFavoritesAdapter.replace(searchFavorites(mFavorites, mKeywords))
                destinationRecyclerView.adapter = mFavoritesAdapter
            }
        }
    }

    /**
     * Returns without doing anything when no API key is stored. Otherwise it fetches the user's
     * rooms and passes each one to addRemoteSession, which may issue its own request. The request
     * counted here ends through the main-looper post below or through
     * onRemoteSessionsUpdateFailed.
     */
    fun updateRemoteSessions() {

        if (PreferenceHelper.getApiKey() == null) {
            return
        }

        // Old sessions are removed before the reply arrives so stale rooms cannot be picked.
        mRemoteSessionsAdapter.clear()

        synchronized(mProgressCountLock) {
            mProgressCount++
        }

        // The bar is shown through the main looper, the same way the hiding posts run.
        Handler(Looper.getMainLooper()).post {
            requireView().findViewById<ProgressBar>(R.id.call_progressBar)?.visibility = View.VISIBLE
        }

        val url = PreferenceHelper.getSmartFieldServerUrl() + getString(R.string.api_rooms_me)

        val headers = HashMap<String, String>()
        headers["X-Oss-Api-Key"] = PreferenceHelper.getApiKey()

        val params = JSONObject()

        val okHttpManagerBuilder = OkHttpManager.Builder.newInstance()
        okHttpManagerBuilder.run {
            setUrl(url)
            setHeaders(headers)
            setParams(params)
            setCallback(object : Callback {

                override fun onFailure(call: Call, e: IOException) {

                    onRemoteSessionsUpdateFailed()
                }

                override fun onResponse(call: Call, response: Response) {

                    if (response.isSuccessful && response.body() != null) {

                        try {
                            val jsonObject = JSONObject(response.body()!!.string())
                            // getString throws if "errorCode" is missing, which lands in the catch
                            // below and takes the general failure path. On "5002" a specific
                            // message is shown and no rooms are parsed.
                            if (jsonObject.getString("errorCode") == "5002") {
                                onRemoteSessionsUpdateFailed(getString(R.string.update_remote_sessions_failed_5002))
                                return
                            }

                            val jsonArray = jsonObject.getJSONArray("rooms")
                            // Set before any room is added, so the per-room completions count down
                            // from the full room count.
                            mAddRemoteSessionProgressCount = jsonArray.length()
                            for (i in 0 until jsonArray.length()) {
                                val roomObject = jsonArray.getJSONObject(i)
                                val appRoomId = roomObject.getInt("appRoomId")
                                val favoriteName = roomObject.getString("favoriteName")
                                // Each call increments mProgressCount for its own work before this
                                // loop ends.
                                addRemoteSession(appRoomId, favoriteName)
                            }

                            Handler(Looper.getMainLooper()).post {
                                // With zero rooms, addRemoteSession never runs to decide
                                // visibility, so the empty text is shown here.
                                if (jsonArray.length() <= 0) {
                                    requireView().findViewById<RecyclerView>(R.id.remote_sessions_recyclerView)?.visibility = View.GONE
                                    requireView().findViewById<TextView>(R.id.no_remote_session_textView)?.visibility = View.VISIBLE
                                }
                                // Ends the rooms/me request's share of the progress count; the bar
                                // stays visible while per-room work is pending.
                                synchronized(mProgressCountLock) {
                                    mProgressCount--
                                    if (mProgressCount <= 0) {
                                        requireView().findViewById<ProgressBar>(R.id.call_progressBar)?.visibility = View.GONE
                                    }
                                }
                            }
                        } catch (e: Exception) {
                            onRemoteSessionsUpdateFailed()
                            e.printStackTrace()
                        }
                    } else {
                        // The body is closed here because it is never read on this path.
                        response.close()
                        onRemoteSessionsUpdateFailed()
                    }
                }
            })
        }

        okHttpManagerBuilder.build().getEnqueue()
    }

    /**
     * Adds one room to the session list. A room with a name is added directly; otherwise its
     * joined members are fetched first to build a label. Each path counts itself in mProgressCount
     * and decrements both counters when done.
     */
    private fun addRemoteSession(appRoomId: Int, favoriteName: String) {

        synchronized(mProgressCountLock) {
            mProgressCount++
        }

        Handler(Looper.getMainLooper()).post {
            requireView().findViewById<ProgressBar>(R.id.call_progressBar)?.visibility = View.VISIBLE
        }

        // Equals the literal text "null", which org.json's getString returns for a JSON null
        // value. Such a room has no name to show, so its members are fetched instead.
        if (favoriteName == "null" && favoriteName.isNotEmpty()) {

            // api_room_info is a format string that receives appRoomId.
            val url = PreferenceHelper.getSmartFieldServerUrl() + getString(R.string.api_room_info, appRoomId)

            val headers = HashMap<String, String>()
            headers["X-Oss-Api-Key"] = PreferenceHelper.getApiKey()

            val okHttpManagerBuilder = OkHttpManager.Builder.newInstance()
            okHttpManagerBuilder.run {
                setUrl(url)
                setHeaders(headers)
                setCallback(object : Callback {

                    override fun onFailure(call: Call, e: IOException) {
                        onRemoteSessionsUpdateFailed()
                    }

                    override fun onResponse(call: Call, response: Response) {

                        if (response.isSuccessful && response.body() != null) {

                            try {
                                val responseObject = JSONObject(response.body()!!.string())
                                val participants = arrayListOf<String>()
                                // When "result" is false no session is added, but the counters are
                                // still decremented by the post below.
                                if (responseObject.getBoolean("result")) {

                                    val membersArray = responseObject.getJSONArray("roomMembers")
                                    for (j in 0 until membersArray.length()) {
                                        val memberObject = membersArray.getJSONObject(j)
                                        val status = memberObject.getInt("status")
                                        // Only members whose status matches
                                        // Remote.Participant.Status.JOINED appear in the label.
                                        if (status == Remote.Participant.Status.JOINED.id) {
                                            val member = memberObject.getString("name")
                                            participants.add(member)
                                        }
                                    }

                                    Handler(Looper.getMainLooper()).post {
                                        // An empty favoriteName makes the row show the participant
                                        // names.
                                        mRemoteSessionsAdapter.add(RemoteSessionsAdapter.Session(appRoomId, "", participants))
                                    }
                                }
                                // The last room to finish decides between the list and the empty
                                // text; the progress count falls either way.
                                Handler(Looper.getMainLooper()).post {
                                    synchronized(mProgressCountLock) {
                                        mAddRemoteSessionProgressCount--
                                        if (mAddRemoteSessionProgressCount <= 0) {
                                            requireView().findViewById<RecyclerView>(R.id.remote_sessions_recyclerView)?.visibility =
                                                if (mRemoteSessionsAdapter.itemCount <= 0) View.GONE else View.VISIBLE
                                            requireView().findViewById<TextView>(R.id.no_remote_session_textView)?.visibility =
                                                if (mRemoteSessionsAdapter.itemCount <= 0) View.VISIBLE else View.GONE
                                        }
                                        mProgressCount--
                                        if (mProgressCount <= 0) {
                                            requireView().findViewById<ProgressBar>(R.id.call_progressBar)?.visibility = View.GONE
                                        }
                                    }
                                }
                            } catch (e: Exception) {
                                e.printStackTrace()
                                onRemoteSessionsUpdateFailed()
                            }
                        } else {
                            response.close()
                            onRemoteSessionsUpdateFailed()
                        }
                    }
                })
            }

            okHttpManagerBuilder.build().getEnqueue()
        } else {
            // Named rooms need no request. The add and the counter updates share one main-looper
            // post so the item count is current when the last room checks it.
            Handler(Looper.getMainLooper()).post {
                mRemoteSessionsAdapter.add(RemoteSessionsAdapter.Session(appRoomId, favoriteName, arrayListOf()))
                synchronized(mProgressCountLock) {
                    mAddRemoteSessionProgressCount--
                    if (mAddRemoteSessionProgressCount <= 0) {
                        requireView().findViewById<RecyclerView>(R.id.remote_sessions_recyclerView)?.visibility =
                            if (mRemoteSessionsAdapter.itemCount <= 0) View.GONE else View.VISIBLE
                        requireView().findViewById<TextView>(R.id.no_remote_session_textView)?.visibility =
                            if (mRemoteSessionsAdapter.itemCount <= 0) View.VISIBLE else View.GONE
                    }
                    mProgressCount--
                    if (mProgressCount <= 0) {
                        requireView().findViewById<ProgressBar>(R.id.call_progressBar)?.visibility = View.GONE
                    }
                }
            }
        }
    }

    /**
     * Shows errorMessage, or the default text when it is empty, then hides the list and does the
     * same counter bookkeeping as a finished room. That can make the list visible again if other
     * rooms were already added.
     */
    private fun onRemoteSessionsUpdateFailed(errorMessage: String = "") {

        // Nothing is shown or counted once the fragment is detached.
        val context = context ?: return

        val message = if (errorMessage.isEmpty()) getString(R.string.update_remote_sessions_failed) else errorMessage
        ToastUtils.makeText(context, message, Toast.LENGTH_LONG)

        Handler(Looper.getMainLooper()).post {
            requireView().findViewById<RecyclerView>(R.id.remote_sessions_recyclerView)?.visibility = View.GONE
            requireView().findViewById<TextView>(R.id.no_remote_session_textView)?.visibility = View.VISIBLE
            synchronized(mProgressCountLock) {
                mAddRemoteSessionProgressCount--
                if (mAddRemoteSessionProgressCount <= 0) {
                    requireView().findViewById<RecyclerView>(R.id.remote_sessions_recyclerView)?.visibility =
                        if (mRemoteSessionsAdapter.itemCount <= 0) View.GONE else View.VISIBLE
                    requireView().findViewById<TextView>(R.id.no_remote_session_textView)?.visibility =
                        if (mRemoteSessionsAdapter.itemCount <= 0) View.VISIBLE else View.GONE
                }
                mProgressCount--
                if (mProgressCount <= 0) {
                    requireView().findViewById<ProgressBar>(R.id.call_progressBar)?.visibility = View.GONE
                }
            }
        }
    }

    /**
     * Returns without doing anything when no API key is stored. Otherwise it requests operators,
     * limited to the selected group when there is one, and replaces both the full list and the
     * operator adapter's contents.
     */
    fun updateDestinations() {

        if (PreferenceHelper.getApiKey() == null) {
            return
        }

        // Both lists are emptied before the request so stale operators cannot be checked
        // meanwhile.
        mOperators.clear()
        mOperatorsAdapter.clear()

        synchronized(mProgressCountLock) {
            mProgressCount++
        }

        Handler(Looper.getMainLooper()).post {
            requireView().findViewById<ProgressBar>(R.id.call_progressBar)?.visibility = View.VISIBLE
        }

        val headers = HashMap<String, String>()
        headers["X-Oss-Api-Key"] = PreferenceHelper.getApiKey()

        val params = JSONObject()

        if (PreferenceHelper.groupSelected()) {
            params.put("groupId", PreferenceHelper.getGroupId())
        }

        val jsonArray = JSONArray()
        jsonArray.put("1")
        params.put("remoteSupportStatuses", jsonArray)

        val okHttpManagerBuilder = OkHttpManager.Builder.newInstance()
        okHttpManagerBuilder.run {
            setUrl(PreferenceHelper.getSmartFieldServerUrl() + getString(R.string.api_get_operators))
            setHeaders(headers)
            setParams(params)
            setCallback(object : Callback {

                override fun onFailure(call: Call, e: IOException) {
                    onDestinationsUpdateFailed()
                }

                override fun onResponse(call: Call, response: Response) {

                    if (response.isSuccessful && response.body() != null) {

                        try {
                            val operators = arrayListOf<Destination.Operator>()

                            val jsonObject = JSONObject(response.body()!!.string())

                            val operatorsJsonArray = jsonObject.getJSONArray("operators")
                            for (i in 0 until operatorsJsonArray.length()) {
                                val operatorJsonObject = operatorsJsonArray.getJSONObject(i)
                                val id = operatorJsonObject.getInt("operatorId")
                                val name = operatorJsonObject.getString("name")
                                operators.add(Destination.Operator(id, name))
                            }

                            // The new list is applied on the main looper, where the adapter and
                            // the search filters read mOperators.
                            Handler(Looper.getMainLooper()).post {
                                mOperators.clear()
                                mOperators.addAll(operators)
                                mOperatorsAdapter.replace(mOperators)
                                synchronized(mProgressCountLock) {
                                    mProgressCount--
                                    if (mProgressCount <= 0) {
                                        // The hide is posted once more even though this block
                                        // already runs in a main-looper post.
                                        Handler(Looper.getMainLooper()).post {
                                            requireView().findViewById<ProgressBar>(R.id.call_progressBar)?.visibility = View.GONE
                                        }
                                    }
                                }
                            }
                        } catch (e: Exception) {
                            Log.e(TAG, "updateDestinations was failed.", e)
                            onDestinationsUpdateFailed()
                        }
                    } else {
                        response.close()
                        onDestinationsUpdateFailed()
                    }
                }
            })
        }

        okHttpManagerBuilder.build().postEnqueue()
    }

    /**
     * Shows the failure toast and ends this request's share of the progress count; returns early
     * if the fragment is detached.
     */
    private fun onDestinationsUpdateFailed() {
        val context = context ?: return
        ToastUtils.makeText(context, getString(R.string.api_get_operators_failed), Toast.LENGTH_LONG)
        synchronized(mProgressCountLock) {
            mProgressCount--
            if (mProgressCount <= 0) {
                Handler(Looper.getMainLooper()).post {
                    requireView().findViewById<ProgressBar>(R.id.call_progressBar)?.visibility = View.GONE
                }
            }
        }
    }

    /**
     * Public hook that removes the user's own operator from the visible list again; ignored unless
     * the fragment is resumed.
     */
    fun updateDestinationsView() {

        if (!isResumed) {
            return
        }

        // 送信可能なサポートルーム一覧内の operatorId と自身の operatorId が重複しないようにする
        mOperatorsAdapter.update()
    }

    /**
     * Like updateDestinations, but it also needs an attached context. It fills mFavorites and the
     * favorites adapter from the favorites API, limited to the selected group when there is one.
     */
    fun updateFavorites() {

        if (context == null || PreferenceHelper.getApiKey() == null) {
            return
        }

        // Emptied before the request so an old favorite cannot be picked meanwhile.
        mFavorites.clear()
        mFavoritesAdapter.clear()

        synchronized(mProgressCountLock) {
            mProgressCount++
        }

        Handler(Looper.getMainLooper()).post {
            requireView().findViewById<ProgressBar>(R.id.call_progressBar)?.visibility = View.VISIBLE
        }

        val url = PreferenceHelper.getSmartFieldServerUrl() + getString(R.string.api_favorites)

        val headers = HashMap<String, String>()
        headers["X-Oss-Api-Key"] = PreferenceHelper.getApiKey()

        val params = JSONObject()

        if (PreferenceHelper.groupSelected()) {
            params.put("groupId", PreferenceHelper.getGroupId())
        }

        val okHttpManagerBuilder = OkHttpManager.Builder.newInstance()
        okHttpManagerBuilder.run {
            setUrl(url)
            setHeaders(headers)
            setParams(params)
            setCallback(object : Callback {

                override fun onFailure(call: Call, e: IOException) {
                    onFavoritesUpdateFailed()
                }

                override fun onResponse(call: Call, response: Response) {

                    if (response.isSuccessful && response.body() != null) {

                        try {
                            val responseString = response.body()!!.string()
                            // getJSONArray throws if "favorites" is missing, which takes the
                            // failure path in the catch below.
                            val favoritesJsonArray = JSONObject(responseString).getJSONArray("favorites")
                            val favorites = arrayListOf<Destination.Favorite>()

                            for (j in 0 until favoritesJsonArray.length()) {
                                val jsonObject = favoritesJsonArray.getJSONObject(j)
                                val id = jsonObject.getInt("id")
                                val name = jsonObject.getString("name")
                                favorites.add(Destination.Favorite(id, name))
                            }

                            Handler(Looper.getMainLooper()).post {
                                // Applied on the main thread, where the adapter is read.
                                mFavorites.addAll(favorites)
                                mFavoritesAdapter.replace(mFavorites)
                                synchronized(mProgressCountLock) {
                                    mProgressCount--
                                    if (mProgressCount <= 0) {
                                        requireView().findViewById<ProgressBar>(R.id.call_progressBar)?.visibility = View.GONE
                                    }
                                }
                            }
                        } catch (e: Exception) {
                            onFavoritesUpdateFailed()
                            e.printStackTrace()
                        }
                    } else {
                        response.close()
                        onFavoritesUpdateFailed()
                    }
                }
            })
        }

        okHttpManagerBuilder.build().getEnqueue()
    }

    /**
     * Shows the failure toast and ends this request's share of the progress count; returns early
     * if the fragment is detached.
     */
    private fun onFavoritesUpdateFailed() {

        if (context == null) {
            return
        }

        ToastUtils.makeText(context, getString(R.string.update_favorites_failed), Toast.LENGTH_LONG)

        synchronized(mProgressCountLock) {
            mProgressCount--
            if (mProgressCount <= 0) {
                Handler(Looper.getMainLooper()).post {
                    requireView().findViewById<ProgressBar>(R.id.call_progressBar)?.visibility = View.GONE
                }
            }
        }
    }

    /**
     * Starts a call for the current selection. Priority is session, then operators, then favorite,
     * though the listeners normally leave only one kind selected.
     */
    private fun onCallButton() {

        val isRemoteSessionChecked = (mRemoteSessionsAdapter.checkedSession != null)
        val isOperatorChecked = mOperatorsAdapter.isChecked
        val isFavoriteChecked = mFavoritesAdapter.isChecked

        // With nothing selected, only a toast is shown.
        if (!isRemoteSessionChecked && !isOperatorChecked && !isFavoriteChecked) {
            ToastUtils.makeText(context, getString(R.string.no_destination_is_selected), Toast.LENGTH_LONG)
            return
        }

        val mainActivity2 = activity as? MainActivity2
        // If MainActivity2 is already in REMOTE state, the tap does nothing; any other activity
        // type passes this check.
        if (mainActivity2?.state === MainActivity2.Companion.State.REMOTE) {
            Log.d(TAG, "remote support has already started")
            return
        }

        if (isRemoteSessionChecked) {
            // The non-null assertion holds because isRemoteSessionChecked was computed from this
            // same getter.
            val checkedSession = mRemoteSessionsAdapter.checkedSession!!
            startRemote(checkedSession.appRoomId)
        } else {
            if (isOperatorChecked) {
                val checkedOperators = mOperatorsAdapter.checked
                // Copies the ids right away, since checked is the adapter's live list.
                val operatorIds = ArrayList<Int>(checkedOperators.size)
                for (operator in checkedOperators) {
                    operatorIds.add(operator.id)
                }
                createRoom(operatorIds)
            } else {

                // Reached only when isFavoriteChecked is true, so checked is not null here.
                val checkedFavorite = mFavoritesAdapter.checked!!
                createRoom(checkedFavorite.id)
            }
        }
    }

    private fun startRemote(appRoomId: Int) {
        (activity as MainActivity2).startRemote(appRoomId)
    }

    /**
     * Creates a room inviting the given operators. On success the returned appRoomId goes to
     * startRemote; every failure ends in onRoomCreateFailed.
     */
    private fun createRoom(operatorIds: List<Int>) {

        Handler(Looper.getMainLooper()).post {
            requireView().findViewById<ProgressBar>(R.id.call_progressBar)?.visibility = View.VISIBLE
        }

        val url = PreferenceHelper.getSmartFieldServerUrl() + getString(R.string.api_rooms)

        val headers = HashMap<String, String>()
        headers["X-Oss-Api-Key"] = PreferenceHelper.getApiKey()

        val params = JSONObject()
        params.put("memberType", MY_MEMBER_TYPE)
        // JSONArray(operatorIds) builds a JSON array of the ids, e.g. [12, 40].
        params.put("oppositeOperatorIds", JSONArray(operatorIds))

        val okHttpManagerBuilder = OkHttpManager.Builder.newInstance()
        okHttpManagerBuilder.run {
            setUrl(url)
            setHeaders(headers)
            setParams(params)
            setCallback(object : Callback {

                override fun onFailure(call: Call, e: IOException) {
                    onRoomCreateFailed()
                }

                @Throws(IOException::class)
                override fun onResponse(call: Call, response: Response) {

                    // The body is read once here. Unreadable or non-JSON bodies become null, so
                    // they take the failure branch instead of throwing.
                    val responseJsonObject = try {
                        if (response.body() == null) null else JSONObject(response.body()!!.string())
                    } catch (e: JSONException) {
                        null
                    } catch (e: IOException) {
                        null
                    }

                    // Needs HTTP success and "result": true; a missing "result" counts as false
                    // through optBoolean.
                    if (response.isSuccessful && responseJsonObject != null && responseJsonObject.optBoolean("result")) {
                        try {
                            // A missing roomEntranceInfo or appRoomId throws into the catch, which
                            // reports failure.
                            val appRoomId = responseJsonObject.getJSONObject("roomEntranceInfo").getInt("appRoomId")
                            startRemote(appRoomId)
                            Handler(Looper.getMainLooper()).post {
                                requireView().findViewById<ProgressBar>(R.id.call_progressBar)?.visibility = View.GONE
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                            onRoomCreateFailed()
                        }
                    } else {
                        onRoomCreateFailed()
                    }
                }
            })
        }

        okHttpManagerBuilder.build().postEnqueue()
    }

    /**
     * Same as the operator overload, except the room is created from a favorite id; the response
     * handling is identical.
     */
    private fun createRoom(favoriteId: Int) {

        Handler(Looper.getMainLooper()).post {
            requireView().findViewById<ProgressBar>(R.id.call_progressBar)?.visibility = View.VISIBLE
        }

        val url = PreferenceHelper.getSmartFieldServerUrl() + getString(R.string.api_rooms)

        val headers = HashMap<String, String>()
        headers["X-Oss-Api-Key"] = PreferenceHelper.getApiKey()

        val params = JSONObject()
        params.put("memberType", MY_MEMBER_TYPE)
        params.put("favoriteId", favoriteId)

        val okHttpManagerBuilder = OkHttpManager.Builder.newInstance()
        okHttpManagerBuilder.run {
            setUrl(url)
            setHeaders(headers)
            setParams(params)
            setCallback(object : Callback {

                override fun onFailure(call: Call, e: IOException) {
                    onRoomCreateFailed()
                }

                @Throws(IOException::class)
                override fun onResponse(call: Call, response: Response) {
                    val responseJsonObject = try {
                        if (response.body() == null) null else JSONObject(response.body()!!.string())
                    } catch (e: JSONException) {
                        null
                    } catch (e: IOException) {
                        null
                    }

                    // Needs HTTP success, a parsed body and "result": true before the appRoomId is
                    // read.
                    if (response.isSuccessful && responseJsonObject != null && responseJsonObject.optBoolean("result")) {
                        try {
                            val appRoomId = responseJsonObject.getJSONObject("roomEntranceInfo").getInt("appRoomId")
                            startRemote(appRoomId)
                            Handler(Looper.getMainLooper()).post {
                                requireView().findViewById<ProgressBar>(R.id.call_progressBar)?.visibility = View.GONE
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                            onRoomCreateFailed()
                        }
                    } else {
                        onRoomCreateFailed()
                    }
                }
            })
        }

        okHttpManagerBuilder.build().postEnqueue()
    }

    /**
     * Posted to the main looper so it can be called from the network callbacks; it hides the bar
     * and shows the failure toast.
     */
    private fun onRoomCreateFailed() {
        Handler(Looper.getMainLooper()).post {
            // Once the view is gone, requireView would throw, so the posted work stops here.
            if (view == null) return@post
            requireView().findViewById<ProgressBar>(R.id.call_progressBar)?.visibility = View.GONE
            ToastUtils.makeText(context, getString(R.string.api_rooms_failed), Toast.LENGTH_LONG)
        }
    }

    /**
     * Rotates the fragment's view through MainActivity2.rotate, passing the new orientation and
     * the previous one. It does nothing unless the fragment is resumed and hosted by
     * MainActivity2.
     */
    fun updateViews(orientation: Int) {

        if (!isResumed) {
            return
        }

        val mainActivity2 = activity as? MainActivity2 ?: return
        view?.apply {
            // Posted on the view, so rotate runs after the pending layout; mOrientation is updated
            // only after the rotation has happened.
            post {
                mainActivity2.rotate(this, orientation, mOrientation)
                mOrientation = orientation
            }
        }
    }

    /**
     * Value types for the two destination kinds. Data-class equality on id and name is what the
     * adapters use to find the checked items.
     */
    class Destination {

        data class Operator(val id: Int, val name: String)

        data class Favorite(val id: Int, val name: String)

        enum class Type {

            OPERATOR,
            FAVORITE;

            companion object {

                /**
                 * Maps a tab position to its Type by ordinal: 0 gives OPERATOR, 1 gives FAVORITE,
                 * and anything else gives null.
                 */
                fun getValue(position: Int): Type? {
                    for (type in values()) {
                        if (type.ordinal == position) {
                            return type
                        }
                    }
                    return null
                }
            }
        }
    }

    /**
     * Keeps the operators whose name contains a match for every keyword. Each keyword narrows the
     * previous result, and an empty keyword list returns all operators. Example: ["ta", "ko"]
     * keeps "Takoda" but drops "Tanaka".
     */
    private fun searchOperators(operators: List<Destination.Operator>, keywords: List<String>): List<Destination.Operator> {

        // Copied so that clearing the working list never alters the caller's list, such as
        // mOperators.
        var filteredOperators = ArrayList(operators)

        keywords.forEach {
            // Each keyword is tried as a regular expression; an invalid pattern such as "[" is
            // matched as literal text instead of throwing.
            val regex = try {
                it.toRegex()
            } catch (e: PatternSyntaxException) {
                Regex.fromLiteral(it)
            }
            // A snapshot is needed because filteredOperators is cleared and refilled in the same
            // pass.
            val matchesListTmp = ArrayList(filteredOperators)
            filteredOperators.clear()
            matchesListTmp.forEach {

                if (regex.containsMatchIn(it.name)) {
                    filteredOperators.add(it)
                }
            }
        }

        return filteredOperators
    }

    /**
     * Same keyword filtering as searchOperators, applied to favorite names: each keyword must
     * match somewhere in the name, and an invalid pattern is matched literally.
     */
    private fun searchFavorites(favorites: List<Destination.Favorite>, keywords: List<String>): List<Destination.Favorite> {

        var filteredFavorites = ArrayList(favorites)

        keywords.forEach {
            val regex = try {
                it.toRegex()
            } catch (e: PatternSyntaxException) {
                Regex.fromLiteral(it)
            }
            // A snapshot is needed because filteredFavorites is cleared and refilled from it.
            val matchesListTmp = ArrayList(filteredFavorites)
            filteredFavorites.clear()
            matchesListTmp.forEach {

                if (regex.containsMatchIn(it.name)) {
                    filteredFavorites.add(it)
                }
            }
        }

        return filteredFavorites
    }
}
