/*
 * Handles the reply to a room-info request during room validation. On success it updates the
 * participant list and then checks for another joined participant. If one exists, validation
 * stops. If not, mRoomValidationRunnable is reposted on mOmpHandler after 3000 ms, so polling
 * repeats until someone joins or a request fails. On failure, the remote session is ended and a
 * long refusal toast is shown.
 */
package jp.co.telvezo.smartfield.activity

import android.util.Log
import android.widget.Toast

import jp.co.telvezo.smartfield.R
import jp.co.telvezo.smartfield.multiEndpoint.Remote
import jp.co.telvezo.smartfield.multiEndpoint.Remote.Participant
import jp.co.telvezo.smartfield.util.ToastUtils

internal class MainActivity2RoomValidationCallback(private val activity: MainActivity2) : Remote.IRequestGetRoomInfoCallback {

    override fun onSuccess(participants: List<Participant>) {
        activity.updateParticipantsInfo(participants)

        // Compares each ID against mParticipantId to exclude this device's own entry, and counts
        // only JOINED participants.
        val isParticipant = participants.any { p -> p.id != activity.mParticipantId && p.status == Participant.Status.JOINED }

        if (isParticipant) {
            // 対象の接続先端末がいたら処理終わり
            Log.d(MainActivity2.TAG, "there is joined participant.")
            activity.stopRoomValidation()
        } else {
            // いなかったら、ルーム確認を再開する
            if (activity.mOmpHandler != null) {
                // have to use handler thread
                activity.mOmpHandler!!.postDelayed(activity.mRoomValidationRunnable!!, 3000)
            } else {
                Log.w(MainActivity2.TAG, "failed to continue room validation. thread is null.")
            }
        }
    }

    override fun onFailure(statusCode: Int, ossErrorCode: String?, exception: Exception?) {
        Log.w(MainActivity2.TAG, "failed to get room info. room seems to be invalid.")

        // 質問中にルームが無効化されている場合は、接続相手が切断したという解釈をする
        activity.finishRemote()

        ToastUtils.makeText(activity.applicationContext, activity.getString(R.string.remote_ended_with_refusal), Toast.LENGTH_LONG)
    }
}
