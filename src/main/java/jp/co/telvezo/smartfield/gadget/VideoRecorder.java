/*
 * Records video into an MP4 file with MediaRecorder, from either a Surface or an unlocked Camera,
 * and then registers the result as a cache entry. A prepare overload sets up _mediaRecorder and
 * _cacheFile, start begins recording, and stop ends it. In the modes that record audio separately,
 * AudioRecorder runs alongside it: its start and stop callbacks start and stop the MediaRecorder,
 * and its onSaved callback merges the video and audio files on a background thread, back into the
 * _cacheFile path. Every path that saves finishes in postSave, which reads the file's duration on
 * the main thread, adds a cache row and hands the file to the listener.
 */
package jp.co.telvezo.smartfield.gadget;

import android.content.Context;
import android.hardware.Camera;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.CamcorderProfile;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaMuxer;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Timer;
import java.util.concurrent.TimeUnit;

import jp.co.telvezo.smartfield.SmartFieldApplication;
import jp.co.telvezo.smartfield.util.CacheFileUtils;
import jp.co.telvezo.smartfield.util.CameraUtils;
import jp.co.telvezo.smartfield.util.DeviceUtils;
import jp.co.telvezo.smartfield.util.LogUtils;
import jp.co.telvezo.smartfield.util.NotificationHelper;
import jp.co.telvezo.smartfield.util.Orientation;
import jp.co.telvezo.smartfield.util.PreferenceHelper;
import jp.co.telvezo.smartfield.util.TagManager;
import jp.co.telvezo.smartfield.util.ToastUtils;
import jp.co.telvezo.smartfield.util.VideoRecordingQuality;

/**
 * VideoRecorder
 */
public class VideoRecorder {

    private static final String TAG = "VideoRecorder";

    // ファイル名が指定されていない時の一時保存用ファイル名
    private static final String DUMMY_CACHE = "dummy_video";

    /**
     * Created by both constructors. It is prepared only in the modes where audio is recorded apart
     * from the video; in those modes AudioRecorderEventListener receives its start, stop and saved
     * events.
     */
    private AudioRecorder _audioRecorder;
    private Context _context;
    private SmartFieldApplication _app = null;
    /**
     * Output path chosen by prepare. An empty or null file name maps to the fixed "dummy_video"
     * name in the cache directory, so each unnamed recording reuses that one path. postSave sets
     * it to null when the saved file has no readable duration.
     */
    private File _cacheFile = null;
    /**
     * Null before prepare, after a failed prepare or start, and after a completed stop, so every
     * recording needs its own prepare call.
     */
    private MediaRecorder _mediaRecorder = null;
    /**
     * Set to true only after MediaRecorder.start succeeds, either in start or in onRecordStart,
     * and set back to false when the video recorder is stopped.
     */
    private boolean _isRecording = false;
    /**
     * Formatted when recording actually starts and stored later in the cache entry as the
     * recording start time.
     */
    private String _recordStartDate = "";
    /**
     * Device orientation string captured at start and written into the cache entry.
     */
    private String _orientation = "";
    /**
     * Only the Surface overload of prepare assigns this; the Camera overload leaves whatever value
     * was set before.
     */
    private boolean _shouldSeparateAudioRecording = false; /**< "動画"として、映像と音声を別々に録画するか否か */

    private Timer mTimer = null;
    private long mRecordingTime = 0;

    /**
     * Set through setEventListener. start, stop, postSave and the start and stop callbacks check
     * it for null before calling it.
     */
    private IRecorderEventListener _listener = null;

    /**
     * Callbacks for the recording lifecycle. onReceivedBuffer forwards raw buffers from
     * AudioRecorder, and onSaved receives the final file only after its cache row has been
     * written.
     */
    public static interface IRecorderEventListener {

        public void onStartRecord();

        public void onStopRecord();

        public void onFailedToStart();

        /**
         * Called before the recorder is stopped by the error handler.
         */
        public void onErrorCallback(MediaRecorder mr, int what, int extra);

        /**
         * For max-size or max-duration events, stop has already run by the time this is called.
         */
        public void onInfoCallback(MediaRecorder mr, int what, int extra);

        public void onReceivedBuffer(byte[] buf, int offset, int size);

        public void onNotifyEvent(int timerCount);

        public void onSaved(File cacheFile);

    }

    /**
     * コンストラクタ
     *
     * @param context the context
     */
    public VideoRecorder(Context context) {
        _context = context;
        // The application context must be a SmartFieldApplication, otherwise this cast throws
        // ClassCastException.
        _app = (SmartFieldApplication) context.getApplicationContext();
        _audioRecorder = new AudioRecorder(_context);
    }

    public VideoRecorder(Context context, SurfaceView sv) {
        _context = context;
        // The SurfaceView is kept only in the public mSurfaceView field.
        mSurfaceView = sv;
        _app = (SmartFieldApplication) context.getApplicationContext();
        _audioRecorder = new AudioRecorder(_context);
    }

