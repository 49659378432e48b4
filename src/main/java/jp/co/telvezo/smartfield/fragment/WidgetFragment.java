/*
 * Runs the capture toolbar of the main screen: picture, video and audio buttons whose taps are
 * gated by the application's shared recording and picture flags and then forwarded to an
 * IWidgetFragmentEvent host. Audio recording is started and stopped here through the application,
 * while video only locks orientation and buttons here and leaves the start to the host. The
 * listeners built by createAudioRecorderListener and createVideoRecorderListener feed recorder
 * events back into isContinueRecording and _recordingError. Once a file is saved, those two flags
 * decide whether recording restarts on its own or an alert is shown.
 */
package jp.co.telvezo.smartfield.fragment;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.MediaActionSound;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.io.File;

import jp.co.telvezo.smartfield.R;
import jp.co.telvezo.smartfield.SmartFieldApplication;
import jp.co.telvezo.smartfield.activity.MainActivity;
import jp.co.telvezo.smartfield.dialog.AlertDialogFragmentV7;
import jp.co.telvezo.smartfield.gadget.AudioRecorder;
import jp.co.telvezo.smartfield.gadget.VideoRecorder;
import jp.co.telvezo.smartfield.util.CacheFileUtils;
import jp.co.telvezo.smartfield.util.CaptionButtonUtils;
import jp.co.telvezo.smartfield.util.DeviceUtils;
import jp.co.telvezo.smartfield.util.LogUtils;
import jp.co.telvezo.smartfield.util.UserPermissionUtils;

public class WidgetFragment extends Fragment implements View.OnClickListener {

    public static final String TAG = "WidgetFragment";
    /**
     * Error codes passed to IWidgetFragmentEvent.onError: the timer and size limits lead to an
     * automatic restart of recording, while the storage limit stops it and leads to an alert.
     */
    public static final int ERROR_TIMER_LIMIT = 1;
    public static final int ERROR_SIZE_LIMIT = 2;
    public static final int ERROR_STORAGE_LIMIT = 3;
    /**
     * Bundle keys read back in onActivityCreated, with defaults 2 and false when a key is absent.
     */
    private static final String STATE_KEY_WIDGET_RECORD_TYPE = "widget_record_type_status";
    private static final String STATE_KEY_WIDGET_VIEW_OFF = "widget_view_off_status";

    private ImageButton _takePictureBtn;
    private ImageButton _videoRecordBtn;
    private ImageButton _pauseBtn;
    private TextView _takePictureTxt;
    private TextView _videoRecordTxt, _pauseTxt;
    /**
     * Supplied from outside through setOnAudioClickListener rather than inflated here. Video
     * start, stop and failure handling dereference it without a null check, so it must be set
     * before video is used.
     */
    private ImageButton mAudioRecordButton;
    private MediaActionSound mActionSound;

    /**
     * Host callback target; most call sites check it for null, but the picture-button path in
     * onClick calls it directly.
     */
    private IWidgetFragmentEvent _interface;
    private int _recordBtnType = 2;
    private boolean _viewsVisibilityOff = false;
    private View mPauseArea, mRecordBtnArea;

    /**
     * Set when a recorder reports a time or size limit. The next onSaved reads it, clears it and
     * taps the same record button again, so recording continues in a fresh file.
     */
    private boolean isContinueRecording = false;
    /**
     * Set on storage-limit or recorder-server errors. The next onSaved reads it, shows the
     * cannot-continue dialog and clears it. Each start callback resets both flags.
     */
    private boolean _recordingError = false;
    private String _tmpWord = "";
    // Interface
    public interface IWidgetFragmentEvent {
        void onTakePictureButton();

        void onVideoRecordButton();

        void onAudioRecordButton();

        void onRecordStart(int recordType);

        void onRecordStop(int recordType);

        void onError(int errorType);

        void onSaved();
    }

    public WidgetFragment() {

    }

    public void setInterface(IWidgetFragmentEvent parent) {
        this._interface = parent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, LogUtils.getCurrentMethodName());

