/*
 * Runs the device side of a multi-party remote-support session. It opens a local camera into a
 * TextureView, joins a room through Omp, and streams composited frames while remote participants
 * draw strokes, place a pointer, inject touches, zoom the camera, toggle an overlay comment and
 * push a PDF. Omp.create in onCreateView leads to ompCallback.onCreate, which stores the instance
 * and calls connect; connect enables paint, sticker, remote-control, video-chat and data features,
 * and each feature callback stores its object on create and clears it on destroy. Library
 * callbacks post their view updates to the main looper or run them through runOnUiThread. Camera
 * work is chained through one-shot runnables (mOnCameraOpened, mOnCameraReleased,
 * mResetCameraWhenViewNotUpdated) that onCameraStatus runs or arms as the camera reports each
 * state.
 */
package jp.co.telvezo.smartfield.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.media.AudioManager;
import android.media.ExifInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.preference.PreferenceManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;

import jp.co.telvezo.graphics.gpu.GpuBitmapTexture;
import jp.co.telvezo.graphics.gpu.GpuRenderCallback;
import jp.co.telvezo.omp.Data;
import jp.co.telvezo.omp.MutableBoolean;
import jp.co.telvezo.omp.Omp;
import jp.co.telvezo.omp.Paint;
import jp.co.telvezo.omp.Participant;
import jp.co.telvezo.omp.Proxy;
import jp.co.telvezo.omp.RemoteControl;
import jp.co.telvezo.omp.RoomClient;
import jp.co.telvezo.omp.Sticker;
import jp.co.telvezo.omp.VideoChat;
import jp.co.telvezo.orcp1.common.Rtc;
import jp.co.telvezo.smartfield.R;
import jp.co.telvezo.smartfield.SmartFieldApplication;
import jp.co.telvezo.smartfield.activity.MainActivity;
import jp.co.telvezo.smartfield.multiEndpoint.DialogUtils;
import jp.co.telvezo.smartfield.multiEndpoint.PaintRenderer;
import jp.co.telvezo.smartfield.multiEndpoint.PointRenderer;
import jp.co.telvezo.smartfield.multiEndpoint.RemoteConnectionFragmentBase;
import jp.co.telvezo.smartfield.ocam.CameraCaptureSessionManager;
import jp.co.telvezo.smartfield.ocam.ExternalCameraCaptureSession;
import jp.co.telvezo.smartfield.ocam.InternalCameraCaptureSession;
import jp.co.telvezo.smartfield.util.CacheFileUtils;
import jp.co.telvezo.smartfield.util.CameraUtils;
import jp.co.telvezo.smartfield.util.ExifUtils;
import jp.co.telvezo.smartfield.util.FileUtils;
import jp.co.telvezo.smartfield.util.ImageUtil;
import jp.co.telvezo.smartfield.util.LogUtils;
import jp.co.telvezo.smartfield.util.MovieQuality;
import jp.co.telvezo.smartfield.util.PreferenceHelper;
import jp.co.telvezo.smartfield.util.StillQuality;
import jp.co.telvezo.smartfield.util.ToastUtils;
import jp.co.telvezo.smartfield.util.UserPermissionUtils;
import jp.co.telvezo.smartfield.view.CanvasPaintView;
import jp.co.telvezo.smartfield.view.CanvasPointerView;
import jp.co.telvezo.smartfield.view.CommentView;
import jp.co.telvezo.smartfield.view.StillPreviewView;

import okhttp3.Authenticator;
import okhttp3.Credentials;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;

/**
 * Acts as the fragment, the local TextureView's touch and click listener, and its global-layout
 * listener; most overlay views it draws into belong to the host MainActivity, not to this
 * fragment's own layout.
 */