    public Surface getSurface() {
        // Valid only after the Surface overload of prepare has succeeded, because MediaRecorder
        // hands out a surface only for VideoSource.SURFACE after prepare.
        return _mediaRecorder.getSurface();
    }

    /**
     * Sets up recording from a Surface at the given size and frame rate, and returns false when
     * MediaRecorder.prepare fails. The setter order follows MediaRecorder's state machine: sources
     * first, then the output format, then encoders and parameters. If the sources or output format
     * were set after the encoders, MediaRecorder would throw IllegalStateException.
     */
    public boolean prepare(int width, int height, int fps, String fileName, boolean shouldSeparateAudioRecording) {
        _shouldSeparateAudioRecording = shouldSeparateAudioRecording;
        if (TextUtils.isEmpty(fileName)) {
            _cacheFile = new File(_context.getCacheDir(), DUMMY_CACHE);
        } else {
            _cacheFile = new File(fileName);
        }
        // Only the audio channel, bit rate and sample rate are taken from this profile; the video
        // settings come from the arguments.
        CamcorderProfile camcorderProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);
        _mediaRecorder = new MediaRecorder();
        _mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        // 映像と音声を別々に録画する場合、MediaRecorderでは録音を行わない
        if (!_shouldSeparateAudioRecording) { // 通常
            _mediaRecorder.setAudioSource(MediaRecorder.AudioSource.VOICE_COMMUNICATION);
        }