        super.onCreate(savedInstanceState);
        // A retained instance keeps its fields, including _interface and the flags, across
        // configuration changes such as rotation during a recording.
        setRetainInstance(true);

    }

    @Override
    public void onAttach(Context context) {
        Log.d(TAG, LogUtils.getCurrentMethodName());
        super.onAttach(context);
    }

    @Override
    public void onDestroy() {
        // The sound player is created lazily on the first audio tap, so it may still be null here.
        if (mActionSound != null) {
            mActionSound.release();
            mActionSound = null;
        }
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_widget, container, false);
        mPauseArea = view.findViewById(R.id.pause_btn_area);
        mRecordBtnArea = view.findViewById(R.id.record_btn_area);
        _takePictureBtn = (ImageButton) view.findViewById(R.id.widget_btn_take_picture);
        _videoRecordBtn = (ImageButton) view.findViewById(R.id.widget_btn_record_video);
        _pauseBtn = (ImageButton) view.findViewById(R.id.widget_btn_pause);

        _takePictureTxt = (TextView) view.findViewById(R.id.widget_txt_take_picture);
        _videoRecordTxt = (TextView) view.findViewById(R.id.widget_txt_record_video);
        _pauseTxt = (TextView) view.findViewById(R.id.widget_txt_pause);

        _takePictureBtn.setOnClickListener(this);
        // The audio button is not part of this layout; it is wired later through
        // setOnAudioClickListener.
        _videoRecordBtn.setOnClickListener(this);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Permissions are rechecked on every resume because they can change while the app is in
        // the background. Video also needs audio permission and stays disabled while an audio
        // recording runs.
        _takePictureBtn.setEnabled(UserPermissionUtils.hasCameraPermission(getActivity()));
        _videoRecordBtn.setEnabled(UserPermissionUtils.hasCameraPermission(getActivity())
                && UserPermissionUtils.hasRecordAudioPermission(getActivity())
                && !getApplication().isRecordingAudio());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_KEY_WIDGET_RECORD_TYPE, this._recordBtnType);
        outState.putBoolean(STATE_KEY_WIDGET_VIEW_OFF, this._viewsVisibilityOff);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.d(TAG, LogUtils.getCurrentMethodName());

        // Only a bundle from a recreated instance is restored; onCreateView has already run by
        // now, so setVisibilityOff can reach the buttons.
        if (savedInstanceState != null) {
            this._recordBtnType = savedInstanceState.getInt(STATE_KEY_WIDGET_RECORD_TYPE, 2);
            this._viewsVisibilityOff = savedInstanceState.getBoolean(STATE_KEY_WIDGET_VIEW_OFF, false);
            setVisibilityOff(this._viewsVisibilityOff);
        }
    }

    @Override // View.OnClickListener
    public void onClick(View view) {
        // Falls back to null when the host is another activity; the footer checks below are then
        // skipped.
        MainActivity activity = getActivity() instanceof MainActivity ? (MainActivity) getActivity() : null;

        switch (view.getId()) {
            case R.id.widget_btn_record_audio:
                // Audio and video taps are ignored while the footer is shown.
                if (activity != null && activity.isFooterVisible()) {
                    return;
                }
                onAudioRecordButton();
                break;
            case R.id.widget_btn_record_video:
                if (activity != null && activity.isFooterVisible()) {
                    return;
                }
                // Video cannot start while a picture is being taken.
                if (getApplication().isTakingPicture()) {
                    return;
                }
                onVideoRecordButton();
                break;
            case R.id.widget_btn_take_picture:
                if (getApplication().isTakingPicture()) {
                    return;
                }
                // The shared flag is raised before notifying the host, so a second tap returns
                // early until the flag is cleared.
                getApplication().setTakingPicture(true);
                _interface.onTakePictureButton();
                break;
            default:
                break;
        }
    }

    /**
     * Registers this fragment as the click handler of a button owned elsewhere; its id must be
     * widget_btn_record_audio for onClick to route it.
     */
    public void setOnAudioClickListener(ImageButton view) {
        mAudioRecordButton = view;
        view.setOnClickListener(this);
    }

    /* Event Functions
     * -----------------------------------------------------
     */
    public void onAudioRecordButton() {
        // Toggles audio recording. It returns at once during video recording and otherwise
        // notifies the host before acting. The same start sound plays on both start and stop.
        Log.d(TAG, LogUtils.getCurrentMethodName());
        SmartFieldApplication app = getApplication();

        if (app.isRecordingVideo()) return;

        if (_interface != null){
            _interface.onAudioRecordButton();
        }
        if (mActionSound == null) {
            mActionSound = new MediaActionSound();
        }
        mActionSound.play(MediaActionSound.START_VIDEO_RECORDING);

        if (app.isRecordingAudio()) {
            app.stopAudioRecording();
        } else {
            // Location and GPS status are snapshotted before the recorder starts, so the file
            // carries the state at the moment recording began.
            app.setRecordLocation(app.getLastLocation());
            app.setRecordGpsStatus(app.getGpsStatus());
            app.startAudioRecording(createAudioRecorderListener());
        }
    }

    public void onVideoRecordButton() {
        // Does not start or stop the recorder itself. It notifies the host and then flips button
        // states on the assumption that the host toggles video. Unlike the audio path, the host is
        // notified even when audio is recording and the method then returns.
        Log.d(TAG, LogUtils.getCurrentMethodName());

        SmartFieldApplication app  = getApplication();
        if (_interface != null)
            _interface.onVideoRecordButton();

        if (app.isRecordingAudio()) return;

        if (app.isRecordingVideo()) {
            // Stopping re-enables the picture and audio buttons; orientation is unlocked later in
            // onStopRecord.
            if (DeviceUtils.isDisableScreenshotOnRecording()) {
                _takePictureBtn.setEnabled(true);
            }
            mAudioRecordButton.setEnabled(true);

        } else {
            // Every device but one locks orientation through the activity; the remaining one uses
            // setFixedOrientationForNexus.
            if (!DeviceUtils.isNexus10()) {
                MainActivity activity = (MainActivity) getActivity();
                if (activity != null) {
                    activity.setOrientationFix(true, false);
                }
            } else {
                setFixedOrientationForNexus(true);
            }

            if (DeviceUtils.isDisableScreenshotOnRecording()) {
                _takePictureBtn.setEnabled(false);
            }
            mAudioRecordButton.setEnabled(false);

        }
    }

    /**
     * Locks to the current physical orientation, choosing the request from the display rotation
     * and the configured orientation. For example, rotation 90 with a landscape configuration
     * requests LANDSCAPE, and rotation 270 with a landscape configuration requests
     * REVERSE_LANDSCAPE. Portrait gives REVERSE_PORTRAIT for rotation 0 or 90 and PORTRAIT for 180
     * or 270. Passing false releases the lock with UNSPECIFIED.
     */
    public void setFixedOrientationForNexus(Boolean isFixedScreen) {
        if (isFixedScreen) {
            int rotation = getActivity().getWindowManager().getDefaultDisplay().getOrientation();

            Configuration config = getResources().getConfiguration();
            if (rotation == Surface.ROTATION_0 ||
                    rotation == Surface.ROTATION_90) {
                if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                } else if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                }

            } else if (rotation == Surface.ROTATION_180 ||
                    rotation == Surface.ROTATION_270) {
                if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                } else if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                }
            }

        } else {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    }

    // AudioRecorderListener
    private AudioRecorder.IRecorderEventListener createAudioRecorderListener() {
        // Recorder callbacks may arrive off the UI thread, so view changes are posted through
        // runOnUiThread. getActivity() is used without a check, so the fragment must be attached
        // when these fire.
        return new AudioRecorder.IRecorderEventListener() {
            @Override
            public void onRecordStart() {
                Log.d(TAG, LogUtils.getCurrentMethodName());
                isContinueRecording = false;
                _recordingError = false;
                if (_interface != null) {
                    _interface.onRecordStart(1);
                }

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The video button stays disabled for the whole audio recording and is
                        // re-enabled in onRecordStop.
                        _videoRecordBtn.setEnabled(false);
                        if (mAudioRecordButton != null) {
                            mAudioRecordButton.setSelected(true);
                        }
                    }
                });
            }

            @Override
            public void onRecordStop() {
                Log.d(TAG, LogUtils.getCurrentMethodName());

                if (_interface != null) {
                    _interface.onRecordStop(1);
                }

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        _videoRecordBtn.setEnabled(true);
                        if (mAudioRecordButton != null) {
                            mAudioRecordButton.setSelected(false);
                        }

                    }
                });
            }

            @Override
            public void onReceivedBuffer(byte[] data, int offset, int length) {
                // NOP;
            }

            @Override
            public void onSaved(File audioFile) {
                Log.d(TAG, LogUtils.getCurrentMethodName());

                if (_interface != null) {
                    _interface.onSaved();
                }
                if (getApplication() != null) {
                    getApplication().getCacheUploadServiceClient().notifyAudioUpdating();
                }

                // An automatic restart: by now the recorder has stopped, so onAudioRecordButton
                // takes its start branch and records into a new file with a fresh location
                // snapshot.
                if (isContinueRecording) {
                    isContinueRecording = false;
                    Toast.makeText(getContext(), getString(R.string.message_continue_recording), Toast.LENGTH_LONG).show();
                    onAudioRecordButton();
                }

                // The error dialog is shown only after the file is saved, so the partial recording
                // is kept.
                if (_recordingError) {
                    showForNotContinueRecording();
                    _recordingError = false;
                }
            }

            @Override
            public void onNotifyEvent (AudioRecorder.EventType eventType) {
                Log.d(TAG, LogUtils.getCurrentMethodName());

                // Without a host, limit events are dropped and neither flag is set, so no restart
                // happens.
                if (_interface == null){
                    return;
                }

                switch (eventType) {
                    case TIMER_LIMIT:
                        // Time and size limits end the current file but allow continuation; a
                        // storage limit forbids it and marks an error for onSaved.
                        isContinueRecording = true;
                        _interface.onError(ERROR_TIMER_LIMIT);
                        return;
                    case SIZE_LIMIT:
                        isContinueRecording = true;
                        _interface.onError(ERROR_SIZE_LIMIT);
                        return;
                    case STORAGE_LIMIT:
                        isContinueRecording = false;
                        _recordingError = true;
                        _interface.onError(ERROR_STORAGE_LIMIT);
                        return;
                    default:
                        break;
                }
            }

            @Override
            public void onFailedToStart() {
                Toast.makeText(getContext(), getString(R.string.message_cache_size_full_storage_device), Toast.LENGTH_SHORT).show();
            }
        };
    }

    public VideoRecorder.IRecorderEventListener createVideoRecorderListener() {
        return new VideoRecorder.IRecorderEventListener() {
            @Override
            public void onInfoCallback(MediaRecorder mr, int what, int extra) {
                Log.d(TAG, LogUtils.getCurrentMethodName());
                // A maximum duration or file size reached by MediaRecorder ends only the current
                // file, so continuation is requested for onSaved.
                if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED || what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED) {
                    isContinueRecording = true;
                }
            }

            @Override
            public void onErrorCallback(MediaRecorder mr, int what, int extra) {
                Log.d(TAG, LogUtils.getCurrentMethodName());
                // An unknown error or a dead media server cancels any pending continuation and
                // queues the error dialog.
                if (what == MediaRecorder.MEDIA_RECORDER_ERROR_UNKNOWN || what == MediaRecorder.MEDIA_ERROR_SERVER_DIED) {
                    _recordingError = true;
                    isContinueRecording = false;
                }
            }

            @Override
            public void onStartRecord() {
                Log.d(TAG, LogUtils.getCurrentMethodName());
                isContinueRecording = false;
                _recordingError = false;
                if (_interface != null) {
                    _interface.onRecordStart(2);
                }

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        _videoRecordBtn.setSelected(true);
                        // Stays enabled while selected, so the same button acts as the stop
                        // control.
                        _videoRecordBtn.setEnabled(true);
                    }
                });
            }

            @Override
            public void onStopRecord() {
                Log.d(TAG, LogUtils.getCurrentMethodName());
                if (_interface!= null) {
                    _interface.onRecordStop(2);
                }
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The orientation lock from onVideoRecordButton is released here for every
                        // device, including the one locked by setFixedOrientationForNexus.
                        MainActivity activity = (MainActivity) getActivity();
                        if (activity != null) {
                            activity.setOrientationFix(false, false);
                        }

                        if (DeviceUtils.isDisableScreenshotOnRecording()) {
                            _takePictureBtn.setEnabled(true);
                        }
                        mAudioRecordButton.setEnabled(true);
                        _videoRecordBtn.setSelected(false);
                        _videoRecordBtn.setEnabled(true);

                    }
                });
            }

            @Override
            public void onReceivedBuffer(byte[] data, int offset, int length) {
                // NOP;
            }

            @Override
            public void onSaved(File videoFile) {
                Log.d(TAG, LogUtils.getCurrentMethodName());
                if (_interface != null) {
                    _interface.onSaved();
                }

                if (getApplication() != null) {
                    getApplication().getCacheUploadServiceClient().notifyVideoUpdating();
                }

                // As in the audio listener, calling onVideoRecordButton again tells the host to
                // record a new video. onStopRecord has already reset the buttons, so the start
                // branch relocks them.
                if (isContinueRecording) {
                    isContinueRecording = false;
                    Toast.makeText(getContext(), getString(R.string.message_continue_recording), Toast.LENGTH_LONG).show();
                    onVideoRecordButton();
                }

                if (_recordingError) {
                    showForNotContinueRecording();
                    _recordingError = false;
                }
            }

            @Override
            public void onFailedToStart() {
                // Undoes the lock and disable done in onVideoRecordButton when the start attempt
                // fails. This comes on the camera thread, so the views change on the UI thread.
                final MainActivity activity = (MainActivity) getActivity();
                if (activity == null) {
                    return;
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activity.setOrientationFix(false, false);
                        if (DeviceUtils.isDisableScreenshotOnRecording()) {
                            _takePictureBtn.setEnabled(true);
                        }
                        mAudioRecordButton.setEnabled(true);
                        Toast.makeText(activity, activity.getString(R.string.message_cache_size_full_storage_device), Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onNotifyEvent(int action) {
                // Action 1 cancels a pending continuation. Action 0 means the device has no free
                // storage; it logs the remaining size and posts a toast. Other values are ignored.
                switch (action) {
                    case 1:
                        isContinueRecording = false;
                        break;
                    case 0:
                        // There were no free memory on device for storing record.
                        Log.d(TAG, "storage size:" + CacheFileUtils.deviceStorage(getContext()));

                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getContext(), getString(R.string.message_continue_full_storage_device), Toast.LENGTH_SHORT).show();
                            }
                        });
                        break;
                    default:
                        break;
                }
            }
        };
    }

    /**
     * Stores the flag so onSaveInstanceState keeps it. Each button is hidden or shown together
     * with its caption. The audio button and the area containers are left unchanged.
     */
    public void setVisibilityOff(boolean isOff) {
        this._viewsVisibilityOff = isOff;
        if (isOff) {
            CaptionButtonUtils.setButtonVisibility(_takePictureBtn, _takePictureTxt, View.INVISIBLE);
            CaptionButtonUtils.setButtonVisibility(_videoRecordBtn, _videoRecordTxt, View.INVISIBLE);
            CaptionButtonUtils.setButtonVisibility(_pauseBtn, _pauseTxt, View.INVISIBLE);
        } else {
            CaptionButtonUtils.setButtonVisibility(_takePictureBtn, _takePictureTxt, View.VISIBLE);
            CaptionButtonUtils.setButtonVisibility(_pauseBtn, _pauseTxt, View.VISIBLE);
            CaptionButtonUtils.setButtonVisibility(_videoRecordBtn, _videoRecordTxt, View.VISIBLE);
        }
    }

    /**
     * Remote mode swaps the record area for the pause area. Leaving it clears the pause button's
     * selected state, so it starts unselected next time.
     */
    public void changeRemoteMode(boolean isRemote) {

        if (isRemote) {
            mPauseArea.setVisibility(View.VISIBLE);
            mRecordBtnArea.setVisibility(View.GONE);
        } else {
            mPauseArea.setVisibility(View.GONE);
            _pauseBtn.setSelected(false);
            mRecordBtnArea.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Returns null once the fragment has neither an activity nor a context. Only the onSaved
     * callbacks check for null; other callers assume the fragment is attached.
     */
    private SmartFieldApplication getApplication() {
        if (getActivity() != null)
            return (SmartFieldApplication) getActivity().getApplication();
        if (getContext() != null)
            return (SmartFieldApplication) getContext().getApplicationContext();
        return null;
    }

    /**
     * Each alert is non-cancelable with a single OK button and is shown in the child fragment
     * manager under its own tag, so the three alerts can be told apart.
     */
    private void showCacheDirFullStorage() {
        new AlertDialogFragmentV7.Builder(getContext())
                .setCancelable(false)
                .setTitle(getString(R.string.cache_size_limit_over_title))
                .setMessage(getString(R.string.message_cache_size_full_storage))
                .setPositiveButtonTitle(R.string.ok)
                .showInFragment(getTargetFragment(), getChildFragmentManager(), "DLG_TAG_CACHE_DIR_STORAGE_FULL");
    }

    private void showCacheDirFullStorageDevice() {
        new AlertDialogFragmentV7.Builder(getContext())
                .setCancelable(false)
                .setTitle(getString(R.string.cache_size_limit_over_title))
                .setMessage(getString(R.string.message_cache_size_full_storage_device))
                .setPositiveButtonTitle(R.string.ok)
                .showInFragment(getTargetFragment(), getChildFragmentManager(), "DLG_TAG_DEVICE_STORAGE_ALMOST_FULL");
    }

    /**
     * Shown from both listeners' onSaved after a storage or recorder error stops recording for
     * good.
     */
    private void showForNotContinueRecording() {
        new AlertDialogFragmentV7.Builder(getContext())
                .setCancelable(false)
                .setTitle(getString(R.string.cache_size_limit_over_title))
                .setMessage(getString(R.string.message_not_continue_recording))
                .setPositiveButtonTitle(R.string.ok)
                .showInFragment(getTargetFragment(), getChildFragmentManager(), "DLG_TAG_NOT_CONTINUE_RECORDING");
    }


}
