/*
 * Runs the main camera screen and the remote room session that a push message starts. In NORMAL
 * only CameraFragment2 is shown. startRemote fetches entrance info from the server, and
 * connectRoom switches to REMOTE and, on its own HandlerThread, creates Omp. Omp's callbacks hand
 * over the room client and the data, paint, sticker, remote-control and video-chat modules, which
 * are kept in fields. Members exchange small Data messages keyed by the DATA_* kinds: the sharer
 * obeys requests such as zoom or torch, and the others show its video in OperatorFragment and its
 * state on their buttons. leaveRoom tears the session down, and mAppRoomId at -1 marks that no
 * room is entered.
 */
package jp.co.telvezo.smartfield.activity

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.RectF
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.SystemClock
import android.text.TextUtils
import android.util.Base64
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.Toast
import android.widget.ViewFlipper
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import java.io.File
import java.io.IOException
import java.util.Timer
import jp.co.telvezo.omp.Data
import jp.co.telvezo.omp.MutableBoolean
import jp.co.telvezo.omp.Omp
import jp.co.telvezo.omp.Paint
import jp.co.telvezo.omp.Participant
import jp.co.telvezo.omp.RemoteControl
import jp.co.telvezo.omp.RoomClient
import jp.co.telvezo.omp.Sticker
import jp.co.telvezo.omp.VideoChat
import jp.co.telvezo.orcp1.common.Rtc
import jp.co.telvezo.orcp1.common.RtcVideoCaptureSignal
import jp.co.telvezo.orcp1.common.RtcVideoFormat
import jp.co.telvezo.smartfield.R
import jp.co.telvezo.smartfield.SmartFieldApplication
import jp.co.telvezo.smartfield.fragment.CallFragment
import jp.co.telvezo.smartfield.fragment.CameraFragment2
import jp.co.telvezo.smartfield.fragment.FileUploadStatusFragment
import jp.co.telvezo.smartfield.fragment.OperatorFragment
import jp.co.telvezo.smartfield.gadget.CustomFragmentActivity
import jp.co.telvezo.smartfield.gadget.DatabaseAdapter
import jp.co.telvezo.smartfield.gadget.DialogMessageHelper
import jp.co.telvezo.smartfield.multiEndpoint.Remote
import jp.co.telvezo.smartfield.multiEndpoint.RtcVideoFrameView
import jp.co.telvezo.smartfield.net.OkHttpManager
import jp.co.telvezo.smartfield.net.PushMessageInfo
import jp.co.telvezo.smartfield.net.task.BaseTask
import jp.co.telvezo.smartfield.net.task.CacheUploadTask
import jp.co.telvezo.smartfield.ocam.Constants
import jp.co.telvezo.smartfield.util.CacheFileUtils
import jp.co.telvezo.smartfield.util.DeviceUtils
import jp.co.telvezo.smartfield.util.LogUtils
import jp.co.telvezo.smartfield.util.NetworkUtils
import jp.co.telvezo.smartfield.util.Orientation
import jp.co.telvezo.smartfield.util.PreferenceHelper
import jp.co.telvezo.smartfield.util.PushUtils
import jp.co.telvezo.smartfield.util.TagManager
import jp.co.telvezo.smartfield.util.ToastUtils
import jp.co.telvezo.smartfield.util.UserInfoUtils
import jp.co.telvezo.smartfield.util.UserPermissionUtils
import jp.co.telvezo.smartfield.view.CanvasPaintView2
import jp.co.telvezo.smartfield.view.CanvasPointerView2
import jp.co.telvezo.smartfield.view.StillPreviewView2
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONObject

/**
 * The main screen: CameraFragment2 in NORMAL; in REMOTE the room session, where this device either
 * shares its camera (sharer is this member) or shows the shared screen of another member in
 * OperatorFragment.
 */