        _mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        _mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);

        // 録音を行わない場合、AudioEncoderを設定しない
        if (!_shouldSeparateAudioRecording) { // 通常
            _mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            _mediaRecorder.setAudioChannels(camcorderProfile.audioChannels);
            _mediaRecorder.setAudioEncodingBitRate(camcorderProfile.audioBitRate);
            _mediaRecorder.setAudioSamplingRate(camcorderProfile.audioSampleRate);
        }

        _mediaRecorder.setVideoSize(width, height);
        _mediaRecorder.setVideoFrameRate(fps);
        // Video bit rate is derived from the frame size by VideoRecordingQuality, not from the
        // profile.
        _mediaRecorder.setVideoEncodingBitRate(VideoRecordingQuality.Companion.getBitRate(width, height));
        // 1024 * 1024 * 1024 = 1,073,741,824 bytes. When MediaRecorder reaches this size it
        // reports MAX_FILESIZE_REACHED, and the info listener below then calls stop.
        _mediaRecorder.setMaxFileSize(1024 * 1024 * 1024);
        _mediaRecorder.setOutputFile(_cacheFile.getPath());

        _mediaRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
            @Override
            public void onInfo(MediaRecorder mr, int what, int extra) {
                if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED || what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED) {
                    // Stopping first means the listener sees the info event after the file has
                    // been closed and, if a listener is set, after the save has been posted.
                    stop();
                }
                _listener.onInfoCallback(mr, what, extra);
            }
        });
        _mediaRecorder.setOnErrorListener(new MediaRecorder.OnErrorListener() {
            @Override
            public void onError(MediaRecorder mr, int what, int extra) {
                Log.e(TAG, "Error : what = " + what + ", extra = " + extra);
                _listener.onErrorCallback(mr, what, extra);
                // stop returns false without doing anything if recording never started.
                stop();
            }
        });

        // 録音音声の保存用にAudioRecorderを準備し、イベントハンドラ登録
        if (_shouldSeparateAudioRecording) {
            _audioType = AudioRecorder.AudioType.AAC;
            // AudioRecorder gets the video file's path and AAC as its type; _audioType later makes
            // onSaved pick mixingAAC.
            _audioRecorder.prepare(_cacheFile.getAbsolutePath(), _audioType);
            _audioRecorder.setEventListener(new AudioRecorderEventListener());
        }

        try {
            _mediaRecorder.prepare();
            return true;
        } catch (IOException ioe) {
            Log.e(TAG, "prepare failed", ioe);
            // The recorder is released and nulled, so a later start returns false instead of using
            // a half-prepared instance.
            _mediaRecorder.release();
            _mediaRecorder = null;
            return false;
        }
    }

    /**
     * 準備
     *
     * @param camera the camera instance
     * @return boolean 成功すればtrue。失敗すればfalse
     */
    public boolean prepare(Camera camera, int cameraId, String fileName, boolean shouldRecordAudio) {
        // Sets up recording from a legacy Camera using the quality chosen in the user's
        // preferences. When shouldRecordAudio is true, MediaRecorder records video only and
        // AudioRecorder captures AAC separately. Otherwise a full camcorder profile, including
        // audio, is applied. Returns false if the camera cannot be unlocked or if prepare fails.
        if (TextUtils.isEmpty(fileName)) {
            _cacheFile = new File(_context.getCacheDir(), DUMMY_CACHE);
        } else {
            _cacheFile = new File(fileName);
        }

        // クラスフィールド領域に保持
        _isUsingVoiceCommand = shouldRecordAudio;
        CamcorderProfile camcorderProfile = getCamcorderProfile(cameraId);

        try {
            // Re-applies the camera's current parameters and then unlocks the camera, which
            // MediaRecorder needs before setCamera. If this fails, nothing has been created yet,
            // so returning false needs no cleanup.
            camera.setParameters(camera.getParameters());
            camera.unlock();
        } catch (RuntimeException e) {
            Log.e(TAG, LogUtils.getCurrentMethodName() + ":" + e.getLocalizedMessage());
            return false;
        }

        _mediaRecorder = new MediaRecorder();
        _mediaRecorder.setCamera(camera);

        _mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);

        // Kept in a field so that mixingAAC can put the same rotation on the merged file.
        _orientationDegrees = getOrientationDegrees();
        _mediaRecorder.setOrientationHint(_orientationDegrees);

        // 録画モードか、あるいは音声コマンドモードかで録画設定を切替
        if (_isUsingVoiceCommand) {
            // No audio source is set in this branch, so the MP4 holds only video; the
            // AudioRecorder prepared below supplies the sound.
            _mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            _mediaRecorder.setVideoFrameRate(camcorderProfile.videoFrameRate);
            _mediaRecorder.setVideoSize(camcorderProfile.videoFrameWidth, camcorderProfile.videoFrameHeight);
            _mediaRecorder.setVideoEncodingBitRate(camcorderProfile.videoBitRate);
            _mediaRecorder.setVideoEncoder(camcorderProfile.videoCodec);

            _audioType = AudioRecorder.AudioType.AAC;
            _audioRecorder.prepare(_cacheFile.getAbsolutePath(), _audioType).setEventListener(new AudioRecorderEventListener());

        } else {
            // 動画モードでは、ユーザが選択した画質を使う
            _mediaRecorder.setAudioSource(MediaRecorder.AudioSource.VOICE_COMMUNICATION);
            Log.d(TAG, "videoFrameWidth: " + camcorderProfile.videoFrameWidth + ", videoFrameHeight: " + camcorderProfile.videoFrameHeight);
            // setProfile sets the output format, both encoders, size, frame rate and bit rates in
            // one call. It needs the audio source above to be set first, because it also
            // configures audio.
            _mediaRecorder.setProfile(camcorderProfile);
        }

        // 録画サイズ制限
        Log.d(TAG, "録画の最大ファイルサイズ 1073741824 byte");
        // The same 1 GiB limit as the Surface path; reaching it triggers stop through the info
        // listener.
        _mediaRecorder.setMaxFileSize(1073741824L);

        Log.d(TAG, "録画のファイル: " + _cacheFile.getPath());

        // ファイル設定
        _mediaRecorder.setOutputFile(_cacheFile.getPath());

        _mediaRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
            @Override
            public void onInfo(MediaRecorder mr, int what, int extra) {
                if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED
                        || what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED) {
                    stop();
                }
                _listener.onInfoCallback(mr, what, extra);
            }
        });
        _mediaRecorder.setOnErrorListener(new MediaRecorder.OnErrorListener() {
            @Override
            public void onError(MediaRecorder mr, int what, int extra) {
                Log.e(TAG, "Error : what = " + what + ", extra = " + extra);
                _listener.onErrorCallback(mr, what, extra);
                stop();
            }
        });

        // The inner catch handles the IOException that prepare declares. The outer catch handles
        // any other throwable, such as a runtime exception from prepare. Both lock the camera
        // again so the caller can keep using it, and both release the recorder. Each cleanup step
        // has its own try, so a failure in one does not skip the rest.
        try {
            try {
                _mediaRecorder.prepare();
                return true;
            } catch (IOException ioException) {
                camera.lock();
                try {
                    _mediaRecorder.release();
                    _mediaRecorder = null;
                    Log.e(TAG, "prepare failed:" + ioException.getLocalizedMessage());
                } catch (Throwable e) {
                    // 解放時の例外は無視する
                }
                return false;
            }
        } catch (Throwable e) {
            Log.e(TAG, "prepare failed:" + e);
            try {
                camera.lock();
            } catch (Throwable t) {
                // 解放時の例外は無視する
            }
            try {
                if (_mediaRecorder != null) {
                    _mediaRecorder.release();
                }
            } catch (Throwable t) {
                // 解放時の例外は無視する
            }
            _mediaRecorder = null;
            return false;
        }
    }

    /**
     * 録画イベントリスナーを登録する
     *
     * @param listener the listener
     * @return the video recorder
     */
    public VideoRecorder setEventListener(IRecorderEventListener listener) {
        _listener = listener;
        return this;
    }

    /**
     * 音声録音 イベントリスナーを登録する
     *
     * @param listener 通知先
     * @return this
     */
    public VideoRecorder setAudioEventListener(AudioRecorder.IRecorderEventListener listener) {
        // Registers the listener directly on the internal AudioRecorder; prepare also registers
        // AudioRecorderEventListener there in the separate-audio modes.
        _audioRecorder.setEventListener(listener);
        return this;
    }

    /**
     * 録画開始
     *
     * @return boolean 録画できた場合はtrue。その他の場合はfalse
     */
    public boolean start() {
        Log.d(TAG, LogUtils.getCurrentMethodName());
        if (_mediaRecorder == null) {
            Log.w(TAG, "video recorder is not prepared");
            return false;
        }

        if (isRecording()) {
            Log.w(TAG, "video recorder is already started");
            return false;
        }

        // 録画を開始する
        if (!_isUsingVoiceCommand && !_shouldSeparateAudioRecording) {
            // 映像、音声両方録画
            try {
                // On failure the recorder is released and nulled, so the caller must call prepare
                // again before retrying.
                _mediaRecorder.start();
            } catch (RuntimeException e) {
                _mediaRecorder.release();
                _mediaRecorder = null;

                Log.e(TAG, "start failed:" + e);
                return false;
            }

            // 録画ステータス設定
            _isRecording = true;
            _recordStartDate = DeviceUtils.getFormatSysDateString(DeviceUtils.getFormatIso8601Extended());
            _orientation = DeviceUtils.getCurrentOrientation(_context);

            // 通知センターの通知追加
            NotificationHelper.getInstance(_context).sendNotification(300);

            if (_listener != null) {
                _listener.onStartRecord();
            }
        } else {
            // 音声を別に録音する場合、録画はAudioRecorderの録音開始通知で開始する
            _audioRecorder.start();
        }
        return true;
    }

    /**
     * 録画停止
     *
     * @return boolean 停止できた場合はtrue。その他の場合はfalse
     */
    public boolean stop() {
        Log.d(TAG, LogUtils.getCurrentMethodName());
        if (!isRecording() || _mediaRecorder == null || _audioRecorder == null) {
            return false;
        }

        // 録画ステータス設定
        if (_isUsingVoiceCommand || _shouldSeparateAudioRecording) {
            _audioRecorder.stop(); //AudioRecorder.onRecordStop()に続く
        } else {
            try {
                // MediaRecorder.stop throws a RuntimeException when no valid data was recorded.
                // The user is told, but release, the state reset and the listener calls below
                // still run.
                _mediaRecorder.stop();
            } catch (RuntimeException e) {
                ToastUtils.makeText(_context, "録画に失敗しました。再度録画してください", Toast.LENGTH_LONG);
                Log.e(TAG, "mediaRecorder stop error", e);
            }
            // Released whether or not stop succeeded, so the native recorder is always freed on
            // this path.
            _mediaRecorder.release();

            _isRecording = false;

            // 通知センター通知
            NotificationHelper.getInstance(_context).sendNotification();
            if (_listener != null) {
                _listener.onStopRecord();

                //保存処理
                // The save is posted only when a listener is set.
                postSave();
            }
            // Nulled last so that a later start must be preceded by a new prepare.
            _mediaRecorder = null;
        }

        return true;
    }

    /**
     * Writes the cache entry on the main thread, then hands the file to the listener. If the file
     * yields no duration, it is deleted, _cacheFile becomes null and onSaved is not called.
     */
    private void postSave() {
        // Posting to the main looper runs the cache insert and onSaved on the main thread, even
        // when postSave is called from the background muxing thread in onSaved.
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    insertIntoCacheTable();
                    if (_listener != null) {
                        _listener.onSaved(_cacheFile);
                    }
                } catch (IllegalStateException e) {
                    ToastUtils.makeText(_context, "動画データの保存に失敗しました", Toast.LENGTH_LONG);
                    _cacheFile.delete();
                    _cacheFile = null;
                }
            }
        });
    }

    public void pause() {
        // Delegates straight to MediaRecorder and leaves _isRecording unchanged, so stop still
        // works afterwards.
        _mediaRecorder.pause();
    }

    /**
     * キャッシュ登録
     */
    private void insertIntoCacheTable() {

        if (_cacheFile != null) {
            // 録画終了後に録画時間取得
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            Log.d(TAG, "cacheFiel path: " + _cacheFile.getAbsolutePath());
            String time;
            try {
                retriever.setDataSource(_cacheFile.getAbsolutePath());
                time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            } finally {
                try {
                    retriever.release();
                } catch (Exception e) {
                    Log.w(TAG, "retriever release failed", e);
                }
            }
            if (time == null) {
                throw new IllegalStateException("failed to get metadata from cache file.");
            }
            long timeInMillisecond = Long.valueOf(time);
            // The duration is stored in whole seconds and truncated, so for example 65,900 ms
            // becomes 65.
            long recordingTime = TimeUnit.MILLISECONDS.toSeconds(timeInMillisecond);
            Log.d(TAG, "recordingTime: " + recordingTime);

            Context context = _context;
            String freeTag = TagManager.Companion.getInstance().getSavedFreeTag(context);
            long tagId1 = TagManager.Companion.getInstance().getSavedTagOf(context, 1);
            long tagId2 = TagManager.Companion.getInstance().getSavedTagOf(context, 2);
            long tagId3 = TagManager.Companion.getInstance().getSavedTagOf(context, 3);
            long tagId4 = TagManager.Companion.getInstance().getSavedTagOf(context, 4);
            long tagId5 = TagManager.Companion.getInstance().getSavedTagOf(context, 5);

            CacheFileUtils.getInstance(_context).addVideoCache(PreferenceHelper.getCompanyId(), PreferenceHelper.getCompanyCode(), PreferenceHelper.getGroupId(), _cacheFile.getAbsolutePath(), _recordStartDate, String.valueOf(recordingTime), _orientation, _app.getRecordLocation(), _app.getRecordGpsStatus(), freeTag, tagId1, tagId2, tagId3, tagId4, tagId5);
        }


    }

    /**
     * 録画中か判定
     *
     * @return boolean 録画中の場合true。その他の場合false
     */
    public boolean isRecording() {
        return _isRecording;
    }

    /**
     * Set only by the Camera overload of prepare; start and stop read it with
     * _shouldSeparateAudioRecording to choose the deferred audio path.
     */
    private boolean _isUsingVoiceCommand;
    /**
     * Both separate-audio prepare paths set this to AAC; onSaved checks it to choose between
     * mixingAAC and mixing.
     */
    private AudioRecorder.AudioType _audioType;
    public SurfaceView mSurfaceView;
    /**
     * Computed in the Camera overload of prepare and used as the merged file's orientation hint.
     */
    private int _orientationDegrees;

    /**
     * Encodes a raw PCM file to AAC with MediaCodec and muxes the result with the first track of
     * the video file. The output is written to the video path plus "mixing.mp4"; then both inputs
     * are deleted and the output is renamed to _cacheFile. The PCM is taken to be 16 kHz, mono,
     * 16-bit.
     */
    public void mixing(File video, File audio) {
        Log.d(TAG, LogUtils.getCurrentMethodName());

        File output = new File(video.getAbsolutePath() + "mixing.mp4");

        //for video
        MediaExtractor mediaExtractor = new MediaExtractor();
        try {
            mediaExtractor.setDataSource(video.getAbsolutePath());
            mediaExtractor.selectTrack(0);
        } catch (IOException e) {
            Log.e(TAG, "error video open", e);
        }
        MediaMuxer mediaMuxer = null;
        try {
            mediaMuxer = new MediaMuxer(output.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        } catch (IOException e) {
            Log.e(TAG, "error create muxier", e);
        }
        // The video track is added first; the muxer is started only once the encoder reports its
        // output format and the audio track has been added.
        int videoIndex = mediaMuxer.addTrack(mediaExtractor.getTrackFormat(0));

        //for aac

        final int sampleRate = 16000;
        final int channel = AudioFormat.CHANNEL_IN_MONO;
        final int format = AudioFormat.ENCODING_PCM_16BIT;

        // Each read from the PCM file takes at most one minimum AudioRecord buffer for these
        // settings.
        final int bufferSize = AudioRecord.getMinBufferSize(sampleRate, channel, format);


        MediaCodec codec = null;
        FileInputStream audioFis = null;
        try {
            audioFis = new FileInputStream(audio);
            MediaFormat mediaFormat = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, 1);
            mediaFormat.setInteger(MediaFormat.KEY_AAC_PROFILE,

                    MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, 128000);
            codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
            codec.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            codec.start();

        } catch (IOException e) {
            Log.e(TAG, "audio encoder setup failed", e);
        }

        try {
            ByteBuffer[] codecInputBuffers = codec.getInputBuffers();
            ByteBuffer[] codecOutputBuffers = codec.getOutputBuffers();

            MediaCodec.BufferInfo outBuffInfo = new MediaCodec.BufferInfo();
            byte[] tempBuffer = new byte[bufferSize];
            boolean hasMoreData = true;
            int audioTrack = 0;
            int audioInputLength = 0;
            long presentationTimeUs = 0;


            while (true) {
                int inputBufIndex = 0;
                // Feeds input until the codec has no free input buffer within 100 µs, in which
                // case dequeueInputBuffer returns -1, or until the file is exhausted.
                while (inputBufIndex != -1 && hasMoreData) {
                    inputBufIndex = codec.dequeueInputBuffer(100);

                    if (inputBufIndex >= 0) {
                        ByteBuffer dstBuf = codecInputBuffers[inputBufIndex];
                        dstBuf.clear();

                        int audioReadLength = audioFis.read(tempBuffer, 0, bufferSize);

                        if (audioReadLength == -1) {
                            hasMoreData = false;
                            // An empty buffer flagged END_OF_STREAM tells the encoder no more
                            // input will come, so it can flush its last frames.
                            codec.queueInputBuffer(inputBufIndex, 0, 0, presentationTimeUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        } else {
                            audioInputLength += audioReadLength;
                            dstBuf.put(tempBuffer, 0, audioReadLength);

                            codec.queueInputBuffer(inputBufIndex, 0, audioReadLength, presentationTimeUs, 0);
                            // Timestamps come from the bytes read so far at 2 bytes per mono
                            // sample. For example, 32,000 bytes is 16,000 samples, which gives
                            // 1,000,000 µs at 16 kHz.
                            presentationTimeUs = 1000000L * (audioInputLength / 2) / sampleRate;
                        }
                    }
                }

                // Drain audio
                int outputBufIndex = 0;
                // Drains encoded output until dequeueOutputBuffer times out with -1.
                while (outputBufIndex != -1) {
                    outputBufIndex = codec.dequeueOutputBuffer(outBuffInfo, 100);

                    if (outputBufIndex >= 0) {

                        ByteBuffer encodedData = codecOutputBuffers[outputBufIndex];
                        encodedData.position(outBuffInfo.offset);
                        encodedData.limit(outBuffInfo.offset + outBuffInfo.size);

                        // Codec-config buffers are not written as samples, because the muxer takes
                        // that data from the output format passed to addTrack.
                        if ((outBuffInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0 && outBuffInfo.size != 0) {
                            codec.releaseOutputBuffer(outputBufIndex, false);
                        } else {
                            mediaMuxer.writeSampleData(audioTrack, codecOutputBuffers[outputBufIndex], outBuffInfo);
                            codec.releaseOutputBuffer(outputBufIndex, false);
                        }
                    } else if (outputBufIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {

                        MediaFormat format2 = codec.getOutputFormat();

                        Log.v("AUDIO", "Output format changed - " + format2);

                        // The encoder reports its output format before its first encoded buffer,
                        // so the track is added and the muxer started before any audio sample is
                        // written.
                        audioTrack = mediaMuxer.addTrack(format2);
                        mediaMuxer.start();
                    } else if (outputBufIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                        Log.e("AUDIO", "Output buffers changed during encode!");
                    } else if (outputBufIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                        // NO OP
                    } else {
                        Log.e("AUDIO", "Unknown return code from dequeueOutputBuffer - " + outputBufIndex);
                    }
                }

                // The outer loop ends once the last dequeued buffer carries exactly the
                // END_OF_STREAM flag.
                if (outBuffInfo.flags == MediaCodec.BUFFER_FLAG_END_OF_STREAM) {
                    break;
                }
            }


        } catch (IOException e) {
            Log.e(TAG, "write audio track failed", e);
        } finally {
            //inputstreamの開放
            try {
                audioFis.close();
            } catch (IOException e) {
                Log.e(TAG, "close audio buffer failed", e);
            }
        }


        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
        // A 100,000,000-byte heap buffer holds one compressed video sample at a time, always read
        // at offset 0.
        ByteBuffer byteBuffer = ByteBuffer.allocate(100 * 1000000);

        int sampleSize = 0;
        boolean isFinish = false;
        while (!isFinish) {

            sampleSize = mediaExtractor.readSampleData(byteBuffer, 0);
            // readSampleData returns a negative size once the selected track has no more samples.
            if (sampleSize < 0) {
                bufferInfo.size = 0;
                isFinish = true;
            } else {
                //Presentation timeStampの設定
                bufferInfo.size = sampleSize;
                bufferInfo.presentationTimeUs = mediaExtractor.getSampleTime();
                bufferInfo.flags = mediaExtractor.getSampleFlags();
                mediaMuxer.writeSampleData(videoIndex, byteBuffer, bufferInfo);
                mediaExtractor.advance();
            }
        }

        mediaMuxer.stop();
        mediaMuxer.release();

        video.delete();
        audio.delete();

        // The output is moved onto _cacheFile, so the merged file ends up under the path that
        // later steps read.
        output.renameTo(_cacheFile);
    }

    /**
     * Merges the first track of the video file and the first track of the audio file into a new
     * MP4 without re-encoding, using orientationDegrees as the rotation hint. Then it deletes both
     * inputs and renames the result to _cacheFile. If either input cannot be opened, it returns
     * early and leaves both files in place.
     */
    public void mixingAAC(File video, File audio, int orientationDegrees) {
        Log.d(TAG, LogUtils.getCurrentMethodName());

        // For example, a video at /c/rec.mp4 is merged into /c/rec.mp4_mixing.mp4. When called
        // with _cacheFile as the video, that input is deleted and the merged file is renamed back
        // to /c/rec.mp4.
        File output = new File(video.getAbsolutePath() + "_mixing.mp4");

        //for video
        MediaExtractor videoExtractor = new MediaExtractor();
        MediaExtractor audioExtractor = new MediaExtractor();
        try {
            videoExtractor.setDataSource(video.getAbsolutePath());
            videoExtractor.selectTrack(0);
            audioExtractor.setDataSource(audio.getAbsolutePath());
            audioExtractor.selectTrack(0);
        } catch (IOException e) {
            Log.e(TAG, "failed to open file.", e);
            videoExtractor.release();
            audioExtractor.release();
            return;
        }
        MediaMuxer mediaMuxer = null;
        try {
            mediaMuxer = new MediaMuxer(output.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            mediaMuxer.setOrientationHint(orientationDegrees);

        } catch (IOException e) {
            Log.e(TAG, "error create muxier", e);
        }

        MediaFormat videoFormat = videoExtractor.getTrackFormat(0);
        MediaFormat audioFormat = audioExtractor.getTrackFormat(0);
        int videoIndex = mediaMuxer.addTrack(videoFormat);
        int audioIndex = mediaMuxer.addTrack(audioFormat);
        ByteBuffer byteBuffer = ByteBuffer.allocate(100 * 1000000);
        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
        // Both tracks must be added before start, because MediaMuxer rejects addTrack once it has
        // started.
        mediaMuxer.start();

        boolean isFinish = false;
        while (!isFinish) {
            // getInputBuffer returns every video sample first and then every audio sample, so the
            // two tracks are written one after the other.
            int sampleIndex = getInputBuffer(byteBuffer, bufferInfo, audioExtractor, videoExtractor);

            isFinish = (sampleIndex == -1);

            if (!isFinish) {
                switch (sampleIndex) {
                    case 0:
                        // audio data
                        mediaMuxer.writeSampleData(audioIndex, byteBuffer, bufferInfo);
                        break;
                    case 1:
                        // video data
                        mediaMuxer.writeSampleData(videoIndex, byteBuffer, bufferInfo);
                        break;
                }
            }
        }

        // 全て終了したらmediaMuxerの関数を実行し、終了させる
        mediaMuxer.stop();
        mediaMuxer.release();
        videoExtractor.release();
        audioExtractor.release();

        // すでに連結できたので、動画ファイルとサウンドファイルは不要
        // 一時ファイルより不必要なファイルを削除
        video.delete();
        audio.delete();

        // キャッシュファイルに連結済みのファイル名を変更
        output.renameTo(_cacheFile);
    }

    /**
     * Reads the next sample into byteBuffer at offset 0, fills bufferInfo's size, timestamp and
     * flags from the extractor that produced it, then advances only that extractor. Once the video
     * track is exhausted, each call still tries video first, gets a negative size again, and then
     * reads audio.
     */
    private int getInputBuffer(ByteBuffer byteBuffer, MediaCodec.BufferInfo bufferInfo, MediaExtractor audioExtractor, MediaExtractor videoExtractor) {
        /**
         * videoデータを優先して読み込み、videoデータが終わったらaudioデータを読み込む
         * 戻り値: 1=video, 0=audio, -1=両方終了
         * */

        MediaExtractor extractor = null;
        int index = 1;

        //videoを取得 -> audioを確認し、0未満(-1)が帰ってきたら終わり
        //取得したトラックデータのサイズをsizeに入れる
        int size = videoExtractor.readSampleData(byteBuffer, 0);

        if (size < 0) {
            //ここに入ってきたらvideoExtractorはもう終わり
            size = audioExtractor.readSampleData(byteBuffer, 0);
            if (size < 0) {
                //これも-1がreturnされたら終了
                return -1;
            } else {
                //audioデータ
                extractor = audioExtractor;
                index = 0;
            }
        } else {
            extractor = videoExtractor;
            index = 1;
        }

        //sizeが正規値をとっている場合
        if (extractor != null) {

            // 今回取得したデータサイズ
            bufferInfo.size = size;

            // Presentation TimeStampの設定
            bufferInfo.presentationTimeUs = extractor.getSampleTime();
            bufferInfo.flags = extractor.getSampleFlags();
            extractor.advance();
        }

        return index;
    }

    /**
     * Maps the quality stored in preferences to a CamcorderProfile for the given camera, with
     * _unknown falling back to QUALITY_HIGH. Any quality value not listed throws AssertionError.
     */
    private CamcorderProfile getCamcorderProfile(int cameraId) {
        VideoRecordingQuality videoRecordingQuality = PreferenceHelper.getVideoRecordingQuality(_context);
        switch (videoRecordingQuality) {
            case _unknown:
                return CamcorderProfile.get(cameraId, CamcorderProfile.QUALITY_HIGH);
            case _2160p:
                return CamcorderProfile.get(cameraId, CamcorderProfile.QUALITY_2160P);
            case _1080p:
                return CamcorderProfile.get(cameraId, CamcorderProfile.QUALITY_1080P);
            case _720p:
                return CamcorderProfile.get(cameraId, CamcorderProfile.QUALITY_720P);
            case _480p:
                return CamcorderProfile.get(cameraId, CamcorderProfile.QUALITY_480P);
            default:
                throw new AssertionError();
        }
    }

    /**
     * Gets camcorder profile based on user-defined video recording quality.
     */
    private CamcorderProfile getCamcorderProfile() {
        // Uses the same mapping as the overload above, but takes the camera id from the selected
        // camera instead of a parameter.
        int cameraId = CameraUtils.getSelectedCameraId(_context);
        VideoRecordingQuality videoRecordingQuality = PreferenceHelper.getVideoRecordingQuality(_context);
        switch (videoRecordingQuality) {
            case _unknown:
                return CamcorderProfile.get(cameraId, CamcorderProfile.QUALITY_HIGH);
            case _2160p:
                return CamcorderProfile.get(cameraId, CamcorderProfile.QUALITY_2160P);
            case _1080p:
                return CamcorderProfile.get(cameraId, CamcorderProfile.QUALITY_1080P);
            case _720p:
                return CamcorderProfile.get(cameraId, CamcorderProfile.QUALITY_720P);
            case _480p:
                return CamcorderProfile.get(cameraId, CamcorderProfile.QUALITY_480P);
            default:
                throw new AssertionError();
        }
    }

    /**
     * Gets video degree orientation.<br>
     * Uses the current orientation if known, otherwise the camera based orientation
     * (with a special case for Nexus 10).
     *
     * @return Degree orientation to be associated to media recorder.
     */
    private int getOrientationDegrees() {
        int cameraId = CameraUtils.getSelectedCameraId(_context);
        WindowManager windowManager = (WindowManager) _context.getSystemService(Context.WINDOW_SERVICE);

        int degree = CameraUtils.getMediaPlayerOrientation(cameraId, windowManager);
        Orientation currentOrientation = Orientation.Companion.getCurrent();

        if (currentOrientation != null) {
            // A known current orientation replaces the camera-based value completely, so the Nexus
            // 10 adjustment applies only when Orientation.getCurrent returns null.
            degree = currentOrientation == Orientation.PORTRAIT ? 90
                    : currentOrientation == Orientation.REVERSE_PORTRAIT ? 270
                    : currentOrientation == Orientation.REVERSE_LANDSCAPE ? 180
                    : 0;
        } else if (DeviceUtils.isNexus10()) {
            degree = CameraUtils.getMediaPlayerOrientationForNexus10(cameraId, windowManager);
        }

        return degree;
    }

    /**
     * Audio recorder events.
     */
    private class AudioRecorderEventListener implements AudioRecorder.IRecorderEventListener {

        @Override
        public void onReceivedBuffer(byte[] buf, int bufferIndex, int bufferReadResult) {
            _listener.onReceivedBuffer(buf, bufferIndex, bufferReadResult);
        }

        @Override
        public void onRecordStart() {
            try {
                _mediaRecorder.start();
            } catch (RuntimeException e) {
                Log.e(TAG, "start failed:" + e);
                _mediaRecorder.release();
                _mediaRecorder = null;
                _audioRecorder.stop();
                if (_listener != null) {
                    _listener.onFailedToStart();
                }
                return;
            }

            // 録画ステータス設定
            _isRecording = true;
            _recordStartDate = DeviceUtils.getFormatSysDateString(DeviceUtils.getFormatIso8601Extended());
            _orientation = DeviceUtils.getCurrentOrientation(_context);

            // 通知センターの通知追加
            NotificationHelper.getInstance(_context).sendNotification(300);

            if (_listener != null) {
                _listener.onStartRecord();
            }
        }

        @Override
        public void onFailedToStart() {
        }

        @Override
        public void onRecordStop() {
            try {
                _mediaRecorder.stop();
            } catch (RuntimeException e) {
                Log.e(TAG, "mediarecorder stop error", e);
            } finally {
                if (_mediaRecorder != null) {
                    _mediaRecorder.release();
                }
            }
            _isRecording = false;

            // 通知センター通知
            NotificationHelper.getInstance(_context).sendNotification();
            if (_listener != null) {
                _listener.onStopRecord();
            }
            _mediaRecorder = null;// 停止
        }


        @Override
        public void onNotifyEvent(AudioRecorder.EventType event) {
        }

        @Override
        public void onSaved(final File audioCache) {
            new Thread() {
                @Override
                public void run() {
                    if (_audioType.equals(AudioRecorder.AudioType.AAC)) {
                        mixingAAC(_cacheFile, audioCache, _orientationDegrees);
                    } else {
                        mixing(_cacheFile, audioCache);
                    }

                    // 音声キャッシュをDBから削除
                    new DatabaseAdapter(_context.getApplicationContext()).deleteCache(audioCache.getAbsolutePath());

                    //保存処理
                    postSave();
                }
            }.start();
        }
    }

}
