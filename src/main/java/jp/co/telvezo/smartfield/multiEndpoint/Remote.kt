/*
 * Holds shared constants and fetches a room's member list from the server URL stored in
 * PreferenceHelper. requestGetRoomInfo builds the URL and API-key header and gives OkHttpManager a
 * response handler, which reports results through an IRequestGetRoomInfoCallback. On success, the
 * roomMembers array becomes Participant objects, each with a Status decoded from its numeric id
 * and a color picked by its index. FileType separately maps MIME strings to image types.
 */
package jp.co.telvezo.smartfield.multiEndpoint

import android.content.Context
import android.graphics.Color
import android.util.Log
import java.io.IOException
import jp.co.telvezo.smartfield.R
import jp.co.telvezo.smartfield.net.OkHttpManager
import jp.co.telvezo.smartfield.util.LogUtils
import jp.co.telvezo.smartfield.util.PreferenceHelper
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONObject

class Remote {

    companion object {
        const val THREAD_NAME = "Omp"
        const val THREAD_NAME_ADJUST_FRAME = "Omp AdjustFrame"
        const val CHAT_HISTORY_ITEM_SPACE = 5
        const val CHAT_VIEW_DURATION = 3000
        const val MAX_PARTICIPANTS = 10
        const val MEMBER_TYPE_CLIENT = "1"
        const val MEMBER_TYPE_OPERATOR = "2"
        const val RECONNECTION_COUNT = 20
        const val RECONNECTION_INTERVAL = 3000
        const val ROOM_VALIDATION_COUNT = 30
        const val ROOM_VALIDATION_INTERVAL = 3000L

        val TAG = "Remote"

        /**
         * Returns without a result; the outcome reaches callback only from the okhttp Callback set
         * below.
         */
        fun requestGetRoomInfo(context: Context, appRoomId:Int, callback: IRequestGetRoomInfoCallback) {
            Log.d(TAG, LogUtils.getCurrentMethodName())
            val url = PreferenceHelper.getSmartFieldServerUrl() +
                    context.getString(R.string.api_room_info, appRoomId)
            val headers: HashMap<String, String> = hashMapOf(
                    Pair("X-Oss-Api-Key", PreferenceHelper.getApiKey())
            )
            val httpManager = OkHttpManager.Builder.newInstance().apply {
                setUrl(url)
                setHeaders(headers)
                setCallback(object : Callback {
                    override fun onFailure(call: Call, e: IOException) {
                        callback.onFailure(exception = e)
                    }

                    override fun onResponse(call: Call, response: Response) {
                        // Reading or parsing the body can throw. On a 2xx response the error is
                        // reported and handling stops. On any other status it is dropped, json
                        // becomes null, and the status branch below reports the failure. A missing
                        // body also gives null.
                        val json = try {
                            response.body()?.string()?.let { JSONObject(it) }
                        } catch (e: Exception) {
                            if (response.isSuccessful) {
                                callback.onFailure(exception = e)
                                return
                            }
                            null
                        }
                        // A 2xx response with no body falls to the else branch and reports its own
                        // code, e.g. 200.
                        if (response.isSuccessful && json != null) {
                            try {
                                val participants = mutableListOf<Participant>()
                                // A missing roomMembers array, or a member lacking participantId,
                                // name, index or status, throws and goes to onFailure; an unlisted
                                // status number becomes UNKNOWN.
                                val array = json.getJSONArray("roomMembers")
                                for (i in 0 until array.length()) {
                                    val obj = array.getJSONObject(i)
                                    participants.add(
                                            Participant(
                                                    obj.getString("participantId"),
                                                    obj.getString("name"),
                                                    obj.getInt("index"),
                                                    Participant.Status.get(obj.getInt("status")))
                                    )
                                }
                                callback.onSuccess(participants)
                            } catch (e: Exception) {
                                callback.onFailure(exception = e)
                            }
                        } else {
                            callback.onFailure(
                                    statusCode = response.code(),
                                    ossErrorCode = response.header("X-Oss-Error-Code", "") ?: ""
                            )
                        }
                    }
                })
            }
            httpManager.build().getEnqueue()
        }
    }

    interface IRequestGetRoomInfoCallback {
        fun onSuccess(participants: List<Participant>)
        /**
         * Defaults mark fields that do not apply: exception failures leave statusCode at -1, while
         * HTTP-status failures leave exception null.
         */
        fun onFailure(statusCode: Int = -1, ossErrorCode: String? = "", exception: Exception? = null)
    }

    /**
     * index is private and only selects the color below.
     */
    class Participant(val id: String, val name: String,
                      private val index: Int, val status: Status) {

        enum class Status(val id: Int) {
            // 不明
            UNKNOWN(-1),
            // 参加予約済み
            WAIT(1),
            // 参加中
            JOINING(2),
            // 参加済み
            JOINED(3),
            // 退出済み
            LEFT(4),
            // 参加拒否
            DENY(99);

            companion object {
                /**
                 * Any id not listed, such as 0 or 5, maps to UNKNOWN instead of failing.
                 */
                fun get(id: Int): Status {
                    return values().firstOrNull { it.id == id } ?: UNKNOWN
                }
            }
        }

        /**
         * Indexes 0 to 9 pick the matching COLORS entry, e.g. 3 gives #BA68C8, while -1 or 10
         * gives COLOR_DEFAULT; recomputed on every read.
         */
        val color: Int
            get() {
                return if ((index in 0..(COLORS.size - 1))) {
                    Color.parseColor(COLORS[index])
                } else {
                    COLOR_DEFAULT
                }
            }

        companion object {
            const val COLOR_DEFAULT = Color.RED
            private val COLORS = listOf(
                    "#E91E63", "#FF9800", "#00BCD4",
                    "#BA68C8", "#66BB6A", "#FF5722",
                    "#FBC02D", "#2196F3", "#9575CD", "#8BC34A")

            /**
             * Same mapping as color, for callers with an index but no Participant.
             */
            fun getColor(index: Int): Int {
                return if ((index in 0..(COLORS.size - 1))) {
                    Color.parseColor(COLORS[index])
                } else {
                    COLOR_DEFAULT
                }
            }
        }
    }

    enum class FileType(val code: String) {
        JPEG("image/jpeg"),
        PNG("image/png"),
        GIF("image/gif");

        companion object {
            /**
             * Built once, keyed by each entry's MIME string.
             */
            private val typeFromCode = HashMap<String, FileType>().apply {
                for (type in FileType.values()) {
                    this[type.code] = type
                }
            }

            /**
             * Exact match, so "image/png" gives PNG while an unlisted or differently cased string
             * gives null.
             */
            fun get(code: String): FileType? {
                return typeFromCode[code]
            }
        }
    }
}
