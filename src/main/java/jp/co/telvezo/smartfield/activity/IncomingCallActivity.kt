/*
 * Shows an incoming-call screen for a PushMessageInfo carried in the launching Intent, displays
 * the operator name and keeps the screen on. Accept forwards all extras to MainActivity2,
 * reordering it to the front, and closes this screen. Refuse sends the same extras in an explicit
 * broadcast to PushUtils.CallRefuseBroadcastReceiver and closes. While the screen is open, a
 * runtime receiver listens for ACTION_FINISH so other components can dismiss it. That receiver is
 * registered at the end of onCreate and unregistered in onDestroy only if registration happened.
 */
package jp.co.telvezo.smartfield.activity

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.util.Log
import android.view.WindowManager
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageButton

import jp.co.telvezo.smartfield.R
import jp.co.telvezo.smartfield.gadget.CustomFragmentActivity
import jp.co.telvezo.smartfield.net.PushMessageInfo
import jp.co.telvezo.smartfield.util.LogUtils
import jp.co.telvezo.smartfield.util.PushUtils

/**
 * 着信画面のレイアウトを表示する Activity クラス
 */
class IncomingCallActivity : CustomFragmentActivity() {

    /** Logger タグ */
    private val TAG = IncomingCallActivity::class.java.simpleName

    /** ブロードキャストを受け取るレシーバー */
    private lateinit var mFinishReceiver: BroadcastReceiver

    /** 着信の Push メッセージ（送信者名を持つ） */
    private lateinit var mPushMessageInfo: PushMessageInfo

    /// ////////////////////////////////////////////////////////////////////////////////
    //
    // android lifecycle
    //
    /// ////////////////////////////////////////////////////////////////////////////////

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val extras: Bundle?

        if (!intent.hasExtra(PushMessageInfo.KEY)) {
            Log.w(TAG, LogUtils.getCurrentMethodName() + ": no message was received.")
            finish()
            return
        }
        extras = intent.extras
        // 通知情報からPushMessageInfoを取得する
        mPushMessageInfo = extras!![PushMessageInfo.KEY] as PushMessageInfo

        // 着信中は画面をつけたままにする
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // 画面表示
        initViews()
        // 着信途中に停止通知が来た場合は画面を閉じる
        registerFinishReceiver()
    }

    override fun onDestroy() {
        super.onDestroy()
        unregisterFinishReceiver()
    }

    /// ////////////////////////////////////////////////////////////////////////////////
    //
    // local methods
    //
    /// ////////////////////////////////////////////////////////////////////////////////

    private fun initViews() {
        val activity = this

        setContentView(R.layout.activity_incoming_call)

        // 送信者名を表示
        findViewById<TextView>(R.id.sender_textView).run {
            text = mPushMessageInfo.operatorName
        }

        // 応答: タップで受ける
        findViewById<AppCompatImageButton>(R.id.accept_imageButton).run {
            setOnClickListener {
                Intent(context, MainActivity2::class.java).also {
                    it.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                    // Copies every extra of the launching Intent, including the PushMessageInfo,
                    // so MainActivity2 receives the same message.
                    it.putExtras(activity.intent)
                    activity.startActivity(it)
                    activity.finish()
                }
            }
        }

        //拒否: 拒否タップでBroadCast発信して応答を断る
        findViewById<AppCompatImageButton>(R.id.refuse_imageButton).run {
            setOnClickListener {
                // The Intent names the receiver class directly, so the broadcast is delivered to
                // that receiver only.
                Intent(context, PushUtils.CallRefuseBroadcastReceiver::class.java).also {
                    // Bundleの受け渡し
                    it.putExtras(activity.intent)
                    activity.sendBroadcast(it)
                    activity.finish()
                }
            }
        }
    }

    private fun registerFinishReceiver() {
        // Calls this activity's finish when the matching action arrives.
        mFinishReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent) {
                if (intent.action == ACTION_FINISH) {
                    finish()
                }
            }
        }
        registerReceiver(mFinishReceiver, IntentFilter(ACTION_FINISH))
    }

    private fun unregisterFinishReceiver() {
        // 登録前に終了した場合は解除しない
        if (::mFinishReceiver.isInitialized) {
            unregisterReceiver(mFinishReceiver)
        }
    }

    /// ////////////////////////////////////////////////////////////////////////////////
    //
    // handlerUI callback --- UIHandler handler--------------------------------------------------------------------
    //
    /// ////////////////////////////////////////////////////////////////////////////////

    override fun handleUIEvent(what: Int, args: Bundle?) {}

    companion object {
        /** 着信画面を閉じるときにブロードキャストするアクション名 */
        @JvmField
        val ACTION_FINISH = "action_finish"
    }
}
