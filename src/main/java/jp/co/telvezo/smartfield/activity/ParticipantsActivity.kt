/*
 * Shows the participants of one room, fetched from the server, and lets the user ask another app
 * participant to share their screen. onCreate reads the room id and the user's own participant id
 * from the launching intent and attaches the adapter to the RecyclerView. Each onResume sends an
 * HTTP request whose callback parses the roomMembers JSON into Participant objects and hands them
 * to the adapter, which swaps its list on the main looper. A network error, a non-success response
 * or a parse error hides the progress bar and shows a toast. Tapping an eligible row asks for
 * confirmation, then brings MainActivity2 forward with the chosen participant id and finishes this
 * screen.
 */
package jp.co.telvezo.smartfield.activity

import android.app.AlertDialog
import android.content.Intent
import android.graphics.BlendMode
import android.graphics.BlendModeColorFilter
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView

import java.io.IOException

import jp.co.telvezo.smartfield.R
import jp.co.telvezo.smartfield.gadget.CustomFragmentActivity
import jp.co.telvezo.smartfield.multiEndpoint.Remote
import jp.co.telvezo.smartfield.net.OkHttpManager
import jp.co.telvezo.smartfield.util.PreferenceHelper
import jp.co.telvezo.smartfield.util.ToastUtils

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

import org.json.JSONObject

class ParticipantsActivity : CustomFragmentActivity() {

    private lateinit var mParticipantAdapter: ParticipantAdapter
    private var mAppRoomId = -1
    private var mMyParticipantId = ""

    /**
     * Maps a server status id to a badge label and colour. CLIENT has an empty ids list, so only
     * the memberType check in get can return it.
     */
    enum class Status(
        val text: String,
        val color: String,
        val ids: List<Int>) {
        CLIENT("画面共有中", "#0B67ED", listOf()),
        OPERATOR("参加中", "#43A047", listOf(Remote.Participant.Status.JOINED.id)),
        WAIT("呼出中...", "#F98100", listOf(Remote.Participant.Status.WAIT.id, Remote.Participant.Status.JOINING.id)),
        EXIT("退出", "#404040", listOf(Remote.Participant.Status.LEFT.id)),
        DENY("拒否", "#FA0D19", listOf(Remote.Participant.Status.DENY.id));

        companion object {
            /**
             * JOINED with memberType "1" gives CLIENT. Otherwise the first constant in declaration
             * order whose ids contain the id wins, and an unknown id falls back to WAIT. For
             * example, JOINED with memberType "2" gives OPERATOR, and JOINING gives WAIT.
             */
            fun get(id: Int, memberType: String): Status {
                if (id == Remote.Participant.Status.JOINED.id && memberType == "1") {
                    return Status.CLIENT
                }

                for (index in 0 until values().size) {
                    if (values()[index].ids.contains(id)) {
                        return values()[index]
                    }
                }

                return Status.WAIT
            }
        }
    }

    /**
     * Holds one row's values exactly as parsed from the response; status is not stored but
     * recomputed from statusId and memberType on every read.
     */
    class Participant(
        val id: String,
        val groupName: String,
        val userName: String,
        val index: Int,
        val statusId: Int,
        val memberType: String,
        val deviceType: String) {

        val status: Status
            get() = Status.get(statusId, memberType)
    }

    inner class ParticipantAdapter : RecyclerView.Adapter<ParticipantAdapter.ViewHolder>() {
        /**
         * Backing list for the rows; replace only changes it inside a main-looper post, so it is
         * never mutated during binding.
         */
        private val mData: MutableList<Participant> = ArrayList()

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.row_participant, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            // Set style.
            val data = mData[position]
            holder.itemView.findViewById<TextView>(R.id.group_textView).text = data.groupName
            // Hides the group label when its text is the literal "null", which is what org.json's
            // getString yields for a JSON null groupName.
            holder.itemView.findViewById<TextView>(R.id.group_textView).visibility =
                if (holder.itemView.findViewById<TextView>(R.id.group_textView).text == "null") View.GONE else View.VISIBLE
            holder.itemView.findViewById<TextView>(R.id.user_textView).text = data.userName
            holder.itemView.findViewById<ImageView>(R.id.dot_imageView).setColorFilter(Remote.Participant.getColor(data.index))
            holder.itemView.findViewById<TextView>(R.id.state_textView).text = data.status.text
            // Tints the badge background with the status colour using SRC_IN. API 29 and above use
            // BlendModeColorFilter; older versions use the PorterDuff equivalent.
            holder.itemView.findViewById<TextView>(R.id.state_textView).background.colorFilter =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    BlendModeColorFilter(
                        Color.parseColor(data.status.color), BlendMode.SRC_IN)
                } else {
                    PorterDuffColorFilter(
                        Color.parseColor(data.status.color), PorterDuff.Mode.SRC_IN)
                }

