/*
 * Runs the main capture screen: a local CameraFragment lives in the main_wipe container, which
 * switches among full-screen, one-third wipe and hidden layouts tracked by _latestPreviewMode and
 * _wipe's visibility. A push intent leads to a response dialog, then a room-enter request, then a
 * MultiEndpointFragment that replaces the camera fragment until removeFragment restores it.
 * Footer, widget and preview callbacks go to whichever of the two fragments is attached, looked up
 * by tag. Failures from requests, uploads and services reach showAlertDialog, which keeps one
 * dialog at a time through mAlertDialog. D-pad focus chains are rebuilt after each layout change.
 */
package jp.co.telvezo.smartfield.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.hardware.SensorManager;
import android.hardware.display.DisplayManager;
import android.media.MediaPlayer;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.IntDef;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.telvezo.ore1.host.Host;
import jp.co.telvezo.smartfield.ILocationUpdateServiceCallback;
import jp.co.telvezo.smartfield.R;
import jp.co.telvezo.smartfield.SmartFieldApplication;
import jp.co.telvezo.smartfield.dialog.AlertDialogFragmentV7;
import jp.co.telvezo.smartfield.fragment.CameraFragment;
import jp.co.telvezo.smartfield.fragment.EditKokubanFragment;
import jp.co.telvezo.smartfield.fragment.FileUploadStatusFragment;
import jp.co.telvezo.smartfield.fragment.FooterMenuFragment;
import jp.co.telvezo.smartfield.fragment.MultiEndpointFragment;
import jp.co.telvezo.smartfield.fragment.PdfFragment;
import jp.co.telvezo.smartfield.fragment.StatusFragment;
import jp.co.telvezo.smartfield.fragment.WidgetFragment;
import jp.co.telvezo.smartfield.gadget.CustomFragmentActivity;
import jp.co.telvezo.smartfield.gadget.DatabaseAdapter;
import jp.co.telvezo.smartfield.gadget.DialogMessageHelper;
import jp.co.telvezo.smartfield.net.OkHttpManager;
import jp.co.telvezo.smartfield.net.PushMessageInfo;
import jp.co.telvezo.smartfield.net.task.BaseTask;
import jp.co.telvezo.smartfield.net.task.CacheUploadTask;
import jp.co.telvezo.smartfield.ocam.CameraCaptureSessionManager;
import jp.co.telvezo.smartfield.ocam.Constants;
import jp.co.telvezo.smartfield.util.CacheFileUtils;
import jp.co.telvezo.smartfield.util.CameraUtils;
import jp.co.telvezo.smartfield.util.DeviceUtils;
import jp.co.telvezo.smartfield.util.LogUtils;
import jp.co.telvezo.smartfield.util.PreferenceHelper;
import jp.co.telvezo.smartfield.util.PushUtils;
import jp.co.telvezo.smartfield.util.TagManager;
import jp.co.telvezo.smartfield.util.ToastUtils;
import jp.co.telvezo.smartfield.util.UserInfoUtils;
import jp.co.telvezo.smartfield.util.UserPermissionUtils;
import jp.co.telvezo.smartfield.view.CommentView;
import jp.co.telvezo.smartfield.view.RecordTimerView;
import jp.co.telvezo.smartfield.view.StillPreviewView;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The implemented interfaces let the footer, status, widget, still preview, blackboard editor, PDF
 * and remote fragments report to this activity. The activity then picks the local CameraFragment
 * or the attached MultiEndpointFragment to carry out the action.
 */