class MainActivity2 : CustomFragmentActivity(),
        CameraFragment2.ICallback,
        OperatorFragment.ICallback,
        StillPreviewView2.Callback,
        SmartFieldApplication.AppStateChangeListener {

    companion object {
        val TAG = "MainActivity2"

        @JvmField
        val CALL_VIBRATION_PATTERN = longArrayOf(500, 1000)

        /**
         * The ordinal picks the child of the ViewFlippers (camera mode, menu), so the order is
         * fixed.
         */
        enum class State {
            NORMAL,
            REMOTE
        }

        /**
         * handleIntent reads and removes this extra, then sends a share request to the member with
         * that id.
         */
        private const val EXTRA_SHARE_SCREEN_REQUEST_PARTICIPANT_ID = "extra_share_screen_request_participant_id"

        /**
         * Fragments are found by these tags, not kept in fields, so the lookups also find the
         * fragments the manager restores after recreation.
         */
        private const val TAG_CAMERA_FRAGMENT = "CameraFragment2"
        private const val TAG_OPERATOR_FRAGMENT = "OperatorFragment"

        /**
         * onRequestPermissionsResult ignores results of any other request code.
         */
        private const val REQUEST_PERMISSION_CODE = 1

        // Data kinds of the room. 100 to 402 are those of the old screen's session.
        private const val DATA_TRANSFER_TYPE_CAPTURE = 100
        /**
         * Receiving 100 or 200 makes that kind the new transferType; the payload is not read.
         */
        private const val DATA_TRANSFER_TYPE_CAMERA = 200
        /**
         * Sent by a watching member to the sharer with an empty payload; show and hide are
         * separate kinds.
         */
        private const val DATA_KOKUBAN_SHOW = 300
        private const val DATA_KOKUBAN_HIDE = 301
        /**
         * The payload text is handed to CameraFragment2.updateKokuban unchanged.
         */
        private const val DATA_KOKUBAN_RECEIVE = 302
        /**
         * The payload is parsed with Color.parseColor, for example "#FF0000"; text it cannot parse
         * throws IllegalArgumentException, which onSharerDataReceived catches and logs.
         */
        private const val DATA_KOKUBAN_BACKGROUND_COLOR = 303
        /**
         * The payload is a percentage. Example: "50" becomes round(0.5 × 255) = 128 as the alpha
         * value.
         */
        private const val DATA_KOKUBAN_BACKGROUND_OPACITY = 304
        /**
         * The payload is parsed as an int and given to switchKokubanPosition.
         */
        private const val DATA_KOKUBAN_POSITION = 305
        /**
         * The three zoom kinds carry no payload.
         */
        private const val DATA_ZOOM_IN = 400
        private const val DATA_ZOOM_OUT = 401
        private const val DATA_ZOOM_RESET = 402
        // Sent both ways: from an operator to the sharer as a request ("1"/"0"), from the sharer
        // to the others as its state.
        private const val DATA_PREVIEW_PAUSE = 600
        /**
         * An empty request; the sharer takes a picture with its own camera.
         */
        private const val DATA_TAKE_PICTURE = 601
        /**
         * Like the pause kind, "1" or "0" is sent both ways: as a request to the sharer and as the
         * sharer's state to the others.
         */
        private const val DATA_TORCH = 602
        // The receiver becomes the sharer.
        private const val DATA_SHARE_REQUEST = 700
        // The sender is the sharer from now on.
        private const val DATA_SHARE_START = 701
        // {"message": "...", "files": [{"name": "...", "type": "image/png", "data": "<base64>"}]}
        private const val DATA_CHAT = 800
    }

    /**
     * REMOTE from connectRoom until leaveRoom; the ordinal picks the displayed menu child in
     * updateViews().
     */
    var state = State.NORMAL
        private set

    /** 0 portrait, 1 reverse portrait, 2 landscape, 3 reverse landscape. */
    var orientation = 0
        /**
         * Written only by updateViews(int), on the main thread.
         */
        private set

    /** What the sharer sends: 100 the whole content view, 200 the camera frame with overlays. */
    @Volatile
    var transferType = DATA_TRANSFER_TYPE_CAPTURE
        /**
         * Volatile because onDataReceived writes it from Data's callback, while connectRoom and
         * leaveRoom write it on the main thread.
         */
        private set

    /** The member whose screen is shared; this member itself while it shares. */
    @Volatile
    var sharer: Participant? = null
        /**
         * Compared by identity (===) with mRoomClient.me and message sources, so it must hold the
         * same Participant objects the room client gives out.
         */
        private set

    // Modules of the current room, null outside it.
    @Volatile
    var data: Data? = null
        /**
         * Each module field is set and cleared by the onCreate and onDestroy of that module's
         * callback below.
         */
        private set
    @Volatile
    var paint: Paint? = null
        private set
    @Volatile
    var sticker: Sticker? = null
        private set
    @Volatile
    var remoteControl: RemoteControl? = null
        private set

    /**
     * Set first in onCreate; any use before that throws UninitializedPropertyAccessException.
     */
    lateinit var mApp: SmartFieldApplication
    /**
     * Taken from the entrance info and passed to omp.connect and ParticipantsActivity; leaveRoom
     * does not clear it.
     */
    var mParticipantId: String? = null
    /**
     * Handler of the Omp thread, null outside a room; stopRoomValidation and onEntered use it.
     */
    var mOmpHandler: Handler? = null
    /**
     * Posted on the Omp handler when the room is empty on entry and removed by stopRoomValidation.
     */
    var mRoomValidationRunnable: Runnable? = null

    /**
     * Created per session in connectRoom and quit in leaveRoom.
     */
    private var mOmpThread: HandlerThread? = null
    /**
     * Written under the lock of mOmpCallback by OmpCallback.onCreate and by leaveRoom, so a late
     * creation and a leave cannot both keep the object.
     */
    private var mOmp: Omp? = null
    private var mRoomClient: RoomClient? = null
    /**
     * Used in onEntered to connect the video chat; it is null until the video chat's onCreate has
     * run.
     */
    private var mVideoChat: VideoChat? = null
    @Volatile
    private var mSignal: RtcVideoCaptureSignal? = null
    /** -1 while not entering or in a room. */
    private var mAppRoomId = -1
    /**
     * The list is replaced whole, never changed in place, so a reader on another thread sees
     * either the old list or the new one.
     */
    @Volatile
    private var mParticipants: List<Remote.Participant> = emptyList()
    /** The device orientation from Orientation's listener, which updateViews() goes back to. */
    private var mDeviceOrientation = 0
    /**
     * UNKNOWN until the first report; onSignalLevelChanged compares each new level with it.
     */
    private var mLastSignalLevel = NetworkUtils.SignalLevel.UNKNOWN

    /**
     * Looked up on each access, so it is null until the fragment is added and follows the fragment
     * after recreation.
     */
    private val mCameraFragment: CameraFragment2?
        get() = supportFragmentManager.findFragmentByTag(TAG_CAMERA_FRAGMENT) as? CameraFragment2

    private val mOperatorFragment: OperatorFragment?
        get() = supportFragmentManager.findFragmentByTag(TAG_OPERATOR_FRAGMENT) as? OperatorFragment

    /**
     * Launchers are registered as field initializers because registerForActivityResult must be
     * called before the activity is started. A null result, for example on cancel, leaves the
     * stored values as they are.
     */
    private val mKokubanLauncher = registerForActivityResult(MainActivity2KokubanUpdateContract()) { kokuban ->
        // CameraFragment2 reads these when it resumes.
        kokuban?.let {
            PreferenceHelper.putKokubanTitle(it.title)
            PreferenceHelper.putKokubanSuffix(it.suffix)
            PreferenceHelper.putKokubanSubTitle(it.subTitle)
            PreferenceHelper.putKokubanNote(it.note)
        }
    }

    private val mSettingsLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        // OK means that the user logged out in the settings.
        if (result.resultCode == Activity.RESULT_OK) {
            showLoginActivity()
        }
    }

    /**
     * On OK the steps that follow a company choice in onCreate run again: push token, operator
     * info and tags. A cancel changes nothing.
     */
    private val mSelectCompanyGroupLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            PushUtils.registerDeviceToken(applicationContext)
            UserInfoUtils.updateOperatorInfo(applicationContext, null)
            updateTagManager()
        }
    }

    /**
     * Registered in onResume and unregistered in onPause, so errors broadcast while the screen is
     * paused show no dialog.
     */
    private val mUploadResponseReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // A missing error code is read as an empty string.
            val errorCode = intent.getStringExtra(CacheUploadTask.KEY_OSS_ERROR_CODE) ?: ""
            if (CacheFileUtils.isShowErrorDialog(errorCode)) {
                val statusCode = intent.getIntExtra(CacheUploadTask.KEY_STATUS_CODE, 0)
                // The API type picks the message: the file upload failure text for upload errors,
                // and the usage failure text for any other value.
                val args = if (intent.getIntExtra(CacheUploadTask.KEY_API_TYPE, 0) == BaseTask.FAILER_TYPE_UPLOAD)
                    DialogMessageHelper.makeArgsForFileUpdateFailed(this@MainActivity2, statusCode, errorCode, "")
                else DialogMessageHelper.makeArgsForGetUsageFailed(this@MainActivity2, statusCode, errorCode, "")
                showAlertDialog(args, errorCode)
            }
        }
    }

    // <editor-fold desc="Lifecycle">
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // mApp must be set before anything below, because the listener and the other steps use it.
        mApp = applicationContext as SmartFieldApplication
        mApp.addAppStateChangeListener(this)

        // Checks the company choice before the upload service and tags start, which need a
        // company.
        showSelectCompanyGroupActivityIfNeeded()
        startCacheUploadService()
        updateTagManager()
        PushUtils.registerDeviceToken(applicationContext)

        // Views come before handleIntent, since an intent can start a room whose updateViews looks
        // up views of this layout.
        initViews()

        // 画面ON状態をセット (プッシュの振り分けに使われる)
        mApp.setChangeState(1)

        // LocationUpdateServiceに一度だけバインドする
        Timer().let { it.schedule(MainActivity2BindLocationTask(it, this), 1000L) }

        // Asked on every creation; requestAllPermission returns without asking once all are
        // granted.
        requestAllPermission()

        // Keeps the screen on while this window is shown.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        mApp.setTakingPicture(false)

        // An activity started by a push message starts the room at once.
        handleIntent(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Stores the new intent so getIntent returns it; handleIntent then removes the handled
        // extras from it.
        setIntent(intent)
        handleIntent(intent)
    }

    override fun onResume() {
        super.onResume()

        // The preview callback is added on each resume and removed in onPause.
        findViewById<StillPreviewView2>(R.id.still_preview_view2).run {
            addCallback(this@MainActivity2)
            resume(TagManager.instance.getSavedFreeTag(applicationContext),
                    TagManager.instance.getSavedTagsForDisplayString(applicationContext))
        }
        LocalBroadcastManager.getInstance(this).registerReceiver(mUploadResponseReceiver, IntentFilter(CacheUploadTask.NOTIFICATION_CACHE_UPLOAD_RESPONSE))

        // Maps the four Orientation values to the ints 0 to 3 used by every view here; the when is
        // exhaustive over those four.
        Orientation.registerEventListener(applicationContext, object : Orientation.Companion.IEventListener {
            override fun onOrientationChanged(changedOrientation: Orientation) {
                mDeviceOrientation = when (changedOrientation) {
                    Orientation.PORTRAIT -> 0
                    Orientation.REVERSE_PORTRAIT -> 1
                    Orientation.LANDSCAPE -> 2
                    Orientation.REVERSE_LANDSCAPE -> 3
                }
                // updateViews(int) posts to the main thread, so the listener's thread does not
                // matter.
                updateViews(mDeviceOrientation)
            }
        })

        NetworkUtils.registerConnectivityListener(applicationContext, object : NetworkUtils.OnSignalLevelChangedListener {
            override fun onSignalLevelChanged(level: NetworkUtils.SignalLevel, lastLevel: NetworkUtils.SignalLevel) {
                // Moved to the main thread so mLastSignalLevel is only read and written there.
                runOnUiThread { onSignalLevelChanged(level) }
            }
        })
    }

    override fun onPause() {
        super.onPause()

        // Undoes what onResume set up, in the same set, so nothing is registered twice on the next
        // resume.
        findViewById<StillPreviewView2>(R.id.still_preview_view2).removeCallback()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mUploadResponseReceiver)
        Orientation.unregisterEventListener()
        NetworkUtils.unregisterConnectivityListener(applicationContext)
    }

    override fun onDestroy() {
        super.onDestroy()

        // Also true between startRemote and connectRoom, so a screen destroyed while entering
        // still reports LEFT to the server.
        if (mAppRoomId != -1) {
            leaveRoom()
        }
        // Pairs with the one-time bind scheduled in onCreate.
        mApp.unbindLocationService()
        mApp.removeAppStateChangeListener(this)
        mApp.setTakingPicture(false)
    }

    override fun onBackPressed() {
        // Order: the overlay fragment (call, file preview), the still preview, the room, the app.
        val overlay = supportFragmentManager.findFragmentById(R.id.main2_overlay_container)
                ?: supportFragmentManager.findFragmentById(R.id.display_fragment_container)
        // The still preview's own state decides the second step of the back order.
        val preview = findViewById<StillPreviewView2>(R.id.still_preview_view2)
        when {
            // commit is asynchronous; the fragment goes on a later frame of the main thread.
            overlay != null -> supportFragmentManager.beginTransaction().remove(overlay).commit()
            preview.isShowing() -> onPreviewCancelClicked()
            // finishRemote leaves the room and shows NORMAL.
            state == State.REMOTE -> finishRemote()
            else -> AlertDialog.Builder(this)
                    .setMessage(R.string.finish_app_dialog_message)
                    .setPositiveButton(R.string.yes) { _, _ ->
                        mApp.cacheUploadServiceClient.shutdownUploading()
                        // The counterpart of setChangeState(1) in onCreate, set before the
                        // activity ends.
                        mApp.setChangeState(0)
                        finish()
                    }
                    .setNegativeButton(R.string.no, null)
                    .show()
        }
    }

    override fun handleUIEvent(what: Int, args: Bundle?) {}

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Only the request made by requestAllPermission is handled.
        if (requestCode != REQUEST_PERMISSION_CODE) {
            return
        }
        // GPS の取得が出来るようにする
        for (i in permissions.indices) {
            // Location updates start only when fine location is among the permissions granted in
            // this result; coarse location alone does not start them.
            if (permissions[i] == Manifest.permission.ACCESS_FINE_LOCATION && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                mApp.requestLocationUpdate()
            }
        }
    }

    /**
     * Each return to the foreground runs again the steps of onCreate that depend on server state:
     * uploads, company check, tags and push token.
     */
    override fun onStateChangedForeground(app: SmartFieldApplication) {
        startCacheUploadService()
        showSelectCompanyGroupActivityIfNeeded()
        updateTagManager()
        PushUtils.registerDeviceToken(applicationContext)
    }

    override fun onStateChangedBackground(app: SmartFieldApplication) {}
    // </editor-fold>

    // <editor-fold desc="Views">
    private fun initViews() {
        setContentView(R.layout.activity_main2)

        // The chat button is in CameraFragment2's layout; it is joined whenever that view is made.
        supportFragmentManager.registerFragmentLifecycleCallbacks(object : FragmentManager.FragmentLifecycleCallbacks() {
            // Registered before the camera fragment is added, so its first view also gets the
            // listener. The false argument limits it to fragments of this manager, not their
            // children.
            override fun onFragmentViewCreated(fm: FragmentManager, f: Fragment, v: View, savedInstanceState: Bundle?) {
                if (f is CameraFragment2) {
                    v.findViewById<MaterialButton>(R.id.switch_chat_button)?.let {
                        // The button starts visible only in REMOTE; updateViews() keeps it in step
                        // afterwards.
                        it.visibility = if (state == State.REMOTE) View.VISIBLE else View.GONE
                        it.addOnCheckedChangeListener { _, _ -> updateChatViews() }
                    }
                }
            }
        }, false)

        // After recreation the fragment manager restores the camera fragment.
        val cameraFragment = mCameraFragment ?: CameraFragment2().also {
            // commitNow, so the fragment exists when setCallback below and updateViews run.
            supportFragmentManager.beginTransaction()
                    .add(R.id.main2_camera_container, it, TAG_CAMERA_FRAGMENT)
                    .commitNow()
        }
        cameraFragment.setCallback(this)
        // An operator fragment exists here only when the manager restored one after recreation.
        mOperatorFragment?.setCallback(this)

        findViewById<View>(R.id.main2_call_button).setOnClickListener { showCallFragment() }
        findViewById<View>(R.id.main2_settings_button).setOnClickListener { showSettingsActivity() }
        findViewById<View>(R.id.main2_participants_button).setOnClickListener { showParticipants() }
        findViewById<View>(R.id.main2_finish_remote_button).setOnClickListener { finishRemote() }

        // First layout of the current state and the device orientation.
        updateViews()
    }

    /**
     * Turns the view about its centre; a view as large as its parent is turned as the 5-argument
     * form does, about its top-left corner.
     */
    fun rotate(view: View, newOrientation: Int, oldOrientation: Int) {
        // Example: a full-screen preview whose size equals its parent's goes to the five-argument
        // form with pivot (0, 0). A view that already has a kept frame tag also goes there.
        val parent = view.parent as? View
        if (view.getTag(R.id.main2_rotate_frame) != null
                || (parent != null && view.width == parent.width && view.height == parent.height)) {
            rotate(view, newOrientation, oldOrientation, 0, 0)
            return
        }
        // Same orientation, nothing to do, and the current rotation is kept.
        if (newOrientation == oldOrientation) {
            return
        }
        // The pivot is left as it is, by default the view's centre, and the size does not change;
        // for example orientation 3 sets 270°.
        view.rotation = degreesOf(newOrientation)
    }

    /**
     * Turns the view about (x, y); for a quarter turn its width and height are swapped, so it
     * covers the same area as in portrait. The portrait frame is kept in a tag of the view.
     */
    fun rotate(view: View, newOrientation: Int, oldOrientation: Int, x: Int, y: Int) {
        // Skipping an unchanged orientation also keeps the post below from adding a translation
        // twice.
        if (newOrientation == oldOrientation) {
            return
        }
        // The frame is taken once and kept in the tag, so later turns start from the portrait
        // frame and not from an already turned box.
        val frame = (view.getTag(R.id.main2_rotate_frame) as? Rect)
                ?: Rect(view.left, view.top, view.right, view.bottom).also {
                    // Not laid out yet: nothing to keep, only the angle.
                    if (it.isEmpty) {
                        // An empty rectangle means no layout yet. Only the angle is set and
                        // nothing is kept, so the next call tries again.
                        view.rotation = degreesOf(newOrientation)
                        return
                    }
                    view.setTag(R.id.main2_rotate_frame, it)
                }
        // Orientations 2 and 3 are quarter turns; 0 and 1 keep the width and height.
        val quarter = (newOrientation == 2 || newOrientation == 3)
        val width = if (quarter) frame.height() else frame.width()
        val height = if (quarter) frame.width() else frame.height()
        // Setting the layout params again makes the view request a layout with the swapped size.
        view.layoutParams = view.layoutParams.also {
            it.width = width
            it.height = height
        }
        val degrees = degreesOf(newOrientation)
        view.pivotX = x.toFloat()
        view.pivotY = y.toFloat()
        view.rotation = degrees
        // Once laid out, the turned box is moved onto the portrait frame.
        view.post {
            // Example: frame (0, 0, 1080, 1920), orientation 2, pivot (0, 0). The box 1920 × 1080
            // turned 90° maps to left −1080, top 0, so translationX = 0 − 0 − (−1080) = 1080 and
            // translationY = 0. The turned view then covers the portrait frame again.
            val box = RectF(0f, 0f, width.toFloat(), height.toFloat())
            Matrix().apply { setRotate(degrees, x.toFloat(), y.toFloat()) }.mapRect(box)
            view.translationX = frame.left - view.left - box.left
            view.translationY = frame.top - view.top - box.top
        }
    }

    /**
     * Any value other than 1, 2 or 3, including 0, gives 0°.
     */
    private fun degreesOf(orientation: Int): Float {
        return when (orientation) {
            1 -> 180f
            2 -> 90f
            3 -> 270f
            else -> 0f
        }
    }

    /**
     * Applies an orientation to this screen and its fragments. Callable from any thread.
     */
    fun updateViews(orientation: Int) {
        runOnUiThread {
            this.orientation = orientation
            // Every fragment that exists gets the same orientation. The CallFragment gets it only
            // while it is the overlay.
            mCameraFragment?.updateViews(orientation)
            mOperatorFragment?.updateViews(orientation)
            (supportFragmentManager.findFragmentById(R.id.main2_overlay_container) as? CallFragment)?.updateViews(orientation)
        }
    }

    /**
     * Shows the views of the current state and goes back to the device orientation.
     */
    fun updateViews() {
        runOnUiThread {
            // NORMAL picks child 0 and REMOTE child 1 of the menu flipper.
            findViewById<ViewFlipper>(R.id.main2_menu_flipper).displayedChild = state.ordinal
            // Watching means a sharer other than this member. While this member shares, or before
            // anyone shares, the camera stays in front.
            val watching = (state == State.REMOTE && sharer != null && sharer !== mRoomClient?.me)
            findViewById<View>(R.id.main2_operator_container).visibility = if (watching) View.VISIBLE else View.GONE
            // INVISIBLE keeps the preview's size, so the camera goes on running under the shared screen.
            findViewById<View>(R.id.main2_camera_container).visibility = if (watching) View.INVISIBLE else View.VISIBLE
            findViewById<MaterialButton>(R.id.switch_chat_button)?.let {
                // Leaving REMOTE unchecks the chat button, so the next session starts with the
                // chat closed.
                if (state == State.NORMAL) {
                    it.isChecked = false
                }
                it.visibility = if (state == State.REMOTE) View.VISIBLE else View.GONE
            }
            // Recording state is applied to the menu each time the views are refreshed.
            resetViews()
            // Returns to the last device orientation, replacing any orientation set through
            // updateViews(int) by other callers.
            updateViews(mDeviceOrientation)
        }
    }

    /**
     * Enables the menu as the state allows: nothing that leaves the camera while it records.
     */
    fun resetViews() {
        // Must run on the main thread, since it touches views; its callers here post it there.
        val recording = mApp.isRecordingVideo || mApp.isRecordingAudio
        findViewById<View>(R.id.main2_call_button).isEnabled = !recording
        findViewById<View>(R.id.main2_settings_button).isEnabled = !recording
    }

    private fun updateChatViews() {
        // A missing button counts as unchecked, which hides the history.
        val checked = findViewById<MaterialButton>(R.id.switch_chat_button)?.isChecked ?: false
        findViewById<RecyclerView>(R.id.camera_chat_history)?.visibility =
                if (checked && state == State.REMOTE) View.VISIBLE else View.GONE
    }

    private fun onSignalLevelChanged(level: NetworkUtils.SignalLevel) {
        // Uploads restart only on the change from offline to online; repeated online reports do
        // not start them again.
        if (!level.isOffline && mLastSignalLevel.isOffline) {
            // 復帰したのでアップロードを再開する
            startCacheUploadService()
        }
        mLastSignalLevel = level
    }

    private fun showCallFragment() {
        // replace keeps at most one overlay fragment, which the back button removes.
        supportFragmentManager.beginTransaction()
                .replace(R.id.main2_overlay_container, CallFragment())
                .commit()
    }

    private fun showSettingsActivity() {
        // The same recording check that disables the settings button in resetViews, answered here
        // with a dialog.
        if (mApp.isRecordingVideo || mApp.isRecordingAudio) {
            AlertDialog.Builder(this)
                    .setTitle(R.string.message_not_start_settings_activity_during_recording)
                    .setPositiveButton(R.string.close, null)
                    .show()
            return
        }
        mSettingsLauncher.launch(Intent(applicationContext, SettingsActivity::class.java))
    }

    private fun showParticipants() {
        // mParticipantId stays set after leaving, so mAppRoomId at -1 is what stops the screen
        // outside a room.
        if (mAppRoomId == -1 || mParticipantId == null) {
            return
        }
        startActivity(Intent(applicationContext, ParticipantsActivity::class.java).apply {
            putExtra(ParticipantsActivity.EXTRA_APP_ROOM_ID, mAppRoomId)
            putExtra(ParticipantsActivity.EXTRA_MY_PARTICIPANT_ID, mParticipantId)
        })
    }

    /**
     * 汎用ログイン画面へ遷移し、現在のActivityを終了する
     */
    private fun showLoginActivity() {
        // History files are deleted before the login screen opens. finish removes this screen, so
        // back does not return to it.
        CacheFileUtils.deleteAllHistoryFile(this)
        startActivity(Intent(applicationContext, LoginActivity::class.java).apply {
            putExtra(Constants.RETURN_LOGOUT, true)
        })
        finish()
    }

    private fun showSelectCompanyGroupActivity() {
        mSelectCompanyGroupLauncher.launch(Intent(applicationContext, SelectCompanyGroupActivity::class.java).apply {
            // With these flags an existing selection screen is brought forward instead of a second
            // one being stacked.
            flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
        })
    }

    private fun showSelectCompanyGroupActivityIfNeeded() {
        // Without a chosen company, the selection screen opens and the server check is skipped.
        if (!PreferenceHelper.companySelected()) {
            showSelectCompanyGroupActivity()
            return
        }
        // The server check reports on another thread, hence runOnUiThread. A company or group that
        // is no longer valid is reset and chosen again through a dialog that cannot be cancelled.
        UserInfoUtils.updateCompanyInfo(applicationContext, object : UserInfoUtils.OnCompanyInfoUpdateCallback {
            override fun onFinished(success: Boolean) {
                runOnUiThread {
                    if (!UserInfoUtils.isSelectedCompanyGroupValid(applicationContext)) {
                        // 選択された会社/グループが削除されているので、再度選択の画面を表示する
                        PreferenceHelper.resetCompanyGroup()
                        AlertDialog.Builder(this@MainActivity2)
                                .setCancelable(false)
                                .setTitle(R.string.company_group_invalid_title)
                                .setMessage(R.string.company_group_invalid_message)
                                .setPositiveButton(R.string.ok) { _, _ -> showSelectCompanyGroupActivity() }
                                .show()
                    }
                }
            }
        })
    }

    /**
     * Shows the dialog of a failed request; a session error or a removed device (3010) logs out.
     */
    private fun showAlertDialog(args: Bundle, ossErrorCode: String) {
        runOnUiThread {
            // Example: a session error code, or the code "3010", makes the OK button log out and
            // open the login screen; any other code only closes the dialog.
            val logout = CacheFileUtils.isSessionError(ossErrorCode) || TextUtils.equals(ossErrorCode, "3010")
            AlertDialog.Builder(this)
                    .setCancelable(false)
                    .setTitle(args.getString("title"))
                    .setMessage(args.getString("message"))
                    .setPositiveButton(R.string.ok) { _, _ ->
                        if (logout) {
                            // Local logout steps run before the login screen is shown.
                            doOnSuccessfulLogout()
                            showLoginActivity()
                        }
                    }
                    .show()
        }
    }
    // </editor-fold>

    // <editor-fold desc="Arrival">
    private fun handleIntent(intent: Intent) {
        (intent.getSerializableExtra(PushMessageInfo.KEY) as? PushMessageInfo)?.let { info ->
            // Handled once, also when the activity is made again.
            intent.removeExtra(PushMessageInfo.KEY)
            // The ringing stops first; startRemote ignores the request if a room is already
            // entered or being entered.
            PushUtils.stopCall(applicationContext)
            startRemote(info.appRoomId)
        }
        intent.getStringExtra(EXTRA_SHARE_SCREEN_REQUEST_PARTICIPANT_ID)?.let { participantId ->
            intent.removeExtra(EXTRA_SHARE_SCREEN_REQUEST_PARTICIPANT_ID)
            // Outside a room there is no room client, so requestShareScreen shows its failure
            // toast.
            requestShareScreen(participantId)
        }
    }

    private fun requestAllPermission() {
        // Runtime permissions exist from API 23 on; earlier versions grant them at install.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !UserPermissionUtils.hasAllPermissions(applicationContext)) {
            requestPermissions(UserPermissionUtils.getAppPermissions(), REQUEST_PERMISSION_CODE)
        }
    }

    private fun updateTagManager() {
        // Tags update only once a company is selected.
        if (PreferenceHelper.companySelected()) {
            // Tags load for the selected company id.
            TagManager.instance.update(applicationContext, PreferenceHelper.getCompanyId())
        }
    }

    /**
     * Retries every second on the main thread until the service is bound, then gives the status
     * fragment its callback.
     */
    private fun startCacheUploadService() {
        // Each call starts its own loop on the main thread. Example: a service bound 2.5 s later
        // gets tries at 0, 1 and 2 s and succeeds at 3 s.
        val handler = Handler(mainLooper)
        handler.post(object : Runnable {
            override fun run() {
                // false means the service is not bound yet, so the same runnable is posted again a
                // second later.
                if (!mApp.cacheUploadServiceClient.startUpload()) {
                    handler.postDelayed(this, 1000L)
                    return
                }
                // The status fragment is a child of the camera fragment; without it the callback
                // is not set on this call.
                val statusFragment = mCameraFragment?.childFragmentManager
                        ?.findFragmentById(R.id.file_upload_status_frame) as? FileUploadStatusFragment
                statusFragment?.let { mApp.cacheUploadServiceClient.setUploadStatusCallback(it.serviceCallback) }
            }
        })
    }
    // </editor-fold>

    // <editor-fold desc="Still preview">
    private fun showStillPreview(file: File) {
        // The setting defaults to true, so preview is on unless the user turned it off.
        val preferences = PreferenceManager.getDefaultSharedPreferences(applicationContext)
        // With preview turned off (it defaults to on), the image goes straight to the upload cache.
        if (!preferences.getBoolean(getString(R.string.setting_key_still_preview), true)) {
            onUploadPreviewClicked(file)
            return
        }
        val db = DatabaseAdapter(applicationContext)
        // A company or group missing from the database shows as an empty name.
        val company = db.getCompany(PreferenceHelper.getCompanyId())?.name ?: ""
        val group = db.getGroup(PreferenceHelper.getGroupId())?.name ?: ""
        findViewById<StillPreviewView2>(R.id.still_preview_view2).show(file, company, group,
                TagManager.instance.getSavedFreeTag(applicationContext),
                TagManager.instance.getSavedTagsForDisplayString(applicationContext))
    }

    private fun createCache(file: File) {
        val tagManager = TagManager.instance
        // Stores the image path with company, group, an ISO 8601 timestamp, orientation, last
        // location, GPS status and the free tag plus saved tags 1 to 5.
        CacheFileUtils.getInstance(applicationContext).addImageCache(
                PreferenceHelper.getCompanyId(),
                PreferenceHelper.getCompanyCode(),
                PreferenceHelper.getGroupId(),
                file.absolutePath,
                DeviceUtils.getFormatSysDateString(DeviceUtils.getFormatIso8601Extended()),
                DeviceUtils.getCurrentOrientation(applicationContext),
                mApp.lastLocation,
                mApp.gpsStatus,
                tagManager.getSavedFreeTag(applicationContext),
                tagManager.getSavedTagOf(applicationContext, 1),
                tagManager.getSavedTagOf(applicationContext, 2),
                tagManager.getSavedTagOf(applicationContext, 3),
                tagManager.getSavedTagOf(applicationContext, 4),
                tagManager.getSavedTagOf(applicationContext, 5))
    }

    override fun onPreviewCancelClicked() {
        findViewById<StillPreviewView2>(R.id.still_preview_view2).hide()
    }

    override fun onUploadPreviewClicked(imgFile: File) {
        // The cache entry is written before the service is told, so the service can find it when
        // notified.
        createCache(imgFile)
        // A failed notice is only logged; the cache entry stays.
        if (!mApp.cacheUploadServiceClient.notifyImageUpdating()) {
            Log.e(TAG, "CacheUploadServiceClient#notifyImageUpdating() is Failed!")
        }
        findViewById<StillPreviewView2>(R.id.still_preview_view2).hide()
    }

    override fun onInputTagsClicked() {
        // Tag editing needs the tag tree; before it has loaded, a toast explains and nothing
        // opens.
        if (TagManager.instance.isNotInitialized()) {
            ToastUtils.makeText(applicationContext, getString(R.string.edit_tags_hierarchy_not_initialized), Toast.LENGTH_LONG)
            return
        }
        startActivity(Intent(applicationContext, EditTagsActivity::class.java))
    }

    override fun onInputKokubanClicked() {
        // The launcher's input is null; the result callback stores whatever comes back.
        mKokubanLauncher.launch(null)
    }
    // </editor-fold>

    // <editor-fold desc="CameraFragment2.ICallback">
    override fun onPreviewViewClicked(v: View) {}

    override fun onSetTorchOn(on: Boolean) {
        // Reported to the room only while this member is the sharer; see sendStateToOthers.
        sendStateToOthers(DATA_TORCH, on)
    }

    override fun onAudioRecordingStart() {
        // Starting a recording disables the call and settings buttons through resetViews.
        runOnUiThread { resetViews() }
    }

    override fun onAudioRecordingStop() {
        runOnUiThread { resetViews() }
    }

    override fun onVideoRecordingStart() {
        runOnUiThread { resetViews() }
    }

    override fun onVideoRecordingStop() {}

    override fun onTakePicture(file: File) {
        // The picture callback may come off the main thread, so the preview is shown from the main
        // thread.
        runOnUiThread { showStillPreview(file) }
    }

    override fun onPausePreview(on: Boolean) {
        // As with the torch, only the sharer reports its pause state.
        sendStateToOthers(DATA_PREVIEW_PAUSE, on)
    }

    override fun onCameraOpen(hasTorch: Boolean) {}

    override fun onCameraOpenFailed() {
        Log.w(TAG, "failed to open camera.")
    }

    override fun onEditKokubanClicked() {
        mKokubanLauncher.launch(null)
    }

    /**
     * The sharer tells the others the state of its pause or torch.
     */
    private fun sendStateToOthers(kind: Int, on: Boolean) {
        // Outside a room there is no room client, and nothing is sent.
        val me = mRoomClient?.me ?: return
        if (sharer === me) {
            // Sent with null as the receiver list, as startSharing does for its announcement; the
            // payload is "1" for on and "0" for off.
            data?.send(null, kind, (if (on) "1" else "0").toByteArray())
        }
    }
    // </editor-fold>

    // <editor-fold desc="OperatorFragment.ICallback">
    override fun onCheckPauseButton(isChecked: Boolean, isPressed: Boolean) {
        // When isPressed is false the change did not come from a press, and nothing is sent.
        if (isPressed) {
            sendToSharer(DATA_PREVIEW_PAUSE, (if (isChecked) "1" else "0").toByteArray())
        }
    }

    override fun onTakePictureButton() {
        // The request carries no payload; the sharer takes the picture.
        sendToSharer(DATA_TAKE_PICTURE, ByteArray(0))
    }

    override fun onCheckTorchButton(isChecked: Boolean, isPressed: Boolean) {
        if (isPressed) {
            sendToSharer(DATA_TORCH, (if (isChecked) "1" else "0").toByteArray())
        }
    }

    override fun onCheckKokubanShowButton(isChecked: Boolean) {
        // Show and hide are two kinds without payload, not one kind with a flag.
        sendToSharer(if (isChecked) DATA_KOKUBAN_SHOW else DATA_KOKUBAN_HIDE, ByteArray(0))
    }

    private fun sendToSharer(kind: Int, bytes: ByteArray) {
        // The volatile field is read once, so the check and the send use the same member.
        val target = sharer
        // When the filter returns true, only a warning is logged and nothing is sent.
        if (MainActivity2SendDataFilter(target)) {
            Log.w(TAG, "no sharer to send to.")
            return
        }
        // Sent to the sharer alone, not to every member.
        data?.send(arrayOf(target), kind, bytes)
    }
    // </editor-fold>

    // <editor-fold desc="Remote">
    /**
     * Enters the room at the server, then connects to it. Callable from any thread.
     */
    fun startRemote(appRoomId: Int) {
        runOnUiThread {
            // A second start while a room is entered or being entered is refused.
            if (mAppRoomId != -1) {
                Log.w(TAG, "remote has already started.")
                return@runOnUiThread
            }
            // 録画・録音中は終了してから入室する
            if (mApp.isRecordingVideo) {
                mCameraFragment?.onRecordVideoButton()
            }
            if (mApp.isRecordingAudio) {
                mCameraFragment?.onRecordAudioButton()
            }
            // Set before the request, so another startRemote is refused and onDestroy leaves the
            // room; onRoomEnterFailed resets it to -1.
            mAppRoomId = appRoomId
            requestRoomEnter(appRoomId)
        }
    }

    private fun requestRoomEnter(appRoomId: Int) {
        val headers = hashMapOf("X-Oss-Api-Key" to PreferenceHelper.getApiKey())
        // The room id goes as a string here, unlike the member status request, which sends it as a
        // number.
        val params = JSONObject().put("appRoomId", appRoomId.toString())
        OkHttpManager.Builder.newInstance().apply {
            setUrl(PreferenceHelper.getSmartFieldServerUrl() + getString(R.string.api_room_enter))
            setHeaders(headers)
            setParams(params)
            setCallback(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    // A network failure reports status 0, an empty error code and the exception's
                    // class name.
                    onRoomEnterFailed(0, "", e.javaClass.simpleName)
                }

                override fun onResponse(call: Call, response: Response) {
                    if (!response.isSuccessful) {
                        // A non-2xx answer reports its status and the X-Oss-Error-Code header,
                        // empty when absent, and closes the response.
                        onRoomEnterFailed(response.code(), response.header("X-Oss-Error-Code", "") ?: "", "")
                        response.close()
                        return
                    }
                    try {
                        // A missing field throws JSONException, caught below, so the failure is
                        // reported as "JSONException" with status 0.
                        val info = JSONObject(response.body()!!.string()).getJSONObject("roomEntranceInfo")
                        val roomId = info.getString("roomId")
                        val host = info.getString("roomServerHost")
                        val participantId = info.getString("participantId")
                        val token = info.getString("token")
                        val memberType = info.getString("memberType")
                        // OkHttp calls back on its own thread; connectRoom changes views and
                        // fragments, so it runs on the main thread.
                        runOnUiThread { connectRoom(host, roomId, participantId, token, memberType) }
                    } catch (e: Exception) {
                        onRoomEnterFailed(0, "", e.javaClass.simpleName)
                    }
                }
            })
        }.build().postEnqueue()
    }

    private fun onRoomEnterFailed(statusCode: Int, ossErrorCode: String, exceptionName: String) {
        Log.e(TAG, "入室情報取得API 失敗: $statusCode $ossErrorCode $exceptionName")
        // Reset on the main thread, in order with startRemote's check of the same field.
        runOnUiThread { mAppRoomId = -1 }
        // showAlertDialog posts itself to the main thread; a session error code in the answer
        // leads to logout on OK.
        showAlertDialog(DialogMessageHelper.makeArgsForRoomEntranceFailed(this, statusCode, ossErrorCode, exceptionName), ossErrorCode)
    }

    /**
     * A client member (memberType 1) shares its camera; an operator waits for the sharer.
     */
    private fun connectRoom(host: String, roomId: String, participantId: String, token: String, memberType: String) {
        // Any overlay, such as the call screen, is removed when the session starts.
        supportFragmentManager.findFragmentById(R.id.main2_overlay_container)?.let {
            supportFragmentManager.beginTransaction().remove(it).commit()
        }
        // State is set before updateViews and switchState, and transferType starts as capture for
        // each session.
        state = State.REMOTE
        mParticipantId = participantId
        transferType = DATA_TRANSFER_TYPE_CAPTURE
        // switchState needs the fragment's view, so a fragment without a view is skipped here.
        mCameraFragment?.takeIf { it.view != null }?.switchState(State.REMOTE)
        updateViews()

        // Omp runs on its own thread, one per session, quit in leaveRoom.
        mOmpThread = HandlerThread(Remote.THREAD_NAME).also { it.start() }
        val handler = Handler(mOmpThread!!.looper)
        mOmpHandler = handler
        // ルーム確認: 接続相手が参加するまで3秒ごとに確認する
        mRoomValidationRunnable = object : Runnable {
            // Counts the checks of this session; each session makes a new runnable, so the count
            // starts at 0.
            private var mCount = 0

            override fun run() {
                // Example: with a limit of N, run N + 1 ends the session and shows the refusal
                // toast instead of asking the server again.
                if (++mCount > Remote.ROOM_VALIDATION_COUNT) {
                    finishRemote()
                    ToastUtils.makeText(applicationContext, getString(R.string.remote_ended_with_refusal), Toast.LENGTH_LONG)
                    return
                }
                // The room info answer goes to a callback class that is given this activity.
                Remote.requestGetRoomInfo(applicationContext, mAppRoomId, MainActivity2RoomValidationCallback(this@MainActivity2))
            }
        }

        handler.post {
            // Init and create run on the Omp thread; a failed init ends the session at once.
            if (!Omp.init(applicationContext)) {
                Log.e(TAG, "Omp.init() failed.")
                finishRemote()
                return@post
            }
            // The connection values are set before create, because OmpCallback.onCreate connects
            // with them.
            mOmpCallback.url = "wss://$host/api/room/websocket"
            mOmpCallback.roomId = roomId
            mOmpCallback.token = token
            // A client member shares its camera once entered; any other member type waits for a
            // sharer.
            mOmpCallback.isSharer = (memberType == Remote.MEMBER_TYPE_CLIENT)
            // The objects arrive later through mOmpCallback.onCreate and
            // mRoomClientCallback.onCreate.
            Log.d(TAG, "Omp.create: " + Omp.create(mOmpCallback, mRoomClientCallback))
        }
    }

    fun stopRoomValidation() {
        // Outside a room the handler is null and nothing is removed.
        mRoomValidationRunnable?.let { mOmpHandler?.removeCallbacks(it) }
    }

    /**
     * Leaves the room and goes back to NORMAL. Callable from any thread.
     */
    fun finishRemote() {
        runOnUiThread {
            // A second call, for example from onDisconnected after the user left, returns at once.
            if (mAppRoomId == -1) {
                return@runOnUiThread
            }
            leaveRoom()

            mOperatorFragment?.let {
                // Allows state loss, since the session can end after onSaveInstanceState, for
                // example while the app is in the background.
                supportFragmentManager.beginTransaction().remove(it).commitNowAllowingStateLoss()
            }
            mCameraFragment?.takeIf { it.view != null }?.run {
                // Drawings and pointers of every member are cleared before the camera goes back to
                // NORMAL.
                requireView().findViewById<CanvasPaintView2>(R.id.main_operator_paintView)?.clearAll()
                requireView().findViewById<CanvasPointerView2>(R.id.main_operator_pointerView)?.hideAll()
                switchState(State.NORMAL)
            }
            updateViews()
        }
    }

    /**
     * State first, so the callbacks of the disconnection see the room as left.
     */
    private fun leaveRoom() {
        // The id is kept locally, since the field is cleared next but the server request below
        // still needs it.
        val appRoomId = mAppRoomId
        mAppRoomId = -1
        state = State.NORMAL
        stopRoomValidation()
        // The same lock as OmpCallback.onCreate. Either the creation sees -1 and destroys its Omp,
        // or it has stored mOmp, which is destroyed here.
        synchronized(mOmpCallback) {
            mOmp?.destroy()
            mOmp = null
        }
        // quitSafely runs the messages already due and drops later ones, such as a pending room
        // check.
        mOmpThread?.quitSafely()
        mOmpThread = null
        mOmpHandler = null
        sharer = null
        mParticipants = emptyList()
        transferType = DATA_TRANSFER_TYPE_CAPTURE
        // The server is told this member left; a failure is only logged.
        requestUpdateMemberStatus(appRoomId, Remote.Participant.Status.LEFT.id)
    }

    private fun requestUpdateMemberStatus(appRoomId: Int, status: Int) {
        val headers = hashMapOf("X-Oss-Api-Key" to PreferenceHelper.getApiKey())
        // Both values go as numbers here.
        val params = JSONObject().put("appRoomId", appRoomId).put("status", status)
        OkHttpManager.Builder.newInstance().apply {
            setUrl(PreferenceHelper.getSmartFieldServerUrl() + getString(R.string.api_update_member_status))
            setHeaders(headers)
            setParams(params)
            setCallback(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    Log.w(TAG, "failed to update member status.", e)
                }

                override fun onResponse(call: Call, response: Response) {
                    // The answer is not read, only closed, so the connection is given back.
                    response.close()
                }
            })
        }.build().postEnqueue()
    }

    /**
     * Called from OkHttp threads; only kept for getParticipantInfo.
     */
    fun updateParticipantsInfo(participants: List<Remote.Participant>) {
        // Replaces the whole list, as mParticipants requires.
        mParticipants = participants
    }

    /**
     * The room member (colour, name) of an omp participant, null when not known.
     */
    fun getParticipantInfo(participant: Participant?): Remote.Participant? {
        // Matched by idInRoom. An unknown or null participant gives null, and colorOf then uses
        // COLOR_DEFAULT.
        val id = participant?.idInRoom ?: return null
        return mParticipants.firstOrNull { it.id == id }
    }

    /**
     * Sends the frame to the room while this member shares.
     */
    fun postFrame(bitmap: Bitmap) {
        // Frames go out only while this member shares and the capturer has started; both
        // timestamps are System.nanoTime.
        val me = mRoomClient?.me ?: return
        if (sharer === me) {
            mSignal?.postFrame(bitmap, 0L, System.nanoTime())
        }
    }

    private fun requestShareScreen(participantId: String) {
        // The target is searched among the other members by idInRoom; outside a room the room
        // client is null and the toast is shown.
        val target = mRoomClient?.otherParticipants?.firstOrNull { it.idInRoom == participantId }
        if (target == null) {
            ToastUtils.makeText(applicationContext, getString(R.string.main2_share_screen_request_failed), Toast.LENGTH_LONG)
            return
        }
        // The receiver's onDataReceived answers DATA_SHARE_REQUEST by calling startSharing.
        data?.send(arrayOf(target), DATA_SHARE_REQUEST, ByteArray(0))
    }

    private fun refreshParticipantsInfo() {
        // A failure keeps the old list and is only logged.
        Remote.requestGetRoomInfo(applicationContext, mAppRoomId, object : Remote.IRequestGetRoomInfoCallback {
            override fun onSuccess(participants: List<Remote.Participant>) {
                updateParticipantsInfo(participants)
            }

            override fun onFailure(statusCode: Int, ossErrorCode: String?, exception: Exception?) {
                Log.w(TAG, "failed to get room info.")
            }
        })
    }

    /**
     * This member shares its camera from now on and tells the others.
     */
    private fun startSharing() {
        val me = mRoomClient?.me ?: return
        // sharer is set before the announcement, so postFrame and sendStateToOthers already treat
        // this member as the sharer.
        sharer = me
        data?.send(null, DATA_SHARE_START, ByteArray(0))
        runOnUiThread {
            mOperatorFragment?.let {
                // This member no longer watches, so the operator view goes.
                supportFragmentManager.beginTransaction().remove(it).commitNow()
            }
            updateViews()
        }
    }

    /**
     * Another member shares: its screen is shown in OperatorFragment.
     */
    private fun onSharingStarted(source: Participant) {
        // sharer is set even outside REMOTE; the views change only in REMOTE.
        sharer = source
        runOnUiThread {
            if (state != State.REMOTE) {
                return@runOnUiThread
            }
            // The operator fragment is created once per session and reused when the sharer
            // changes.
            val fragment = mOperatorFragment ?: OperatorFragment().also {
                it.setCallback(this)
                supportFragmentManager.beginTransaction()
                        .add(R.id.main2_operator_container, it, TAG_OPERATOR_FRAGMENT)
                        .commitNow()
            }
            // The operator's tools are enabled as soon as someone shares.
            fragment.setToolsEnabled(true)
            updateViews()
        }
    }

    private fun onDataReceived(source: Participant, kind: Int, bytes: ByteArray) {
        // Kotlin decodes the bytes as UTF-8.
        val text = String(bytes)
        val me = mRoomClient?.me
        // Worked out on the receiving thread, before the UI post, from the sharer at the moment
        // the message arrived.
        val isSharer = (me != null && sharer === me)
        when (kind) {
            // The transfer kinds, share request, share start and chat are handled here; every
            // other kind goes through the main thread.
            DATA_TRANSFER_TYPE_CAPTURE, DATA_TRANSFER_TYPE_CAMERA -> transferType = kind
            DATA_SHARE_REQUEST -> startSharing()
            DATA_SHARE_START -> onSharingStarted(source)
            DATA_CHAT -> onChatReceived(source, text)
            else -> runOnUiThread {
                // The sharer obeys requests. A watching member uses only messages from the sharer,
                // and drops those from anyone else.
                if (isSharer) {
                    onSharerDataReceived(kind, text)
                } else if (source === sharer) {
                    // The state of the sharer is shown on the operator's buttons.
                    when (kind) {
                        DATA_PREVIEW_PAUSE -> {
                            // "1" means paused; the pause button and the share-stop view follow
                            // the sharer's state.
                            mOperatorFragment?.showShareStop(text == "1")
                            mOperatorFragment?.setToolsChecked(text == "1", listOf(OperatorFragment.Tool.PAUSE))
                        }
                        DATA_TORCH -> mOperatorFragment?.setToolsChecked(text == "1", listOf(OperatorFragment.Tool.TORCH))
                    }
                }
            }
        }
    }

    private fun onSharerDataReceived(kind: Int, text: String) {
        // Without a camera fragment the request is dropped.
        val fragment = mCameraFragment ?: return
        try {
            when (kind) {
                DATA_KOKUBAN_SHOW -> fragment.showKokuban()
                DATA_KOKUBAN_HIDE -> fragment.hideKokuban()
                DATA_KOKUBAN_RECEIVE -> fragment.updateKokuban(text)
                DATA_KOKUBAN_BACKGROUND_COLOR -> fragment.changeKokubanBackgroundColor(Color.parseColor(text))
                DATA_KOKUBAN_BACKGROUND_OPACITY -> fragment.changeKokubanBackgroundOpacity(Math.round(text.toInt() / 100f * 255f))
                DATA_KOKUBAN_POSITION -> fragment.switchKokubanPosition(text.toInt())
                DATA_ZOOM_IN -> fragment.zoomInPreview()
                DATA_ZOOM_OUT -> fragment.zoomOutPreview()
                DATA_ZOOM_RESET -> fragment.zoomResetPreview()
                DATA_PREVIEW_PAUSE -> fragment.pausePreview(text == "1")
                DATA_TAKE_PICTURE -> fragment.takePicture()
                DATA_TORCH -> fragment.setTorchOn(text == "1")
                else -> Log.d(TAG, "unknown data kind: $kind")
            }
        } catch (e: IllegalArgumentException) {
            Log.w(TAG, "invalid data: $kind $text", e)
        }
    }

    /**
     * The attached files are written to files/attachedFiles, where FilePreviewFragment reads them.
     */
    private fun onChatReceived(source: Participant, text: String) {
        val names = ArrayList<String>()
        val types = ArrayList<Remote.FileType>()
        val message: String
        try {
            val json = JSONObject(text)
            message = json.optString("message")
            val files = json.optJSONArray("files")
            // The folder is created if it does not exist, and a file of the same name is
            // overwritten.
            val dir = File(filesDir, "attachedFiles").also { it.mkdirs() }
            for (i in 0 until (files?.length() ?: 0)) {
                val file = files!!.getJSONObject(i)
                // Only the last part of the name is kept; for example "a/b.png" is written as
                // "b.png" in attachedFiles.
                val name = File(file.getString("name")).name
                // A file of an unknown type is skipped and the rest are still written.
                val type = Remote.FileType.get(file.getString("type")) ?: continue
                File(dir, name).writeBytes(Base64.decode(file.getString("data"), Base64.DEFAULT))
                names.add(name)
                types.add(type)
            }
        } catch (e: Exception) {
            // Broken JSON or bad Base64 drops the whole chat, but files written before the error
            // stay on disk.
            Log.w(TAG, "invalid chat.", e)
            return
        }
        runOnUiThread {
            // Shown on the main thread; updateChatViews then shows the history only if the chat
            // button is checked.
            mCameraFragment?.showChat(source, message, names, types)
            updateChatViews()
        }
    }

    /**
     * The operator's mouse is a touch on this screen.
     */
    private fun onMouse(mouse: RemoteControl.Mouse) {
        runOnUiThread {
            // Touches go to the content view of this window.
            val view = decorView.findViewById<View>(android.R.id.content) ?: return@runOnUiThread
            // Any state other than down or up is sent as a move.
            val action = when (mouse.state) {
                RemoteControl.MouseState.DOWN -> MotionEvent.ACTION_DOWN
                RemoteControl.MouseState.UP -> MotionEvent.ACTION_UP
                else -> MotionEvent.ACTION_MOVE
            }
            val time = SystemClock.uptimeMillis()
            // The position is scaled from the operator's frame. Example: x 640 of w 1280 on a 1080
            // px wide view gives 540.
            val event = MotionEvent.obtain(time, time, action,
                    mouse.x.toFloat() / mouse.w * view.width, mouse.y.toFloat() / mouse.h * view.height, 0)
            view.dispatchTouchEvent(event)
            // The event is recycled after dispatch.
            event.recycle()
        }
    }

    /**
     * Runs the block on the main thread with the operator's paint or pointer view of the camera,
     * and the position scaled from the shared frame to the view.
     */
    private fun <T : View> onOperatorView(id: Int, w: Long, h: Long, x: Long, y: Long, block: T.(Int, Int) -> Unit) {
        // Example: x 640, w 1280 and a view 1080 wide give 540. A width or height of 0 gives 0,
        // which start and clear use because they need no position.
        runOnUiThread {
            mCameraFragment?.view?.findViewById<T>(id)?.let { view ->
                val px = if (w > 0) (x * view.width / w).toInt() else 0
                val py = if (h > 0) (y * view.height / h).toInt() else 0
                view.block(px, py)
            }
        }
    }

    private fun colorOf(participant: Participant?): Int {
        // Members not in the room info get COLOR_DEFAULT.
        return getParticipantInfo(participant)?.color ?: Remote.Participant.COLOR_DEFAULT
    }

    private inner class OmpCallback : Omp.ICallback {
        /**
         * These values are filled in on the Omp thread by connectRoom before Omp.create, and read
         * in onCreate.
         */
        var url = ""
        var roomId = ""
        var token = ""
        var isSharer = false

        override fun onCreate(omp: Omp): jp.co.telvezo.omp.Error {
            // This object is the lock leaveRoom also takes around mOmp.
            synchronized(this) {
                // The room was left before the creation finished.
                if (mAppRoomId == -1) {
                    // The room was left before creation finished, so the new Omp is destroyed and
                    // not stored.
                    omp.destroy()
                    return jp.co.telvezo.omp.Error.OK
                }
                mOmp = omp
                // The modules are enabled before connect, so their callbacks are in place when the
                // room answers.
                omp.enablePaint(mPaintCallback)
                omp.enableSticker(mStickerCallback)
                omp.enableRemoteControl(mRemoteControlCallback)
                omp.enableVideoChat(mVideoChatCallback)
                omp.enableData(mDataCallback)
                // The participant id comes from the entrance info stored by connectRoom.
                Log.d(TAG, "omp.connect: " + omp.connect(url, null, roomId, mParticipantId, token))
            }
            return jp.co.telvezo.omp.Error.OK
        }

        override fun onDestroy(): jp.co.telvezo.omp.Error {
            mOmp = null
            return jp.co.telvezo.omp.Error.OK
        }

        override fun onConnected(): jp.co.telvezo.omp.Error = jp.co.telvezo.omp.Error.OK

        override fun onDisconnected(): jp.co.telvezo.omp.Error {
            // A lost connection ends the session like a user's leave.
            finishRemote()
            return jp.co.telvezo.omp.Error.OK
        }

        override fun onReconnecting(): jp.co.telvezo.omp.Error = jp.co.telvezo.omp.Error.OK

        override fun onError(reason: Omp.Reason): jp.co.telvezo.omp.Error {
            Log.w(TAG, "omp error: $reason")
            return jp.co.telvezo.omp.Error.OK
        }
    }

    private val mOmpCallback = OmpCallback()

    private val mRoomClientCallback = object : RoomClient.ICallback {
        override fun onCreate(roomClient: RoomClient): jp.co.telvezo.omp.Error {
            // mRoomClient.me is what the sharer checks compare against.
            mRoomClient = roomClient
            return jp.co.telvezo.omp.Error.OK
        }

        override fun onDestroy(): jp.co.telvezo.omp.Error {
            mRoomClient = null
            return jp.co.telvezo.omp.Error.OK
        }

        override fun onEntered(me: Participant, participants: Array<Participant>, protocols: Array<RoomClient.Protocol>): jp.co.telvezo.omp.Error {
            // Skipped while the video chat has not been created yet.
            mVideoChat?.connect()
            // Set from the member type in connectRoom; a client starts sharing as soon as it has
            // entered.
            if (mOmpCallback.isSharer) {
                startSharing()
            }
            // No one else is in the room yet, so the periodic room check starts; otherwise the
            // member info is fetched at once.
            if (participants.isEmpty()) {
                mRoomValidationRunnable?.let { mOmpHandler?.post(it) }
            } else {
                refreshParticipantsInfo()
            }
            return jp.co.telvezo.omp.Error.OK
        }

        override fun onFailedToEnter(roomId: String?, ecode: Long): jp.co.telvezo.omp.Error {
            Log.w(TAG, "failed to enter room $roomId: $ecode")
            // The session ends before the dialog, so the screen is back in NORMAL behind it.
            finishRemote()
            runOnUiThread {
                AlertDialog.Builder(this@MainActivity2)
                        .setTitle(R.string.omp_enter_failed_title)
                        .setMessage(R.string.omp_enter_failed_message)
                        .setPositiveButton(R.string.close, null)
                        .show()
            }
            return jp.co.telvezo.omp.Error.OK
        }

        override fun onExited(roomId: String?): jp.co.telvezo.omp.Error = jp.co.telvezo.omp.Error.OK

        override fun onFailedToExit(roomId: String?, ecode: Long): jp.co.telvezo.omp.Error = jp.co.telvezo.omp.Error.OK

        override fun onIncoming(participant: Participant): jp.co.telvezo.omp.Error {
            // The newcomer learns who shares.
            if (sharer != null && sharer === mRoomClient?.me) {
                data?.send(arrayOf(participant), DATA_SHARE_START, ByteArray(0))
            }
            // Member info is fetched again so the newcomer's colour and name are known.
            refreshParticipantsInfo()
            return jp.co.telvezo.omp.Error.OK
        }

        override fun onOutgoing(participant: Participant): jp.co.telvezo.omp.Error {
            runOnUiThread {
                mCameraFragment?.view?.run {
                    // Only the leaving member's drawings and pointer are removed.
                    findViewById<CanvasPaintView2>(R.id.main_operator_paintView)?.clear(participant.idInRoom)
                    findViewById<CanvasPointerView2>(R.id.main_operator_pointerView)?.hide(participant.idInRoom)
                }
            }
            // The session ends with the sharer or the last other member.
            if (participant === sharer || mRoomClient?.otherParticipants?.isEmpty() != false) {
                finishRemote()
            }
            return jp.co.telvezo.omp.Error.OK
        }

        override fun onNotify(sender: Participant?, receivers: Array<Participant>?, protocols: Array<RoomClient.Protocol>?): jp.co.telvezo.omp.Error = jp.co.telvezo.omp.Error.OK
    }

    private val mVideoCapturer = object : Rtc.IVideoCapturer {
        override fun getSupportedVideoFormats(): Array<RtcVideoFormat> {
            return arrayOf(RtcVideoFormat().apply {
                // One format is offered: 1280 × 720 with a frame every 66 ms, about 15 frames per
                // second.
                widthPixels = 1280
                heightPixels = 720
                intervalMillis = 66
                // The same fourcc as getPreferedFourccs.
                fourcc = 4
            })
        }

        override fun start(format: RtcVideoFormat, signal: RtcVideoCaptureSignal): Boolean {
            // Frames from postFrame go through this signal until stop clears it.
            mSignal = signal
            return true
        }

        override fun stop() {
            mSignal = null
        }

        override fun isRunning(): Boolean = (mSignal != null)

        override fun getPreferedFourccs(): IntArray = intArrayOf(4)

        override fun isScreencast(): Boolean = false
    }

    /**
     * Only the sharer's frames are shown.
     */
    private val mVideoRendererFactory = object : Rtc.IVideoRendererFactory {
        override fun getRenderer(nickname: String): Rtc.IVideoRenderer {
            // The sharer is checked per frame, so after a change of sharer the old sharer's frames
            // are dropped at once.
            return Rtc.IVideoRenderer { frame ->
                if (sharer?.idInSFU == nickname) {
                    runOnUiThread {
                        // Frames are drawn on the main thread in the operator view; with no
                        // operator view they are dropped.
                        mOperatorFragment?.view?.findViewById<RtcVideoFrameView>(R.id.shared_rtcVideoFrameView)?.postFrame(frame)
                    }
                }
            }
        }

        override fun removeRenderer(nickname: String) {}
    }

    private val mVideoChatCallback = object : VideoChat.ICallback {
        override fun onCreate(videoChat: VideoChat): jp.co.telvezo.omp.Error {
            mVideoChat = videoChat
            videoChat.setSendVideoEnabled(true)
            videoChat.setReceiveVideoEnabled(true)
            // Audio is sent only with the record-audio permission; receiving audio is always on.
            videoChat.setSendAudioEnabled(UserPermissionUtils.hasRecordAudioPermission(applicationContext))
            videoChat.setReceiveAudioEnabled(true)
            videoChat.setVideoCodec(VideoChat.VideoCodec.VP8)
            videoChat.setAudioCodec(VideoChat.AudioCodec.OPUS)
            videoChat.setRendererFactory(mVideoRendererFactory)
            // The capturer here takes its frames from postFrame.
            videoChat.setCapturer(mVideoCapturer)
            return jp.co.telvezo.omp.Error.OK
        }

        override fun onDestroy(): jp.co.telvezo.omp.Error {
            mVideoChat = null
            return jp.co.telvezo.omp.Error.OK
        }

        override fun onConnected(): jp.co.telvezo.omp.Error = jp.co.telvezo.omp.Error.OK

        override fun onDisconnected(): jp.co.telvezo.omp.Error = jp.co.telvezo.omp.Error.OK

        override fun onSFUClientID(ids: Array<VideoChat.SFUClientID>): jp.co.telvezo.omp.Error = jp.co.telvezo.omp.Error.OK

        override fun onStateChanged(oldState: VideoChat.State, newState: VideoChat.State): jp.co.telvezo.omp.Error = jp.co.telvezo.omp.Error.OK
    }

    private val mDataCallback = object : Data.ICallback {
        override fun onCreate(data: Data): jp.co.telvezo.omp.Error {
            this@MainActivity2.data = data
            return jp.co.telvezo.omp.Error.OK
        }

        override fun onDestroy(): jp.co.telvezo.omp.Error {
            this@MainActivity2.data = null
            return jp.co.telvezo.omp.Error.OK
        }

        override fun onReceived(source: Participant, kind: Int, bytes: ByteArray?): jp.co.telvezo.omp.Error {
            // A message without bytes is handled as an empty payload.
            onDataReceived(source, kind, bytes ?: ByteArray(0))
            return jp.co.telvezo.omp.Error.OK
        }
    }

    private val mPaintCallback = object : Paint.ICallback {
        override fun onCreate(paint: Paint): jp.co.telvezo.omp.Error {
            this@MainActivity2.paint = paint
            return jp.co.telvezo.omp.Error.OK
        }

        override fun onDestroy(): jp.co.telvezo.omp.Error {
            this@MainActivity2.paint = null
            return jp.co.telvezo.omp.Error.OK
        }

        override fun onStarted(source: Participant, accepted: MutableBoolean): jp.co.telvezo.omp.Error {
            // Every paint session is accepted; each member draws in its own colour.
            accepted.value = true
            onOperatorView<CanvasPaintView2>(R.id.main_operator_paintView, 0, 0, 0, 0) { _, _ ->
                start(source.idInRoom, colorOf(source))
            }
            return jp.co.telvezo.omp.Error.OK
        }

        override fun onResponse(source: Participant, is_start_accepted: Boolean): jp.co.telvezo.omp.Error = jp.co.telvezo.omp.Error.OK

        override fun onPress(source: Participant, position: Paint.Position, style: Paint.Style): jp.co.telvezo.omp.Error {
            // Each stroke point is scaled from the sender's frame to the paint view.
            onOperatorView<CanvasPaintView2>(R.id.main_operator_paintView, position.w, position.h, position.x, position.y) { x, y ->
                press(source.idInRoom, x, y)
            }
            return jp.co.telvezo.omp.Error.OK
        }

        override fun onMove(source: Participant, position: Paint.Position): jp.co.telvezo.omp.Error {
            onOperatorView<CanvasPaintView2>(R.id.main_operator_paintView, position.w, position.h, position.x, position.y) { x, y ->
                move(source.idInRoom, x, y)
            }
            return jp.co.telvezo.omp.Error.OK
        }

        override fun onRelease(source: Participant, position: Paint.Position): jp.co.telvezo.omp.Error {
            onOperatorView<CanvasPaintView2>(R.id.main_operator_paintView, position.w, position.h, position.x, position.y) { x, y ->
                release(source.idInRoom, x, y)
            }
            return jp.co.telvezo.omp.Error.OK
        }

        override fun onClear(source: Participant): jp.co.telvezo.omp.Error {
            onOperatorView<CanvasPaintView2>(R.id.main_operator_paintView, 0, 0, 0, 0) { _, _ ->
                clear(source.idInRoom)
            }
            return jp.co.telvezo.omp.Error.OK
        }
    }

    private val mStickerCallback = object : Sticker.ICallback {
        override fun onCreate(sticker: Sticker): jp.co.telvezo.omp.Error {
            this@MainActivity2.sticker = sticker
            return jp.co.telvezo.omp.Error.OK
        }

        override fun onDestroy(): jp.co.telvezo.omp.Error {
            this@MainActivity2.sticker = null
            return jp.co.telvezo.omp.Error.OK
        }

        override fun onStarted(source: Participant, preloadImages: Array<Sticker.Preload>, accepted: MutableBoolean): jp.co.telvezo.omp.Error {
            // Every sticker session is accepted, with the member's colour for its pointer.
            accepted.value = true
            onOperatorView<CanvasPointerView2>(R.id.main_operator_pointerView, 0, 0, 0, 0) { _, _ ->
                start(source.idInRoom, colorOf(source))
            }
            return jp.co.telvezo.omp.Error.OK
        }

        override fun onResponse(source: Participant, is_start_accepted: Boolean): jp.co.telvezo.omp.Error = jp.co.telvezo.omp.Error.OK

        override fun onShow(source: Participant, position: Sticker.Position, text: String?): jp.co.telvezo.omp.Error {
            // The pointer is moved to the scaled position; the text is not used.
            onOperatorView<CanvasPointerView2>(R.id.main_operator_pointerView, position.w, position.h, position.x, position.y) { x, y ->
                show(source.idInRoom, x, y)
            }
            return jp.co.telvezo.omp.Error.OK
        }

        override fun onHide(source: Participant): jp.co.telvezo.omp.Error {
            onOperatorView<CanvasPointerView2>(R.id.main_operator_pointerView, 0, 0, 0, 0) { _, _ ->
                hide(source.idInRoom)
            }
            return jp.co.telvezo.omp.Error.OK
        }
    }

    private val mRemoteControlCallback = object : RemoteControl.ICallback {
        override fun onCreate(remoteControl: RemoteControl): jp.co.telvezo.omp.Error {
            this@MainActivity2.remoteControl = remoteControl
            return jp.co.telvezo.omp.Error.OK
        }

        override fun onDestroy(): jp.co.telvezo.omp.Error {
            this@MainActivity2.remoteControl = null
            return jp.co.telvezo.omp.Error.OK
        }

        override fun onStarted(source: Participant, accepted: MutableBoolean): jp.co.telvezo.omp.Error {
            // Every remote control session is accepted; only mouse events act, through onMouse of
            // the activity.
            accepted.value = true
            return jp.co.telvezo.omp.Error.OK
        }

        override fun onResponse(source: Participant, is_start_accepted: Boolean): jp.co.telvezo.omp.Error = jp.co.telvezo.omp.Error.OK

        override fun onMouse(source: Participant, mouse: RemoteControl.Mouse): jp.co.telvezo.omp.Error {
            onMouse(mouse)
            return jp.co.telvezo.omp.Error.OK
        }

        // Wheel, key and finish events are ignored.
        override fun onWheel(source: Participant, wheel: RemoteControl.Wheel): jp.co.telvezo.omp.Error = jp.co.telvezo.omp.Error.OK

        override fun onKey(source: Participant, key: RemoteControl.Key): jp.co.telvezo.omp.Error = jp.co.telvezo.omp.Error.OK

        override fun onFinished(source: Participant): jp.co.telvezo.omp.Error = jp.co.telvezo.omp.Error.OK
    }
    // </editor-fold>
}