            // Set onClick.
            holder.itemView.setOnClickListener {
                // The row is looked up by layoutPosition at click time rather than by the bound
                // position, so a tap after a later replace acts on the row now shown.
                val participant = mData[holder.layoutPosition]
                // The prompt is only offered for someone other than the user, on an app device,
                // who is not already sharing their screen; other taps do nothing.
                if (participant.id != mMyParticipantId &&
                    participant.deviceType == DEVICE_TYPE_APP &&
                    participant.status != Status.CLIENT)
                {
                    val builder = AlertDialog.Builder(holder.itemView.context)
                    builder.setMessage(getString(
                        R.string.request_share_screen_dialog_message, mData[holder.layoutPosition].userName)
                    )
                    builder.setPositiveButton(R.string.yes) { dialog, which ->
                        val intent = Intent(builder.context, MainActivity2::class.java)
                        intent.putExtra(
                            "extra_share_screen_request_participant_id",
                            mData[holder.layoutPosition].id)
                        // REORDER_TO_FRONT brings an existing MainActivity2 in the task forward
                        // instead of stacking a new one, and finish then removes this list from
                        // the back stack.
                        intent.addFlags(
                            Intent.FLAG_ACTIVITY_REORDER_TO_FRONT or
                            Intent.FLAG_ACTIVITY_SINGLE_TOP)
                        startActivity(intent)
                        finish()
                    }
                    builder.setNegativeButton(R.string.no, null)
                    builder.show()
                }
            }
        }

        override fun getItemCount(): Int {
            return mData.size
        }

        fun replace(data: List<Participant>) {
            // The list is sorted by the memberType string, so "1" comes before "2". sortedBy is
            // stable, so members of the same type keep the server's order.
            val sorted = data.sortedBy { it.memberType }
            // replace() is called from the HTTP callback thread, so the list update and the
            // adapter notification are posted to the main looper.
            Handler(mainLooper).post {
                mData.clear()
                mData.addAll(sorted)
                notifyDataSetChanged()
            }
        }

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // init
        mParticipantAdapter = ParticipantAdapter()
        getExtras()
        initViews()
    }

    override fun onResume() {
        super.onResume()
        // The list is fetched again every time the screen comes to the foreground, not only on
        // first creation.
        updateParticipant()
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun handleUIEvent(what: Int, args: Bundle?) {
    }

    private fun onInitFailed() {
        ToastUtils.makeText(applicationContext, "画面の初期化に失敗しました", Toast.LENGTH_LONG)
    }

    /**
     * A room id of -1 and an empty participant id mark missing extras; orEmpty turns an absent
     * string extra into "". If either is missing, the user gets a toast and the activity finishes.
     */
    private fun getExtras() {
        mAppRoomId = intent.getIntExtra(
            EXTRA_APP_ROOM_ID, -1)
        mMyParticipantId = intent.getStringExtra(
            EXTRA_MY_PARTICIPANT_ID).orEmpty()
        if (mAppRoomId == -1 || mMyParticipantId.isEmpty()) {
            ToastUtils.makeText(applicationContext, "情報の取得に失敗しました", Toast.LENGTH_LONG)
            finish()
            return
        }
    }

    private fun initViews() {
        setContentView(R.layout.activity_participants)
        val activity = this
        findViewById<RecyclerView>(R.id.participants_recyclerView).addItemDecoration(
            DividerItemDecoration(findViewById<RecyclerView>(R.id.participants_recyclerView).context,
                DividerItemDecoration.VERTICAL))
        findViewById<RecyclerView>(R.id.participants_recyclerView).adapter = mParticipantAdapter
        findViewById<View>(R.id.participants_back_arrow_imageButton).setOnClickListener {
            activity.onBackPressed()
        }
    }

    private fun updateParticipant() {
        // The progress bar is shown before the request; every success and failure path below hides
        // it again.
        findViewById<View>(R.id.activity_participants_progressBar)?.visibility = View.VISIBLE
        // The endpoint is the stored server base URL followed by the api_room_info path formatted
        // with the room id.
        val url = PreferenceHelper.getSmartFieldServerUrl() +
                  getString(R.string.api_room_info, mAppRoomId)
        val header = HashMap<String, String>()
        header["X-Oss-Api-Key"] = PreferenceHelper.getApiKey()
        val okHttpManager =
            OkHttpManager.Builder.newInstance().apply {
            setUrl(url)
            setHeaders(header)
            setCallback(object : Callback {
                // This runs on OkHttp's callback thread; onParticipantsInfoUpdateFailed posts its
                // UI work to the main looper.
                override fun onFailure(call: Call, e: IOException) {
                    onParticipantsInfoUpdateFailed()
                }

                @Throws(IOException::class)
                override fun onResponse(call: Call, response: Response) {
                    // Any exception while reading the body or building the JSONObject becomes
                    // null, so an unreadable body and malformed JSON both take the failure path
                    // below.
                    val jsonObject = try {
                        response.body()?.string()?.let { JSONObject(it) }
                    } catch (e: Exception) {
                        null
                    }

                    // ok でない or そもそも帰ってきていない
                    if (!response.isSuccessful || jsonObject == null) {
                        onParticipantsInfoUpdateFailed()
                        return
                    }

                    // All fields are read with strict getters, so one member missing any key
                    // throws, the whole refresh is reported as failed, and the adapter keeps its
                    // previous list.
                    try {
                        Log.d(TAG, "request get participant index successes.")
                        val list = ArrayList<Participant>()
                        val roomMembers = jsonObject.getJSONArray("roomMembers")
                        for (i in 0 until roomMembers.length()) {
                            val roomMember = roomMembers.getJSONObject(i)
                            val participantId = roomMember.getString("participantId")
                            val name = roomMember.getString("groupName")
                            val userName = roomMember.getString("name")
                            val index = roomMember.getInt("index")
                            val status = roomMember.getInt("status")
                            val memberType = roomMember.getString("memberType")
                            val deviceType = roomMember.getString("deviceType")
                            val participant =
                                Participant(participantId, name, userName, index, status, memberType, deviceType)
                            list.add(participant)
                        }
                        mParticipantAdapter.replace(list)
                        // This is posted after replace has queued its own post on the same main
                        // looper, so the list is swapped before the progress bar disappears.
                        with(Handler(mainLooper)) {
                            post {
                                findViewById<View>(R.id.activity_participants_progressBar)?.visibility = View.GONE
                            }
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                        onParticipantsInfoUpdateFailed()
                    }
                    return
                }
            })
            }.build()

        okHttpManager.getEnqueue()
    }

    /**
     * Can be called from any thread, because all view and toast work is posted to the main looper.
     */
    private fun onParticipantsInfoUpdateFailed() {
        val activity = this
        Handler(mainLooper).post {
            findViewById<View>(R.id.activity_participants_progressBar)?.visibility = View.GONE
            ToastUtils.makeText(activity.applicationContext,
                activity.getString(R.string.update_participants_info_failed), Toast.LENGTH_LONG)
        }
    }

    companion object {
        /**
         * Compared with each participant's deviceType to decide whether the screen-share request
         * can be offered.
         */
        private const val DEVICE_TYPE_APP = "app"
        private const val DEVICE_TYPE_WEB = "web"
        private val TAG = ParticipantsActivity::class.simpleName
        /**
         * Intent extra keys a caller must set; getExtras reads both and finishes the activity when
         * either is missing.
         */
        const val EXTRA_APP_ROOM_ID = "extra_app_room_id"
        const val EXTRA_MY_PARTICIPANT_ID = "extra_my_participant_id"
    }
}