public class MainActivity extends CustomFragmentActivity implements View.OnClickListener, CameraFragment.ICameraCallback,
        FooterMenuFragment.IFooterMenuEvent,
        StatusFragment.IStatusUpdateListener,
        WidgetFragment.IWidgetFragmentEvent,
        SmartFieldApplication.AppStateChangeListener,
        AlertDialogFragmentV7.OnDialogButtonClickListener,
        StillPreviewView.Callback,
        EditKokubanFragment.Callback,
        SmartFieldApplication.NTBroadcastReceiver.ICallback,
        PdfFragment.Callback,
        MultiEndpointFragment.PdfReceiveCallback
{
    private static final String TAG = "MainActivity";

    /**
     * Selector for getWipeViewSize: GET_TYPE_HEIGHT (0) returns the height, and any other value,
     * including GET_TYPE_WIDTH (1), returns the width.
     */
    @IntDef({GET_TYPE_WIDTH, GET_TYPE_HEIGHT})
    private @interface WHICH_SIZE {}
    public static final int GET_TYPE_HEIGHT = 0;
    public static final int GET_TYPE_WIDTH = 1;

    /**
     * Values returned by getScreenMode. _latestPreviewMode uses 2 for full screen and 1 for wipe,
     * and these map to MODE_FULLSCREEN and MODE_WIPE_SCREEN only while _wipe is visible.
     */
    @IntDef({MODE_FULLSCREEN, MODE_WIPE_SCREEN, MODE_NO_PREVIEW})
    public @interface SCREEN_MODE {}

    public static final int MODE_FULLSCREEN = 0;
    public static final int MODE_WIPE_SCREEN = 1;
    public static final int MODE_NO_PREVIEW = 2;

    /**
     * Request codes for startActivityForResult. onActivityResult branches on SETTINGS_ACTIVITY,
     * SELECT_COMPANY_GROUP_ACTIVITY and EDIT_INPUT_KOKUBAN_ACTIVITY.
     */
    public static final int LOGIN_ACTIVITY = 1001;
    public static final int SETTINGS_ACTIVITY = 1002;
    public static final int EDIT_INPUT_KOKUBAN_ACTIVITY = 1003;
    public static final int SELECT_COMPANY_GROUP_ACTIVITY = 1004;

    /**
     * Event ids for sendUIEvent. onError sends the first three, and handleUIEvent in this class
     * has cases for SHOW_REMOTE_SUPPORT_RESPONSE and REMOVE_MULTIPLE_FRAGMENT.
     */
    private static final int SHOW_RECORD_TIME_LIMIT_OVER = 1;
    private static final int SHOW_RECORD_SIZE_LIMIT_OVER = 2;
    private static final int SHOW_RECORD_STORAGE_LIMIT_OVER = 3;
    private static final int SHOW_REMOTE_SUPPORT_RESPONSE = 4;
    private static final int REMOVE_MULTIPLE_FRAGMENT = 5;

    private static final String JSON_KEY_BIZPUSH_SUBSCRIBE_URL = "subscribeUrl";

    public static final int CALL_SOUND = R.raw.ring_tone;
    /**
     * Pattern for startRingtone: wait 500 ms, then vibrate 1000 ms. With repeat index 0 the pair
     * loops until stopRingtone cancels the vibrator.
     */
    public static final long[] CALL_VIBRATION_PATTERN = new long[] { 500, 1000 };

    /**
     * Tags used with findFragmentByTag. A non-null lookup of MULTIPLE_FRAGMENT_TAG is exactly what
     * isRemoteShown treats as remote support being active.
     */
    private final String CAMERA_FRAGMENT_TAG = "CameraFragment";
    private final String MULTIPLE_FRAGMENT_TAG = "MultipleFragment";
    private final String PDF_FRAGMENT_TAG = "PdfFragment";

    private static final int REQUEST_PERMISSION_CODE = 1;
    private static final String BUNDLE_KEY_REQUESTING_PERMISSION = "requesting_permission";
    /**
     * True while a permission request is outstanding. onStart skips its own camera check during
     * that time, so requests do not stack, and onRequestPermissionsResult clears the flag.
     */
    private boolean _isRequestingPermission = false;

    private SmartFieldApplication _app = null;
    protected WidgetFragment _widgetFragment;
    private CameraFragment _cameraFragment = null;
    private StatusFragment _statusFragment = null;
    private FooterMenuFragment _footerFragment = null;
    private View _footer;
    private View _status;
    private View _wipe;
    private TextView _mainSettingTxt;
    private Animation _slideInFromBottom = null;
    private Animation _slideInFromTop = null;
    /**
     * Keys for onSaveInstanceState. The record time and type are written only while recording, and
     * onCreate restarts mRecordtimer from them.
     */
    private static final String STATE_KEY_WIPE_VISIBILITY = "wipe_visibility";
    private static final String STATE_KEY_CAMERA_PREVIEW = "camera_preview_mode";
    private static final String STATE_KEY_RECORD_TIME = "record_time";
    private static final String STATE_KEY_RECROD_TYPE = "record_type";
    /**
     * Last layout passed to resizeCameraPreview, with 2 for full screen and 1 for wipe. Because it
     * starts at 2, onCreate skips the first wipe sizing unless a saved state restores a different
     * value.
     */
    private int _latestPreviewMode = 2;

    private FileUploadStatusFragment _fileUploadStatusFragment = null;

    private Handler _mainHandler;
    private FrameLayout _pdfContainerLayout;

    /**
     * Cleared when the audio or video record button is pressed, and set back by onRecordStart and
     * onRecordStop. ifShowSettingsActivity opens settings only while this is true.
     */
    boolean _isEnableSettingBtn = true;

    private MediaPlayer _mediaPlayer = null;
    private Vibrator _vibrator = null;

    private View mToggleFooterBtn;
    private View mToggleStatusBtn;
    private ImageButton mMainCameraBtn;
    private ImageButton mAudioRecordBtn;
    private ImageButton mMainSettingBtn;
    private ImageButton mMainWipeBtn;
    private ImageButton mWipeFullScreenBtn;
    private ImageButton mWipeHideBtn;
    private RecordTimerView mRecordtimer;
    private View mFabArea;
    private ImageButton mExitFab;
    private ImageButton mMicFab;
    private ImageButton mHistoryBtn;
    private View mHistoryView;
    private ImageButton mHistoryCloseBtn;
    /**
     * Room id from the last push intent handled by onNewIntent. The response dialog's yes path
     * enters this room, and its no path reports a refusal for it.
     */
    private String mRemoteRoomId;
    private boolean mBlockContinuous;

    private OrientationEventListener mOrientationEventListener = null;

    private boolean mLogoutFlag = false;

    /**
     * Set when a dialog is raised for error code 3010. The next positive click on any dialog then
     * logs out and opens the login screen, whatever that dialog's tag is.
     */
    private boolean mDeviceRemoved = false;

    /**
     * Set by onStateChangedBackground and cleared on foreground. onSaved reads it to rerun the
     * background handling once a save finishes while the app is in the background.
     */
    private Boolean mIsBackgroud = false;
    private Boolean mIsSettingClicked = false;
    /**
     * Whether coarse location was already granted before requestAllPermission asked. A denied
     * fine-location result shows the explanation dialog when this was false, or when the rationale
     * may still be shown.
     */
    private boolean mHasCoarseLocationBeforeRequest = false;
    /**
     * Limits the fine-location explanation dialog to one showing per activity instance.
     */
    private boolean mAlertOfNeedFineLocationAlreadyShown = false;
    /**
     * Polling timer from bindLocationService, kept so that onDestroy can cancel it if the camera
     * never reported open.
     */
    private Timer mBindLocationTimer = null;

    /**
     * Watches the sensor to catch turns between the two landscape rotations. A direct flip between
     * ROTATION_90 and ROTATION_270 stays in the landscape configuration, so this listener resets
     * the preview for that case itself.
     */
    private class OrientationEventListener extends android.view.OrientationEventListener
    {
        /**
         * Display rotation seen on the previous sensor event. It starts at -1, which matches no
         * Surface rotation, so the first event only records the value.
         */
        int mLastRotation = -1;
        WindowManager mWindowManager;

        public OrientationEventListener(Context context, int rate)
        {
            super(context, rate);
            mWindowManager = (WindowManager) context.getSystemService(WINDOW_SERVICE);
        }

        @Override
        public void onOrientationChanged(int orientation)
        {
            // ORIENTATION_UNKNOWN arrives when the device lies near flat. Such events neither
            // reset the preview nor update mLastRotation.
            if( orientation == ORIENTATION_UNKNOWN )
            {
                return;
            }

            Display display = mWindowManager.getDefaultDisplay();
            int rotation = display.getRotation();
            // Sensor events come far more often than rotation changes, and comparing with
            // mLastRotation limits the work to real changes. Example: 90 then 270 resets the
            // preview, while 0 then 90 only records 90.
            if( rotation != mLastRotation )
            {
                if ( (rotation == Surface.ROTATION_270 && mLastRotation == Surface.ROTATION_90) ||
                        (rotation == Surface.ROTATION_90 && mLastRotation == Surface.ROTATION_270))
                {
                    MultiEndpointFragment multiEndpointFragment = (MultiEndpointFragment) getSupportFragmentManager().findFragmentByTag(MULTIPLE_FRAGMENT_TAG);

                    // 外部カメラ以外を使用中の場合のみプレビューを再配置
                    if ((multiEndpointFragment != null && !multiEndpointFragment.getCurrentCameraUuid().equals(multiEndpointFragment.getCameraManager().findFirstExternalCameraUuid()))
                        || (multiEndpointFragment == null && CameraUtils.getSelectedCamera(getApplicationContext()) != 3))
                    {
                        resetCameraPreview(false);
                    }
                }

                mLastRotation = rotation;
            }
        }
    }

    /**
     * Registered in onResume and unregistered in onPause through LocalBroadcastManager, so upload
     * failures raise dialogs only while this screen is in front.
     */
    private BroadcastReceiver mUploadResponseReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String errorCode = intent.getStringExtra(CacheUploadTask.KEY_OSS_ERROR_CODE);
            // Error codes that CacheFileUtils does not flag are dropped without any dialog.
            if (CacheFileUtils.isShowErrorDialog(errorCode))
            {
                int statusCode = intent.getIntExtra(CacheUploadTask.KEY_STATUS_CODE,0);
                int type = intent.getIntExtra(CacheUploadTask.KEY_API_TYPE, 0);
                // KEY_API_TYPE FAILER_TYPE_UPLOAD selects the upload-failure dialog, and any other
                // value selects the usage-failure dialog. A missing extra reads as FAILER_TYPE_UPLOAD.
                String tag = type == BaseTask.FAILER_TYPE_UPLOAD ? "DLG_TAG_FILE_UPLOAD_FAILED" : "DLG_TAG_GET_USAGE_FAILED";
                showAlertDialog(tag, statusCode, errorCode, "");
            }
        }
    };

    /**
     * AIDL callback handed to the application in onResume and removed in onPause. It can be called
     * off the main thread, and showAlertDialog copes with that by posting its UI work to the main
     * looper.
     */
    ILocationUpdateServiceCallback mLocationUpdateServiceCallback = new ILocationUpdateServiceCallback.Stub()
    {
        @Override
        public void onResponse(boolean requestSuccess, int statusCode,
                               String ossErrorCode, String exceptionName) throws RemoteException
        {
            // Only session errors produce a dialog here. showAlertDialog then re-tags it
            // DLG_TAG_SESSION_ERROR, so its OK button logs out.
            if (CacheFileUtils.isSessionError(ossErrorCode))
            {
                showAlertDialog("DLG_TAG_LOCATION_UPLOAD_FAILED", statusCode, ossErrorCode, exceptionName);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        Log.d(TAG, "onCreate");

        super.onCreate(savedInstanceState);

        // Removes a private file named logcat.log from app storage on every creation. deleteFile
        // only returns false when the file is absent.
        deleteFile("logcat.log");

        // アプリケーションクラスの取得
        _app = (SmartFieldApplication) getApplicationContext();
        // Matched by removeAppStateChangeListener in onDestroy. Background and foreground
        // callbacks therefore reach this instance for its whole lifetime, not only while it is
        // resumed.
        _app.addAppStateChangeListener(this);

        // These calls run before setContentView. startCacheUploadService only posts its work to
        // the main looper, so when it runs, _fileUploadStatusFragment has already been looked up
        // further down.
        showSelectCompanyGroupActivityIfNeeded();
        // バックグランド受付用サービスの起動
        startCacheUploadService();

        // タグマネージャーアップデート
        updateTagManager();

        // デバイストークン登録
        requestRegisterDeviceToken(true);

        // Main-thread handler used only for the status panel's 3-second auto-hide. That lets
        // toggleStatus cancel it with removeCallbacksAndMessages(null).
        _mainHandler = new Handler();

        setContentView(R.layout.activity_main);


        // footerおよび右下の撮影ボタン、設定ボタンのFragmentを取得
        _footer = findViewById(R.id.main_footer);
        _wipe = findViewById(R.id.main_wipe);
        _widgetFragment = (WidgetFragment)getSupportFragmentManager().findFragmentById(R.id.main_widget);
        // The widget starts with its full-screen controls off. showPreviewFullScreen turns them
        // on, and isRemoteDisplayChange switches them during remote support.
        _widgetFragment.setVisibilityOff(true);

        _statusFragment = (StatusFragment)getSupportFragmentManager().findFragmentById(R.id.main_status_fragment);
        _footerFragment = (FooterMenuFragment)getSupportFragmentManager().findFragmentById(R.id.main_footer_fragment);
        _status = findViewById(R.id.main_status);
        _fileUploadStatusFragment = (FileUploadStatusFragment) getSupportFragmentManager().findFragmentById(R.id.frg_file_upload_status);

        mToggleFooterBtn = findViewById(R.id.main_footer_toggle);
        mToggleStatusBtn = findViewById(R.id.main_status_toggle);
        mMainCameraBtn = (ImageButton) findViewById(R.id.main_btn_camera);
        mAudioRecordBtn = (ImageButton) findViewById(R.id.widget_btn_record_audio);
        mMainSettingBtn = (ImageButton) findViewById(R.id.main_btn_settings);
        mMainWipeBtn = (ImageButton) findViewById(R.id.main_btn_wipe);
        mWipeFullScreenBtn = (ImageButton) findViewById(R.id.wipe_widget_fullscreen);
        mWipeHideBtn = (ImageButton) findViewById(R.id.wipe_widget_preview_off);
        _mainSettingTxt = (TextView) findViewById(R.id.main_txt_settings);
        // Hands the audio button to the widget fragment. Its enabled state is later set from
        // permission and remote state in onResume, showMultiEndpoint and removeFragmentInner.
        _widgetFragment.setOnAudioClickListener(mAudioRecordBtn);

        mRecordtimer = (RecordTimerView) findViewById(R.id.record_timer_view);
        mFabArea = findViewById(R.id.fab_area);
        mExitFab = (ImageButton) findViewById(R.id.remote_exit_btn);
        mMicFab = (ImageButton) findViewById(R.id.remote_mic_btn);
        mHistoryBtn = (ImageButton) findViewById(R.id.main_btn_history);
        mHistoryView = findViewById(R.id.main_history);
        mHistoryCloseBtn = (ImageButton) findViewById(R.id.history_btn_close);
        _pdfContainerLayout = (FrameLayout) findViewById(R.id.fragment_pdf_container);

        // Without a saved history image the history button stays disabled, and the focus helpers
        // leave it out of their chains because they test isEnabled.
        if (!isHistoryFileExist())
        {
            mHistoryBtn.setEnabled(false);
        }

        // フッタートグルをフォーカス不可に設定
        mToggleFooterBtn.setFocusable(false);

        // 各ボタンのクリックリスナーを設定
        View selectCompanyGroupButton = findViewById(R.id.select_company_group_button);
        View taskButton = findViewById(R.id.main_btn_task);
        View fullScreenButton = findViewById(R.id.main_btn_fullscreen_off);

        taskButton.setOnClickListener(this);
        fullScreenButton.setOnClickListener(this);
        selectCompanyGroupButton.setOnClickListener(this);
        mMainSettingBtn.setOnClickListener(this);
        mToggleFooterBtn.setOnClickListener(this);
        mToggleStatusBtn.setOnClickListener(this);
        mMainWipeBtn.setOnClickListener(this);
        mMainCameraBtn.setOnClickListener(this);
        mWipeHideBtn.setOnClickListener(this);
        mWipeFullScreenBtn.setOnClickListener(this);
        mExitFab.setOnClickListener(this);
        mMicFab.setOnClickListener(this);
        mHistoryBtn.setOnClickListener(this);

        // After a recreation the FragmentManager restores the fragment under its tag. A new
        // CameraFragment is therefore added only on a fresh start, which keeps main_wipe from
        // holding two of them.
        _cameraFragment = (CameraFragment) getSupportFragmentManager().findFragmentByTag(CAMERA_FRAGMENT_TAG);
        if (_cameraFragment == null)
        {
            _cameraFragment = new CameraFragment();
            FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
            trans.add(R.id.main_wipe, _cameraFragment, CAMERA_FRAGMENT_TAG);
            trans.commit();
        }

        // Restoring the layout: mode 2 reapplies the full-screen layout first. The saved wipe
        // visibility is then applied on top and mirrored into the application object.
        if (savedInstanceState != null)
        {
            _isRequestingPermission = savedInstanceState.getBoolean(BUNDLE_KEY_REQUESTING_PERMISSION, false);
            int visibility = savedInstanceState.getInt(STATE_KEY_WIPE_VISIBILITY);
            _latestPreviewMode = savedInstanceState.getInt(STATE_KEY_CAMERA_PREVIEW);
            if (_latestPreviewMode == 2)
            {
                showPreviewFullScreen();
            }
            _wipe.setVisibility(visibility);
            _app.setWipeVisibility(visibility);
            // The recording flags live in the application object and outlast this activity, so
            // they decide whether a recording is still running. If one is, the timer resumes from
            // the saved chronometer value and type.
            if (_app.isRecordingAudio() || _app.isRecordingVideo())
            {
                mRecordtimer.startTimer(savedInstanceState.getInt(STATE_KEY_RECROD_TYPE), savedInstanceState.getLong(STATE_KEY_RECORD_TIME));
            }
        } else
        {
            // nullの場合は画面回復で起動されたわけでは無いので',false'
            _isRequestingPermission = false;
        }

        // The wipe layout needs a third of the root view's width and height, which only exist
        // after layout. If the root is still 0 wide, a one-shot listener sizes the wipe after the
        // first layout and then removes itself.
        if( _latestPreviewMode != 2 )
        {
            final View rootView = ((ViewGroup) this.getWindow().getDecorView()
                    .findViewById(android.R.id.content))
                    .getChildAt(0);
            if ( rootView.getWidth() == 0 )
            {
                // 起動時に画面の幅が取得できないことがあるので、
                // 幅が取得できるまではリスナーを登録してリトライ。
                rootView.getViewTreeObserver().addOnGlobalLayoutListener(
                        new ViewTreeObserver.OnGlobalLayoutListener()
                        {
                            @Override
                            public void onGlobalLayout()
                            {
                                resizeCameraPreview(1);
                                rootView.getViewTreeObserver()
                                        .removeOnGlobalLayoutListener(this);
                            }
                        });
            }
        }

        _slideInFromBottom = AnimationUtils.loadAnimation(this, R.anim.slide_in_from_bottom);
        _slideInFromTop = AnimationUtils.loadAnimation(this, R.anim.slide_in_from_top);

        // 会社、グループ名の反映
        updateCompanyGroupName();

        // 画面ON状態をセット(DBOpen時)
        _app.setChangeState(1);

        // ログアウトフラグを初期化.
        mLogoutFlag = false;

        // LocationUpdateServiceにバインドする（カメラ初期化後）
        bindLocationService();

        // 必要な権限をまとめて要求
        requestAllPermission();

        // 画面の自動消灯を防ぐ
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // 撮影中フラグをリセット
        _app.setTakingPicture(false);

        // プッシュ通知の情報を持つインテントで起動された場合は再送する
        Intent intent = getIntent();
        // An intent carrying PushMessageInfo is started again once onCreate has returned.
        // onNewIntent is where this class reads that extra and raises the response dialog.
        if (null != intent)
        {
            PushMessageInfo info = (PushMessageInfo) intent.getSerializableExtra(PushMessageInfo.KEY);
            if (null != info)
            {
                new Handler().post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        startActivity(intent);
                    }
                });
            }
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        Log.d(TAG, "onWindowFocusChanged()");
        super.onWindowFocusChanged(hasFocus);
    }

    private void bindLocationService()
    {
        // カメラが開くまで2秒間隔で確認してからバインドする
        final Timer timer = new Timer();
        mBindLocationTimer = timer;
        // The timer runs on its own thread: first check after 1000 ms, then every 2000 ms. Polling
        // continues until getCameraOpened() returns true or the activity is destroyed.
        timer.scheduleAtFixedRate(new TimerTask()
        {
            @Override
            public void run()
            {
                // Until the camera reports open, each tick does nothing. Cancelling inside the
                // task stops all later ticks, so the location service is bound once.
                boolean isOpened = ( _cameraFragment != null ) ? _app.getCameraOpened() : false;
                if( isOpened )
                {
                    timer.cancel();

                    _app.bindLocationService();
                }
            }
        }, 1000, 2000);
    }

    /**
     * On API 23 and later, the whole app permission set is requested in one call; earlier versions
     * use install-time grants and nothing is asked. The coarse-location state is recorded first
     * for the fine-location dialog logic.
     */
    private void requestAllPermission()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            if( UserPermissionUtils.hasAllPermissions(getApplicationContext()) )
            {
                return;
            }

            mHasCoarseLocationBeforeRequest = UserPermissionUtils.hasAccessCoarseLocation(getApplicationContext());

            requestPermissions(UserPermissionUtils.getAppPermissions(), REQUEST_PERMISSION_CODE);
            _isRequestingPermission = true;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // While the combined request from onCreate is pending, no second request is started.
        // Otherwise a missing camera permission starts its own request with the same code, handled
        // in onRequestPermissionsResult.
        boolean hasPermission = _isRequestingPermission ? true : UserPermissionUtils.hasCameraPermission(this);
        if (hasPermission == false)
        {
            UserPermissionUtils.requestCameraPermissions(this, REQUEST_PERMISSION_CODE);
            _isRequestingPermission = true;

            return;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        Log.d(TAG, LogUtils.getCurrentMethodName());
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_KEY_WIPE_VISIBILITY, _wipe.getVisibility());
        outState.putInt(STATE_KEY_CAMERA_PREVIEW, _latestPreviewMode);
        // The record keys are written only while recording, and onCreate reads them only under the
        // same condition.
        if(_app.isRecordingVideo() || _app.isRecordingAudio())
        {
            outState.putLong(STATE_KEY_RECORD_TIME, mRecordtimer.getChronoTime());
            outState.putInt(STATE_KEY_RECROD_TYPE, mRecordtimer.getRecordType());
        }
    }

    @Override
    public void onConfigurationChanged (Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        Log.d(TAG, "onConfigurationChanged()");

        // 縦横切り替え時に位置と枠が崩れてしまうので再配置
        resetCameraPreview(true);
        // Passing the current mode keeps resizeCameraPreview from showing a toast, because its
        // toasts need a mode change. The call only recomputes sizes from the new root dimensions.
        resizeCameraPreview(_latestPreviewMode);

        // The wipe button overlay is also sized from the root, so it is resized only while the
        // wipe layout is showing.
        if (_wipe.getVisibility() == View.VISIBLE && _latestPreviewMode == 1)
        {
            setWipeViewButton();
        }

        if (_footerFragment != null)
        {
            _footerFragment.subOnConfigurationChanged(newConfig);
        }

    }

    /**
     * 画面の方向をデフォルトに戻す
     * @param selectedCameraFacing
     * @return 画面の向きを変えた場合は true
     */
    @TargetApi(android.os.Build.VERSION_CODES.LOLLIPOP)
    public boolean setOrientationDefault(int selectedCameraFacing)
    {
        // Returns whether Display.getRotation differs between the read just before and the read
        // just after setRequestedOrientation. Camera 3 requests sensor landscape, and every other
        // value unlocks the orientation.
        DisplayManager displayManager = (DisplayManager) getSystemService(DISPLAY_SERVICE);
        Display display = displayManager.getDisplay(Display.DEFAULT_DISPLAY);
        int beforeOrientation = display.getRotation();

        if ( selectedCameraFacing == 3)
        {
            // 外部カメラの場合は横向きに戻す
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
        else
        {
            // 通常はUNSPECIFIEDにする。これで、カメラに応じた向きに合わせる
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }

        int afterOrientation = display.getRotation();
        return (afterOrientation != beforeOrientation);
    }

    /**
     * 画面の方向をデフォルトに戻す（指定のカメラインスタンスに応じて）
     * @param cameraUuid
     * @param manager
     * @return 画面の向きを変えた場合は true
     */
    public boolean setOrientationDefault(String cameraUuid, CameraCaptureSessionManager manager)
    {
        // The uuid is matched against the first back, front and external cameras, in that order,
        // and mapped to 0, 1 and 3. An unmatched uuid leaves the requested orientation as it is
        // and returns false.
        if (cameraUuid.equals(manager.findFirstBackCameraUuid()))
        {
            return setOrientationDefault(0);
        }
        else if (cameraUuid.equals(manager.findFirstFrontCameraUuid()))
        {
            return setOrientationDefault(1);
        }
        else if (cameraUuid.equals(manager.findFirstExternalCameraUuid()))
        {
            return setOrientationDefault(3);
        }

        return false;
    }


    @Override
    protected void handleUIEvent(int id, Bundle args) {

        Log.d(TAG, "handleUIEvent");

        // Runs the events queued by sendUIEvent. The remote support dialog cannot be cancelled,
        // and its yes and no answers arrive in onPositiveClick and onNegativeClick under
        // DLG_TAG_RESPONSE.
        switch (id){

            case SHOW_REMOTE_SUPPORT_RESPONSE:

                new AlertDialogFragmentV7.Builder(this)
                        .setCancelable(false)
                        .setMessage(R.string.push_remote_support_dialog)
                        .setPositiveButtonTitle(R.string.yes)
                        .setNegativeButtonTitle(R.string.no)
                        .showInActivity(getSupportFragmentManager(), "DLG_TAG_RESPONSE");

                break;

            // Removes the remote fragment and any open PDF fragment. Each removeFragmentInner call
            // puts a fresh CameraFragment in main_wipe and switches the remote menu off.
            case REMOVE_MULTIPLE_FRAGMENT:
                Fragment multiplefragment = getSupportFragmentManager().findFragmentByTag(MULTIPLE_FRAGMENT_TAG);
                if( multiplefragment != null )
                {
                    removeFragmentInner(multiplefragment);
                }

                Fragment pdfFragment = getSupportFragmentManager().findFragmentByTag(PDF_FRAGMENT_TAG);
                if( pdfFragment != null )
                {
                    removeFragmentInner(pdfFragment);
                }
                break;
        }
    }

    @Override
    public void onClick(View arg0) {

        switch (arg0.getId()) {
            case R.id.main_btn_camera:
                showPreviewFullScreen();
                break;

            case R.id.main_btn_settings:
            {
                Log.d(TAG, LogUtils.getCurrentMethodName());
                ifShowSettingsActivity();
                break;

            }

            // The company and group picker is ignored during remote support.
            case R.id.select_company_group_button:
                if (!isRemoteShown())
                    showSelectCompanyGroupActivity();
                break;

            case R.id.main_btn_fullscreen_off:
            case R.id.main_btn_wipe:
                // mBlockContinuous suppresses the wipe and full-screen toggles. Returning here
                // also skips the remote timer restart at the end of onClick.
                if (mBlockContinuous)
                    return;

                showWipePreview();
                break;

            case R.id.wipe_widget_preview_off:
                hiddenWipe();
                break;

            case R.id.main_footer_toggle:
                toggleFooter();
                break;

            case R.id.main_status_toggle:
                toggleStatus();
                break;
            case R.id.wipe_widget_fullscreen:
                if (mBlockContinuous)
                    return;
                showPreviewFullScreen();
                break;
            // The exit and mic buttons act only while a MultiEndpointFragment is attached.
            case R.id.remote_exit_btn: {
                MultiEndpointFragment fragment = (MultiEndpointFragment) this.getSupportFragmentManager().findFragmentByTag(MULTIPLE_FRAGMENT_TAG);
                if (null != fragment) {
                    fragment.finish();
                }
            }
                break;
            case R.id.remote_mic_btn: {
                MultiEndpointFragment fragment = (MultiEndpointFragment) this.getSupportFragmentManager().findFragmentByTag(MULTIPLE_FRAGMENT_TAG);
                if (null != fragment) {
                    fragment.micMuteBtnInner(arg0);
                }
            }
                break;
            case R.id.main_btn_history:
                showHistoryView();
                break;
            case R.id.main_btn_task:
                showTaskActivity();
                break;
        }

        // リモートサポート処理中のみ
        if (getScreenMode() == MODE_FULLSCREEN && isRemoteShown()) {
            // 全画面カメラの時
            // ボタンが表示しているか判定
            boolean visible = _widgetFragment.getView().findViewById(R.id.widget_btn_take_picture_parent).getVisibility()
                    == View.VISIBLE;
            // Any click while the remote full-screen buttons are showing restarts their 5-second
            // hide timer, so active use keeps them on screen.
            if (visible) {
                // 5秒再開
                setRemoteButtonTimer();
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        Log.d(TAG, "onKey");
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        Log.d(TAG, "onActivityResult requestCode:" + requestCode + " resultCode:" + resultCode);
        super.onActivityResult(requestCode, resultCode, data);

        // Settings returning RESULT_OK leads to the login screen and finishes this activity.
        // RESULT_CANCELED instead refreshes the blackboard titles from preferences further below.
        if (resultCode == RESULT_OK) {

            switch (requestCode) {
                case SETTINGS_ACTIVITY:
                    showLoginActivity();
                    break;
                // Once a new company or group is chosen, the shown names, the device token
                // registration (without failure dialogs), operator info and tags are all refreshed
                // for it.
                case SELECT_COMPANY_GROUP_ACTIVITY:
                    updateCompanyGroupName();
                    requestRegisterDeviceToken(false);
                    UserInfoUtils.Companion.updateOperatorInfo(getApplicationContext(), null);
                    updateTagManager();
                    break;
            }
        }

        if (requestCode == SETTINGS_ACTIVITY) {
            if (resultCode == RESULT_CANCELED) {
                updateKokubanWhenBackFromSettings();
            }
        }

        // This check runs for any result code, and the blackboard is reloaded only when it is on
        // screen.
        if (EDIT_INPUT_KOKUBAN_ACTIVITY == requestCode) {
            CommentView cv = (CommentView) findViewById(R.id.comment_view);
            if (cv.getVisibility() == View.VISIBLE) {
                // 黒板情報の更新
                updateKokubanLocal();
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();


        loadJniLibrary();

        // ステータスフラグメントにインターフェースを設定する
        _statusFragment.setStausUpdateListener(this);

        // Listeners are set again on every resume, so fragments report to this instance even if
        // they were re-attached while it was paused.
        _footerFragment.setInterface(this);
        _footerFragment.updateTransButtons();

        // ウィジェットフラグメントにインターフェースを設定する
        _widgetFragment.setInterface(this);

        // Audio recording needs the microphone permission and is locked during remote support.
        // Settings are locked during remote support as well.
        mAudioRecordBtn.setEnabled(UserPermissionUtils.hasRecordAudioPermission(this) && !isRemoteShown());
        mMainSettingBtn.setEnabled(!isRemoteShown());

        // 位置情報更新サービスのコールバックを登録
        SmartFieldApplication app = (SmartFieldApplication) getApplication();
        app.registerLocationUpdateServiceCallback(mLocationUpdateServiceCallback);

        // Every registration in onResume has a matching removal in onPause.
        LocalBroadcastManager.getInstance(this).registerReceiver(mUploadResponseReceiver, new IntentFilter(CacheUploadTask.NOTIFICATION_CACHE_UPLOAD_RESPONSE));

        // A new listener is created on each resume and dropped in onPause. On a device whose
        // sensor cannot report orientation it is never enabled.
        mOrientationEventListener = new OrientationEventListener(getApplicationContext(), SensorManager.SENSOR_DELAY_UI);
        if( mOrientationEventListener.canDetectOrientation() )
        {
            mOrientationEventListener.enable();
        }

        StillPreviewView previewView = (StillPreviewView) findViewById(R.id.still_preview_view);
        previewView.addCallback(this);
        app.registBroadcastReceiver(this);
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        Log.d(TAG, LogUtils.getCurrentMethodName());

        // 位置情報更新サービスのコールバックを解除
        SmartFieldApplication app = (SmartFieldApplication) getApplication();
        app.unregisterLocationUpdateServiceCallback(mLocationUpdateServiceCallback);

        LocalBroadcastManager.getInstance(this).unregisterReceiver(mUploadResponseReceiver);

        if( mOrientationEventListener != null )
        {
            mOrientationEventListener.disable();
            mOrientationEventListener = null;
        }

        StillPreviewView previewView = (StillPreviewView) findViewById(R.id.still_preview_view);
        previewView.removeCallback();
        app.unregistBroadcastReceiver();
    }

    @Override
    protected void onDestroy() {

        Log.d(TAG, LogUtils.getCurrentMethodName());

        super.onDestroy();

        // Stops the location-bind poll if the camera never opened, so the poll cannot bind after
        // the unbind just below.
        if (mBindLocationTimer != null) {
            mBindLocationTimer.cancel();
        }

        // LocationUpdateServiceと切り離す.
        _app.unbindLocationService();
        _app.removeAppStateChangeListener(this);

        // 撮影中フラグをOFFに
        _app.setTakingPicture(false);
    }

    @Override
    public void onRequestPermissionsResult (int requestCode, String[] permissions, int[] grantResults)
    {
        Log.d(TAG, LogUtils.getCurrentMethodName());

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // The same code serves the combined request, the camera-only request and the fine-location
        // retry, so every result comes through here. permissions and grantResults are parallel
        // arrays of equal length.
        if( requestCode == REQUEST_PERMISSION_CODE )
        {
            _isRequestingPermission = false;
            for( int i = 0; i < permissions.length; i++ )
            {
                String permission = permissions[i];
                int grantResult = grantResults[i];

                switch ( permission )
                {
                    // A granted fine location starts GPS updates at once.
                    case Manifest.permission.ACCESS_FINE_LOCATION:
                        if( grantResult == PackageManager.PERMISSION_GRANTED )
                        {
                            // ACCESS_FINE_LOCATION が許可された
                            // GPS の取得が出来るようにする
                            _app.requestLocationUpdate();
                        }
                        else
                        {
                            if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
                            {
                                // ACCESS_COARSE_LOCATION が許可されている時
                                if( UserPermissionUtils.hasAccessCoarseLocation(getApplicationContext()) )
                                {
                                    // Example: coarse location granted before the request and fine
                                    // denied with "don't ask again" gives a false rationale, so no
                                    // dialog appears. If coarse was first granted in this request,
                                    // the dialog shows once.
                                    if( !mAlertOfNeedFineLocationAlreadyShown )
                                    {
                                        // 許可前に ACCESS_COARSE_LOCATION が未許可だった or
                                        // 今回不許可が選ばれたが、二度と許可を求めないで にチェックを
                                        // いれていない（shouldShowRequestPermissionRationale()==true)
                                        if( !mHasCoarseLocationBeforeRequest||
                                            shouldShowRequestPermissionRationale(permission) )
                                        {
                                            mAlertOfNeedFineLocationAlreadyShown = true;

                                            // ACCESS_FINE_LOCATION の利用が必要なダイアログの表示
                                            new AlertDialog.Builder(MainActivity.this)
                                                    .setTitle(R.string.need_fine_location_permission_title)
                                                    .setMessage(R.string.need_fine_location_permission_message)
                                                    .setPositiveButton(R.string.need_fine_location_positive_button,
                                                                       (dialog, which) ->
                                                                       {
                                                                           // The retry asks only for fine location, using the
                                                                           // same code, so its result returns to this method.
                                                                           // The shown flag set above stops a second dialog.
                                                                           requestPermissions(new String[] { permission },
                                                                                              REQUEST_PERMISSION_CODE);
                                                                       })
                                                    .setCancelable(false)
                                                    .show();
                                        }
                                    }
                                }
                            }
                        }
                        break;

                    // Lets the status fragment refresh whatever it shows that depends on
                    // phone-state access.
                    case Manifest.permission.READ_PHONE_STATE:
                        if( _statusFragment != null )
                        {
                            _statusFragment.updateReadPhoneStatePermission();
                        }
                        break;
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back is consumed in this order: blackboard editor, still preview, footer, history view,
        // remote fragment, and only then an exit confirmation.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("EditKokubanFragment");
        // Any fragment under this tag consumes Back, even one that is not an EditKokubanFragment.
        if (null != fragment) {
            if (fragment instanceof EditKokubanFragment) {
                ((EditKokubanFragment) fragment).onBackKeyPressed();
            }
            return;
        }

        StillPreviewView preview = (StillPreviewView)findViewById(R.id.still_preview_view);
        if (preview.isShowing()) {
            onPreviewCancelClicked();
            return;
        }

        Fragment multiplefragment = getSupportFragmentManager().findFragmentByTag(MULTIPLE_FRAGMENT_TAG);

        if( _footer.getVisibility() == View.VISIBLE ) {
            onClick(mToggleFooterBtn);
        } else if (mHistoryView.getVisibility() == View.VISIBLE) {
            hiddenHistoryView();
        } else  if (multiplefragment != null) {
            removeFragment();
        } else {
            new AlertDialogFragmentV7.Builder(this).setCancelable(true)
                    .setMessage(R.string.finish_app_dialog_message)
                    .setPositiveButtonTitle(R.string.yes)
                    .setNegativeButtonTitle(R.string.no)
                    .showInActivity(getSupportFragmentManager(), "DLG_TAG_CONFIRM_APP_FINISH");
        }
    }

    @Override
    public void onFileReceived(final String path)
    {
        // The pause button stays disabled while the document is open and is enabled again by
        // hideDocumentFragment.
        MultiEndpointFragment multiplefragment = (MultiEndpointFragment) getSupportFragmentManager().findFragmentByTag(MULTIPLE_FRAGMENT_TAG);
        if (multiplefragment != null) {
            multiplefragment.setPauseButtonEnabled(false);
        }

        // runOnUiThread runs the block at once on the UI thread or posts it from any other thread.
        // The preview goes full screen before the document container is sized over it.
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                showPreviewFullScreen();

                showDocumentFragment(path);
            }
        });
    }

    public void showDocumentFragment(String path)
    {
        Log.d(TAG, "showDocument path:" + path);

        // The container is sized before the fragment is added. When the root has no size yet, the
        // previous layout params stay in place.
        fullScreenDocumentFragment();

        Bundle args = new Bundle();
        args.putString("pdf_path", path);

        PdfFragment fragment = new PdfFragment();
        fragment.setCallback(this);
        fragment.setArguments(args);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.fragment_pdf_container, fragment, PDF_FRAGMENT_TAG);
        // commitNow attaches the fragment right away, so setButtonFocusPdfWipeScreen can find it
        // by tag later.
        transaction.commitNow();
    }

    public void hideDocumentFragment(Fragment fragment)
    {
        MultiEndpointFragment multiplefragment = (MultiEndpointFragment) getSupportFragmentManager().findFragmentByTag(MULTIPLE_FRAGMENT_TAG);
        if (multiplefragment != null) {
            multiplefragment.setPauseButtonEnabled(true);
        }

        // commitNow removes the fragment synchronously, before onCloseClicked moves focus back.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.remove(fragment);
        transaction.commitNow();
    }

    private void wipeDocumentFragment()
    {
        int width = getWipeViewSize(GET_TYPE_WIDTH);
        int height = getWipeViewSize(GET_TYPE_HEIGHT);

        // Uses the same top-end third as the camera wipe. Example: a 1920x1080 landscape root
        // gives a 640x360 box.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width / 3, height / 3, Gravity.TOP | Gravity.END);
        _pdfContainerLayout.setLayoutParams(params);

        setButtonFocusPdfWipeScreen();
    }

    private void fullScreenDocumentFragment()
    {
        int width = getWipeViewSize(GET_TYPE_WIDTH);
        int height = getWipeViewSize(GET_TYPE_HEIGHT);

        if (width == 0 || height == 0)
        {
            return;
        }

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height, Gravity.TOP | Gravity.START);
        _pdfContainerLayout.setLayoutParams(params);
    }

    private void setButtonFocusPdfWipeScreen()
    {
        PdfFragment fragment = (PdfFragment) getSupportFragmentManager().findFragmentByTag(PDF_FRAGMENT_TAG);

        // Puts the PDF wipe button between the mic FAB on its left and the widget's shutter button
        // on its right, linked in both directions.
        if( _widgetFragment != null )
        {
            View takePicBtn = _widgetFragment.getView().findViewById(R.id.widget_btn_take_picture);
            fragment._wipeBtn.setNextFocusRightId(takePicBtn.getId());
            fragment._wipeBtn.setNextFocusLeftId(mMicFab.getId());

            mMicFab.setNextFocusRightId(fragment._wipeBtn.getId());
            takePicBtn.setNextFocusLeftId(fragment._wipeBtn.getId());
        }
    }

    @Override
    public void onCloseClicked(Fragment fragment)
    {
        hideDocumentFragment(fragment);
        // Focus returns to whichever button mMainWipeBtn currently points at.
        mMainWipeBtn.requestFocus();
    }

    @Override
    public void onWipeClicked()
    {
        Log.d(TAG, "onWipeClicked");

        wipeDocumentFragment();
    }

    @Override
    public void onFullScreenClicked()
    {
        Log.d(TAG, "onFullScreenClicked");

        fullScreenDocumentFragment();
    }

    /**
     * フッタが表示されているかどうかを判定するメソッド
     *
     * @return 表示されていたらtrueを返す
     */
    public boolean isFooterVisible() {

        if (_footer.getVisibility() == View.VISIBLE) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected void doOnSuccessfulLogout() {

        Log.d(TAG, LogUtils.getCurrentMethodName());

        super.doOnSuccessfulLogout();

        mLogoutFlag = true;

        // PUSH関連処理
        PushUtils.removeNotification(this);
    }

    @Override
    public void onCameraOpen(final boolean succeeded) {
        // Camera callbacks can arrive on any thread, so the footer updates run on the UI thread. A
        // failed open clears the light selection and disables the flash control, and
        // openLightWhenSelected then turns the torch on only if the light is still selected.
        runOnUiThread(() -> {
            if (!succeeded) {
                _footerFragment.setLightSelected(false);
            }
            _footerFragment.setFlashLightEnable(succeeded);
            openLightWhenSelected();
        });
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
    }

    @Override
    public void onTakePicture(boolean isSuccess) {
        Log.d(TAG, "onTakePicture");
    }

    /**
     * フッタを閉じる処理
     */
    @Override
    public void onCloseFooterButton() {
        toggleFooter();
    }

    /**
     * フラッシュライトスイッチを切り替える
     *
     * @param isOn trueの場合スイッチONとする
     */
    @Override
    public void onTorchButton(boolean isOn) {

        // During remote support the torch goes to the remote fragment's camera, otherwise to the
        // local CameraFragment.
        MultiEndpointFragment multiplefragment = (MultiEndpointFragment) getSupportFragmentManager().findFragmentByTag(MULTIPLE_FRAGMENT_TAG);
        if( multiplefragment != null ) {
            multiplefragment.setTorchOn(isOn);
        } else {
            _cameraFragment.setTorchOn(isOn);
        }
    }

    /**
     * カメラを切り替える
     *
     * @param isInternal trueの場合、録画中でなければカメラをリセットする
     */
    @Override
    public void onChangeButton(final boolean isInternal)
    {
        // An internal switch resets the local camera only when no video is being recorded. In
        // every other case the request is ignored.
        if (isInternal && !_app.isRecordingVideo())
        {
            _cameraFragment.resetCamera();
        }
    }

    /**
     * フッターの黒板位置切替ボタンの処理
     * CommentViewを操作する
     */
    @Override
    public void onSwitchCommentPositionClicked() {
        CommentView commentView = (CommentView) findViewById(R.id.comment_view);

        commentView.switchPosition();
    }

    /**
     * Camera上に黒板を表示するEdtFragment表示を開く
     */
    @Override
    public void onInputKokubanClicked() {
        Log.d(TAG, "onInputKokubanClicked");

        // Adds the editor under the tag that onBackPressed looks for, so Back goes to the editor
        // while it is present. commit is asynchronous, so the fragment appears on a later frame.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        EditKokubanFragment edtFrg = EditKokubanFragment.Companion.newInstance();
        transaction.add(R.id.fragment_kokuban_container, edtFrg, "EditKokubanFragment");
        transaction.commit();
    }

    /**
     * 黒板の表示/非表示を切り替える
     */
    @Override
    public void onOnOffKokubanClicked() {
        Log.d(TAG, "onOnOffKokubanClicked");

        CommentView view = (CommentView) findViewById(R.id.comment_view);

        // Toggles the blackboard and keeps the footer's comment buttons in step. The content is
        // then redrawn by the remote fragment or from local preferences.
        if (view.getVisibility() == View.VISIBLE) {
            view.hide();
            setCommentButtonEnabled(false);
        } else {
            view.show();
            setCommentButtonEnabled(true);
        }

        MultiEndpointFragment multiplefragment = (MultiEndpointFragment) getSupportFragmentManager().findFragmentByTag(MULTIPLE_FRAGMENT_TAG);
        if (multiplefragment != null) {
            multiplefragment.updateCommentView();
        } else {
            updateKokubanLocal();
        }
    }

    @Override
    public void onTakePictureButton()
    {
        Log.d(TAG, LogUtils.getCurrentMethodName());

        MultiEndpointFragment multiplefragment = (MultiEndpointFragment) getSupportFragmentManager().findFragmentByTag(MULTIPLE_FRAGMENT_TAG);

        // The shutter goes to whichever fragment owns the camera at the moment.
        if( multiplefragment != null ) {
            multiplefragment.takePicture();
        } else {
            _cameraFragment.takePicture();
        }

    }

    /**
     * 黒板情報を更新する
     */
    private void updateKokubanLocal() {
        // Reads the blackboard fields from the default preferences. A blackboard description of
        // "0", which is also the value when unset, selects the light version.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        String koujiName = preferences.getString("prefs_key_koujimei", "");
        int preferenceKoujiNumberOption = preferences.getInt("prefs_key_koujimei_option", 0);
        String koushu = preferences.getString("prefs_key_koushu", "");
        String bikou = preferences.getString("prefs_key_Bikou", "");
        String blackboardDescription = preferences.getString(getString(R.string.setting_key_blackboard_description),"0");
        boolean isLightVersion = blackboardDescription.equals("0");
        CommentView view = (CommentView) findViewById(R.id.comment_view);
        view.updateComment(koujiName, preferenceKoujiNumberOption, isLightVersion, koushu, bikou);
    }

    /**
     * ワイプ画面を非表示にする
     */
    private void hiddenWipe() {
        // カメラワイプ画面を非表示にする
        _wipe.setVisibility(View.INVISIBLE);
        // The application keeps its own copy of the wipe visibility, and resizeCameraPreview reads
        // that copy to decide on toasts.
        _app.setWipeVisibility(View.INVISIBLE);

        findViewById(R.id.wipe_widget_area).setVisibility(View.INVISIBLE);

        findViewById(R.id.main_btn_wipe_area).setVisibility(View.VISIBLE);
        findViewById(R.id.main_btn_fullscreen_off).setVisibility(View.GONE);
        // mMainWipeBtn points at the wipe-open button from here on; showPreviewFullScreen points
        // it at the full-screen-off button instead. The focus helpers use whichever is current.
        mMainWipeBtn = (ImageButton) findViewById(R.id.main_btn_wipe);
        mToggleStatusBtn.setNextFocusRightId(mMainWipeBtn.getId());
        mMainCameraBtn.setNextFocusLeftId(mMainWipeBtn.getId());
        setButtonFocusMain();
    }

    private void resizeCameraPreview(int mode) {
        int width = getWipeViewSize(GET_TYPE_WIDTH);
        int height = getWipeViewSize(GET_TYPE_HEIGHT);
        // Mode 2 fills the root, skipped while the root has no size. Its toast appears only on a
        // change into full screen while the wipe is visible.
        if (mode == 2) {
            if (width != 0 && height != 0)
            {
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height, Gravity.TOP | Gravity.START);
                _wipe.setLayoutParams(params);
            }

            if (_latestPreviewMode != mode && _app.getWipeVisibility() == View.VISIBLE)
            {
                ToastUtils.makeText(this, getString(R.string.toast_footer_fullscreen_on), Toast.LENGTH_LONG);
            }
        } else if (mode == 1) {
            // Mode 1 takes a third of each side at the top end, so a 1920x1080 root gives 640x360.
            // Its toast needs a change from full screen with the wipe visible.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width / 3, height / 3, Gravity.TOP | Gravity.END);
            _wipe.setLayoutParams(params);
            if (_latestPreviewMode != mode && _app.getWipeVisibility() == View.VISIBLE && _latestPreviewMode == 2)
            {
                ToastUtils.makeText(this, getString(R.string.toast_footer_fullscreen_off), Toast.LENGTH_LONG);
            }
        }
        // During remote support the remote view is resized too. The button auto-hide timer runs
        // only in full screen and is cancelled in every other mode.
        if (isRemoteShown()) {
            MultiEndpointFragment fragment = (MultiEndpointFragment) getSupportFragmentManager().findFragmentByTag(MULTIPLE_FRAGMENT_TAG);
            if (null != fragment) {
                fragment.reSizeCameraView(mode);
            }
            if (mode == 2) {
                setRemoteButtonTimer();
            } else {
                cancelRemoteTimer();
            }
        }

        // Stored last, so the toast checks above compare against the previous mode.
        _latestPreviewMode = mode;
    }

    /**
     * ワイプ画面の縦サイズもしくは横サイズを取得する
     * @param which
     * @return which が GET_TYPE_HEIGHT の場合は高さを返す
     */
    public int getWipeViewSize(@WHICH_SIZE int which)
    {
        // Measures the first child of the content view and swaps width and height when they
        // disagree with the configuration orientation. Example: 1920 wide by 1080 high while the
        // configuration says portrait gives width 1080 and height 1920. Before the first layout
        // both are 0.
        ViewGroup rootView = (ViewGroup) getWindow().getDecorView().findViewById(android.R.id.content);
        View rootChildView = rootView.getChildAt(0);
        int width = rootChildView.getWidth(); // 表示されている部分の 横幅
        int height = rootChildView.getHeight(); // 表示されている部分の 高さ

        int orientation = getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_PORTRAIT)
        {
            // ポートレートなのに横より縦が長い場合は打ち消す
            if (height < width)
            {
                int temp = rootChildView.getHeight();
                height = rootChildView.getWidth();
                width = temp;
            }
        }
        else
        {
            // ランドスケープなのに横より縦が短い場合は打ち消す
            if (width < height) {
                int temp = rootChildView.getHeight();
                height = rootChildView.getWidth();
                width = temp;
            }
        }

        // 縦サイズのみ取得
        if (which == GET_TYPE_HEIGHT)
        {
            return height;
        }
        // 横サイズのみ取得
        return width;
    }

    /**
     * During remote support only, turns the widget's controls on for full screen (2) and off for
     * wipe (1).
     */
    private void isRemoteDisplayChange(int mode) {
        MultiEndpointFragment multiplefragment = (MultiEndpointFragment) getSupportFragmentManager().findFragmentByTag(MULTIPLE_FRAGMENT_TAG);
        if (null != multiplefragment) {
            if (mode == 2) {
                _widgetFragment.setVisibilityOff(false);
            } else if (mode == 1) {
                _widgetFragment.setVisibilityOff(true);
            }
        }
    }

    /**
     * ステータスを閉じる
     */
    @Override
    public void onCloseStatusButton() {
        toggleStatus();
    }



    /**
     * 音声録音ボタン押下時
     */
    @Override
    public void onAudioRecordButton() {
        // No recording is started here; the handler only blocks settings until onRecordStart or
        // onRecordStop resets the flag.
        _isEnableSettingBtn = false;
    }

    /**
     * 動画録画ボタン押下時
     */
    @Override
    public void onVideoRecordButton() {
        _isEnableSettingBtn = false;

        // Toggle logic: a running video is stopped. When neither recording runs, the current
        // location and GPS status are frozen for the clip and recording starts. During an audio
        // recording nothing starts.
        if (_app.isRecordingVideo()) {
            // ビデオレコーダ停止
            _cameraFragment.stopVideoRecording();

        } else if (!_app.isRecordingAudio()) {
            // 撮影に合わせてGPSを固定
            _app.setRecordLocation(_app.getLastLocation());
            _app.setRecordGpsStatus(_app.getGpsStatus());
            // ビデオレコーダ開始
            _cameraFragment.startVideoRecording(_widgetFragment.createVideoRecorderListener());
        }
    }

    @Override
    public void onRecordStart(final int type) {
        // Both record callbacks post to the UI thread and re-enable settings. onRecordStart also
        // disables the wipe container and starts the on-screen timer.
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                _isEnableSettingBtn = true;
                _wipe.setEnabled(false);
                mRecordtimer.startTimer(type);
            }
        });
    }

    @Override
    public void onRecordStop(final int type) {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                _isEnableSettingBtn = true;
                mRecordtimer.stopTimer();

            }
        });

    }

    @Override
    public void onSaved() {
        Log.d(TAG, LogUtils.getCurrentMethodName());

        // If the app went to the background during the save, the background handling runs again
        // now, stopping a video or releasing the camera.
        if (mIsBackgroud) {
            onStateChangedBackground(_app);
        }

    }

    @Override
    public void onError(int type) {

        // Maps recorder error types 1 to 3 to the time, size and storage limit events. Any other
        // type is ignored.
        switch (type){
            case 1:
                sendUIEvent(SHOW_RECORD_TIME_LIMIT_OVER);
                break;
            case 2:
                sendUIEvent(SHOW_RECORD_SIZE_LIMIT_OVER);
                break;
            case 3:
                sendUIEvent(SHOW_RECORD_STORAGE_LIMIT_OVER);
                break;

        }

    }

    @Override
    public void onSignalLevelChanged(final int type, final int level)
    {
        // For any signal type other than 4 and 0, runs the same refresh sequence as returning to
        // the foreground: upload service, company check, names, tags and a token registration
        // without dialogs.
        if (type != 4 &&
            type != 0)
        {
            //電波状況が変化した場合は、キャッシュのアップロードを開始する
            startCacheUploadService();
            showSelectCompanyGroupActivityIfNeeded();
            updateCompanyGroupName();
            updateTagManager();
            requestRegisterDeviceToken(false);
        }
    }

    /**
     * Every battery report toggles the status panel. A hidden panel slides in for 3 seconds, and a
     * shown one is hidden at once.
     */
    @Override
    public void onBatteryLevelChanged(int level, int max) {
        // ステータス表示を切り替える
        toggleStatus();
    }


    /**
     * footerを表示する。
     */
    private void toggleFooter() {
        Log.d(TAG, LogUtils.getCurrentMethodName());

        // The hamburger toggle and the footer are never shown together. Opening the footer gives
        // focus to its close button and slides it in from the bottom.
        if (_footer.getVisibility() == View.VISIBLE) {
            /* フッタを非表示にする */
            _footer.setVisibility(View.GONE);
            mToggleFooterBtn.setVisibility(View.VISIBLE);
        } else {
            /* フッタを表示する */
            // ハンバーガーボタンを非表示
            mToggleFooterBtn.setVisibility(View.GONE);
            _footer.setVisibility(View.VISIBLE);
            // フッターを閉じるボタンにFocusを設定
            _footerFragment.setCloseFocus();
            // アニメーション表示
            _footer.startAnimation(_slideInFromBottom);
        }
    }

    private void toggleStatus() {
        // Hiding cancels the pending 3-second auto-hide, shows the toggle again and gives it
        // focus.
        if (_status.getVisibility() == View.VISIBLE) {
            _status.setVisibility(View.GONE);
            _mainHandler.removeCallbacksAndMessages(null);
            mToggleStatusBtn.setVisibility(View.VISIBLE);
            mToggleStatusBtn.requestFocus();
        } else {
            showStatus();
        }
    }

    private void showStatus() {
        /* statusを表示する */
        _status.setVisibility(View.VISIBLE);
        _status.startAnimation(_slideInFromTop);

        // 3秒たったらstatusを非表示にする
        _mainHandler.removeCallbacksAndMessages(null);
        // Clearing pending callbacks first means repeated shows restart the 3-second count instead
        // of hiding early. After 3000 ms, toggleStatus hides the panel.
        _mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                toggleStatus();
            }
        }, 3000);

        mToggleStatusBtn.setVisibility(View.GONE);
    }

    /**
     * WIPE画面を表示する（WipeVIew）
     */
    private void showWipePreview()
    {
        // Switches to the one-third wipe: the main buttons come back, the wipe-open area hides,
        // the wipe and its overlay are sized, and the footer is closed with its toggle hidden.
        findViewById(R.id.main_btn_area).setVisibility(View.VISIBLE);
        findViewById(R.id.main_btn_wipe_area).setVisibility(View.INVISIBLE);
        findViewById(R.id.main_btn_fullscreen_off).setVisibility(View.GONE);
        // カメラワイプ画面を表示する
        _wipe.setVisibility(View.VISIBLE);
        _app.setWipeVisibility(View.VISIBLE);
        _widgetFragment.setVisibilityOff(true);
        resizeCameraPreview(1);

        setWipeViewButton();

        // フッタを閉じる
        if (_footer.getVisibility() == View.VISIBLE) {
            // フッター非表示
            toggleFooter();
        }

        // フッタートグルを非表示に
        mToggleFooterBtn.setVisibility(View.GONE);

        setButtonFocusWipe();
    }

    // 全画面ボタン
    private void showPreviewFullScreen() {

        // hiddenWipe runs first for its button and focus resets. The wipe is made visible again
        // right after, now at full size with the widget controls on.
        hiddenWipe();
        findViewById(R.id.main_btn_wipe_area).setVisibility(View.GONE);
        findViewById(R.id.main_btn_fullscreen_off).setVisibility(View.VISIBLE);
        findViewById(R.id.main_btn_area).setVisibility(View.INVISIBLE);
        mMainWipeBtn = (ImageButton) findViewById(R.id.main_btn_fullscreen_off);

        _widgetFragment.setVisibilityOff(false);

        _wipe.setVisibility(View.VISIBLE);
        _app.setWipeVisibility(View.VISIBLE);

        // フッタートグルを表示に
        mToggleFooterBtn.setVisibility(View.VISIBLE);

        resizeCameraPreview(2);

        setButtonFocusFullScreen();

    }

    /**
     * int型で指定されたDrawableリソースからDrawableオブジェクトを設定する
     *
     * @param resource
     * @return Drawableオブジェクト
     */
    private Drawable getImageButtonDrawable(int resource) {
        return ResourcesCompat.getDrawable(getResources(), resource, null);
    }

    /**
     * タスク画面の表示
     */
    protected void showTaskActivity() {
        startActivity(new Intent(getApplicationContext(), TaskActivity.class));
    }

    /**
     * ワイプ中カメラのボタン制御
     */
    private void setWipeViewButton() {
        // The overlay matches the camera wipe's third-size box, so its buttons sit on the wipe.
        // Example: a 1920x1080 root gives 640x360.
        int width = getWipeViewSize(GET_TYPE_WIDTH);
        int height = getWipeViewSize(GET_TYPE_HEIGHT);
        LinearLayout wipeArea = (LinearLayout) findViewById(R.id.wipe_widget_area);

        wipeArea.setVisibility(View.VISIBLE);
        wipeArea.setLayoutParams(new android.widget.FrameLayout.LayoutParams(width / 3, height / 3));
        wipeArea.setGravity(Gravity.TOP);
    }

    public void showRemoteSupportMenu(final boolean active) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Starting remote support shows the FAB area and starts the auto-hide timer. It
                // also goes full screen if the layout is still in its initial state.
                if (active) {
                    mFabArea.setVisibility(View.VISIBLE);
                    // タイマーを呼ぶ
                    setRemoteButtonTimer();
                    if (isInitialShow()) {
                        showPreviewFullScreen();
                    }
                } else {
                    // Ending remote support in full screen first brings back hidden support
                    // buttons. showSupportButtons restarts the timer, which is then cancelled just
                    // below.
                    if (getScreenMode() == 0) {
                        if (_widgetFragment.getView().findViewById(R.id.widget_btn_take_picture_parent).getVisibility()
                                != View.VISIBLE) {
                            showSupportButtons();
                        }
                    }
                    cancelRemoteTimer();
                    mFabArea.setVisibility(View.GONE);
                    // Undoes the lock-screen display that onNewIntent set for the push response.
                    setVisibleWhenLocked(false);
                }
                // Footer and widget switch their own controls for the new mode.
                _footerFragment.changeRemoteMode(active);
                _widgetFragment.changeRemoteMode(active);

                // リモートサポート時に復帰時はフォーカスを当てなおす
                setFocusOnRemoteStatusChange();
            }
        });
    }

    /**
     * アプリ立ち上がり時の表示制御
     *
     * @return 初期表示の場合は true
     */
    private boolean isInitialShow() {

        // True when neither the wipe-open button area nor the wipe widget area is visible. That
        // holds at startup and also in the full-screen layout.
        return findViewById(R.id.main_btn_wipe_area).getVisibility() != View.VISIBLE && findViewById(R.id.wipe_widget_area).getVisibility() != View.VISIBLE;

    }

    public View getFabMicBtn() {
        return mMicFab;
    }

    /**
     * リモートサポート画面表示中か判定する
     *
     * @return true 表示中状態
     */
    public boolean isRemoteShown() {
        MultiEndpointFragment multiplefragment = (MultiEndpointFragment) getSupportFragmentManager().findFragmentByTag(MULTIPLE_FRAGMENT_TAG);
        if (null != multiplefragment) {
            return true;
        }
        return false;
    }

    /***
     * カメラ切り替え
     */
    public void callMultipleCameraChange() {
        MultiEndpointFragment multiplefragment = (MultiEndpointFragment) getSupportFragmentManager().findFragmentByTag(MULTIPLE_FRAGMENT_TAG);
        if (null != multiplefragment) {
            multiplefragment.changeCamera();
        }
    }

    /**
     * Runs on the Timer's own thread, so it hands hideSupportButtons to the UI thread.
     */
    private class RemoteButtonTimerTask extends TimerTask {
        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MainActivity.this.hideSupportButtons();
                }
            });
        }
    }

    /**
     * Builds the D-pad focus chain for the layout without a preview. Initial focus goes to the
     * wipe button if it is on screen, otherwise to the status toggle. While the history view is
     * open, its own chain replaces this one.
     */
    private void setButtonFocusMain()
    {
        // 下部タブへのフォーカスを設定
        if( mMainWipeBtn.isShown() )
        {
            mMainWipeBtn.requestFocus();
        }
        else
        {
            mToggleStatusBtn.requestFocus();
        }
        if (mHistoryView.getVisibility() == View.VISIBLE) {
            setButtonFocusHistory();
            return;
        }

        mMainCameraBtn.setNextFocusLeftId(mMainWipeBtn.getId());
        // Example without remote support and with history available: moving right goes status
        // toggle, wipe button, history, camera button, audio record, and moving left walks the
        // same chain back.
        if (mHistoryBtn.isEnabled()) {
            mMainWipeBtn.setNextFocusRightId(mHistoryBtn.getId());
            mHistoryBtn.setNextFocusLeftId(mMainWipeBtn.getId());
            mMainCameraBtn.setNextFocusLeftId(mHistoryBtn.getId());
            mHistoryBtn.setNextFocusRightId(mMainCameraBtn.getId());
        } else {
            mMainWipeBtn.setNextFocusRightId(mMainCameraBtn.getId());
            mMainCameraBtn.setNextFocusLeftId(mMainWipeBtn.getId());
        }

        // In remote mode the chain goes camera button, status toggle, exit FAB, and the mic FAB
        // links both ways with the wipe button.
        if (isRemoteShown())
        {
            // リモート中
            mToggleStatusBtn.setNextFocusLeftId(mMainCameraBtn.getId());
            mToggleStatusBtn.setNextFocusRightId(mExitFab.getId());
            // 一番右が終了ボタンへ
            mMainCameraBtn.setNextFocusRightId(mToggleStatusBtn.getId());
            mMainWipeBtn.setNextFocusLeftId(mMicFab.getId());
            mMicFab.setNextFocusRightId(mMainWipeBtn.getId());
        }
        else
        {
            mToggleStatusBtn.setNextFocusLeftId(mMainSettingBtn.getId());
            mMainCameraBtn.setNextFocusRightId(mAudioRecordBtn.getId());
            if( mMainWipeBtn.isShown() ) {
                mToggleStatusBtn.setNextFocusRightId(mMainWipeBtn.getId());
            } else if (mHistoryBtn.isEnabled()) {
                mToggleStatusBtn.setNextFocusRightId(mHistoryBtn.getId());
                mHistoryBtn.setNextFocusLeftId(mToggleStatusBtn.getId());
                mMainCameraBtn.setNextFocusLeftId(mHistoryBtn.getId());
                mHistoryBtn.setNextFocusRightId(mMainCameraBtn.getId());
            } else {
                mToggleStatusBtn.setNextFocusRightId(mMainCameraBtn.getId());
                mMainCameraBtn.setNextFocusLeftId(mToggleStatusBtn.getId());
            }
            mMainWipeBtn.setNextFocusLeftId(mToggleStatusBtn.getId());
        }
    }

    /**
     * ワイプ画面へのフォーカスをセットする
     */
    private void setButtonFocusWipe() {
        // Focus chain for the wipe layout, starting on the wipe's full-screen button. While the
        // history view is open, its chain takes over.
        mWipeFullScreenBtn.requestFocus();
        if (mHistoryView.getVisibility() == View.VISIBLE) {
            setButtonFocusHistory();
            return;
        }

        // With history available the order is full-screen button, history, camera button;
        // otherwise the full-screen button links straight to the camera button.
        if (mHistoryBtn.isEnabled()) {
            mWipeFullScreenBtn.setNextFocusRightId(mHistoryBtn.getId());
            mHistoryBtn.setNextFocusLeftId(mWipeFullScreenBtn.getId());
            mMainCameraBtn.setNextFocusLeftId(mHistoryBtn.getId());
            mHistoryBtn.setNextFocusRightId(mMainCameraBtn.getId());
        }
        else
        {
            mWipeFullScreenBtn.setNextFocusRightId(mMainCameraBtn.getId());
            mMainCameraBtn.setNextFocusLeftId(mWipeFullScreenBtn.getId());

        }


        // In remote mode the camera button and status toggle link to each other, the toggle leads
        // on to the exit FAB, and the mic FAB pairs with the wipe-hide button. Locally the toggle
        // sits between settings and wipe-hide, and the camera button leads to audio record.
        if (isRemoteShown())
        {
            // リモート時
            mToggleStatusBtn.setNextFocusLeftId(mMainCameraBtn.getId());
            mToggleStatusBtn.setNextFocusRightId(mExitFab.getId());
            mMainCameraBtn.setNextFocusRightId(mToggleStatusBtn.getId());

            mWipeHideBtn.setNextFocusLeftId(mMicFab.getId());
            mMicFab.setNextFocusRightId(mWipeHideBtn.getId());

        } else
        {
            mToggleStatusBtn.setNextFocusLeftId(mMainSettingBtn.getId());
            mToggleStatusBtn.setNextFocusRightId(mWipeHideBtn.getId());

            mMainCameraBtn.setNextFocusRightId(mAudioRecordBtn.getId());
            mWipeHideBtn.setNextFocusLeftId(mToggleStatusBtn.getId());
        }

    }

    /**
     * 全画面にフォーカスをセットする
     */
    private void setButtonFocusFullScreen()
    {
        // Focus starts on the full-screen-off button, which mMainWipeBtn points at in this layout,
        // and the footer toggle sits left of the status toggle.
        mMainWipeBtn.requestFocus();
        mToggleStatusBtn.setNextFocusLeftId(mToggleFooterBtn.getId());
        mToggleStatusBtn.setNextFocusRightId(mMainWipeBtn.getId());

        if( _widgetFragment != null )
        {
            View videoBtn = _widgetFragment.getView().findViewById(R.id.widget_btn_record_video);
            View takePicBtn = _widgetFragment.getView().findViewById(R.id.widget_btn_take_picture);
            videoBtn.setNextFocusLeftId(mMainWipeBtn.getId());

            // In remote mode the pause button sits between that button and the shutter, and the
            // mic FAB wraps to it. Locally the order is status toggle, that button, video, then
            // shutter.
            if (isRemoteShown()) {
                mToggleStatusBtn.setNextFocusRightId(mExitFab.getId());

                // リモートサポート中は、ポーズボタンが表示される
                View pauseBtn = _widgetFragment.getView().findViewById(R.id.widget_btn_pause);
                mMainWipeBtn.setNextFocusRightId(pauseBtn.getId());
                pauseBtn.setNextFocusLeftId(mMainWipeBtn.getId());

                takePicBtn.setNextFocusLeftId(pauseBtn.getId());

                mMainWipeBtn.setNextFocusLeftId(mMicFab.getId());
                mMicFab.setNextFocusRightId(mMainWipeBtn.getId());

            } else {

                mToggleStatusBtn.setNextFocusRightId(mMainWipeBtn.getId());
                mMainWipeBtn.setNextFocusLeftId(mToggleStatusBtn.getId());

                mMainWipeBtn.setNextFocusRightId(videoBtn.getId());
                videoBtn.setNextFocusRightId(takePicBtn.getId());
                takePicBtn.setNextFocusLeftId(videoBtn.getId());
            }
        }
    }

    /**
     * リモートコネクション状態変化時のフォーカスセット
     */
    private void setFocusOnRemoteStatusChange() {
        // Picks the chain from the current layout: full screen, wipe, or no preview.
        if (_wipe.getVisibility() == View.VISIBLE) {
            if (_latestPreviewMode == 2) {
                // 全画面カメラの時
                setButtonFocusFullScreen();
            } else {
                setButtonFocusWipe();
            }
        } else {
            setButtonFocusMain();
        }
    }

    /**
     * Public entry for joining a remote room. Any recordings are first stopped through the
     * widget's own button handlers, then the room-enter API is called.
     */
    public void requestRoomEnter(String id) {
        Log.d(TAG, LogUtils.getCurrentMethodName());

        // 録画中は強制終了
        if (_app.isRecordingVideo()) {
            this._widgetFragment.onVideoRecordButton();
        }
        if (_app.isRecordingAudio()) {
            this._widgetFragment.onAudioRecordButton();
        }
        // The request carries only the API key header and the room id. The reply's
        // roomEntranceInfo supplies the connection fields.
        HashMap<String, String> header = new HashMap<>();
        header.put("X-Oss-Api-Key", PreferenceHelper.getApiKey());

        JSONObject param = new JSONObject();
        try {
            param.put("appRoomId", id);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The callbacks may run off the UI thread. showAlertDialog and showMultiEndpoint both post
        // their UI work, so calling them from here is fine.
        OkHttpManager.Builder.newInstance()
                .setUrl(PreferenceHelper.getSmartFieldServerUrl() + getString(R.string.api_room_enter))
                .setHeaders(header)
                .setParams(param)
                .setTag("TAG_ENTEfifR_ROOM")
                .setCallback(new okhttp3.Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        Log.e(TAG, "入室情報取得API 失敗: " + e.toString());

                        showAlertDialog("DLG_TAG_ROOM_ENTRANCE_FAILED", 0, "", e.getClass().getSimpleName());
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // Every field of roomEntranceInfo is required. An absent key or a null
                        // body throws, and the catch shows the entrance failure dialog with the
                        // exception's class name.
                        if (response.isSuccessful()) {
                            Log.d(TAG, "入室情報取得API 成功");
                            try {
                                String json = response.body().string();
                                JSONObject object = new JSONObject(json);
                                object = object.getJSONObject("roomEntranceInfo");
                                Bundle arguments = getBundle();
                                arguments.putString("room_id", object.getString("roomId"));
                                arguments.putString("room_server_host", object.getString("roomServerHost"));
                                arguments.putString("participant_id", object.getString("participantId"));
                                arguments.putString("token", object.getString("token"));
                                arguments.putInt("member_type", object.getInt("memberType"));
                                showMultiEndpoint(arguments);
                            } catch (JSONException | NullPointerException | IOException e) {
                                Log.e(TAG, "入室情報取得API 失敗: " + e.toString());

                                showAlertDialog("DLG_TAG_ROOM_ENTRANCE_FAILED", 0, "", e.getClass().getSimpleName());
                            }
                        } else {
                            // HTTP errors pass the status code and the X-Oss-Error-Code header
                            // (empty when absent) to the dialog. There, a session error or the
                            // device-removal code changes what OK does.
                            int statusCode = response.code();
                            String ossErrorCode = response.header("X-Oss-Error-Code", "");
                            showAlertDialog("DLG_TAG_ROOM_ENTRANCE_FAILED", statusCode, ossErrorCode, "");

                            Log.d(TAG, "入室情報取得API 失敗: " + response.toString() + response.body().string());
                        }
                    }
                })
                .build()
                .postEnqueue();
    }

    /**
     * デバイストークン登録APIの呼び出し
     */
    private void requestRegisterDeviceToken(Boolean showAlertDialogIfFailure)
    {
        Log.d(TAG, LogUtils.getCurrentMethodName());

        // apiKeyをセットする
        String apiKey =  PreferenceHelper.getApiKey();
        // With no API key stored, nothing is sent.
        if(apiKey == null) {
            return;
        }

        HashMap<String, String> header = new HashMap<>();
        header.put("X-Oss-Api-Key", PreferenceHelper.getApiKey());

        JSONObject param = new JSONObject();
        try
        {
            // The subscribe URL in the reply is acted on only when getUniquePush is true, the same
            // flag sent here.
            param.put("isBizPush", ((SmartFieldApplication)getApplication()).getUniquePush());
            param.put("deviceToken", PreferenceHelper.getDeviceToken());
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        OkHttpManager.Builder.newInstance()
                     .setUrl(PreferenceHelper.getSmartFieldServerUrl() + getString(R.string.api_register_token))
                     .setHeaders(header)
                     .setParams(param)
                     .setTag("TAG_REGISTER_TOKEN")
                     .setCallback(new okhttp3.Callback() {
                         @Override
                         public void onFailure(Call call, IOException e) {
                             Log.e(TAG, "デバイストークン登録API 失敗: " + e.toString());

                             // A transport failure clears the saved subscribe URL. The dialog
                             // shows only when the caller asked for it: onCreate does, and the
                             // refresh paths do not.
                             PushUtils.saveSubsribeUrl(null, (SmartFieldApplication) getApplication());

                             if( showAlertDialogIfFailure )
                             {
                                 showAlertDialog("DLG_TAG_DEVICE_TOKEN_REGISTER_FAILED", 0, "", e.getClass().getSimpleName());
                             }
                         }

                         @Override
                         public void onResponse(Call call, Response response) throws IOException {
                             if (response.isSuccessful()) {
                                 // The response's Date header is passed along with the URL to
                                 // startPushService.
                                 String date = response.header("Date");
                                 Log.d(TAG, "デバイストークン登録API loginDate: " + date);
                                 try {
                                     String json = response.body().string();
                                     Log.d(TAG, "デバイストークン登録API 成功: " + json);
                                     JSONObject object = new JSONObject(json);
                                     // org.json returns the text "null" for a JSON null value, so
                                     // that string counts as no URL. In that case, or when push is
                                     // off, the saved URL is cleared; a missing key throws into
                                     // the catch below.
                                     String url = object.getString(JSON_KEY_BIZPUSH_SUBSCRIBE_URL);
                                     // Push通知を使う設定の場合のみサービス起動する
                                     if(((SmartFieldApplication) getApplication()).getUniquePush() && url != null && !url.equals("null"))
                                     {
                                         PushUtils.saveSubsribeUrl(url, (SmartFieldApplication) getApplication());

                                         // サービス・レシーバ起動
                                         ((SmartFieldApplication) getApplication()).startPushService(date,url);
                                     } else {
                                         PushUtils.saveSubsribeUrl(null, (SmartFieldApplication) getApplication());
                                     }
                                 } catch (JSONException | NullPointerException | IOException e) {
                                     // A malformed body is reported only through the optional
                                     // dialog, and the saved URL is left as it was.
                                     if( showAlertDialogIfFailure )
                                     {
                                         showAlertDialog("DLG_TAG_DEVICE_TOKEN_REGISTER_FAILED", 0, "", e.getClass().getSimpleName());
                                     }
                                 }
                             } else {
                                 int statusCode = response.code();
                                 String ossErrorCode = response.header("X-Oss-Error-Code", "");
                                 if( showAlertDialogIfFailure )
                                 {
                                     showAlertDialog("DLG_TAG_DEVICE_TOKEN_REGISTER_FAILED", statusCode, ossErrorCode, "");
                                 }

                                 Log.d(TAG, "デバイストークン登録API 失敗: " + response.toString() + response.body().string());
                             }
                         }
                     })
                     .build()
                     .postEnqueue();
    }

    private void showMultiEndpoint(final Bundle args)
    {
        // Local audio recording and settings are locked before the remote fragment is swapped in;
        // removeFragmentInner unlocks them.
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // ローカルの音声録音ボタンを禁止
                mAudioRecordBtn.setEnabled(false);
                // 設定ボタンを禁止する
                mMainSettingBtn.setEnabled(false);

                MultiEndpointFragment multiplefragment = new MultiEndpointFragment();
                multiplefragment.setPdfReceiveCallback(MainActivity.this);
                multiplefragment.setArguments(args);

                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                // The camera fragment is removed and the remote one placed in main_wipe in one
                // transaction. commitNow makes isRemoteShown return true as soon as this runs.
                transaction.remove(_cameraFragment);
                transaction.replace(R.id.main_wipe, multiplefragment, MULTIPLE_FRAGMENT_TAG);
                transaction.commitNow();
            }
        });
    }

    /**
     * 設定画面の起動チェックを行う
     */
    protected void ifShowSettingsActivity()
    {
        // Recording blocks settings with an alert. Otherwise settings open only while
        // _isEnableSettingBtn is true, and the camera is released first; the result comes back in
        // onActivityResult.
        if (_app.isRecordingVideo() || _app.isRecordingAudio())
        {
            showAlertNotStartSettingsDuringRecording();
        }
        else
        {
            if (_isEnableSettingBtn)
            {
                _cameraFragment.stopToUseCamera();
                startActivityForResult(new Intent(getApplicationContext(), SettingsActivity.class), SETTINGS_ACTIVITY);
            }
        }
    }

    /**
     * 汎用ログイン画面へ遷移し、現在のActivityを終了する
     */
    protected void showLoginActivity()
    {
        // 履歴ファイルを削除してログイン画面へ遷移
        Intent intent = new Intent(getApplicationContext(), LoginActivity.class);

        // The stored history images are deleted, and RETURN_LOGOUT tells the login screen it was
        // reached by logout. This activity then finishes.
        CacheFileUtils.deleteAllHistoryFile(this);
        intent.putExtra(Constants.RETURN_LOGOUT, true);
        startActivity(intent);
        finish();
    }

    public void openCamera()
    {
        // Does nothing without a camera fragment or during remote support.
        if( _cameraFragment == null )
        {
            Log.w(TAG, LogUtils.getCurrentMethodName() + " was not done. CameraFragment is null.");
            return;
        }

        MultiEndpointFragment multiplefragment = (MultiEndpointFragment) getSupportFragmentManager().findFragmentByTag(MULTIPLE_FRAGMENT_TAG);
        if( multiplefragment != null )
        {
            return;
        }

        View cameraView = _cameraFragment.getView();
        if( cameraView != null )
        {
            cameraView = cameraView.findViewById(R.id.bitmap_view_preview);
        }

        if( cameraView == null )
        {
            Log.w(TAG, LogUtils.getCurrentMethodName() + " was failed. cannot get view for preview.");
            return;
        }

        // If the preview view has no width yet, a one-shot layout listener calls openCamera again
        // after layout, so the camera starts with a measured preview.
        if( cameraView.getWidth() <= 0 )
        {
            final View view = cameraView;
            cameraView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener()
                    {
                        @Override
                        public void onGlobalLayout()
                        {
                            Log.d(TAG, "openCamera onGlobalLayout view.getWidth()=" + view.getWidth());

                            view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            openCamera();
                        }
                    });

            return;
        }

        _cameraFragment.startToUseCamera();

    }

    private void resetCameraPreview(boolean forceReset)
    {
        // onConfigurationChanged passes forceReset true and the orientation listener passes false.
        // The call goes to the remote fragment when one is attached, otherwise to the local one.
        if (isRemoteShown())
        {
            MultiEndpointFragment multiplefragment = (MultiEndpointFragment) getSupportFragmentManager().findFragmentByTag(MULTIPLE_FRAGMENT_TAG);
            if( multiplefragment != null )
            {
                // 縦横切り替え時に位置と枠が崩れてしまうので再配置
                multiplefragment.resetPreview(forceReset);
            }
        }
        else
        {
            // 縦横切り替え時に位置と枠が崩れてしまうので再配置
            _cameraFragment.resetPreview(forceReset);
        }
    }

    public void openLightWhenSelected() {
        // Turns the torch on when the footer's light switch is selected; a cleared switch leaves
        // the torch as it is.
        if(_footerFragment.isLightSelected()) {
            _cameraFragment.setTorchOn(true);
        }
    }

    /**
     * JNIライブラリを読み込む処理
     */
    private void loadJniLibrary() {
        Host.isAvailable();
    }

    /**
     * Shared by every dialog method here as a one-at-a-time gate: a new dialog is skipped while
     * this one is showing. isDialogShowing and getDialogBitmap read it as well.
     */
    private AlertDialogFragmentV7 mAlertDialog;

    private void showAlertDialog(final String dialogTag, final int statusCode, final String ossErrorCode, final String exceptionName)
    {
        // The gate is checked on the calling thread before posting, so calls from network or
        // service threads are filtered before anything is queued.
        if( mAlertDialog != null )
        {
            if( mAlertDialog.isShowing() )
            {
                return;
            }
        }

        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                Bundle args = null;
                String tag = dialogTag;
                // Each known tag picks its message builder. An unknown tag leaves args null, and
                // no dialog appears.
                switch (dialogTag) {
                    case "DLG_TAG_FILE_UPLOAD_FAILED":
                        args = DialogMessageHelper.makeArgsForFileUpdateFailed(MainActivity.this, statusCode, ossErrorCode, exceptionName);
                        break;
                    case "DLG_TAG_LOCATION_UPLOAD_FAILED":
                        args = DialogMessageHelper.makeArgsForLocationUpdateFailed(MainActivity.this, statusCode, ossErrorCode, exceptionName);
                        break;
                    case "DLG_TAG_DEVICE_TOKEN_REGISTER_FAILED":
                        args = DialogMessageHelper.makeArgsForDeviceTokenRegisterFailed(MainActivity.this, statusCode, ossErrorCode, exceptionName);
                        break;
                    case "DLG_TAG_GET_USAGE_FAILED":
                        args = DialogMessageHelper.makeArgsForGetUsageFailed(MainActivity.this, statusCode, ossErrorCode, exceptionName);
                        break;
                    case "DLG_TAG_ROOM_ENTRANCE_FAILED":
                        args = DialogMessageHelper.makeArgsForRoomEntranceFailed(MainActivity.this, statusCode, ossErrorCode, exceptionName);
                        break;
                }

                // A session error replaces the tag, so onPositiveClick logs out and opens login
                // instead of running the tag's own handling.
                if (CacheFileUtils.isSessionError(ossErrorCode)) {
                    tag = "DLG_TAG_SESSION_ERROR";
                }

                // Code 3010 sets mDeviceRemoved, which makes the next OK on any dialog log out.
                if (TextUtils.equals(ossErrorCode, "3010")) {
                    // Android端末削除時の対応
                    mDeviceRemoved = true;
                }

                if( args != null )
                {
                    mAlertDialog = new AlertDialogFragmentV7.Builder(MainActivity.this)
                            .setCancelable(false)
                            .setTitle(args.getString("title"))
                            .setMessage(args.getString("message"))
                            .setPositiveButtonTitle(R.string.ok)
                            .create();

                    FragmentManager fm = getSupportFragmentManager();
                    // The tag chosen above is the one onPositiveClick switches on.
                    mAlertDialog.show(fm, tag);
                }
            }
        });
    }

    private void showCacheDirFullStorage()
    {
        // The taking-picture flag is cleared before the gate check, so a full cache unblocks
        // capture even when another dialog is already up.
        _app.setTakingPicture(false);

        if( mAlertDialog != null ) {
            if (mAlertDialog.isShowing()) {
                return;
            }
        }

        mAlertDialog = new AlertDialogFragmentV7.Builder(getApplicationContext()).setCancelable(false)
                                                                                 .setTitle(getString(R.string.cache_size_limit_over_title))
                                                                                 .setMessage(getString(R.string.message_cache_size_full_storage))
                                                                                 .setPositiveButtonTitle(R.string.ok)
                                                                                 .create();

        FragmentManager fm = getSupportFragmentManager();
        mAlertDialog.show(fm, "DLG_TAG_CACHE_DIR_STORAGE_FULL");
    }

    private void showCacheDirFullStorageDevice()
    {
        // Same pattern as showCacheDirFullStorage, with the device-storage message and its own
        // tag.
        _app.setTakingPicture(false);

        if( mAlertDialog != null )
        {
            if( mAlertDialog.isShowing() )
            {
                return;
            }
        }

        mAlertDialog = new AlertDialogFragmentV7.Builder(getApplicationContext()).setCancelable(false)
                                                                                 .setTitle(getString(R.string.cache_size_limit_over_title))
                                                                                 .setMessage(getString(R.string.message_cache_size_full_storage_device))
                                                                                 .setPositiveButtonTitle(R.string.ok)
                                                                                 .create();

        FragmentManager fm = getSupportFragmentManager();
        mAlertDialog.show(fm, "DLG_TAG_DEVICE_STORAGE_ALMOST_FULL");
    }

    private void showAlertNotStartSettingsDuringRecording()
    {
        // Shown by ifShowSettingsActivity during recording. It has a title and a Close button but
        // no message text.
        if( mAlertDialog != null )
        {
            if( mAlertDialog.isShowing() )
            {
                return;
            }
        }

        mAlertDialog = new AlertDialogFragmentV7.Builder(MainActivity.this).setTitle(R.string.message_not_start_settings_activity_during_recording)
                                                                           .setPositiveButtonTitle(R.string.close)
                                                                           .setCancelable(false)
                                                                           .create();

        FragmentManager fm = getSupportFragmentManager();
        mAlertDialog.show(fm, "DLG_TAG_NOT_START_SETTINGS_ACTIVITY");
    }

    /**
     * Its OK button is handled under DLG_TAG_OMP_ENTER_FAILED, which removes the remote fragment.
     */
    public void showAlertOnFailedToEnter()
    {
        if( mAlertDialog != null )
        {
            if( mAlertDialog.isShowing() )
            {
                return;
            }
        }

        mAlertDialog = new AlertDialogFragmentV7.Builder(MainActivity.this).setTitle(R.string.omp_enter_failed_title)
                .setMessage(R.string.omp_enter_failed_message)
                .setPositiveButtonTitle(R.string.close)
                .setCancelable(false)
                .create();

        FragmentManager fm = getSupportFragmentManager();
        mAlertDialog.show(fm, "DLG_TAG_OMP_ENTER_FAILED");
    }

    @Override
    public void onStateChangedBackground(SmartFieldApplication app) {
        Log.d(TAG, LogUtils.getCurrentMethodName());
        // The flag is set before the null check, so onSaved can still replay this handling later.
        mIsBackgroud = true;

        if (null == _app) return;

        // A running video is stopped through the widget's button path. Otherwise audio is stopped
        // only if the activity is finishing, and the current camera uuid is stored so the next
        // open uses it before the camera is released.
        if (_app.isRecordingVideo()) {
            // ビデオレコーダ停止
            _widgetFragment.onVideoRecordButton();
        } else {
            if (_app.isRecordingAudio() && isFinishing()) {
                _widgetFragment.onAudioRecordButton();
            }
            _cameraFragment.setNextCameraUuid(_app.getCurrentCameraUuid());
            _cameraFragment.stopToUseCamera();
        }
    }

    @Override
    public void onStateChangedForeground(SmartFieldApplication app) {
        Log.d(TAG, LogUtils.getCurrentMethodName());
        // Coming back runs the same refresh sequence as onAirplaneModeOff and a changed signal
        // level.
        mIsBackgroud = false;

        // バックグランド受付用サービスの起動
        startCacheUploadService();
        showSelectCompanyGroupActivityIfNeeded();
        updateCompanyGroupName();
        updateTagManager();
        requestRegisterDeviceToken(false);
    }

    @Override
    public void onPositiveClick(AlertDialogFragmentV7 dialog, String tag)
    {
        // A pending device-removal flag overrides the dialog's own action: the flag is cleared,
        // then logout and the login screen run.
        if (mDeviceRemoved) {
            mDeviceRemoved = false;
            doOnSuccessfulLogout();
            showLoginActivity();
            return;
        }

        switch (tag) {
            case "DLG_TAG_RESPONSE":
                // PUSH関連処理
                PushUtils.removeNotification(this);
                // 応答API実行
                if (null != mRemoteRoomId) {
                    requestRoomEnter(mRemoteRoomId);
                }
                break;

            case "DLG_TAG_SESSION_ERROR":

                // ログアウト処理
                doOnSuccessfulLogout();

                showLoginActivity();

                break;
            // Exit confirmed: uploads are shut down and the change state is set to 0, the
            // counterpart of the 1 set in onCreate, before finishing.
            case "DLG_TAG_CONFIRM_APP_FINISH":
                // 上り転送の終了
                _app.getCacheUploadServiceClient().shutdownUploading();
                _app.setChangeState(0);
                finish();
                break;
            case "DLG_TAG_OMP_ENTER_FAILED":
                removeFragment();
                break;
        }
    }

    @Override
    public void onNegativeClick(AlertDialogFragmentV7 dialog, String tag) {

        // Declining the remote request reports the refusal to the server, clears the notification
        // and drops the lock-screen display.
        switch (tag) {
            case "DLG_TAG_RESPONSE":
                // ステータス更新処理
                requestUpdateMemberStatus();
                // PUSH関連処理
                PushUtils.removeNotification(this);
                setVisibleWhenLocked(false);
                break;
        }
    }

    /**
     * 応答拒否通知
     */
    private void requestUpdateMemberStatus() {

        // Results are only logged and the response is closed, so neither outcome raises a dialog.
        Log.d(TAG, LogUtils.getCurrentMethodName());

        HashMap<String, String> header = new HashMap<>();
        header.put("X-Oss-Api-Key", PreferenceHelper.getApiKey());

        JSONObject param = new JSONObject();
        try {
            param.put("appRoomId", mRemoteRoomId);
            // 99: 応答拒否
            param.put("status", 99);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        OkHttpManager.Builder.newInstance()
                .setUrl(PreferenceHelper.getSmartFieldServerUrl() + getString(R.string.api_update_member_status))
                .setHeaders(header)
                .setParams(param)
                .setTag("TAG_UPDATE_STATUS")
                .setCallback(new okhttp3.Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        Log.e(TAG, "遠隔支援応答拒否通知 失敗: " + e.toString());
                    }

                    @Override
                    public void onResponse(Call call, Response response) {
                        if (response.isSuccessful()) {
                            Log.e(TAG, "遠隔支援応答拒否通知 成功");
                        } else {
                            Log.e(TAG, "遠隔支援応答拒否通知 失敗");
                        }
                        response.close();
                    }
                })
                .build()
                .postEnqueue();

    }

    @Override
    public void onCancel(AlertDialogFragmentV7 dialog, String tag) {

        // Cancelling the response dialog clears the notification and the lock-screen display but
        // sends no refusal status.
        switch (tag) {
            case "DLG_TAG_RESPONSE":
                // PUSH関連処理
                PushUtils.removeNotification(this);
                setVisibleWhenLocked(false);
                break;
            default:
                break;
        }
    }

    @Override
    public void onDismiss(AlertDialogFragmentV7 dialog, String tag)
    {
        hideNavitgation();
    }

    /**
     * 遠隔支援時のみの表示の動作
     */
    public void switchVisibilitySupportButtons() {
        // The shutter parent's visibility stands for the whole support button group, since its
        // members are shown and hidden together.
        boolean visibility = _widgetFragment.getView().findViewById(R.id.widget_btn_take_picture_parent).getVisibility() == View.VISIBLE;
        if (visibility) {
            hideSupportButtons();
        } else {
            showSupportButtons();
        }
    }

    /**
     * タップ時にボタンを表示する
     */
    public void showSupportButtons() {
        // Reveals the shutter, the full-screen-off button, the mic area and the pause area
        // together, then restarts the 5-second hide timer.
        View cameraBtn = _widgetFragment.getView().findViewById(R.id.widget_btn_take_picture_parent);
        View wipeBtn = findViewById(R.id.main_btn_fullscreen_off);
        View remote_micBtn = findViewById(R.id.remote_btn_mic_area);
        View pauseBtn = _widgetFragment.getView().findViewById(R.id.widget_btn_pause_area);

        remote_micBtn.setVisibility(View.VISIBLE);
        cameraBtn.setVisibility(View.VISIBLE);
        wipeBtn.setVisibility(View.VISIBLE);
        pauseBtn.setVisibility(View.VISIBLE);

        setRemoteButtonTimer();

    }

    /**
     * 5秒後にボタンを消す
     */
    public void hideSupportButtons() {
        // When the display setting returns false, the buttons stay visible and no timer is used;
        // setRemoteButtonTimer checks the same setting.
        if (!PreferenceHelper.getSupportButtonsDisplaySetting()) {
            // 消す前に設定のチェック
            return;
        }
        final View cameraBtn = _widgetFragment.getView().findViewById(R.id.widget_btn_take_picture_parent);
        final View wipeBtn = findViewById(R.id.main_btn_fullscreen_off);
        final View remote_micBtn = findViewById(R.id.remote_btn_mic_area);
        final View pauseBtn = _widgetFragment.getView().findViewById(R.id.widget_btn_pause_area);

        cancelRemoteTimer();

        // One animation instance drives all four views, so its single end callback restores alpha
        // and hides all four together.
        Animation fade_out_anim = AnimationUtils.loadAnimation(this, R.anim.fade_out);
        fade_out_anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // アニメーション終了、透過を戻して非表示に変更
                remote_micBtn.setAlpha(1.0f);
                cameraBtn.setAlpha(1.0f);
                wipeBtn.setAlpha(1.0f);
                pauseBtn.setAlpha(1.0f);
                remote_micBtn.setVisibility(View.GONE);
                cameraBtn.setVisibility(View.GONE);
                wipeBtn.setVisibility(View.GONE);
                pauseBtn.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        remote_micBtn.startAnimation(fade_out_anim);
        cameraBtn.startAnimation(fade_out_anim);
        wipeBtn.startAnimation(fade_out_anim);
        pauseBtn.startAnimation(fade_out_anim);
    }

    /**
     * 5秒再開
     */
    public void setRemoteButtonTimer() {
        if (!PreferenceHelper.getSupportButtonsDisplaySetting()) {
            // 消す前に設定のチェック
            return;
        }
        // A fresh Timer replaces any running one, so only the latest request counts. Example:
        // clicks at 0 s and 3 s hide the buttons at 8 s.
        cancelRemoteTimer();

        mTimerTask = new RemoteButtonTimerTask();
        mTimer = new Timer();
        mTimer.schedule(mTimerTask, 5 * 1000);
    }

    private void cancelRemoteTimer() {
        if (mTimer != null) {
            // Timer.cancel discards the scheduled task, and nulling the field turns repeated calls
            // into no-ops.
            mTimer.cancel();
            mTimer = null;
        }
    }

    private Timer mTimer;
    private TimerTask mTimerTask;

    /**
     * Base arguments for MultiEndpointFragment, merged with the room fields in requestRoomEnter.
     * Audio is enabled only with the microphone permission; video needs a camera and the camera
     * permission.
     */
    private Bundle getBundle() {
        Bundle arguments = new Bundle();
        arguments.putString("session_id", "");
        arguments.putBoolean("audio_record", false);
        // Stereo INPUT 有効
        arguments.putBoolean("stereo_input", true);
        // Stereo OUTPUT 有効
        arguments.putBoolean("stereo_output", true);
        // 音声 有効
        if (UserPermissionUtils.hasRecordAudioPermission(this)) {
            arguments.putBoolean("audio_enabled", true);
        } else {
            arguments.putBoolean("audio_enabled", false);
        }

        arguments.putString("audio_bitrate", "128");
        if (CameraUtils.hasCamera() && UserPermissionUtils.hasCameraPermission(this)) {
            arguments.putBoolean("video_enabled", true);
        } else {
            arguments.putBoolean("video_enabled", false);
        }
        arguments.putString("video_codec", "VP8");
        arguments.putString("video_bitrate", "5000");
        arguments.putBoolean("get_stats", false);
        return arguments;
    }

    /**
     * CacheUploadServie開始
     */
    private void startCacheUploadService()
    {
        // Work is posted to the main looper even from the main thread, so the call from onCreate
        // runs after onCreate has finished its lookups.
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override public void run() {

                if (_app == null) {
                    return;
                }

                boolean isStartedService = _app.getCacheUploadServiceClient().startUpload();
                // When startUpload returns false, the same runnable is posted again with no delay,
                // repeating on later main-loop passes until it succeeds. The upload fragment's
                // status callback is attached only after success.
                if(isStartedService == false)
                {
                    // サービスの起動に失敗したので、再度起動を試みる
                    handler.post(this);
                }
                else
                {
                    // アップロード状態通知用のコールバックを設定
                    _app.getCacheUploadServiceClient().setUploadStatusCallback(_fileUploadStatusFragment.getServiceCallback());
                }
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);

        Log.d(TAG, "onNewIntent");

        SmartFieldApplication app = (SmartFieldApplication) getApplication();
        // Only intents with PushMessageInfo matter. The room id is kept for the response dialog,
        // the screen may show over the lock screen and is turned on, and the dialog is queued
        // unless already showing.
        PushMessageInfo info = (PushMessageInfo) intent.getSerializableExtra(PushMessageInfo.KEY);
        if (info != null) {
            mRemoteRoomId = String.valueOf(info.getAppRoomId());
            // ロック画面でも応答ダイアログ操作のための画面表示
            setVisibleWhenLocked(true);
            showResponseConfig();
        }
    }

    /**
     * プッシュ通知から遠隔支援操作のため
     * ロック画面でも応答ダイアログ操作のための画面表示にする処理
     *
     * @param enable
     */
    private void setVisibleWhenLocked(final boolean enable) {

        // On API 27 and later both the activity methods and the window flags are applied; earlier
        // versions rely on the flags alone.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(enable);
            setTurnScreenOn(enable);
        }
        if (enable) {
            // ロック画面でも応答ダイアログ操作のための画面表示
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
            // 画面を点灯させる
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        } else {
            // ロック画面でも応答ダイアログ操作のための画面表示
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
            // 画面を点灯させる
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
    }

    private void startRingtone() {
        Log.d(TAG, "startRingtone");
        // While the tone is already playing, nothing is restarted. The player is created once,
        // loops, and keeps playing until stopRingtone.
        if (_mediaPlayer != null && _mediaPlayer.isPlaying()) {
            //着信音再生中はなにもしない
            return;
        }

        // バイブレーション再生
        _vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        _vibrator.vibrate(CALL_VIBRATION_PATTERN, 0);

        //着信音再生
        if (_mediaPlayer == null) {
            _mediaPlayer = MediaPlayer.create(this, R.raw.ring_tone);
            _mediaPlayer.setLooping(true);
        }
        _mediaPlayer.start();
    }

    private void stopRingtone() {
        Log.d(TAG, "stopRingtone");

        // バイブレーション停止
        if (_vibrator != null) {
            _vibrator.cancel();
            _vibrator = null;
        }

        // 着信音再生停止
        if (_mediaPlayer != null && _mediaPlayer.isPlaying()) {
            _mediaPlayer.stop();
            _mediaPlayer.release();
            _mediaPlayer = null;
        }
    }

    /**
     * 応答ダイアログ表示
     */
    private void showResponseConfig() {
        // Repeated push intents do not stack response dialogs. The dialog itself is built in
        // handleUIEvent.
        if (isDlgFragmentShowing("DLG_TAG_RESPONSE")) {
            return;
        }
        Bundle param = new Bundle();
        sendUIEvent(SHOW_REMOTE_SUPPORT_RESPONSE, param);
    }

    /**
     * ライトの横ボタンのLightの状態を反映
     */
    public void setLightSelected(boolean isChecked) {
        _footerFragment.setLightSelected(isChecked);
    }

    public boolean isLightSelected() {
        return _footerFragment.isLightSelected();
    }

    public void removeFragment() {

        // Removal is handed to sendUIEvent and carried out in handleUIEvent.
        sendUIEvent(REMOVE_MULTIPLE_FRAGMENT);
    }

    /**
     * The removal and the new CameraFragment are committed separately with commitNow. The camera
     * fragment is therefore in place before the remote menu is switched off and the buttons are
     * re-enabled.
     */
    private void removeFragmentInner( Fragment fragment )
    {
        Log.d(TAG, "removeFragmentInner");
        FragmentTransaction trans = getSupportFragmentManager().beginTransaction();

        trans.remove(fragment);
        trans.commitNow();

        _cameraFragment = new CameraFragment();

        trans = getSupportFragmentManager().beginTransaction();
        trans.replace(R.id.main_wipe, _cameraFragment, CAMERA_FRAGMENT_TAG);
        trans.commitNow();

        showRemoteSupportMenu(false);

        // ローカルの音声録音ボタンを権限に応じて有効化
        mAudioRecordBtn.setEnabled(UserPermissionUtils.hasRecordAudioPermission(this));
        mMainSettingBtn.setEnabled(true);
    }

    /**
     * Example: a visible wipe with _latestPreviewMode 1 gives MODE_WIPE_SCREEN, while an invisible
     * wipe gives MODE_NO_PREVIEW whatever the mode.
     */
    public int getScreenMode() {
        int screenMode;

        if (_wipe.getVisibility() == View.VISIBLE) {
            if (_latestPreviewMode == 2) {
                // フルスクリーンの時
                screenMode = MODE_FULLSCREEN;
            } else {
                // ワイプ
                screenMode = MODE_WIPE_SCREEN;
            }
        } else {
            // 撮影画面のみ
            screenMode = MODE_NO_PREVIEW;
        }
        return  screenMode;
    }

    public boolean isDialogShowing() {
        return mAlertDialog != null && mAlertDialog.isShowing();
    }

    public Bitmap getDialogBitmap() {
        try {
            // Renders the current dialog's window into a bitmap. Returns null when the window is
            // gone or has no size yet, or when any exception occurs, including there being no
            // dialog at all.
            View dialog = mAlertDialog.getDialog().getWindow().peekDecorView();
            if (null == dialog) {
                // ついさっきダイアログを消されてしまった場合
                return null;
            }
            Log.d(TAG, "dialog.width:" + dialog.getWidth() + " height:" + dialog.getHeight());
            int dWidth = dialog.getWidth();
            int dHeight = dialog.getHeight();

            if (dWidth > 0 && dHeight > 0) {
                // リモート側に送信するダイアログのイメージサイズを抑えるためARGB_4444を指定
                Bitmap b = Bitmap.createBitmap(dWidth, dHeight, Bitmap.Config.ARGB_4444);
                Canvas c = new Canvas(b);
                Log.d(TAG, "b.width:" + b.getWidth() + " height:" + b.getHeight());

                if (null == dialog) {
                    return null;
                }
                dialog.draw(c);
                return b;
            }
            return null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public void showHistoryView() {
        // An open wipe is brought back to the wipe layout first. The close listener is set on each
        // show and removed in hiddenHistoryView.
        if (_wipe.getVisibility() == View.VISIBLE) {
            showWipePreview();
        }
        ImageView img = (ImageView) findViewById(R.id.history_image);

        mHistoryCloseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hiddenHistoryView();
            }
        });
        setButtonFocusHistory();

        // Path: files dir, history dir, file name, then the jpg extension, the same path
        // isHistoryFileExist checks. A missing file is logged, and the view is not made visible.
        String dir = getFilesDir().getAbsolutePath() + "/" + getString(R.string.dir_history);
        String name = dir + "/" + getString(R.string.file_name_history) + getString(R.string.extension_jpg);

        File file = new File(name);
        try {
            FileInputStream stream = new FileInputStream(file);
            try {
                img.setImageBitmap(BitmapFactory.decodeStream(new BufferedInputStream(stream)));
            } finally {
                try {
                    stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            mHistoryView.setVisibility(View.VISIBLE);
            // Consuming every touch keeps taps from reaching the camera views beneath while the
            // history is shown.
            mHistoryView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    /***
     * 履歴画面のフォーカス設定
     */
    private void setButtonFocusHistory() {
        // Focus starts on the history close button. The button is linked next to the wipe's
        // full-screen button or the current wipe button, or to the status toggle when neither is
        // shown.
        mHistoryCloseBtn.requestFocus();
        mToggleStatusBtn.setNextFocusLeftId(mHistoryCloseBtn.getId());
        if (_wipe.getVisibility() == View.VISIBLE) {
            mHistoryCloseBtn.setNextFocusLeftId(mWipeFullScreenBtn.getId());
            mWipeFullScreenBtn.setNextFocusRightId(mHistoryCloseBtn.getId());
            mToggleStatusBtn.setNextFocusRightId(mWipeHideBtn.getId());
        } else {
            if (mMainWipeBtn.isShown()) {
                mHistoryCloseBtn.setNextFocusLeftId(mMainWipeBtn.getId());
                mMainWipeBtn.setNextFocusRightId(mHistoryCloseBtn.getId());
                mToggleStatusBtn.setNextFocusRightId(mMainWipeBtn.getId());
            } else {
                mHistoryCloseBtn.setNextFocusLeftId(mToggleStatusBtn.getId());
                mToggleStatusBtn.setNextFocusRightId(mHistoryCloseBtn.getId());
            }
        }

        // In remote mode the status toggle leads on to the exit FAB, and the mic FAB wraps to the
        // wipe-side button.
        if (isRemoteShown()) {
            mHistoryCloseBtn.setNextFocusRightId(mToggleStatusBtn.getId());
            mToggleStatusBtn.setNextFocusRightId(mExitFab.getId());
            if (_wipe.getVisibility() == View.VISIBLE) {
                mWipeHideBtn.setNextFocusLeftId(mMicFab.getId());
                mMicFab.setNextFocusRightId(mWipeHideBtn.getId());
            } else {
                mMainWipeBtn.setNextFocusLeftId(mMicFab.getId());
                mMicFab.setNextFocusRightId(mMainWipeBtn.getId());

            }
        } else {
            mHistoryCloseBtn.setNextFocusRightId(mToggleStatusBtn.getId());
        }
    }

    private void hiddenHistoryView() {
        mHistoryView.setVisibility(View.GONE);
        if (_wipe.getVisibility() == View.VISIBLE) {
            setButtonFocusWipe();
        } else {
            setButtonFocusMain();
        }
        // The close listener exists only while the view is shown.
        mHistoryCloseBtn.setOnClickListener(null);
    }

    private boolean isHistoryFileExist() {
        String dir = getFilesDir().getAbsolutePath() + "/" + getString(R.string.dir_history);
        String name = dir + "/" + getString(R.string.file_name_history) + getString(R.string.extension_jpg);
        File file = new File(name);
        if (file.exists()) {
            return true;

        } else {
            return false;
        }
    }

    /**
     * スクリーンの向きの設定
     * @param orientationFix
     * @param useSensor trueの場合は現在の向きをセンサーに応じて反転可能な形で固定する
     */
    public void setOrientationFix(boolean orientationFix, boolean useSensor) {
        // Fixing with the sensor keeps the current portrait or landscape family but lets it flip
        // 180 degrees. Without the sensor the current rotation is locked exactly: 0 and 90 map to
        // the normal orientations, 180 and 270 to the reverse ones. Example: landscape at rotation
        // 270 locks REVERSE_LANDSCAPE.
        if (orientationFix) {
            final int activityOrientation = getResources().getConfiguration().orientation;
            if (useSensor) {
                if (activityOrientation == Configuration.ORIENTATION_PORTRAIT) {
                    // 現在ポートレートの時
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                } else {
                    // 現在ランドスケープの時
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                }
            } else {
                // 画面の回転状態から正逆の向きを判断して固定
                final Display display = getWindowManager().getDefaultDisplay();
                switch (display.getOrientation()) {
                    case Surface.ROTATION_0:
                    case Surface.ROTATION_90:
                        if (activityOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                        } else if (activityOrientation == Configuration.ORIENTATION_PORTRAIT) {
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

                        }
                        break;
                    case Surface.ROTATION_180:
                    case Surface.ROTATION_270:
                        // 逆向きの時の処理
                        if (activityOrientation == Configuration.ORIENTATION_PORTRAIT) {
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                        } else if (activityOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);

                        }
                        break;
                }
            }

        } else {
            // Unfixing returns to the default for the active camera: the remote fragment's current
            // camera, or else the locally selected one.
            if (isRemoteShown()) {
                MultiEndpointFragment multiplefragment = (MultiEndpointFragment) getSupportFragmentManager().findFragmentByTag(MULTIPLE_FRAGMENT_TAG);

                setOrientationDefault(multiplefragment.getCurrentCameraUuid(), multiplefragment.getCameraManager());
            } else {
                setOrientationDefault(CameraUtils.getSelectedCamera(getApplicationContext()));
            }
        }
    }

    public void setCommentButtonEnabled(boolean isEnabled) {
        if (_footerFragment != null) {
            _footerFragment.setCommentButtonEnabled(isEnabled);
        }
    }

    public void onSupportConnected() {
        // This application flag decides between local and remote blackboard updates in
        // onKokubanUpdated.
        _app.setRemoteSupportConnected(true);
    }

    public void onSupportDisconnected() {
        // On disconnect the local blackboard is refreshed if it is visible, and its background is
        // reset.
        CommentView v = (CommentView) findViewById(R.id.comment_view);
        if (v.getVisibility() == View.VISIBLE) {
            updateKokubanLocal();
        }
        v.resetBackground();
        _app.setRemoteSupportConnected(false);
    }

    public void showStillPreview(File file, boolean forceAdd) {
        // Nothing happens unless forceAdd is true. With the still-preview setting off (it defaults
        // to on), the image is cached for upload at once. Otherwise the preview shows it with
        // company, group and tags, and the upload waits for onUploadPreviewClicked.
        if (!forceAdd) {
            return;
        }

        Context context = getApplicationContext();

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        Boolean isDoPreview = preferences.getBoolean(getString(R.string.setting_key_still_preview), true);
        if (!isDoPreview) {
            createCache(file);
            if (!_app.getCacheUploadServiceClient().notifyImageUpdating()) {
                Log.e(TAG, "CacheUploadServiceClient#notifyImageUpdating() is Failed!");
            }
            return;
        }

        StillPreviewView preview = (StillPreviewView)findViewById(R.id.still_preview_view);

        String freeTag = TagManager.Companion.getInstance().getSavedFreeTag(context);
        String tags = TagManager.Companion.getInstance().getSavedTagsForDisplayString(context);

        DatabaseAdapter db = new DatabaseAdapter(getApplicationContext());

        String company = db.getCompany(PreferenceHelper.getCompanyId()).getName();
        DatabaseAdapter.Group group = db.getGroup(PreferenceHelper.getGroupId());
        String groupName = (null != group) ? group.getName() : "";

        preview.show(file, company, groupName, freeTag, tags);
    }

    private void createCache(File file) {
        // Company, group, timestamp, orientation, last location, GPS status and the five saved tag
        // ids are all read now, when the cache entry is made, not when the shutter was pressed.
        Context context = getApplicationContext();

        // 保存タグ
        String freeTag = TagManager.Companion.getInstance().getSavedFreeTag(context);
        long savedTag01 = TagManager.Companion.getInstance().getSavedTagOf(context, 1);
        long savedTag02 = TagManager.Companion.getInstance().getSavedTagOf(context, 2);
        long savedTag03 = TagManager.Companion.getInstance().getSavedTagOf(context, 3);
        long savedTag04 = TagManager.Companion.getInstance().getSavedTagOf(context, 4);
        long savedTag05 = TagManager.Companion.getInstance().getSavedTagOf(context, 5);

        CacheFileUtils.getInstance(context).addImageCache(
                PreferenceHelper.getCompanyId(),
                PreferenceHelper.getCompanyCode(),
                PreferenceHelper.getGroupId(),
                file.getAbsolutePath(),
                DeviceUtils.getFormatSysDateString(DeviceUtils.getFormatIso8601Extended()),
                DeviceUtils.getCurrentOrientation(context),
                _app.getLastLocation(),
                _app.getGpsStatus(),
                freeTag,
                savedTag01, savedTag02, savedTag03, savedTag04, savedTag05);
    }

    @Override
    public void onInputTagsClicked() {
        Log.d(TAG, "onInputTagsClicked");

        // Opens the same editor as onInputKokubanClicked.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        EditKokubanFragment edtFrg = EditKokubanFragment.Companion.newInstance();
        transaction.add(R.id.fragment_kokuban_container, edtFrg, "EditKokubanFragment");
        transaction.commit();
    }

    @Override
    public void onPreviewViewClicked(View v) {

    }

    @Override
    public void onUploadPreviewClicked(File file) {
        Log.d(TAG, "onUploadPreviewClicked");

        // Same cache-and-notify step as the no-preview path in showStillPreview; focus then
        // returns to the shutter.
        createCache(file);
        if (!_app.getCacheUploadServiceClient().notifyImageUpdating()) {
            Log.e(TAG, "CacheUploadServiceClient#notifyImageUpdating() is Failed!");
        }

        StillPreviewView preview = (StillPreviewView)findViewById(R.id.still_preview_view);
        preview.hide();

        View takePictureParentButton = _widgetFragment.getView().findViewById(R.id.widget_btn_take_picture_parent);
        takePictureParentButton.requestFocus();
    }

    @Override
    public void onPreviewCancelClicked() {
        Log.d(TAG, "onPreviewCancelClicked");
        StillPreviewView preview = (StillPreviewView)findViewById(R.id.still_preview_view);
        preview.hide();

        View takePictureParentButton = _widgetFragment.getView().findViewById(R.id.widget_btn_take_picture_parent);
        takePictureParentButton.requestFocus();
    }

    private void updateTagManager() {
        // Tags are fetched per company id, so nothing is fetched until a company is selected.
        if (!PreferenceHelper.companySelected()) {
            return;
        }
        Context context = getApplicationContext();
        TagManager.Companion.getInstance().update(context, PreferenceHelper.getCompanyId());
    }

    @Override
    public void onKokubanUpdated() {
        Log.d(TAG, "onKokubanUpdated");

        StillPreviewView preview = (StillPreviewView)findViewById(R.id.still_preview_view);
        Context context = getApplicationContext();
        // Refreshes the preview's tag text from the saved values.
        preview.resume(TagManager.Companion.getInstance().getSavedFreeTag(context), TagManager.Companion.getInstance().getSavedTagsForDisplayString(context));

        // Comment表示状態を取得
        int visibility = ((CommentView) findViewById(R.id.comment_view)).getVisibility();

        // Comment表示が「出現」の時のみ
        if (visibility == View.VISIBLE && !_app.isRemoteSupportConnected()) {
            // 黒板情報の更新
            updateKokubanLocal();
        }

        // While remote support is connected, the remote fragment redraws the blackboard instead.
        if (visibility == View.VISIBLE && _app.isRemoteSupportConnected()) {
            MultiEndpointFragment multiplefragment = (MultiEndpointFragment) getSupportFragmentManager().findFragmentByTag(MULTIPLE_FRAGMENT_TAG);
            if (null != multiplefragment) {
                multiplefragment.updateCommentView();
            }
        }
    }

    @Override
    public void onKokubanFragmentFinished() {
        Log.d(TAG, "onKokubanFragmentFinished");

        // Focus returns to the preview if it is open, otherwise to the footer's blackboard button.
        hideNavitgation();

        StillPreviewView preview = (StillPreviewView) findViewById(R.id.still_preview_view);
        if (preview.isShowing()) {
            preview.restoreFocus();
        } else {
            if (_footerFragment != null) {
                // フッターのメニューを表示して、黒板ボタンにfocusする
                _footerFragment.requestFocusInputKoubanButton();
            }
        }
    }

    /**
     * Titles fall back to the defaults shown here when unset. The content is then redrawn remotely
     * or locally, and the view is resized to the window.
     */
    public void updateKokubanWhenBackFromSettings() {
        CommentView view = (CommentView) findViewById(R.id.comment_view);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String koujiName = preferences.getString(getString(R.string.setting_key_blackboard_title), "工事名");
        String koushu = preferences.getString(getString(R.string.setting_key_blackboard_subtitle), "工種");
        view.updateTitles(koujiName, koushu);

        MultiEndpointFragment multiplefragment = (MultiEndpointFragment) getSupportFragmentManager().findFragmentByTag(MULTIPLE_FRAGMENT_TAG);
        if (null != multiplefragment) {
            multiplefragment.updateCommentView();
        } else {
            updateKokubanLocal();
        }
        view.updateWindowSize();
    }

    @Override
    public void onAirplaneModeOff() {
        Context context = getApplicationContext();

        NetworkInfo info = DeviceUtils.getNetworkInfo(context);
        Log.d(TAG, "onAirplaneModeOff info:" + String.valueOf(info));
        // Right after airplane mode ends, network info can still be null. The method retries every
        // 1000 ms until DeviceUtils reports it, then runs the refresh sequence.
        if (null == info) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    onAirplaneModeOff();
                }
            }, 1000);
            return;
        }

        startCacheUploadService();
        showSelectCompanyGroupActivityIfNeeded();
        updateCompanyGroupName();
        updateTagManager();
        requestRegisterDeviceToken(false);
    }

    @Override
    public int[] getShowTransitionButtonList() {
        return new int[0];
    }

    @Override
    public boolean isPreviewVisible() {
        return true;
    }

    @Override
    public void onCameraOpenFailed() {

    }

    @Override
    public boolean onKey(AlertDialogFragmentV7 dialog, String tag, int keyCode, KeyEvent event)
    {
        return false;
    }

    @Override
    public void onNeutralClick(AlertDialogFragmentV7 dialog, String tag) {

    }

    private void updateCompanyGroupName()
    {
        TextView companyNameText = (TextView) findViewById(R.id.company_name);
        TextView groupNameText = (TextView) findViewById(R.id.group_name);
        // Without the name views this method does nothing. A selected company with no stored
        // record keeps the old text, and an unselected group hides the group line.
        if ((companyNameText == null)||(groupNameText == null)) {
            return;
        }

        DatabaseAdapter safeDb = new DatabaseAdapter(getApplicationContext());
        if (PreferenceHelper.companySelected()) {
            // 会社名の設定
            DatabaseAdapter.Company company = safeDb.getCompany(PreferenceHelper.getCompanyId());
            if (company != null) {
                companyNameText.setText(company.getName());
            }
        }
        else {
            companyNameText.setText(R.string.company_not_selected);
        }

        if (PreferenceHelper.groupSelected()) {
            // グループ名の設定
            DatabaseAdapter.Group group = safeDb.getGroup(PreferenceHelper.getGroupId());
            groupNameText.setText((null != group) ? group.getName() : "");
            groupNameText.setVisibility(View.VISIBLE);
        }
        else {
            groupNameText.setVisibility(View.GONE);
        }
    }

    private void showSelectCompanyGroupActivity()
    {
        Intent i = new Intent(getApplicationContext(), SelectCompanyGroupActivity.class);
        // SINGLE_TOP with REORDER_TO_FRONT brings an existing picker forward instead of stacking
        // another; several refresh paths can call this.
        i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                   |
                   Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        startActivityForResult(i, SELECT_COMPANY_GROUP_ACTIVITY);
    }

    private void showSelectCompanyGroupActivityIfNeeded()
    {
        // With no company selected, the picker opens directly. Otherwise company info is refreshed
        // asynchronously and its validity checked on the main thread. An invalid choice is reset,
        // and a dialog that cannot be cancelled leads back to the picker.
        if (!PreferenceHelper.companySelected()) {
            showSelectCompanyGroupActivity();
            return;
        }

        UserInfoUtils.Companion.updateCompanyInfo(getApplicationContext(), new UserInfoUtils.OnCompanyInfoUpdateCallback() {
            @Override
            public void onFinished(boolean result)
            {
                final Handler handler = new Handler(Looper.getMainLooper());
                handler.post(() -> {
                    boolean isValid = UserInfoUtils.Companion.isSelectedCompanyGroupValid(getApplicationContext());
                    if (isValid == false) {
                        // 選択された会社/グループが削除されているので、再度選択の画面を表示する
                        PreferenceHelper.resetCompanyGroup();
                        AlertDialog dialog = new AlertDialog.Builder(MainActivity.this)
                                                            .setCancelable(false)
                                                            .setTitle(R.string.company_group_invalid_title)
                                                            .setMessage(R.string.company_group_invalid_message)
                                                            .setPositiveButton(R.string.ok,
                                                                               (dialog1, which) -> showSelectCompanyGroupActivity())
                                                            .create();
                        dialog.show();
                    }
                });
            }
        });
    }

    /**
     * ROTATION_0 and ROTATION_180 form one family and ROTATION_90 and ROTATION_270 the other.
     * Example: 0 to 90 gives true, while 90 to 270 gives false.
     */
    private boolean isOrientationChanged( int old, int new_value)
    {
        boolean old_is_landscape = (old == Surface.ROTATION_0 || old == Surface.ROTATION_180) ? false : true;
        boolean new_is_landscape = (new_value == Surface.ROTATION_0 || new_value == Surface.ROTATION_180) ? false : true;
        return (old_is_landscape != new_is_landscape);
    }
}