public class MultiEndpointFragment extends RemoteConnectionFragmentBase implements View.OnClickListener,
        View.OnTouchListener, ViewTreeObserver.OnGlobalLayoutListener {
    private static final String TAG = "MultiEndpointFragment";
    public static final String SEPARATOR = File.separator;
    /**
     * Argument keys looked up by getBundles in the fragment's Bundle.
     */
    public static final String EXTRA_ROOM_SERVER_HOST = "room_server_host";
    public static final String EXTRA_ROOM_ID = "room_id";
    public static final String EXTRA_PARTICIPANT_ID = "participant_id";
    public static final String EXTRA_AUDIO_ENABLED = "audio_enabled";
    public static final String EXTRA_AUDIO_BITRATE = "audio_bitrate";
    public static final String EXTRA_VIDEO_ENABLED = "video_enabled";
    public static final String EXTRA_VIDEO_CODEC = "video_codec";
    public static final String EXTRA_VIDEO_BITRATE = "video_bitrate";
    public static final String EXTRA_STEREO_INPUT = "stereo_input";
    public static final String EXTRA_STEREO_OUTPUT = "stereo_output";
    public static final String EXTRA_PARTICIPANT_TOKEN = "token";
    public static final String EXTRA_SESSION_ID = "session_id";
    public static final String EXTRA_MEMBER_TYPE = "member_type";
    public static final String EXTRA_AUDIO_RECORD = "audio_record";
    public static final String EXTRA_GET_STATS = "get_stats";

    /**
     * Filled once by getBundles in onCreateView, before any Omp callback reads them; bitrate
     * values stay strings until videoChatCallback.onCreate parses them.
     */
    private String intentRoomServerHost;
    private String intentRoomId;
    private String intentParticipantId;
    private boolean intentAudioEnabled;
    private String intentAudioBitrate;
    private boolean intentVideoEnabled;
    private String intentVideoCodec;
    private String intentVideoBitrate;
    private String intentToken;

    /**
     * Receives the local camera preview; its SurfaceTextureListener starts the camera and its
     * touch path feeds pinch zoom.
     */
    private TextureView mLocalTextureView;


    /**
     * Bounds for _previewScale; the scale is sent to setZoom as a percent, so 1.0 becomes 100 and
     * 3.0 becomes 300.
     */
    private final float PREVIEW_SCALE_MIN = 1.0F;
    private final float PREVIEW_SCALE_MAX = 3.0F;
    /**
     * Current zoom factor shared by pinch zoom and the remote zoom commands, so a remote zoom-in
     * starts from wherever the last pinch left it.
     */
    private float _previewScale = 1.0F;
    
    
    /**
     * Shown when Omp reports reconnecting or video chat goes DISCONNECTED, and dismissed in
     * onEntered; its cancel button ends the session.
     */
    private ProgressDialog mReconnectingDialog;
    
    /**
     * Set when a second finger touches down so that the click that follows a pinch does not toggle
     * the support buttons.
     */
    private boolean isBlockingClickEvent;
    private ScaleGestureDetector mScaleGesture;

    /**
     * Omp feature objects; each is assigned in its callback's onCreate and set back to null in
     * onDestroy, so code using them must check for null.
     */
    private Omp omp;
    private Proxy proxy;
    private RoomClient roomClient;
    private VideoChat videoChat;
    private Paint paint;
    private Sticker sticker;
    private RemoteControl remoteControl;
    private Data data;
    /**
     * GPU overlay renderers built on render start and closed on render stop; onPostRender draws
     * them over each camera frame.
     */
    private PaintRenderer mLocalPaintRenderer;
    private PointRenderer mLocalPointRenderer;

    private static final String FILE_NAME = "testpdf.pdf";
    /**
     * Data-channel kinds that switch mTransferType; in capture mode (the default) remote strokes
     * and pointers are drawn on the local overlay views and the screen is composited, while camera
     * mode skips that local drawing.
     */
    private final int POST_FRAME_TYPE_CAPTURE = 100;
    private final int POST_FRAME_TYPE_CAMERA = 200;
    private int mTransferType = POST_FRAME_TYPE_CAPTURE;

    /**
     * Data-channel kinds for the overlay comment; each payload is read as a string by the matching
     * handler in dataCallback.
     */
    private final int COMMENT_SHOW = 300;
    private final int COMMENT_HIDE = 301;
    private final int COMMENT_RECEIVE = 302;
    private final int COMMENT_BACKGROUND_COLOR = 303;
    private final int COMMENT_BACKGROUND_OPACITY = 304;
    private final int COMMENT_POSITION = 305;
    
    /**
     * Data-channel kinds that step the camera zoom through SCALES or back to 1.0.
     */
    private final int PREVIEW_ZOOM_IN = 400;
    private final int PREVIEW_ZOOM_OUT = 401;
    private final int PREVIEW_ZOOM_RESET = 402;

    /**
     * Zoom steps walked by zoomInPreview and zoomOutPreview; they must stay ascending and inside
     * the min and max bounds for the step searches to work.
     */
    private final float[] SCALES = new float[]{1.0F, 1.5F, 2.0F, 2.5F, 3.0F};


    /**
     * Data-channel kinds that frame a PDF transfer: start clears the buffer, receiving appends a
     * chunk, end decodes and saves.
     */
    private final int PDF_RECEIVE_START = 500;
    private final int PDF_RECEIVING = 501;
    private final int PDF_RECEIVE_END = 502;

    /**
     * Overlay views looked up from the activity; their contents are composited into outgoing
     * frames.
     */
    private CommentView mCommentView;
    private CanvasPaintView mPaintView;
    private CanvasPointerView mPointerView;
    private StillPreviewView mStillPreviewView;
    /**
     * Pause toggles a frozen frame; its selected state is read throughout to choose between live
     * and frozen frames.
     */
    private ImageButton mPauseButton;
    private ImageView mPauseImage;
    /**
     * Non-null only after onPause; it runs mPauseRunnable every 100 ms and its presence tells
     * onResume that the camera was released.
     */
    private Handler mPauseHandler;
    
    /**
     * Milliseconds to wait after preview start for a first rendered frame before switching to the
     * next camera.
     */
    private final int WAIT_VIEW_UPDATE = 5000;
    /**
     * Set by the pause click so the layout pass that click causes is skipped once by
     * onGlobalLayout.
     */
    private boolean mPauseMode = false;
    private boolean mFlashFooterInit = false;
    /**
     * True between the preview-stopped and preview-started statuses; it keeps onCameraPreviewFrame
     * from overwriting mLastCameraFrame.
     */
    private boolean mCameraStopped = false;
    /**
     * Set when the TextureView drops its surface; the surface is released later, once the camera
     * reports it has been released.
     */
    private boolean mOnSurfaceTextureDestroyed = false;
    /**
     * Set by startPreview(true) so the next surface size change starts the preview at the new size
     * instead of only retargeting.
     */
    private boolean mStartPreviewAfterResized = false;
    /**
     * Result of activity.setOrientationDefault on camera open; when true the opened runnable does
     * not start the preview.
     */
    private boolean mOrientationChanged = false;
    /**
     * Copy of the latest live frame, used for the pause image and for the frames posted while the
     * fragment is paused.
     */
    private Bitmap mLastCameraFrame;
    /**
     * Created lazily at the size of the first frame that needs it and then reused for every later
     * request, whatever size is asked for.
     */
    private Bitmap mMuteBitmap;

    /**
     * Bound to the thread that runs onCreateView; it posts mOnCameraOpened and the preview
     * watchdog.
     */
    private Handler mHandler = null;
    private SurfaceTexture mSurfaceTexture;

    /**
     * One-shot runnables: onCameraStatus posts and clears the first two on open and release, while
     * the third is armed on preview start and cancelled by the first rendered frame.
     */
    private Runnable mOnCameraOpened = null;
    private Runnable mOnCameraReleased = null;
    private Runnable mResetCameraWhenViewNotUpdated = null;

    /**
     * Reused rectangles for compositing, resized per frame to avoid a new allocation each time.
     */
    private Rect mBmpRect;
    private Rect mDialogRect;
    private RectF mWipeRect;

    /**
     * Activity views that are captured into outgoing frames; resetPreview fetches them again.
     */
    private View mCaptureFrame1 = null;
    private View mCaptureFrame2 = null;
    private View mWipeArea = null;
    private ImageButton mMuteButton = null;
    /**
     * Target width and height that every composited screen frame is resized to.
     */
    private MovieQuality mMovieQuality = null;

    /**
     * Last comment JSON received from the remote side; updateCommentView() prefers it over local
     * preferences, and onDisconnected clears it.
     */
    private String _kokubanJson = null;

    /**
     * Collects the base64 text chunks of one PDF transfer between its start and end messages.
     */
    private StringBuilder _fileBuffer = new StringBuilder();

    /**
     * Receives the saved PDF path; cleared in onDestroy so no notification reaches a dead
     * listener.
     */
    private PdfReceiveCallback _callback = null;

    /**
     * The steps run in order: arguments first, then views and camera choice, audio routing, the
     * reconnect dialog, and finally Omp, whose onCreate callback connects using the fields set
     * above.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, LogUtils.getCurrentMethodName());
        // No proxy is set anywhere in this class, so omp.connect and videoChat.setProxy both
        // receive null.
        this.proxy = null;
        
        // Created on the main thread here, so runnables it posts from camera callbacks run on the
        // main thread.
        this.mHandler = new Handler();

        ((MainActivity) getActivity()).onSupportConnected();

        // Must precede the intentVideoEnabled check below and every Omp callback, all of which
        // read the intent fields.
        this.getBundles();

        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        View view = inflater.inflate(R.layout.fragment_multi_endpoint, container, false);

        mScaleGesture = new ScaleGestureDetector(view.getContext(), mScaleListener);

        // Builds the camera manager and picks the first camera; this throws if camera permission
        // is missing or no camera exists.
        this.setInitialViewItem(view);

        // The layout listener attaches the click listener to the TextureView, so tap-to-toggle
        // works only when video is enabled.
        if (this.intentVideoEnabled) {
            mLocalTextureView.getViewTreeObserver().addOnGlobalLayoutListener(this);
        }
        // Routes audio before connecting; videoChatCallback.onConnected routes it again once the
        // call is up.
        adjustAudioIo();

        mMovieQuality = PreferenceHelper.getMovieQuality(this.getContext());

        // On cancel the dialog closes, navigation is hidden, and the fragment removal is posted so
        // it runs after the click handler returns.
        this.mReconnectingDialog = DialogUtils.createProgressDialog(this.getActivity(), R.string.title_dialog_reconnecting, -1);
        this.mReconnectingDialog.setButton(DialogInterface.BUTTON_NEGATIVE, this.getText(R.string.cancel), (dialog, which) -> {
            dialog.dismiss();
            if (this.getActivity() instanceof MainActivity) {
                ((MainActivity) this.getActivity()).hideNavitgation();
            }
            new Handler(Looper.getMainLooper()).post(() -> {
                this.finishSupportDisplay();
            });
            
        });

        /* Initialize omp. */
        if (!Omp.init(this.getActivity())) {
            // On init failure the fragment removes itself, but the rest of onCreateView still runs
            // and the view is still returned.
            Log.e(TAG, "Omp.init() failed.");
            this.getFragmentManager().beginTransaction().remove(this).commit();
        } else {
            /* Create omp. */
            Log.d(TAG, Omp.create(this.ompCallback, this.roomClientCallback).toString());
        }

        // These live in the activity layout, so they are looked up there rather than in the
        // inflated view.
        mCaptureFrame1 = this.getActivity().findViewById(R.id.capture_frame1);
        mCaptureFrame2 = this.getActivity().findViewById(R.id.capture_frame2);
        mWipeArea = this.getActivity().findViewById(R.id.wipe_widget_area);
        mMuteButton = (ImageButton) this.getActivity().findViewById(R.id.remote_camera_btn);

        return view;
    }

    /**
     * Requires non-null arguments. Audio and video default to enabled when their keys are absent,
     * while bitrate and codec strings may be null and are checked when video chat is configured.
     */
    private void getBundles() {
        Bundle bundle = this.getArguments();

        this.intentRoomId = bundle.getString(EXTRA_ROOM_ID);

        this.intentAudioEnabled = bundle.getBoolean(EXTRA_AUDIO_ENABLED, true);
        this.intentAudioBitrate = bundle.getString(EXTRA_AUDIO_BITRATE);
        this.intentVideoEnabled = bundle.getBoolean(EXTRA_VIDEO_ENABLED, true);
        this.intentVideoCodec = bundle.getString(EXTRA_VIDEO_CODEC);
        this.intentVideoBitrate = bundle.getString(EXTRA_VIDEO_BITRATE);

        this.intentRoomServerHost = bundle.getString(EXTRA_ROOM_SERVER_HOST);
        this.intentParticipantId = bundle.getString(EXTRA_PARTICIPANT_ID);
        this.intentToken = bundle.getString(EXTRA_PARTICIPANT_TOKEN);

        Log.d(TAG, String.format("Room ID: %s", this.intentRoomId));
        Log.d(TAG, String.format("audio enabled: %s", this.intentAudioEnabled ? "true" : "false"));
        Log.d(TAG, String.format("audio bitrate: %s", this.intentAudioBitrate));
        Log.d(TAG, String.format("video enabled: %s", this.intentVideoEnabled ? "true" : "false"));
        Log.d(TAG, String.format("video codec: %s", this.intentVideoCodec));
        Log.d(TAG, String.format("video bitrate: %s", this.intentVideoBitrate));
    }

    /**
     * Finds the preview and overlay views, builds the camera manager, and records which kind of
     * camera was chosen. On API 23 and later the manager also gets an external-camera session;
     * otherwise only internal cameras exist.
     */
    private void setInitialViewItem(View view) {
        Log.d(TAG, LogUtils.getCurrentMethodName());

        this.mLocalTextureView = view.findViewById(R.id.textureView_local);
        this.mLocalTextureView.setSurfaceTextureListener(mLocalTextureListener);
        this.mLocalTextureView.setOnTouchListener(this);

        this.mCommentView = (CommentView) this.getActivity().findViewById(R.id.comment_view);
        this.mPaintView = (CanvasPaintView) this.getActivity().findViewById(R.id.paint_view);
        this.mPointerView = (CanvasPointerView) this.getActivity().findViewById(R.id.pointer_view);
        this.mStillPreviewView = (StillPreviewView) this.getActivity().findViewById(R.id.still_preview_view);


        this.mPauseButton = (ImageButton) this.getActivity().findViewById(R.id.widget_btn_pause);
        this.mPauseButton.setOnClickListener(btnOnClickListener);
        this.mPauseButton.setEnabled(true);

        this.mPauseImage = (ImageView) this.getActivity().findViewById(R.id.main_pause_image);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            this.mCameraManager = new CameraCaptureSessionManager(
                    new InternalCameraCaptureSession(getContext(), mInternalCameraCallback),
                    new ExternalCameraCaptureSession(getContext(), mExternalCameraCallback)
            );
        } else {
            this.mCameraManager = new CameraCaptureSessionManager(
                    new InternalCameraCaptureSession(getContext(), mInternalCameraCallback)
            );
        }

        this.mCurrentCameraUuid = this.getAnyCameraUuid();

        // Stores the selected camera as 0 for back, 1 for front and 3 for external, matching the
        // priority order of getAnyCameraUuid.
        if (this.mCurrentCameraUuid == this.mCameraManager.findFirstBackCameraUuid()) {
            CameraUtils.setSelectedCamera(this.getContext(), 0);
        } else if (this.mCurrentCameraUuid == this.mCameraManager.findFirstFrontCameraUuid()) {
            CameraUtils.setSelectedCamera(this.getContext(), 1);
        } else if (this.mCurrentCameraUuid == this.mCameraManager.findFirstExternalCameraUuid()) {
            CameraUtils.setSelectedCamera(this.getContext(), 3);
        } else {
            throw new AssertionError();
        }
    }

    /**
     * True when the UUID matches the first back, front or external camera; onResume uses it to
     * choose between reopening and resetting the camera.
     */
    private boolean hasCamera(String cameraUuid) {
        return (cameraUuid.equals(mCameraManager.findFirstBackCameraUuid())
            || cameraUuid.equals(mCameraManager.findFirstFrontCameraUuid())
            || cameraUuid.equals(mCameraManager.findFirstExternalCameraUuid()));
    }

    /**
     * Picks a camera in priority order back, front, external. It throws IllegalStateException when
     * permission or cameras are missing; it is called at setup and again after each reset release.
     */
    private String getAnyCameraUuid() {
        if (!UserPermissionUtils.hasCameraPermission(getContext())) {
            throw new IllegalStateException("must have camera permission");
        }
        if (!mCameraManager.hasCamera()) {
            throw new IllegalStateException("must have at least one camera");
        }
        if (mCameraManager.hasBackCamera()) {
            return mCameraManager.findFirstBackCameraUuid();
        } else if (mCameraManager.hasFrontCamera()) {
            return mCameraManager.findFirstFrontCameraUuid();
        } else if (mCameraManager.hasExternalCamera()) {
            return mCameraManager.findFirstExternalCameraUuid();
        } else {
            throw new AssertionError();
        }
    }

    /**
     * Drops the orientation lock, clears remote strokes, hides the pointer and releases the
     * camera, since the overlay views outlive this fragment's view.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ((MainActivity) this.getActivity()).onSupportDisconnected();
        this.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        if (this.mPaintView != null) {
            this.mPaintView.onClear();
            this.mPaintView.onStop();
        }
        if (this.mPointerView != null) {
            this.mPointerView.hide();
        }
        this.releasePreview();
    }

    /**
     * Tears down listeners, the dialog and the pause loop, then destroys Omp and restores normal
     * audio mode. videoChat is nulled so that an onConnected runnable still queued skips its
     * microphone setup.
     */
    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        this.mLocalTextureView.setOnTouchListener(null);
        this.mLocalTextureView.setOnClickListener(null);
        if (this.getActivity() instanceof MainActivity) {
            ((MainActivity) this.getActivity()).setLightSelected(false);
        }
        if (this.mReconnectingDialog != null) {
            if (this.mReconnectingDialog.isShowing()) {
                this.mReconnectingDialog.dismiss();
            }
            this.mReconnectingDialog = null;
        }
        if (this.mPauseHandler != null) {
            // Stops the 100 ms background frame loop started in onPause.
            this.mPauseHandler.removeCallbacks(this.mPauseRunnable);
            this.mPauseHandler = null;
        }

        mLocalTextureView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

        // Omp's onDestroy callback then sets this.omp to null.
        if (this.omp != null) {
            this.omp.destroy();
        }
        AudioManager audioManager = (AudioManager) this.getActivity().getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            audioManager.setMode(AudioManager.MODE_NORMAL);
        }

        this.videoChat = null;
        this._callback = null;

        super.onDestroy();
    }

    /**
     * When paused, the frozen image hidden by onPause is shown again. Otherwise, a non-null
     * mPauseHandler means onPause released the camera, so the loop stops and the camera is
     * reopened, or reset if the saved UUID no longer matches a camera. On the first resume
     * mPauseHandler is null and the surface callback opens the camera instead.
     */
    @Override
    public void onResume() {
        Log.d(TAG, "onResume");
        super.onResume();
        if (mPauseButton.isSelected()) {
            mPauseImage.setVisibility(View.VISIBLE);
        } else if (this.mPauseHandler != null) {
            this.mPauseHandler.removeCallbacks(this.mPauseRunnable);
            if (hasCamera(mCurrentCameraUuid)) {
                this.openPreview();
            } else {
                resetCamera();
            }
        }
    }

    /**
     * Unless paused, this releases the camera and starts mPauseRunnable so the remote side keeps
     * receiving the last frame every 100 ms while in the background; when paused, the camera stays
     * open.
     */
    @Override
    public void onPause() {
        Log.d(TAG, "onPause");
        super.onPause();
        mPauseImage.setVisibility(View.GONE);
        if (!mPauseButton.isSelected()) {
            this.releasePreview();
            this.mPauseHandler = new Handler();
            this.mPauseHandler.postDelayed(this.mPauseRunnable, 100);
        }

    }

    private void finishSupportDisplay() {
        if (this.getActivity() instanceof MainActivity) {
            ((MainActivity) this.getActivity()).removeFragment();
        }
    }

    /**
     * Null-safe because it may run from a posted runnable after the activity is gone.
     */
    private void showRemoteSupportMenu(boolean connected) {
        MainActivity activity = (MainActivity) this.getActivity();
        if (null != activity) {
            activity.showRemoteSupportMenu(connected);
        }
    }
    
    /**
     * Applies the HTTP proxy and, when a user name exists, basic proxy credentials that OkHttp
     * adds when the proxy answers with an authentication challenge; credentials are read at that
     * time, not when the builder is made. Without a proxy host the builder is returned unchanged.
     */
    private OkHttpClient.Builder addProxy(OkHttpClient.Builder builder) {
        if (this.proxy != null && this.proxy.hostName != null) {
            builder = builder.proxy(new java.net.Proxy(
                    java.net.Proxy.Type.HTTP,
                    new InetSocketAddress(this.proxy.hostName, this.proxy.port)));
            if (this.proxy.userName != null) {
                builder = builder.proxyAuthenticator(new Authenticator() {
                    @Override
                    public Request authenticate(Route route, Response response) throws IOException {
                        final String credential = Credentials.basic(proxy.userName, proxy.password);
                        return response.request().newBuilder()
                                .header("Proxy-Authorization", credential)
                                .build();
                    }
                });
            }
        }
        return builder;
    }
    
    private void connect() {
        Log.d(TAG, LogUtils.getCurrentMethodName());
        if (this.omp == null) {
            Log.e(TAG, "omp == null");
            return;
        }

        jp.co.telvezo.omp.Error ret;
        Log.d(TAG, "connect omp.enablePaint result = " + this.omp.enablePaint(this.paintCallback));
        Log.d(TAG, "connect omp.enableSticker result = " + this.omp.enableSticker(this.stickerCallback));
        Log.d(TAG, "connect omp.enableRemoteControl result = " + this.omp.enableRemoteControl(this.remoteControlCallback));
        Log.d(TAG, "connect omp.enableVideoChat result = " + this.omp.enableVideoChat(this.videoChatCallback));
        Log.d(TAG, "connect omp.enableData result = " + this.omp.enableData(this.dataCallback));

        String url = "wss://" + this.intentRoomServerHost + "/api/room/websocket";
        ret = this.omp.connect(url, this.proxy, this.intentRoomId, this.intentParticipantId, this.intentToken);
        Log.d(TAG, "connect omp.connect result = " + ret);
    }

    private final Omp.ICallback ompCallback = new Omp.ICallback() {
        /*
         * This method will be called when Omp is created.
         */
        @Override
        public jp.co.telvezo.omp.Error onCreate(Omp omp) {
            // Stores the instance before connect, because connect bails out while omp is null.
            MultiEndpointFragment.this.omp = omp;
            MultiEndpointFragment.this.connect();
            return jp.co.telvezo.omp.Error.OK;
        }

        /*
         * This method will be called when Omp is destroyed.
         */
        @Override
        public jp.co.telvezo.omp.Error onDestroy() {
            MultiEndpointFragment.this.omp = null;
            return jp.co.telvezo.omp.Error.OK;
        }

        /*
         * This method will be called when connection is established.
         */
        @Override
        public jp.co.telvezo.omp.Error onConnected() {
            return jp.co.telvezo.omp.Error.OK;
        }

        /*
         * This method will be called when connection is aborted.
         */
        @Override
        public jp.co.telvezo.omp.Error onDisconnected() {
            // Drops the remote comment so a new session starts from local preferences; the menu
            // and the fragment are then removed on the main thread.
            MultiEndpointFragment.this._kokubanJson = null;
            new Handler(Looper.getMainLooper()).post(() -> {
                MultiEndpointFragment.this.showRemoteSupportMenu(false);
                MultiEndpointFragment.this.finishSupportDisplay();
            });
            return jp.co.telvezo.omp.Error.OK;
        }

        // Reuses the reconnect dialog without showing it twice; onEntered dismisses it when the
        // room is joined again.
        @Override
        public jp.co.telvezo.omp.Error onReconnecting() {
            Log.d(TAG, "onReconnecting");

            new Handler(Looper.getMainLooper()).post(() -> {
                if (MultiEndpointFragment.this.mReconnectingDialog != null) {
                    if (!MultiEndpointFragment.this.mReconnectingDialog.isShowing()) {
                        MultiEndpointFragment.this.mReconnectingDialog.setMessage(MultiEndpointFragment.this.getString(R.string.message_dialog_rtc_is_disconnected));
                        MultiEndpointFragment.this.mReconnectingDialog.show();
                    }
                }
            });
            return jp.co.telvezo.omp.Error.OK;
        }

        // Errors are acknowledged without any action.
        @Override
        public jp.co.telvezo.omp.Error onError(Omp.Reason reason) {
            return jp.co.telvezo.omp.Error.OK;
        }
    };

    private final RoomClient.ICallback roomClientCallback = new RoomClient.ICallback() {
        /*
         * This method will be called when RoomClient is created.
         */
        @Override
        public jp.co.telvezo.omp.Error onCreate(RoomClient roomClient) {
            MultiEndpointFragment.this.roomClient = roomClient;
            return jp.co.telvezo.omp.Error.OK;
        }

        /*
         * This method will be called when RoomClient is destroyed.
         */
        @Override
        public jp.co.telvezo.omp.Error onDestroy() {
            MultiEndpointFragment.this.roomClient = null;
            return jp.co.telvezo.omp.Error.OK;
        }

        /*
         * This method will be called when RoomClient enter the room.
         */
        @Override
        public jp.co.telvezo.omp.Error onEntered(Participant me, Participant[] participants, RoomClient.Protocol[] protocols) {
            // A rejoin after a drop lands here too, so the reconnect dialog is dismissed only if
            // it is showing.
            Log.d(TAG, LogUtils.getCurrentMethodName());            
            new Handler(Looper.getMainLooper()).post(() -> {
                if (MultiEndpointFragment.this.mReconnectingDialog != null
                        && MultiEndpointFragment.this.mReconnectingDialog.isShowing()) {
                    MultiEndpointFragment.this.mReconnectingDialog.dismiss();
                    if (MultiEndpointFragment.this.getActivity() instanceof MainActivity) {
                        ((MainActivity) MultiEndpointFragment.this.getActivity()).hideNavitgation();
                    }
                }
            });

            // videoChat exists only if enableVideoChat created it; the base-class capturer is
            // attached before connecting so local frames can be sent.
            if (MultiEndpointFragment.this.videoChat != null) {
                MultiEndpointFragment.this.videoChat.setCapturer(MultiEndpointFragment.this.mVideoCapturer);
                jp.co.telvezo.omp.Error ret = MultiEndpointFragment.this.videoChat.connect();
                if (ret != jp.co.telvezo.omp.Error.OK) {
                    Log.e(TAG, String.format("videoChat.connect() failed(%s).", ret));
                }
            }
            
            return jp.co.telvezo.omp.Error.OK;
        }

        /*
         * This method will be called when RoomClient failed to enter room.
         */
        @Override
        public jp.co.telvezo.omp.Error onFailedToEnter(String roomId, long ecode) { 
            // The fragment stays in place; the activity shows the alert.
            Log.d(TAG, LogUtils.getCurrentMethodName());
            Log.d(TAG, String.format("roomId: %s", roomId));
            Log.d(TAG, String.format("ecode: %d", ecode));

            if (MultiEndpointFragment.this.getActivity() instanceof MainActivity) {
                ((MainActivity) MultiEndpointFragment.this.getActivity()).showAlertOnFailedToEnter();
            }
            
            return jp.co.telvezo.omp.Error.OK;
        }

        /*
         * This method will be called when RoomClient exit room.
         */
        @Override
        public jp.co.telvezo.omp.Error onExited(String roomId) {
            Log.d(TAG, LogUtils.getCurrentMethodName());
            Log.d(TAG, String.format("roomId: %s", roomId));
            return jp.co.telvezo.omp.Error.OK;
        }

        /*
         * This method will be called when RoomClient failed to exit from room.
         */
        @Override
        public jp.co.telvezo.omp.Error onFailedToExit(String roomId, long ecode) {
            Log.d(TAG, LogUtils.getCurrentMethodName());
            Log.d(TAG, String.format("roomId: %s", roomId));
            Log.d(TAG, String.format("ecode: %d", ecode));
            return jp.co.telvezo.omp.Error.OK;
        }

        /*
         * This method will be called when new participant joins the room.
         */
        @Override
        public jp.co.telvezo.omp.Error onIncoming(Participant participant) {
            Log.d(TAG, LogUtils.getCurrentMethodName());
            return jp.co.telvezo.omp.Error.OK;
        }

        // Any participant leaving clears their strokes and pointer and then disconnects this side,
        // so a single departure ends the session.
        @Override
        public jp.co.telvezo.omp.Error onOutgoing(Participant participant) {
            Log.d(TAG, LogUtils.getCurrentMethodName());
            MultiEndpointFragment.this.paintCallback.onClear(participant);
            MultiEndpointFragment.this.stickerCallback.onHide(participant);
            MultiEndpointFragment.this.finish();
            return jp.co.telvezo.omp.Error.OK;
        }

        @Override
        public jp.co.telvezo.omp.Error onNotify(Participant sender, Participant[] receivers, RoomClient.Protocol[] protocols) {
            Log.d(TAG, LogUtils.getCurrentMethodName());
            return jp.co.telvezo.omp.Error.OK;
        }
    };

    /**
     * Every drawing callback acts only in capture mode, posts to the main thread, and maps remote
     * coordinates into paint-view pixels with resizePX.
     */
    private final Paint.ICallback paintCallback = new Paint.ICallback() {
        @Override
        public jp.co.telvezo.omp.Error onCreate(Paint paint) {
            Log.d(TAG, LogUtils.getCurrentMethodName());
            MultiEndpointFragment.this.paint = paint;
            return jp.co.telvezo.omp.Error.OK;
        }

        @Override
        public jp.co.telvezo.omp.Error onDestroy() {
            Log.d(TAG, LogUtils.getCurrentMethodName());
            MultiEndpointFragment.this.paint = null;

            // Clears the strokes only in capture mode, because only that mode draws them locally.
            if (MultiEndpointFragment.this.mTransferType == POST_FRAME_TYPE_CAPTURE) {
                new Handler(Looper.getMainLooper()).post(() -> {
                    MultiEndpointFragment.this.mPaintView.onClear();
                    MultiEndpointFragment.this.mPaintView.onStop();
                });
            }

            return jp.co.telvezo.omp.Error.OK;
        }

        @Override
        public jp.co.telvezo.omp.Error onStarted(Participant source, MutableBoolean accepted) {
            Log.d(TAG, LogUtils.getCurrentMethodName());
            // Accepts every paint session request.
            accepted.value = true;

            if (MultiEndpointFragment.this.mTransferType == POST_FRAME_TYPE_CAPTURE) {
                new Handler(Looper.getMainLooper()).post(() -> {
                    MultiEndpointFragment.this.mPaintView.onStart();
                });
            }

            return jp.co.telvezo.omp.Error.OK;
        }

        @Override
        public jp.co.telvezo.omp.Error onResponse(Participant source, boolean is_start_accepted) {
            Log.d(TAG, LogUtils.getCurrentMethodName());
            return jp.co.telvezo.omp.Error.OK;
        }

        @Override
        public jp.co.telvezo.omp.Error onPress(Participant source, Paint.Position position, Paint.Style style) {
            Log.d(TAG, LogUtils.getCurrentMethodName());

            if (MultiEndpointFragment.this.mTransferType == POST_FRAME_TYPE_CAPTURE) {
                new Handler(Looper.getMainLooper()).post(() -> {
                    // Maps remote coordinates to view pixels, then redraws; press, move and
                    // release must arrive in that order to form a stroke.
                    int[] index = MultiEndpointFragment.this.resizePX(MultiEndpointFragment.this.mPaintView, position);
                    MultiEndpointFragment.this.mPaintView.onPress(index[0], index[1]);
                    MultiEndpointFragment.this.mPaintView.invalidate();
                });
            }

            return jp.co.telvezo.omp.Error.OK;
        }

        @Override
        public jp.co.telvezo.omp.Error onMove(Participant source, Paint.Position position) {
            Log.d(TAG, LogUtils.getCurrentMethodName());

            if (MultiEndpointFragment.this.mTransferType == POST_FRAME_TYPE_CAPTURE) {
                new Handler(Looper.getMainLooper()).post(() -> {
                    int[] index = MultiEndpointFragment.this.resizePX(MultiEndpointFragment.this.mPaintView, position);
                    MultiEndpointFragment.this.mPaintView.onMove(index[0], index[1]);
                    MultiEndpointFragment.this.mPaintView.invalidate();
                });
            }

            return jp.co.telvezo.omp.Error.OK;
        }

        @Override
        public jp.co.telvezo.omp.Error onRelease(Participant source, Paint.Position position) {
            Log.d(TAG, LogUtils.getCurrentMethodName());

            if (MultiEndpointFragment.this.mTransferType == POST_FRAME_TYPE_CAPTURE) {
                new Handler(Looper.getMainLooper()).post(() -> {
                    int[] index = MultiEndpointFragment.this.resizePX(MultiEndpointFragment.this.mPaintView, position);
                    MultiEndpointFragment.this.mPaintView.onRelease(index[0], index[1]);
                    MultiEndpointFragment.this.mPaintView.invalidate();
                });
            }

            return jp.co.telvezo.omp.Error.OK;
        }

        @Override
        public jp.co.telvezo.omp.Error onClear(Participant source) {
            Log.d(TAG, LogUtils.getCurrentMethodName());

            if (MultiEndpointFragment.this.mTransferType == POST_FRAME_TYPE_CAPTURE) {
                new Handler(Looper.getMainLooper()).post(() -> {
                    MultiEndpointFragment.this.mPaintView.onClear();
                    MultiEndpointFragment.this.mPaintView.invalidate();
                });
            }

            return jp.co.telvezo.omp.Error.OK;
        }
    };

    /**
     * Pointer overlay: requests are always accepted, positions are mapped like paint positions,
     * and the text argument is not used.
     */
    private final Sticker.ICallback stickerCallback = new Sticker.ICallback() {
        @Override
        public jp.co.telvezo.omp.Error onCreate(Sticker sticker) {
            MultiEndpointFragment.this.sticker = sticker;
            return jp.co.telvezo.omp.Error.OK;
        }

        @Override
        public jp.co.telvezo.omp.Error onDestroy() {
            MultiEndpointFragment.this.sticker = null;
            return jp.co.telvezo.omp.Error.OK;
        }

        @Override
        public jp.co.telvezo.omp.Error onStarted(Participant source, Sticker.Preload[] preloadImages, MutableBoolean accepted) {
            accepted.value = true;
            return jp.co.telvezo.omp.Error.OK;
        }

        @Override
        public jp.co.telvezo.omp.Error onResponse(Participant source, boolean is_start_accepted) {
            return jp.co.telvezo.omp.Error.OK;
        }

        // Moves the pointer view to the mapped position in capture mode only.
        @Override
        public jp.co.telvezo.omp.Error onShow(Participant source, Sticker.Position position, String text) {
            if (MultiEndpointFragment.this.mTransferType == POST_FRAME_TYPE_CAPTURE) {
                new Handler(Looper.getMainLooper()).post(() -> {
                    int[] index = MultiEndpointFragment.this.resizePX(MultiEndpointFragment.this.mPointerView, position);
                    MultiEndpointFragment.this.mPointerView.show(index[0], index[1]);
                    MultiEndpointFragment.this.mPointerView.invalidate();
                });
            }
            return jp.co.telvezo.omp.Error.OK;
        }

        @Override
        public jp.co.telvezo.omp.Error onHide(Participant source) {
            if (MultiEndpointFragment.this.mTransferType == POST_FRAME_TYPE_CAPTURE) {
                new Handler(Looper.getMainLooper()).post(() -> {
                    MultiEndpointFragment.this.mPointerView.hide();
                    MultiEndpointFragment.this.mPointerView.invalidate();
                });
            }
            return jp.co.telvezo.omp.Error.OK;
        }
    };

    /**
     * Accepts remote control and turns mouse events into touches on the activity content; wheel
     * and key events are only logged.
     */
    private final RemoteControl.ICallback remoteControlCallback = new RemoteControl.ICallback() {
        @Override
        public jp.co.telvezo.omp.Error onCreate(RemoteControl remoteControl) {
            MultiEndpointFragment.this.remoteControl = remoteControl;
            return jp.co.telvezo.omp.Error.OK;
        }

        @Override
        public jp.co.telvezo.omp.Error onDestroy() {
            MultiEndpointFragment.this.remoteControl = null;
            return jp.co.telvezo.omp.Error.OK;
        }

        @Override
        public jp.co.telvezo.omp.Error onStarted(Participant source, MutableBoolean accepted) {
            accepted.value = true;
            return jp.co.telvezo.omp.Error.OK;
        }

        @Override
        public jp.co.telvezo.omp.Error onResponse(Participant source, boolean is_start_accepted) {
            return jp.co.telvezo.omp.Error.OK;
        }

        // Scales the remote position by the decor view size and injects a one-pointer touch on the
        // main thread.
        @Override
        public jp.co.telvezo.omp.Error onMouse(Participant source, RemoteControl.Mouse mouse) {
            Log.d(TAG, String.format("onMouse(w: %d, h: %d, x: %d, y: %d, button: %s, state: %s)",
                    mouse.w, mouse.h, mouse.x, mouse.y, mouse.button.toString(), mouse.state.toString()));
            
            // Without an activity there is no view to touch, so the event is rejected with INVAL.
            Activity activity = MultiEndpointFragment.this.getActivity();
            if (activity == null) {
                return jp.co.telvezo.omp.Error.INVAL;
            }
            
            // Example: x 320 of w 640 on a 1080-pixel-wide decor view becomes 540; y is scaled the
            // same way against the decor view height.
            float scaled_x = ((float) mouse.x / mouse.w) * activity.getWindow().getDecorView().getWidth();
            float scaled_y = ((float) mouse.y / mouse.h) * activity.getWindow().getDecorView().getHeight();

            // Each event gets a fresh down time with its event time 100 ms later; only DOWN and UP
            // map to touch actions, and any other state becomes MOVE.
            long downTime = SystemClock.uptimeMillis();
            long eventTime = downTime + 100;
            int action = MotionEvent.ACTION_MOVE;
            switch (mouse.state) {
                case DOWN:
                    action = MotionEvent.ACTION_DOWN;
                    break;
                case UP:
                    action = MotionEvent.ACTION_UP;
                    break;
            }
            int metaState = 0;
            MotionEvent motionEvent = MotionEvent.obtain(
                    downTime,
                    eventTime,
                    action,
                    scaled_x,
                    scaled_y,
                    metaState
            );

            // Dispatches to the content view, so touches reach the activity's widgets.
            View view = activity.getWindow().getDecorView().findViewById(android.R.id.content);
            MultiEndpointFragment.this.getActivity().runOnUiThread(() -> {
                if (view != null) {
                    view.dispatchTouchEvent(motionEvent);
                }
            });

            return jp.co.telvezo.omp.Error.OK;
        }

        @Override
        public jp.co.telvezo.omp.Error onWheel(Participant source, RemoteControl.Wheel wheel) {
            Log.d(TAG, String.format("onWheel(delta: %d)", wheel.delta));

            return jp.co.telvezo.omp.Error.OK;
        }

        @Override
        public jp.co.telvezo.omp.Error onKey(Participant source, RemoteControl.Key key) {
            Log.d(TAG, String.format("onKey(state: %s, code: %x)", key.state.toString(), key.code));

            return jp.co.telvezo.omp.Error.OK;
        }

        @Override
        public jp.co.telvezo.omp.Error onFinished(Participant source) {
            return jp.co.telvezo.omp.Error.OK;
        }
    };

    /**
     * Configures media before the call connects: send flags follow the arguments, receiving is
     * always on, and the audio codec is Opus.
     */
    private final VideoChat.ICallback videoChatCallback = new VideoChat.ICallback() {
        @Override
        public jp.co.telvezo.omp.Error onCreate(VideoChat videoChat) {
            MultiEndpointFragment.this.videoChat = videoChat;

            // Each setter's result is only logged; a failure does not stop configuration.
            jp.co.telvezo.omp.Error ret = videoChat.setProxy(MultiEndpointFragment.this.proxy);
            Log.d(TAG, "videoChat.setProxy result=" + ret);
            ret = videoChat.setSendVideoEnabled(MultiEndpointFragment.this.intentVideoEnabled);
            Log.d(TAG, "videoChat.setSendVideoEnabled result=" + ret);
            ret = videoChat.setReceiveVideoEnabled(true);
            Log.d(TAG, "videoChat.setReceiveVideoEnabled result=" + ret);
            ret = videoChat.setSendAudioEnabled(MultiEndpointFragment.this.intentAudioEnabled);
            Log.d(TAG, "videoChat.setSendAudioEnabled result=" + ret);
            ret = videoChat.setReceiveAudioEnabled(true);
            Log.d(TAG, "videoChat.setReceiveAudioEnabled result=" + ret);

            // Only the exact strings VP8, H.264 and VP9 pick a codec; anything else logs a
            // warning, and the result logged below is then the previous setter's.
            if (MultiEndpointFragment.this.intentVideoCodec.equals("VP8")) {
                ret = videoChat.setVideoCodec(VideoChat.VideoCodec.VP8);
            } else if (MultiEndpointFragment.this.intentVideoCodec.equals("H.264")) {
                ret = videoChat.setVideoCodec(VideoChat.VideoCodec.H264);
            } else if (MultiEndpointFragment.this.intentVideoCodec.equals("VP9")) {
                ret = videoChat.setVideoCodec(VideoChat.VideoCodec.VP9);
            } else {
                Log.w(TAG, String.format("unknown video codec: %s", MultiEndpointFragment.this.intentVideoCodec));
            }
            Log.d(TAG, "videoChat.setVideoCodec result=" + ret);

            // A missing or non-numeric bitrate string falls back to 0; the audio bitrate below
            // follows the same rule.
            try {
                int bitsPerSecond = Integer.parseInt(MultiEndpointFragment.this.intentVideoBitrate);
                ret = videoChat.setVideoBitRate(bitsPerSecond);
                Log.d(TAG, "videoChat.setVideoBitRate result=" + ret);
            } catch (NumberFormatException ignored) {
                ret = videoChat.setVideoBitRate(0);
                Log.d(TAG, "videoChat.setVideoBitRate result=" + ret);
            }

            ret = videoChat.setAudioCodec(VideoChat.AudioCodec.OPUS);
            Log.d(TAG, "videoChat.setAudioCodec result=" + ret);

            try {
                int maxBitRate = Integer.parseInt(MultiEndpointFragment.this.intentAudioBitrate);
                ret = videoChat.setAudioBitRate(maxBitRate);
                Log.d(TAG, "videoChat.setAudioBitRate result=" + ret);
            } catch (NumberFormatException ignored) {
                ret = videoChat.setAudioBitRate(0);
                Log.d(TAG, "videoChat.setAudioBitRate result=" + ret);
            }

            // The factory supplies null for every nickname and ignores removals.
            ret = videoChat.setRendererFactory(MultiEndpointFragment.this.mVideoRendererFactory);
            Log.d(TAG, "videoChat.setRendererFactory result=" + ret);

            return jp.co.telvezo.omp.Error.OK;
        }

        @Override
        public jp.co.telvezo.omp.Error onDestroy() {
            MultiEndpointFragment.this.videoChat = null;
            return jp.co.telvezo.omp.Error.OK;
        }

        // Posted to the main thread: the mic button is unselected and the local audio track
        // enabled to match (selected means muted), audio is routed again, and the support menu
        // appears.
        @Override
        public jp.co.telvezo.omp.Error onConnected() {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "VideoChat.ICallback onConnected");
                    if (MultiEndpointFragment.this.videoChat != null) {
                        View fabMicBtn = ((MainActivity) MultiEndpointFragment.this.getActivity()).getFabMicBtn();
                        fabMicBtn.setSelected(false);
                        MultiEndpointFragment.this.videoChat.setLocalPrimaryAudioTrackEnabled(!fabMicBtn.isSelected());
                    }
                    adjustAudioIo();

                    MultiEndpointFragment.this.showRemoteSupportMenu(true);
                }
            });
            return jp.co.telvezo.omp.Error.OK;
        }

        @Override
        public jp.co.telvezo.omp.Error onDisconnected() {
            return jp.co.telvezo.omp.Error.OK;
        }

        @Override
        public jp.co.telvezo.omp.Error onSFUClientID(VideoChat.SFUClientID[] ids) {
            Log.d(TAG, "onSFUClientID");
            for (int i = 0; i < ids.length; i++) {
                Log.d(TAG, String.format("participant: %s", ids[i].participant.getIdInRoom()));
                Log.d(TAG, String.format("sfuClientID: %s", ids[i].sfuClientID));
                Log.d(TAG, String.format("participant.idInSFU: %s", ids[i].participant.getIdInSFU()));
            }
            return jp.co.telvezo.omp.Error.OK;
        }

        @Override
        public jp.co.telvezo.omp.Error onStateChanged(VideoChat.State oldState, VideoChat.State newState) {
            Log.d(TAG, String.format("onStateChanged(%d -> %d)", oldState.getId(), newState.getId()));

            // Only DISCONNECTED shows the reconnect dialog; the other state changes are just
            // logged.
            if (newState == VideoChat.State.DISCONNECTED) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (MultiEndpointFragment.this.mReconnectingDialog != null) {
                            if (!MultiEndpointFragment.this.mReconnectingDialog.isShowing()) {
                                MultiEndpointFragment.this.mReconnectingDialog.setMessage(MultiEndpointFragment.this.getString(R.string.message_dialog_rtc_is_disconnected));
                                MultiEndpointFragment.this.mReconnectingDialog.show();
                            }
                        }
                    }
                });
            }

            return jp.co.telvezo.omp.Error.OK;
        }
    };

    private final Data.ICallback dataCallback = new Data.ICallback() {
        @Override
        public jp.co.telvezo.omp.Error onCreate(Data data) {
            MultiEndpointFragment.this.data = data;
            return jp.co.telvezo.omp.Error.OK;
        }

        @Override
        public jp.co.telvezo.omp.Error onDestroy() {
            MultiEndpointFragment.this.data = null;
            return jp.co.telvezo.omp.Error.OK;
        }

        // Dispatches on the kind code; handlers that touch views switch to the UI thread
        // themselves, while zoom commands run on the calling thread.
        @Override
        public jp.co.telvezo.omp.Error onReceived(Participant source, int kind, byte[] bytes) {
            Log.d(TAG, "data received.");

            final String message = (bytes != null) ? new String(bytes) : "";

            switch (kind) {
                case POST_FRAME_TYPE_CAPTURE:
                case POST_FRAME_TYPE_CAMERA:
                    // Changes how later paint and pointer events and preview frames are handled;
                    // see the transfer-type fields.
                    MultiEndpointFragment.this.mTransferType = kind;
                    break;
                case COMMENT_SHOW:
                    MultiEndpointFragment.this.showCommentView();
                    break;
                case COMMENT_HIDE:
                    MultiEndpointFragment.this.hideCommentView();
                    break;
                case COMMENT_RECEIVE:
                    // The payload is passed to the comment view as JSON and remembered in
                    // _kokubanJson.
                    MultiEndpointFragment.this.updateCommentView(new String(bytes));
                    break;
                case COMMENT_BACKGROUND_COLOR:
                    MultiEndpointFragment.this.changeCommentBackgroundColor(new String(bytes));
                    break;
                case COMMENT_BACKGROUND_OPACITY:
                    MultiEndpointFragment.this.changeCommentBackgroundOpacity(new String(bytes));
                    break;
                case COMMENT_POSITION:
                    MultiEndpointFragment.this.switchCommentPosition(new String(bytes));
                    break;
                // Steps zoom through SCALES; see zoomInPreview for a worked example.
                case PREVIEW_ZOOM_IN:
                    zoomInPreview();
                    break;
                case PREVIEW_ZOOM_OUT:
                    zoomOutPreview();
                    break;
                case PREVIEW_ZOOM_RESET:
                    zoomResetPreview();
                    break;
                // Starting a transfer discards any partial buffer left by an earlier transfer that
                // never ended.
                case PDF_RECEIVE_START:
                    _fileBuffer.setLength(0);
                    break;
                // Chunks are decoded with the platform default charset and appended in arrival
                // order, so they must arrive in sequence.
                case PDF_RECEIVING:
                    String receivedData = new String(bytes);
                    _fileBuffer.append(receivedData);
                    break;
                // The buffer is not cleared here; the next start message clears it.
                case PDF_RECEIVE_END:
                    String base64PdfData = _fileBuffer.toString();
                    // Strips the data-URL prefix wherever it appears, leaving the bare base64
                    // text.
                    String validBase64Str = base64PdfData.replace("data:application/pdf;base64,", "");
                    byte[] pdfData;
                    try {
                        // The basic decoder rejects whitespace or line breaks in the text; such
                        // data is logged and no file is written.
                        pdfData = Base64.getDecoder().decode(validBase64Str);
                    } catch (IllegalArgumentException e) {
                        Log.w(TAG, "invalid pdf data.", e);
                        break;
                    }
                    // The callback fires only after a successful write, and the PDF always goes to
                    // the same path, replacing the previous one.
                    if (savePdfFile(pdfData) && _callback != null) {
                        String pdfPath = getPdfFilePath();
                        _callback.onFileReceived(pdfPath);
                    }
                    break;
                default:
                    Log.d(TAG, String.format("unknown data kind: %d", kind));
            }

            return jp.co.telvezo.omp.Error.OK;
        }
    };
    
    private final Rtc.IVideoRendererFactory mVideoRendererFactory = new Rtc.IVideoRendererFactory() {
        @Override
        public Rtc.IVideoRenderer getRenderer(String nickname) {
            return null;
        }

        @Override
        public void removeRenderer(String nickname) {
        }
    };

    /**
     * Pinch zoom on the local preview, clamped to 1.0–3.0 and sent as a percent.
     */
    private final ScaleGestureDetector.SimpleOnScaleGestureListener mScaleListener
            = new ScaleGestureDetector.SimpleOnScaleGestureListener() {
        private float _previousScale;

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // Stores the scale at gesture start, which onScale multiplies by the detector's
            // factor.
            this._previousScale = MultiEndpointFragment.this._previewScale;
            return super.onScaleBegin(detector);
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            if (MultiEndpointFragment.this.mCameraManager != null) {
                // Example: start 1.0 with factor 1.4 gives 1.4 and setZoom 140; factor 4.0 gives
                // 4.0, clamped to 3.0 and setZoom 300.
                float scale = this._previousScale * detector.getScaleFactor();
                float bound = Math.min(Math.max(scale, PREVIEW_SCALE_MIN), PREVIEW_SCALE_MAX);
                MultiEndpointFragment.this._previewScale = bound;
                MultiEndpointFragment.this.mCameraManager.setZoom(
                        MultiEndpointFragment.this.mCurrentCameraUuid,
                        Math.round(MultiEndpointFragment.this._previewScale * 100.0F));
            }
            return super.onScale(detector);
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
        }
    };

    /**
     * Keeps frames flowing while paused in the background: capture mode recomposites the last
     * frame, and camera mode sends the last frame or the mute image with overlays.
     */
    private final Runnable mPauseRunnable = new Runnable() {
        @Override
        public void run() {
            if (MultiEndpointFragment.this.mSignal != null) {
                // Capture mode does not check mLastCameraFrame here, because getScreenBitmap
                // handles null by returning null.
                if (MultiEndpointFragment.this.mTransferType == POST_FRAME_TYPE_CAPTURE) {
                    MultiEndpointFragment.this.mSignal.postFrame(
                            getScreenBitmap(mLastCameraFrame),
                            0L,
                            System.nanoTime());
                } else if (mLastCameraFrame != null) {
                    // The mute image is requested at the last frame's size, but the cached mute
                    // bitmap keeps the size it was first made with.
                    if (isCameraMuteMode()) {
                        MultiEndpointFragment.this.mSignal.postFrame(
                                getCameraModeBitmap(getMuteBitmap(
                                        mLastCameraFrame.getWidth(), mLastCameraFrame.getHeight())),
                                0L,
                                System.nanoTime());
                    } else {
                        MultiEndpointFragment.this.mSignal.postFrame(
                                getCameraModeBitmap(mLastCameraFrame),
                                0L,
                                System.nanoTime());
                    }
                }
                // Reschedules only while mSignal is set, so the loop ends once there is no signal;
                // onResume and onDestroy also remove it.
                MultiEndpointFragment.this.mPauseHandler.postDelayed(this, 100L);
            }
        }
    };

    /**
     * Hooks the GPU render loop: renderers are created on start and closed on stop, and each
     * rendered frame disarms the preview watchdog and draws overlays.
     */
    private final GpuRenderCallback mCameraCaptureSessionRenderCallback = new GpuRenderCallback() {
        @Override
        public void onRenderStart() {
            MultiEndpointFragment.this.initPaintRenderer();
            MultiEndpointFragment.this.initPointRenderer();
        }

        @Override
        public void onPostRender(int width, int height) {
            // A rendered frame proves the preview works, so the pending reset armed at preview
            // start is cancelled.
            if (MultiEndpointFragment.this.mResetCameraWhenViewNotUpdated != null) {
                if (MultiEndpointFragment.this.mHandler != null) {
                    MultiEndpointFragment.this.mHandler.removeCallbacks(MultiEndpointFragment.this.mResetCameraWhenViewNotUpdated);
                }
                MultiEndpointFragment.this.mResetCameraWhenViewNotUpdated = null;
            }

            MultiEndpointFragment.this.mLocalPaintRenderer.render(width, height);
            this.renderPoint(width, height, MultiEndpointFragment.this.mLocalPointRenderer);
        }

        // Nulls the renderers so the init methods build new ones on the next render start.
        @Override
        public void onRenderStop() {
            Log.d(TAG, LogUtils.getCurrentMethodName());
            if (MultiEndpointFragment.this.mLocalPaintRenderer != null) {
                MultiEndpointFragment.this.mLocalPaintRenderer.close();
                MultiEndpointFragment.this.mLocalPaintRenderer = null;
            }
            if (MultiEndpointFragment.this.mLocalPointRenderer != null) {
                MultiEndpointFragment.this.mLocalPointRenderer.close();
                MultiEndpointFragment.this.mLocalPointRenderer = null;
            }
        }

        // Sizes the pointer to a tenth of the frame width; for example, width 1920 with a 64-pixel
        // texture gives a scale of 1920/10/64 = 3.0.
        private void renderPoint(float width, float height, PointRenderer pointRenderer) {
            // Scaling to 10 % of width
            float scale = width / 10.0F / (float) pointRenderer.getSize();
            pointRenderer.setScale(scale);
            pointRenderer.render(width, height);
        }
    };

    /**
     * Bridges TextureView surface events to the camera.
     */
    final TextureView.SurfaceTextureListener mLocalTextureListener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            // A new surface clears the pending-release flag and opens the camera, whose open
            // status then starts the preview.
            mSurfaceTexture = surface;
            mOnSurfaceTextureDestroyed = false;
            openPreview();
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            // A pending resize starts the preview at the new size once; otherwise the camera is
            // only retargeted to the resized surface.
            if (MultiEndpointFragment.this.mStartPreviewAfterResized) {
                MultiEndpointFragment.this.mStartPreviewAfterResized = false;
                startPreview(surface, width, height);
            } else if (mCameraManager != null) {
                mCameraManager.setRenderingTarget(mCurrentCameraUuid, surface, width, height);
            }
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            // The rendering target is dropped while the camera may still be open, and the surface
            // release is deferred.
            if (MultiEndpointFragment.this.mCameraManager != null) {
                MultiEndpointFragment.this.mCameraManager.clearRenderingTarget();
            }
            mOnSurfaceTextureDestroyed = true;
            // Returning false keeps the TextureView from releasing the surface;
            // releaseSurfaceTexture does that after the camera reports release.
            return false;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        }
    };

    /**
     * Cancels the watchdog before anything else so a stopped preview is never reset; the
     * base-class mPreviewStopped flag makes repeated calls harmless.
     */
    public void stopPreview() {
        Log.d(TAG, LogUtils.getCurrentMethodName());

        if (!jp.co.telvezo.smartfield.util.CameraUtils.hasCamera()) {
            return;
        }

        if (this.mResetCameraWhenViewNotUpdated != null) {
            if (this.mHandler != null) {
                this.mHandler.removeCallbacks(this.mResetCameraWhenViewNotUpdated);
            }
            this.mResetCameraWhenViewNotUpdated = null;
        }

        if (mPreviewStopped) {
            /* NOTE: 既にカメラプレビューが停止しているのに停止を試みる、というケースを想定。 */
            Log.i(TAG, LogUtils.getCurrentMethodName() + " was not done. Preview is already stopped.");
            return;
        }

        if (this.mCameraManager != null) {
            this.mCameraManager.stopPreview(mCurrentCameraUuid);
            this.mCameraManager.clearRenderingTarget();
        }
    }

    /**
     * Called only from the camera-released status, after onSurfaceTextureDestroyed has deferred
     * the release.
     */
    private void releaseSurfaceTexture() {
        Log.d(TAG, LogUtils.getCurrentMethodName());

        if (this.mSurfaceTexture != null) {
            this.mSurfaceTexture.release();
            this.mSurfaceTexture = null;
        } else {
            /* NOTE: 既にサーフェスが解放済みなのに解放を試みる、というケースを想定。 */
            Log.i(TAG, LogUtils.getCurrentMethodName() + " was not done. Surface texture has already been released.");
        }
    }

    /**
     * Sends each camera frame while a signal exists and the fragment is resumed, composited for
     * the current transfer type, then keeps a copy for pause and background use.
     */
    @Override
    public void onCameraPreviewFrame(Bitmap bitmap) {
        if (this.mSignal != null && this.isResumed()) {
            if (mTransferType == POST_FRAME_TYPE_CAPTURE) {
                // While paused, capture mode keeps sending the frozen frame even though the camera
                // is still delivering live ones.
                if (mPauseButton.isSelected()) {
                    this.mSignal.postFrame(getScreenBitmap(mLastCameraFrame), 0L, System.nanoTime());
                } else {
                    this.mSignal.postFrame(getScreenBitmap(bitmap), 0L, System.nanoTime());
                }
            } else {
                // Camera mode draws the overlays into the bitmap passed in, so the copy taken
                // below already contains them.
                if (isCameraMuteMode()) {
                    this.mSignal.postFrame(getCameraModeBitmap(getMuteBitmap(
                            bitmap.getWidth(), bitmap.getHeight())), 0L, System.nanoTime());
                } else {
                    this.mSignal.postFrame(getCameraModeBitmap(bitmap), 0L, System.nanoTime());
                }
            }

            // The copy is skipped while paused or stopped, so the frozen frame stays the one shown
            // in the pause image.
            if (!mPauseButton.isSelected() && !mCameraStopped) {
                mLastCameraFrame = bitmap.copy(bitmap.getConfig(), false);
            }
        }
    }

    /**
     * Composites one outgoing frame by screen mode: 0 full screen, 1 wipe, 2 no preview, and any
     * other value the mute image alone, always resized to the movie quality. Null input, or any
     * exception such as a zero-sized capture view, yields null.
     */
    private Bitmap getScreenBitmap(Bitmap bitmap) {
        if (null == bitmap) {
            return null;
        }

        try {
            int bmpWidth = bitmap.getWidth();
            int bmpHeight = bitmap.getHeight();

            // When the camera is muted the live frame is replaced by the cached mute image before
            // compositing.
            if (isCameraMuted()) {
                if (mMuteBitmap == null) {
                    mMuteBitmap = createmMuteBitmap(bmpWidth, bmpHeight);
                }
                bitmap = mMuteBitmap;
            }

            // The rectangles are recomputed from the incoming frame size on every call, so they
            // follow preview size changes.
            this.updateScreenRect(bmpWidth, bmpHeight);
            this.updateWipeRect(bmpWidth, bmpHeight, 0.33f);

            MainActivity activity = (MainActivity) this.getActivity();

            Bitmap dstBmp;

            int screenMode = activity.getScreenMode();
            // While the activity shows a dialog, its bitmap is drawn over the composite.
            boolean focusPeake = activity.isDialogShowing();

            switch (screenMode) {
                case 0:
                    dstBmp = this.drawFullScreenMode(bitmap, focusPeake);
                    return ImageUtil.Companion.resizeImage(dstBmp, mMovieQuality.getWidth(), mMovieQuality.getHeight(), false);
                case 1:
                    dstBmp = this.drawWipeMode(bitmap, focusPeake);
                    return ImageUtil.Companion.resizeImage(dstBmp, mMovieQuality.getWidth(), mMovieQuality.getHeight(), false);
                case 2:
                    dstBmp = this.drawNoPreviewMode(bitmap, focusPeake);
                    return ImageUtil.Companion.resizeImage(dstBmp, mMovieQuality.getWidth(), mMovieQuality.getHeight(), false);
                // The mute bitmap is created here if needed so that unknown modes still send a
                // frame.
                default:
                    if (mMuteBitmap == null) {
                        mMuteBitmap = this.createmMuteBitmap(bmpWidth, bmpHeight);
                    }
                    return ImageUtil.Companion.resizeImage(mMuteBitmap, mMovieQuality.getWidth(), mMovieQuality.getHeight(), false);
            }

        } catch (Exception e) {
            // Any failure is logged and the method returns null.
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Copies the frame as a mutable bitmap and stretches the capture_frame2 view over all of it.
     */
    private Bitmap drawFullScreenMode(Bitmap bitmap, boolean focusPeake) {
        Bitmap retBmp = bitmap.copy(bitmap.getConfig(), true);
        Canvas canvas = new Canvas(retBmp);
        // Bitmap.createBitmap throws for a zero width or height, for example before layout;
        // getScreenBitmap catches that and returns null.
        Bitmap captureBmp = Bitmap.createBitmap(
                mCaptureFrame2.getWidth(),
                mCaptureFrame2.getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas frameCanvas = new Canvas(captureBmp);

        mCaptureFrame2.draw(frameCanvas);
        canvas.drawBitmap(captureBmp, null, mBmpRect, null);

        if (focusPeake) {
            this.drawDialog(canvas);
        }
        
        return retBmp;
    }

    /**
     * Builds a blank frame-sized canvas, stretches the two capture views over it (frame2 drawn on
     * top of frame1), puts the camera image in the top-right wipe rectangle, and draws the
     * wipe-area view over that rectangle.
     */
    private Bitmap drawWipeMode(Bitmap bitmap, boolean focusPeake) {
        Bitmap retBmp = Bitmap.createBitmap(
                bitmap.getWidth(),
                bitmap.getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(retBmp);
        Bitmap captureBmp = Bitmap.createBitmap(
                this.mCaptureFrame1.getWidth(),
                this.mCaptureFrame1.getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas frameCanvas = new Canvas(captureBmp);
        
        this.mCaptureFrame1.draw(frameCanvas);
        this.mCaptureFrame2.draw(frameCanvas);
        canvas.drawBitmap(captureBmp, null, mBmpRect, null);

        // With a 1920×1080 frame and the 0.33 used by getScreenBitmap, the wipe rectangle spans x
        // 1286.4–1920 and y 0–356.4.
        canvas.drawBitmap(bitmap, null, mWipeRect, null);
        Bitmap wipeAreaBmp = Bitmap.createBitmap(
                this.mWipeArea.getWidth(),
                this.mWipeArea.getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas wipeCanvas = new Canvas(wipeAreaBmp);
        
        this.mWipeArea.draw(wipeCanvas);
        canvas.drawBitmap(wipeAreaBmp, null, mWipeRect, null);

        if (focusPeake) {
            this.drawDialog(canvas);
        }

        return retBmp;
    }

    /**
     * Same as wipe mode without the camera image; the frame only sets the output size.
     */
    private Bitmap drawNoPreviewMode(Bitmap bitmap, boolean focusPeake) {
        Bitmap retBmp = Bitmap.createBitmap(
                bitmap.getWidth(),
                bitmap.getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(retBmp);
        Bitmap captureBmp = Bitmap.createBitmap(
                this.mCaptureFrame1.getWidth(),
                this.mCaptureFrame1.getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas frameCanvas = new Canvas(captureBmp);
        
        this.mCaptureFrame1.draw(frameCanvas);
        this.mCaptureFrame2.draw(frameCanvas);

        canvas.drawBitmap(captureBmp, null, mBmpRect, null);

        if (focusPeake) {
            this.drawDialog(canvas);
        }
        
        return retBmp;
        
    }

    /**
     * Scales the dialog bitmap to the canvas width, keeps its aspect ratio and centres it
     * vertically. Example: canvas 1280×720 and dialog 640×200 give scale 2, height 400 and rows
     * 160–560.
     */
    private void drawDialog(Canvas canvas) {
        MainActivity activity = (MainActivity) this.getActivity();

        int canvasWidth = canvas.getWidth();
        int canvasHeight = canvas.getHeight();
        
        Bitmap dialogBitmap = activity.getDialogBitmap();
        if (null == dialogBitmap) {
            return;
        }

        float scale = ((float) canvasWidth) / dialogBitmap.getWidth();
        int scaledDialogHeight = (int) (scale * dialogBitmap.getHeight());
        
        if (mDialogRect == null) {
            mDialogRect = new Rect();
        }
        mDialogRect.left = 0;
        mDialogRect.top = (canvasHeight - scaledDialogHeight) / 2;
        mDialogRect.right =canvasWidth;
        mDialogRect.bottom = (canvasHeight + scaledDialogHeight) / 2;

        canvas.drawBitmap(dialogBitmap, null, mDialogRect, null);
    }

    /**
     * Only a visible comment is drawn; the EXIF orientation lets the comment view place it
     * upright.
     */
    private Bitmap drawCommentToStillImage(Bitmap bitmap, int orientation, boolean isShowing) {
        Log.d(TAG, "drawCommentToStillImage isShowing:" + isShowing);

        if (isShowing) {
            return this.mCommentView.renderToBitmap(bitmap, orientation);
        }

        return bitmap;
    }

    /**
     * Anchors a rectangle to the top-right corner, spanning the given fraction of each side.
     */
    private void updateWipeRect(int width, int height, float wipePercent) {
        if (this.mWipeRect == null) {
            this.mWipeRect = new RectF();
        }
        this.mWipeRect.left = (1.0F - wipePercent) * ((float) width);
        this.mWipeRect.top = 0.0F;
        this.mWipeRect.right = (float) width;
        this.mWipeRect.bottom = wipePercent * (float) height;
    }

    /**
     * Covers the whole frame, so overlay bitmaps are stretched to the frame size whatever their
     * view size.
     */
    private void updateScreenRect(int bmpWidth, int bmpHeight) {
        if (this.mBmpRect == null) {
            mBmpRect = new Rect();
        }

        mBmpRect.left = 0;
        mBmpRect.top = 0;
        mBmpRect.right = bmpWidth;
        mBmpRect.bottom = bmpHeight;
    }

    /**
     * Returns a new ARGB_8888 bitmap of the requested size, which getMuteBitmap and
     * getScreenBitmap cache in mMuteBitmap.
     */
    private Bitmap createmMuteBitmap(int wifth, int height) {
        Bitmap bmp2 = Bitmap.createBitmap(wifth, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp2);
        canvas.drawBitmap(bmp2, wifth, height, null);

        return bmp2;
    }

    /**
     * Reads the cached mute button and treats a missing button as not muted.
     */
    private boolean isCameraMuted() {
        if (mMuteButton == null) {
            return false;
        }
        return mMuteButton.isSelected();
    }

    /**
     * Draws the paint and pointer views into the given bitmap itself, stretched to its full size,
     * and returns that same bitmap.
     */
    public Bitmap getCameraModeBitmap(Bitmap bitmap) {
        Canvas canvas = new Canvas(bitmap);

        updateScreenRect(bitmap.getWidth(), bitmap.getHeight());

        // PaintView
        Bitmap paintBMP = Bitmap.createBitmap(
                mPaintView.getWidth(),
                mPaintView.getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas paintCanvas = new Canvas(paintBMP);

        // Pointer is drawn after paint so it stays on top of the strokes.
        mPaintView.draw(paintCanvas);
        mPointerView.draw(paintCanvas);
        canvas.drawBitmap(paintBMP, null, mBmpRect, null);

        return bitmap;
    }

    /**
     * The size is used only when the cache is empty; later calls return the first bitmap whatever
     * size they pass.
     */
    private Bitmap getMuteBitmap(int width, int height) {
        Log.d(TAG, "getMuteBitmap width:" + width + " height:" + height);

        if (mMuteBitmap == null) {
            mMuteBitmap = createmMuteBitmap(width, height);
        }

        return mMuteBitmap;
    }

    /**
     * Looks the mute button up on each call, unlike isCameraMuted, which uses the field cached in
     * onCreateView.
     */
    private boolean isCameraMuteMode() {
        View view = this.getActivity().findViewById(R.id.remote_camera_btn);
        return (view != null && view.isSelected());
    }

    /**
     * Starts the preview only when a surface exists, the TextureView has a positive size and the
     * fragment is resumed; otherwise it logs and does nothing.
     */
    public void startPreview() {

        if (mSurfaceTexture == null) {
            /* NOTE: いくつかのケースでnullになる。 */
            Log.w(TAG, LogUtils.getCurrentMethodName() + " was not done. Surface was null.");
            return;
        }

        // A zero size means layout has not finished, so the preview would have no valid target.
        if (this.mLocalTextureView != null && 0 < this.mLocalTextureView.getWidth() && 0 < this.mLocalTextureView.getHeight()) {
            if (MultiEndpointFragment.this.isResumed()) {
                this.startPreview(mSurfaceTexture, this.mLocalTextureView.getWidth(), this.mLocalTextureView.getHeight());
            }
        } else {
            Log.w(TAG, LogUtils.getCurrentMethodName() + "was not done. TextureView was invalid.");
        }
    }

    /**
     * With true, the start waits for the next surface size change; with false, it is attempted
     * now.
     */
    public void startPreview(boolean isResize) {
        if (isResize) {
            mStartPreviewAfterResized = true;
        } else {
            startPreview();
        }
    }

    /**
     * Called at each render start and builds the renderer only once; onRenderStop nulls it so it
     * is rebuilt later.
     */
    private void initPaintRenderer() {
        if (this.mLocalPaintRenderer == null) {
            Bitmap paint = BitmapFactory.decodeResource(getResources(), R.drawable.paint_brush);
            this.mLocalPaintRenderer = new PaintRenderer();
            this.mLocalPaintRenderer.setTexture(new GpuBitmapTexture(paint));
            this.mLocalPaintRenderer.setColor(1.0F, 0.0F, 0.0F, 0.0F);
            this.mLocalPaintRenderer.start();

            paint.recycle();
        }
    }

    /**
     * The pointer starts hidden; it is shown only when a position is set.
     */
    private void initPointRenderer() {
        if (this.mLocalPointRenderer == null) {
            Bitmap point = BitmapFactory.decodeResource(
                    this.getResources(),
                    R.drawable.optimal_remote_pointer_normal);
            this.mLocalPointRenderer = new PointRenderer();
            this.mLocalPointRenderer.setTexture(new GpuBitmapTexture(point));
            this.mLocalPointRenderer.setColor(1.0F, 0.0F, 0.0F, 1.0F);
            // Starts hidden so no pointer appears until a position arrives.
            this.mLocalPointRenderer.hide();
            this.mLocalPointRenderer.start();

            point.recycle();
        }
    }

    /**
     * Moves to the next camera in the cycle from getNextCameraUuid.
     */
    public void changeCamera() {
        String cameraUuid = getNextCameraUuid(mCurrentCameraUuid);
        resetCamera(cameraUuid);
    }

    public void resetCamera() {
        resetCamera(null);
    }

    /**
     * Releases the current camera and, once the released status arrives, switches to the given
     * UUID or to getAnyCameraUuid when null, then reopens.
     */
    public void resetCamera(String cameraUuid) {
        Log.d(TAG, LogUtils.getCurrentMethodName());

        // Set before releasePreview so the runnable is in place whenever the released status is
        // reported.
        this.mOnCameraReleased = () -> {
            if (cameraUuid != null) {
                mCurrentCameraUuid = cameraUuid;
            } else {
                mCurrentCameraUuid = getAnyCameraUuid();
            }
            openPreview();
        };

        this.releasePreview();
    }

    /**
     * Cycles back → front → external → back, skipping kinds the device lacks. Example: with back
     * and external only, back goes to external and external goes back to back. An unmatched UUID
     * or a lone camera is returned unchanged.
     */
    private String getNextCameraUuid(String currentCameraUuid) {
        String cameraUuid = currentCameraUuid;
        if (currentCameraUuid == mCameraManager.findFirstBackCameraUuid()) {
            if (mCameraManager.hasFrontCamera()) {
                cameraUuid = mCameraManager.findFirstFrontCameraUuid();
            } else if (mCameraManager.hasExternalCamera()) {
                cameraUuid = mCameraManager.findFirstExternalCameraUuid();
            }
            // else, leave this unchanged.
        } else if (currentCameraUuid == mCameraManager.findFirstFrontCameraUuid()) {
            if (mCameraManager.hasExternalCamera()) {
                cameraUuid = mCameraManager.findFirstExternalCameraUuid();
            } else if (mCameraManager.hasBackCamera()) {
                cameraUuid = mCameraManager.findFirstBackCameraUuid();
            }
            // else, leave this unchanged.
        } else if (currentCameraUuid == mCameraManager.findFirstExternalCameraUuid()) {
            if (mCameraManager.hasBackCamera()) {
                cameraUuid = mCameraManager.findFirstBackCameraUuid();
            } else if (mCameraManager.hasFrontCamera()) {
                cameraUuid = mCameraManager.findFirstFrontCameraUuid();
            }
            // else, leave this unchanged.
        }
        return cameraUuid;
    }

    public String getCurrentCameraUuid() {
        return mCurrentCameraUuid;
    }

    public CameraCaptureSessionManager getCameraManager() {
        return mCameraManager;
    }


    /**
     * The button's selected state means muted: a selected button enables the track and is then
     * unselected, and the state flips only when the library returns OK.
     */
    public void micMuteBtnInner(View view) {
        if (this.videoChat == null) {
            return;
        }

        jp.co.telvezo.omp.Error ret = this.videoChat.setLocalPrimaryAudioTrackEnabled(view.isSelected());
        if (ret == jp.co.telvezo.omp.Error.OK) {
            view.setSelected(!view.isSelected());
        }
    }

    /**
     * Only toggles the selected state; the frame code reads the selection of remote_camera_btn to
     * send the mute image.
     */
    public void cameraMuteBtnInner(View view) {
        view.setSelected(!view.isSelected());
    }

    
    /**
     * Needs a non-null mLastCameraFrame, which the pause click checks before calling this.
     */
    private void setPauseImage() {
        Bitmap pauseImage = Bitmap.createBitmap(mLastCameraFrame);
        mPauseImage.setImageBitmap(pauseImage);
    }

    
    /**
     * Saves the frozen image as a JPEG in the history directory under the app's files directory
     * and enables the history button on success.
     */
    private void saveCapture() {
        BitmapDrawable bitmapDrawable = (BitmapDrawable) mPauseImage.getDrawable();
        Bitmap bitmap = bitmapDrawable.getBitmap();

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // Compressed at JPEG quality 40.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 40, bos);
        byte[] jpeg_data = bos.toByteArray();

        // Picture orientation
        int displayOrientation = getActivity().getResources().getConfiguration().orientation;

        /* Create History directory. */
        Context context = getActivity();
        // The directory is created on first use; the file name is a fixed resource string, so each
        // save replaces the previous capture.
        File historyDir = new File(context.getFilesDir().getAbsolutePath(), 
                context.getString(R.string.dir_history));
        if (!historyDir.exists()) {
            historyDir.mkdir();
        }

        /* Create picture. */
        String fileName = context.getString(R.string.file_name_history)
                + context.getString(R.string.extension_jpg);
        File cacheFile = new File(historyDir, fileName);
        SmartFieldApplication application = (SmartFieldApplication) this.getActivity().getApplication();
        Location location = application.getLastLocation();
        // Passes the Configuration orientation constant and the last known location to the saver.
        boolean result = CameraUtils.saveJpegPicture(cacheFile, displayOrientation, jpeg_data, false, location);
        if (result) {
            this.getActivity().findViewById(R.id.main_btn_history).setEnabled(true);
        }
    }

    
    /**
     * Maps a remote position to view pixels by each axis ratio and truncates. Example: point (640,
     * 360) on a 1280×720 remote canvas maps to (540, 304) on a 1080×608 view.
     */
    private int[] resizePX(View view, Paint.Position point) {

        long rw = point.w;
        long rh = point.h;
        long w = view.getWidth();
        long h = view.getHeight();

        double ratio_w = (double) w / (double) rw;
        double ratio_h = (double) h / (double) rh;

        return new int[] {
                (int) ((double) point.x * ratio_w),
                (int) ((double) point.y * ratio_h),
        };

    }

    /**
     * Same mapping as for paint positions, used for pointer positions.
     */
    private int[] resizePX(View view, Sticker.Position point) {

        long rw = point.w;
        long rh = point.h;
        long w = view.getWidth();
        long h = view.getHeight();

        double ratio_w = (double) w / (double) rw;
        double ratio_h = (double) h / (double) rh;

        return new int[] {
                (int) ((double) point.x * ratio_w),
                (int) ((double) point.y * ratio_h),
        };
    }

    /**
     * Checks the local participant first and then the others; returns null when no SFU ID matches.
     * roomClient must already exist.
     */
    private Participant getParticipantFromSfutId(String id) {
        if (this.roomClient.getMe().getIdInSFU().equals(id)) {
            return this.roomClient.getMe();
        }

        for (Participant p : this.roomClient.getOtherParticipants()) {
            if (p.getIdInSFU().equals(id)) {
                return p;
            }
        }

        return null;
    }

    /**
     * Implementation of CameraCallback.
     */

    @Override
    public void onCameraStatus(int status) {
        // Status codes: 1 released, 0 opened, 2 preview started, 3 preview stopped, -1 drops the
        // manager; other codes are only logged.
        Log.d(TAG, String.format("onCameraStatus(status: %d)", status));

        switch (status) {
            // Camera released
            case 1:
                // Posted through a new Handler on the calling thread's looper rather than
                // mHandler, and cleared so it runs once per reset.
                if (this.mOnCameraReleased != null) {
                    new Handler().post(this.mOnCameraReleased);
                    this.mOnCameraReleased = null;
                }

                // Completes the surface release deferred by onSurfaceTextureDestroyed now that the
                // camera no longer uses it.
                if (mOnSurfaceTextureDestroyed) {
                    releaseSurfaceTexture();
                    mOnSurfaceTextureDestroyed = false;
                }

                break;

            // Camera opened
            case 0:

                // The activity may reset orientation for the new camera; if it does, the opened
                // runnable skips starting the preview.
                MainActivity activity = (MainActivity) getActivity();

                if (activity != null) {
                    mOrientationChanged = activity.setOrientationDefault(mCurrentCameraUuid, mCameraManager);
                }

                if (activity != null) {
                    // The first open turns the light off; later opens switch the torch back on if
                    // the light is still selected.
                    if (!mFlashFooterInit) {
                        activity.setLightSelected(false);
                        mFlashFooterInit = true;
                    } else if (activity != null) {
                        if (activity.isLightSelected()) {
                            this.setTorchOn(true);
                        }
                    }
                }

                // Runs the preview start queued by openPreview, once.
                if (this.mOnCameraOpened != null) {
                    if (this.mHandler != null) {
                        this.mHandler.post(mOnCameraOpened);
                    }
                    this.mOnCameraOpened = null;
                }

                break;

            // Preview started
            case 2:
                // Arms a watchdog: if no frame renders within WAIT_VIEW_UPDATE ms, a toast appears
                // and the next camera is tried; onPostRender and stopPreview cancel it.
                mCameraStopped = false;

                if (this.mHandler != null) {
                    this.mResetCameraWhenViewNotUpdated = () -> {
                        if (this.getContext() != null) {
                            ToastUtils.makeText(this.getContext(),
                                    this.getString(R.string.camera_preview_failed),
                                    Toast.LENGTH_LONG);
                        }
                        resetCamera(getNextCameraUuid(mCurrentCameraUuid));
                    };
                    this.mHandler.postDelayed(this.mResetCameraWhenViewNotUpdated, WAIT_VIEW_UPDATE);
                }

                break;

            // Preview stopped
            case 3:
                // Stops onCameraPreviewFrame from replacing mLastCameraFrame until the preview
                // starts again.
                mCameraStopped = true;
                break;

            // Without a manager, zoom, torch, stop and release calls skip their camera work.
            case -1:
                mCameraManager = null;
                break;
        }
    }

    /**
     * Resets to any remaining camera unless a release is already in progress or done, which would
     * already lead to a reopen.
     */
    @Override
    public void onUsbDeviceDisconnected(String cameraUuid) {
        Log.d(TAG, LogUtils.getCurrentMethodName()
                + "(" + "cameraUuid: " + cameraUuid + ")");
        if (!mCameraReleasing && !mCameraReleased) {
            resetCamera();
        }
    }

    /**
     * Denied USB access falls back to the next camera, but only while a context exists for the
     * toast.
     */
    @Override
    public void onUsbDeviceCanceled(String cameraUuid) {
        Log.d(TAG, LogUtils.getCurrentMethodName());
        if (this.getContext() != null) {
            ToastUtils.makeText(this.getContext(),
                    this.getContext().getResources().getString(R.string.external_camera_access_denied),
                    Toast.LENGTH_LONG);
           resetCamera(getNextCameraUuid(mCurrentCameraUuid));
        }
    }

    /**
     * Trims the external camera JPEG to the preview's aspect ratio, rotates it, saves it with
     * location to cache file 0, and passes it on for comment drawing.
     */
    @Override
    public void onExternalCameraJpegPicture(int requestId, byte[] jpegData) {
        // Uses the TextureView height divided by width as the target ratio, e.g. 1080/1920 =
        // 0.5625.
        File file = CacheFileUtils.makeCacheFile(getActivity(), 0);
        // Picture orientation
        SmartFieldApplication application = (SmartFieldApplication) this.getActivity().getApplication();
        Location location = application.getLastLocation();
        // Trim
        double aspectRatio = ((double)mLocalTextureView.getHeight()) / mLocalTextureView.getWidth();
        // Rotation is 90 when the display orientation is a multiple of 180 and 0 otherwise; the
        // image is rotated by the negative and the saver gets the positive value.
        byte[] jpegData2 = ImageUtil.Companion.trimJpegPicture(jpegData, aspectRatio);
        // Rotate
        int rotation = (application.getDisplayOrientation() % 180 == 0) ? 90 : 0;
        byte[] jpegData3 = ImageUtil.Companion.rotateJpegPicture(jpegData2, -rotation);
        // Save
        boolean pictureState = CameraUtils.saveJpegPicture(file, rotation, jpegData3, true, location);
        if (!pictureState) {
            Log.e(TAG, "CameraUtils.saveJpegPicture() failed.");
        }
        // Goes through this class's invokeOnTakePicture, which adds the comment and rewrites the
        // file.
        this.invokeOnTakePicture(pictureState, file);
    }

    /**
     * Fetches the capture views again because the activity may have replaced them, restarts the
     * preview now or after resize, and drops the last frame unless paused so a stale frame is not
     * reused.
     */
    public void resetPreview(boolean isResize) {
        Log.d(TAG, LogUtils.getCurrentMethodName());
        this.mCaptureFrame1 = this.getActivity().findViewById(R.id.capture_frame1);
        this.mCaptureFrame2 = this.getActivity().findViewById(R.id.capture_frame2);
        this.mWipeArea = this.getActivity().findViewById(R.id.wipe_widget_area);
        this.stopPreview();
        this.startPreview(isResize);
        if (!mPauseButton.isSelected()) {
            this.mLastCameraFrame = null;
        }
    }

    /**
     * Uses the default adapter; without one, no headset is reported.
     */
    private boolean isBluetoothHeadsetConnected() {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if (mBluetoothAdapter == null) {
            Log.d(TAG, "BluetoothAdapter is not found.");
            return false;
        }

        return mBluetoothAdapter.getProfileConnectionState(BluetoothHeadset.HEADSET) == BluetoothHeadset.STATE_CONNECTED;
    }

    /**
     * Turns Bluetooth SCO audio on or off; if that throws NullPointerException, it falls back to
     * the speaker unless a wired headset is plugged in.
     */
    private void setStartingBluetoothHeadset(boolean startBluetooth, AudioManager audioManager) {
        if (null == audioManager) {
            Log.e(TAG, "Error, audioManager must be not null.");
            return;
        }

        try {
            if (startBluetooth) {
                audioManager.setBluetoothScoOn(true);
                audioManager.startBluetoothSco();
            } else {
                audioManager.setBluetoothScoOn(false);
                audioManager.stopBluetoothSco();
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
            audioManager.setSpeakerphoneOn(!audioManager.isWiredHeadsetOn());
        }
    }

    /**
     * Sets communication mode, unmutes the microphone and routes output: a wired headset wins over
     * Bluetooth, then Bluetooth SCO, and the speaker is used when neither is present.
     */
    private void adjustAudioIo() {
        AudioManager audioManager = (AudioManager) this.getActivity().getSystemService(Context.AUDIO_SERVICE);
        if (audioManager == null) {
            Log.e(TAG, "Failed to Context#getSystemService(Context.AUDIO_SERVICE)");
            return;
        }

        if (audioManager.getMode() != AudioManager.MODE_IN_COMMUNICATION) {
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        }

        /* Make sure the microphone is not muted. */
        boolean isMicrophoneMuted = audioManager.isMicrophoneMute();
        Log.d(TAG, "AudioManager#isMicrophoneMute(): " + isMicrophoneMuted);
        if (isMicrophoneMuted) {
            audioManager.setMicrophoneMute(false);
        }

        // A wired headset also stops any Bluetooth SCO so audio is not split between devices.
        if (audioManager.isWiredHeadsetOn()) {
            Log.d(TAG, "Wired Headset ON");
            audioManager.setSpeakerphoneOn(false);
            if (isBluetoothHeadsetConnected()) {
                setStartingBluetoothHeadset(false, audioManager);
            }
        } else if (isBluetoothHeadsetConnected()) {
            Log.d(TAG, "Bluetooth Headset ON");
            audioManager.setSpeakerphoneOn(false);
            setStartingBluetoothHeadset(true, audioManager);
        } else {
            // No headset of either kind, so the speaker is used.
            audioManager.setSpeakerphoneOn(true);
        }
    }

    /*
     * Click handler of the pause button.
     */
    private final View.OnClickListener btnOnClickListener = new View.OnClickListener() {

        // Pause click: ignored until a frame exists; selecting freezes the last frame on screen,
        // while deselecting hides it, saves it to history and opens the history view.
        @Override
        public void onClick(View v) {
            if (v.getId() != R.id.widget_btn_pause) {
                return;
            }
            if (mLastCameraFrame == null) {
                return;
            }
            
            v.setSelected(!v.isSelected());
            // Lets onGlobalLayout skip the layout pass this visibility change triggers.
            mPauseMode = true;
            if (v.isSelected()) {
                setPauseImage();
                mPauseImage.setVisibility(View.VISIBLE);
            } else {
                // Leaving pause stores the frozen frame; orientation is locked only while paused.
                mPauseImage.setVisibility(View.GONE);
                saveCapture();
                MainActivity activity = (MainActivity) getActivity();
                activity.showHistoryView();
            }
            ((MainActivity) MultiEndpointFragment.this
                    .getActivity()).setOrientationFix(v.isSelected(), true);

            ((MainActivity) MultiEndpointFragment.this.getActivity()).setRemoteButtonTimer();
        }
    };

    /**
     * Moves to the first step above the current scale. Example: 1.7 goes to 2.0 and setZoom 200;
     * at 3.0 nothing changes.
     */
    private void zoomInPreview() {
        if (PREVIEW_SCALE_MAX <= this._previewScale) {
            return;
        }
        
        for (float scale : SCALES) {
            if (_previewScale < scale) {
                this._previewScale = scale;
                break;
            }
        }
        int zoomRatio = Math.round(_previewScale * 100f);
        if (this.mCameraManager != null) {
            this.mCameraManager.setZoom(this.mCurrentCameraUuid, zoomRatio);
        }
    }

    /**
     * Moves to the last step below the current scale. Example: 1.7 goes to 1.5 and setZoom 150; at
     * 1.0 nothing changes.
     */
    private void zoomOutPreview() {
        if (_previewScale <= PREVIEW_SCALE_MIN) {
            return;
        }
        
        for (int i = SCALES.length - 1; i >= 0; i--) {
            if (_previewScale > SCALES[i]) {
                this._previewScale = SCALES[i];
                break;
            }
        }
        int zoomRatio = Math.round(_previewScale * 100f);
        if (this.mCameraManager != null) {
            this.mCameraManager.setZoom(this.mCurrentCameraUuid, zoomRatio);
        }
    }

    /**
     * Always sends 100, even when already at 1.0.
     */
    private void zoomResetPreview() {
        _previewScale = PREVIEW_SCALE_MIN;
        int zoomRatio = Math.round(_previewScale * 100f);
        if (this.mCameraManager != null) {
            this.mCameraManager.setZoom(this.mCurrentCameraUuid, zoomRatio);
        }
    }

    @Override
    public void takePicture() {
        super.takePicture();
    }

    /**
     * Adds the comment overlay to the saved picture, applies the still-quality setting, and
     * restores the EXIF data before handing on.
     */
    @Override
    protected void invokeOnTakePicture(boolean result, File file) {

        boolean isCommentShowing = mCommentView.getVisibility() == View.VISIBLE;
        Bitmap decodedBMP = BitmapFactory.decodeFile(file.getAbsolutePath());
        // An undecodable file is reported as a failure without further processing.
        if (decodedBMP == null) {
            super.invokeOnTakePicture(false, file);
            return;
        }
        Bitmap capCommentBMP = null;
        ExifInterface exif = null;
        // Reads EXIF orientation so the comment is drawn upright; when EXIF cannot be read it uses
        // normal orientation and no EXIF is restored later.
        try {
            exif = new ExifInterface(file.getAbsolutePath());
            capCommentBMP = drawCommentToStillImage(
                    decodedBMP,
                    exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL),
                    isCommentShowing);
        } catch (IOException e) {
            e.printStackTrace();
            capCommentBMP = drawCommentToStillImage(decodedBMP, ExifInterface.ORIENTATION_NORMAL, isCommentShowing);
        }

        Context context = this.getContext();
        int quality = PreferenceHelper.getStillImageQuality(context).getQuality();
        Bitmap bitmap = capCommentBMP;

        // Low quality also downsizes to 1280×720; the quality value is reused as the JPEG
        // compression level.
        if (quality == StillQuality.Low.getQuality()) {
            bitmap = ImageUtil.Companion.resizeImage(capCommentBMP, 1280, 720, true);
        }

        // Overwrites the original file; a write failure is only logged, and super still receives
        // the incoming result.
        try (FileOutputStream fos = new FileOutputStream(file.getAbsolutePath())) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, fos);
            fos.flush();
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Bitmap.compress writes no EXIF, so the tags read earlier are written back after the
            // file is rewritten.
            if (exif != null) {
                ExifUtils.saveExif(new File(file.getAbsolutePath()), exif);
            }
        }

        // The hash is written after the EXIF restore, so it covers the final file.
        if (!FileUtils.writeHashIntoJpegPicture(context, file)) {
            Log.w(TAG, "failed to write hash into the picture.");
        }

        // The caller's result is passed through, not the outcome of the rewrite.
        super.invokeOnTakePicture(result, file);
    }

    /**
     * Landscape gives the preview and pause image the full wipe size; portrait uses a third of
     * each side, e.g. 1080×1920 becomes 360×640, with the pause image anchored top-right.
     */
    public void reSizeCameraView(int orientation) {
        if (this.mLocalTextureView == null || this.mPauseImage == null) {
            Log.w(TAG, LogUtils.getCurrentMethodName() + "was not done. View is null.");
            return;
        }

        MainActivity activity = (MainActivity) getActivity();
        int width = activity.getWipeViewSize(1);
        int height = activity.getWipeViewSize(0);
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mLocalTextureView.setLayoutParams(new FrameLayout.LayoutParams(width, height));
            mPauseImage.setLayoutParams(new FrameLayout.LayoutParams(width, height, Gravity.START | Gravity.TOP));
        } else {
            mLocalTextureView.setLayoutParams(new FrameLayout.LayoutParams(width / 3, height / 3));
            mPauseImage.setLayoutParams(new FrameLayout.LayoutParams(width / 3, height / 3, Gravity.END | Gravity.TOP));
        }
    }

    /**
     * Skipped when the manager is gone or the camera is releasing or released.
     */
    public void setTorchOn(boolean value) {

        if (mCameraManager == null) {
            return;
        }

        if (mCameraReleased || mCameraReleasing) {
            return;
        }

        mCameraManager.setTorch(mCurrentCameraUuid, value);
    }

    /**
     * Attaches the click listener on layout passes while resumed, except for the one pass consumed
     * by a pause click.
     */
    @Override
    public void onGlobalLayout() {
        Log.d(TAG, LogUtils.getCurrentMethodName());
        if (!this.isResumed()) {
            return;
        }

        if (this.mPauseMode) {
            this.mPauseMode = false;
            return;
        }

        this.mLocalTextureView.setOnClickListener(this);
    }

    /**
     * Returns false so the TextureView still detects clicks after the scale detector sees the
     * event.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (v.getId() != R.id.textureView_local) {
            return false;
        }

        return this.onLocalTextureViewTouched(event);
    }

    /**
     * Only clicks on the local preview are handled.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() != R.id.textureView_local) {
            return;
        }

        this.onLocalTextureViewClicked();
    }

    /**
     * A second finger marks the gesture as a pinch so the click that follows is swallowed; a new
     * first touch clears the mark.
     */
    private boolean onLocalTextureViewTouched(MotionEvent event) {
        if (this.mScaleGesture == null) {
            return false;
        }

        // Masking strips the pointer index so ACTION_POINTER_DOWN matches for any finger.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                this.isBlockingClickEvent = false;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                this.isBlockingClickEvent = true;
                break;
        }

        this.mScaleGesture.onTouchEvent(event);

        // Never consumes the event, leaving click detection to the view.
        return false;
    }

    /**
     * Swallows one click after a pinch; otherwise toggles the activity's support buttons.
     */
    private void onLocalTextureViewClicked() {
        if (this.isBlockingClickEvent) {
            this.isBlockingClickEvent = false;
            return;
        }

        MainActivity activity = (MainActivity) this.getActivity();
        activity.switchVisibilitySupportButtons();
    }

    /**
     * Refreshes the comment on the UI thread, preferring remote JSON over local preferences.
     */
    public void updateCommentView() {
        Log.d(TAG, "switchCommentVisibility");
        this.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int visibility = MultiEndpointFragment.this.mCommentView.getVisibility();
                Log.d(TAG, new StringBuilder().append("visibility:").append(visibility).append(" VISIBLE:").append(visibility == View.VISIBLE).toString());
                // Called from the UI thread, the nested runOnUiThread calls run at once, so
                // showCommentView fills the comment before showing it.
                if (_kokubanJson != null) {
                    updateCommentView(_kokubanJson);
                } else {
                    updateCommentViewLocal();
                }
            }
        });


    }

    /**
     * Fills and shows the comment and enables the comment button.
     */
    private void showCommentView() {
        this.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateCommentView();
                MultiEndpointFragment.this.mCommentView.show();

                setCommentButtonEnabled(true);
            }
        });
    }

    /**
     * Hides the comment and disables the comment button; the stored JSON is kept.
     */
    private void hideCommentView() {
        this.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MultiEndpointFragment.this.mCommentView.hide();

                setCommentButtonEnabled(false);
            }
        });
    }

    /**
     * Stored before the UI update so a later refresh reuses this JSON.
     */
    private void updateCommentView(String json) {
        this._kokubanJson = json;
        this.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MultiEndpointFragment.this.mCommentView.updateComment(json);

                setCommentButtonEnabled(true);
            }
        });
    }

    /**
     * Parses with Color.parseColor, so hex forms and color names are accepted; an invalid value is
     * logged and ignored.
     */
    private void changeCommentBackgroundColor(String colorStr) {
        final int color;
        try {
            color = Color.parseColor(colorStr);
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "invalid color: " + colorStr, e);
            return;
        }
        this.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MultiEndpointFragment.this.mCommentView.changeCommentBackgroundColor(color);
            }
        });
    }

    /**
     * An invalid number is logged and ignored.
     */
    private void changeCommentBackgroundOpacity(String opacityStr) {
        int value;
        try {
            value = Integer.parseInt(opacityStr);
        } catch (NumberFormatException e) {
            Log.w(TAG, "invalid opacity: " + opacityStr, e);
            return;
        }
        // Converts a percentage to 0–255 alpha, e.g. 50 → round(127.5) = 128.
        int opacity = Math.round((float) value / 100F * 255F);
        this.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MultiEndpointFragment.this.mCommentView.changeCommentBackgroundOpacity(opacity);
            }
        });
    }

    /**
     * The parsed integer is passed to the comment view as is; a non-numeric value is logged and
     * ignored.
     */
    private void switchCommentPosition(String positionStr) {
        final int position;
        try {
            position = Integer.parseInt(positionStr);
        } catch (NumberFormatException e) {
            Log.w(TAG, "invalid position: " + positionStr, e);
            return;
        }
        this.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MultiEndpointFragment.this.mCommentView.switchPosition(position);
            }
        });
    }

    /**
     * Builds the comment from saved preferences with empty or zero defaults.
     */
    private void updateCommentViewLocal() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this.getContext());
        final String koujimei = pref.getString("prefs_key_koujimei", "");
        final int koujimeiOption = pref.getInt("prefs_key_koujimei_option", 0);
        final String koushu = pref.getString("prefs_key_koushu", "");
        final String bikou = pref.getString("prefs_key_Bikou", "");
        final String setting = pref.getString(this.getString(R.string.setting_key_blackboard_description), "0");
        // The description setting defaults to "0", which selects plane type.
        final boolean isPlaneType = setting.equals("0");

        this.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MultiEndpointFragment.this.mCommentView.updateComment(koujimei, koujimeiOption, isPlaneType, koushu, bikou);

                setCommentButtonEnabled(true);
            }
        });
    }

    /**
     * Null-checks the view because it runs on the UI thread at some later point.
     */
    private void resetCommentView() {
        this.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (MultiEndpointFragment.this.mCommentView != null) {
                    MultiEndpointFragment.this.mCommentView.resetComment();
                    MultiEndpointFragment.this.mCommentView.hide();

                    setCommentButtonEnabled(false);
                }
            }
        });
    }

    /**
     * Null-safe because it can run after the activity has gone.
     */
    private void setCommentButtonEnabled(boolean active) {
        MainActivity activity = (MainActivity) this.getActivity();
        if (null != activity) {
            activity.setCommentButtonEnabled(active);
        }
    }

    /**
     * Passes the render callback so the overlay renderers attach to the camera's GPU loop.
     */
    protected void openCamera() {
        this.openCamera(this.mCameraCaptureSessionRenderCallback);
    }

    /**
     * Queues the preview start for the opened status: start now when a surface exists, or wait for
     * the next size change when it is null; an orientation change skips the start.
     */
    protected void openPreview() {
        this.mOnCameraOpened = () -> {
            if (!MultiEndpointFragment.this.mOrientationChanged) {
                MultiEndpointFragment.this.startPreview(MultiEndpointFragment.this.mSurfaceTexture == null);
            }
        };
        this.openCamera();
    }

    /**
     * Marks the camera as releasing, stops the preview and releases the current camera; the
     * released status then runs any queued reset.
     */
    protected void releasePreview() {
        Log.d(TAG, LogUtils.getCurrentMethodName());

        if (!jp.co.telvezo.smartfield.util.CameraUtils.hasCamera()) {
            return;
        }

        mCameraReleasing = true;
        this.stopPreview();
        this.setTorchOn(false);
        if (this.mCameraManager != null) {
            this.mCameraManager.release(mCurrentCameraUuid);
        }
    }

    /**
     * Notified with the absolute path of the saved PDF.
     */
    public interface PdfReceiveCallback {
        void onFileReceived(String fileName);
    }

    public void setPdfReceiveCallback(PdfReceiveCallback callback) {
        this._callback = callback;
    }

    /**
     * Creates the pdf directory if needed and writes the bytes, replacing any earlier file;
     * returns false if the directory cannot be made or the write fails.
     */
    private boolean savePdfFile(byte[] pdfBytes) {
        String unitPdfDir = getPdfDirPath();
        File file = new File(unitPdfDir);
        boolean isSuccessful = true;
        if (!file.exists() && !file.mkdirs()) {
            Log.d(TAG, "mkdirs failue");
            isSuccessful = false;
            return isSuccessful;
        }

        String unitPdfFilePath = getPdfFilePath();
        Path unitPdfPath = Paths.get(unitPdfFilePath);
        try {
            Files.write(unitPdfPath, pdfBytes);
        } catch (IOException e) {
            e.printStackTrace();
            isSuccessful = false;
        }

        return isSuccessful;
    }

    /**
     * Directory inside the app's private files directory.
     */
    private String getPdfDirPath() {
        return getContext().getFilesDir() + SEPARATOR + "pdf";
    }

    /**
     * Fixed file name, so every received PDF lands at this same path.
     */
    public String getPdfFilePath() {
        return getPdfDirPath() + SEPARATOR + FILE_NAME;
    }

    /**
     * Null-safe for calls made before the views are bound.
     */
    public void setPauseButtonEnabled(boolean enabled) {
        if (mPauseButton != null) {
            mPauseButton.setEnabled(enabled);
        }
    }

    /**
     * Disconnects without destroying Omp; ompCallback.onDisconnected then removes the fragment.
     */
    public void finish() {
        if (this.omp != null) {
            this.omp.disconnect();
        }
    }

}
