/*
 * Records mono 16 kHz 16-bit microphone audio on a background thread and saves it as AAC in an
 * MPEG-4 container, WAV or raw PCM. A caller runs prepare, optionally setEventListener, then
 * start, and later stop. prepare opens the AudioRecord, picks the output files, sets the size and
 * time limits and, for AAC, starts the encoder and muxer. RecordThread reads buffers and either
 * encodes them live or writes them to a raw PCM file, then finalizes the output for the chosen
 * type. The thread and the encoder methods share the counters _totalByte and _presentationTimeUs,
 * and the finished file is registered in the audio cache on the main thread.
 */
package jp.co.telvezo.smartfield.gadget;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;

import jp.co.telvezo.smartfield.R;
import jp.co.telvezo.smartfield.SmartFieldApplication;
import jp.co.telvezo.smartfield.util.CacheFileUtils;
import jp.co.telvezo.smartfield.util.DeviceUtils;
import jp.co.telvezo.smartfield.util.LogUtils;
import jp.co.telvezo.smartfield.util.NotificationHelper;
import jp.co.telvezo.smartfield.util.PreferenceHelper;
import jp.co.telvezo.smartfield.util.TagManager;

public class AudioRecorder {
    private static final String TAG = "AudioRecorder";

    // CacheFile不明時のダミーファイル名
    private static final String DUMMY_CACHE = "dummy_audio";

    // サンプリングレート
    private final static int SAMPLE_RATE = 16000;

    /**
     * Each suffix is exactly four characters, because getAudioType and prepare compare it against
     * the last four characters of a path. PCM has no MIME type.
     */
    public enum AudioType {
        PCM(0, ".pcm", null),
        WAV(1, ".wav", "audio/wav"),
        AAC(2, ".m4a", "audio/x-m4a"),
        ;

        private final int type;
        private final String suffix;
        private final String mimeType;

        private AudioType(int type, String suffix, String mime) {
            this.type = type;
            this.suffix = suffix;
            this.mimeType = mime;
        }

        public int getTypeInt() {
            return type;
        }

        public String getSuffix() {
            return suffix;
        }

        public String getMimeType() {
            return mimeType;
        }
    }

    /**
     * Returns the first type whose suffix equals the path's last four characters, so "a/b.wav"
     * gives WAV. An unknown suffix gives null, and a path shorter than four characters makes
     * substring throw StringIndexOutOfBoundsException.
     */
    public static AudioType getAudioType(String filePath) {
        String _suffix = filePath.substring(filePath.length() - 4);
        for (AudioType type : AudioType.values()) {
            if (type.getSuffix().equals(_suffix)) {
                return type;
            }
        }
        return null;
    }

    private Context _context;

    /**
     * A new thread is created on every prepare. A Java Thread can be started only once, so each
     * recording needs its own prepare before start.
     */
    private Thread _recordThread = null;
    private AudioRecord _recorder = null;
    private int _bufferSize = 0;

    private File _cacheFile = null;
    private File _rawPCM = null;

    private IRecorderEventListener _listener = null;
    private SmartFieldApplication _app = null;

    private MediaMuxer _muxer = null;
    private MediaCodec _codec = null;

    /**
     * Byte limit on the output file, checked in encode for AAC only. prepare sets it to 1 GiB, or
     * to the free storage when that is lower.
     */
    private int _maxSize = 0;
    /**
     * Time limit in microseconds, compared against _presentationTimeUs after every buffer.
     */
    private long _maxTimeUs = 0;

    private AudioType _recordType = null;

    /**
     * Running count of PCM bytes captured. Mono 16-bit means two bytes per sample.
     */
    private int _totalByte = 0;
    private boolean _storageCheck = true;

    /**
     * Timestamp of the next encoder input, and the recorded duration once recording ends. For
     * example, after 32000 bytes: 32000 / 2 = 16000 samples, and 16000 * 1000000 / 16000 = 1000000
     * us, which is one second.
     */
    private long _presentationTimeUs = 0;

    /**
     * Passed to onNotifyEvent just before the recording thread is interrupted because a limit was
     * reached.
     */
    public enum EventType {
        TIMER_LIMIT(0),
        SIZE_LIMIT(1),
        STORAGE_LIMIT(2),
        ;

        private final int value;

        private EventType(int arg) {
            this.value = arg;
        }

        public int getValue() {
            return value;
        }
    }

    // region Audio Recodeイベントリスナー
    public interface IRecorderEventListener {
        /**
         * 録音開始時コールバック.
         */
        public abstract void onRecordStart();

        /**
         * 録音処理失敗時コールバック.
         */
        public abstract void onFailedToStart();

        /**
         * 録音停止時コールバック.
         */
        public abstract void onRecordStop();

        /**
         * 録音ファイル書き込み終了時コールバック.
         */
        public abstract void onSaved(File file);

        /**
         * 録音データ受信時コールバック.
         *
         * @param buffer 録音データバッファ
         * @param size   バッファ長
         * @param freq   録音サンプリングレート
         */
        public abstract void onReceivedBuffer(byte[] buffer, int size, int freq);

        /**
         * 各種通知.
         *
         * @param type 通知種別
         */
        public abstract void onNotifyEvent(EventType type);
    }
    // endregion

    // region コンストラクタ

    public AudioRecorder(Context context) {
        _context = context;
        _app = (SmartFieldApplication) _context.getApplicationContext();
    }

    /**
     * This is true only while RecordThread.run is executing. After stop it stays true until the
     * thread has finished its cleanup.
     */
    public boolean isRecording() {
        if (_recordThread != null && _recordThread.isAlive()) {
            return true;
        }
        return false;
    }

    // endregion

    // region 録音処理

    public AudioRecorder prepare(String filePath) {
        return prepare(filePath, AudioType.AAC);
    }

    /**
     * Returns this on success. It returns null when the AAC encoder cannot be created, after the
     * recorder and muxer have been released. A null or empty path falls back to a fixed file in
     * the app cache directory.
     */
    public AudioRecorder prepare(String filePath, AudioType type) {

        Log.d(TAG, "prepare filePath=" + filePath
                + "\n AudioType=" + type.getTypeInt());

        // 拡張子チェック
        if (!TextUtils.isEmpty(filePath)) {
            // Appends the type's suffix when the path does not already end with it. For example,
            // "memo" with AAC becomes "memo.m4a", and "memo.m4a" stays as it is.
            String _suffix = filePath.substring(filePath.length() - 4);
            if (!_suffix.equals(type.getSuffix())) {
                filePath += type.getSuffix();
            }
        }

        // 録音タイプ
        _recordType = type;

        // 録音機器クリエイト
        _bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        // The minimum buffer size is reused as the length of every read in RecordThread and in
        // convertWav2Aac.
        _recorder = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, _bufferSize);

        // 出力ストリームクリエイト
        if (TextUtils.isEmpty(filePath)) {
            _cacheFile = new File(_context.getCacheDir(), DUMMY_CACHE);
        } else {
            _cacheFile = new File(filePath);
        }

        // PCMファイル
        _rawPCM = new File(_cacheFile.getAbsolutePath() + AudioType.PCM.getSuffix());

        // 録音スレッド
        _recordThread = new RecordThread();

        // Only AAC needs the encoder and muxer up front. WAV and PCM are produced from the raw PCM
        // file after recording.
        if (_recordType == AudioType.AAC) {
            if (!createEncoder()) {
                _recorder.release();
                _recorder = null;
                if (_muxer != null) {
                    _muxer.release();
                    _muxer = null;
                }
                _recordThread = null;
                return null;
            }
        }
        _totalByte = 0;
        _presentationTimeUs = 0;

        // 3600000000 us is one hour.
        _maxTimeUs = 3600000000l;
        // 録音スレッド終了・および目安容量数
        long _size = 1024l * 1024 * 1024;
        long _free = CacheFileUtils.deviceStorage(_context);

        // When free storage is below 1 GiB, the limit becomes the free space and the application
        // is told through setMaxRemainingSizeRecording.
        if (_free < 1024l * 1024 * 1024) {
            _app.setMaxRemainingSizeRecording(true);
            _size = _free;
        } else {
            _app.setMaxRemainingSizeRecording(false);
        }

        Log.d(TAG, "録音の最大ファイルサイズ " + _size + " byte");

        // The value is at most 1 GiB (1073741824), so it fits in an int.
        _maxSize = (int) _size;

        return this;
    }

    public AudioRecorder setEventListener(IRecorderEventListener l) {
        _listener = l;
        return this;
    }

    /**
     * Returns false if the fallback prepare fails or a recording is already running. After a
     * recording has ended, prepare must be called again, because _recorder is not cleared and the
     * old thread cannot be restarted.
     */
    public boolean start() {
        Log.d(TAG, LogUtils.getCurrentMethodName());
        if (_recorder == null) {
            // With no prior prepare, this records AAC into the fallback cache file.
            if (prepare(null) == null) {
                return false;
            }
        }

        if (_recordThread != null && _recordThread.isAlive()) {
            Log.w(TAG, "recorder is already running");
            return false;
        }

        _recordThread.start();

        return true;
    }

    /**
     * Only interrupts the thread and returns at once. The recording ends on the thread's next loop
     * pass, and completion is reported through onRecordStop and later onSaved.
     */
    public boolean stop() {
        Log.d(TAG, LogUtils.getCurrentMethodName());
        if (_recordThread != null && _recordThread.isAlive()) {
            _recordThread.interrupt();
            return true;
        }

        return false;
    }

    /**
     * 録音音声ファイルを取得
     *
     * @return 録音ファイル
     */
    public File getCacheFile() {
        // After a PCM recording finishes, this returns the raw PCM file, because RecordThread
        // reassigns _cacheFile to it.
        return _cacheFile;
    }
    // endregion

    // region 音声変換処理

    /**
     * WAVE変換.
     */
    public void convertPCM2WAV() {
        // Writes a 44-byte RIFF/WAVE header followed by the raw PCM bytes into _cacheFile. An
        // IOException is only logged, which can leave a partial file.
        File inFile = _rawPCM;
        File outFile = _cacheFile;
        FileInputStream in = null;
        FileOutputStream out = null;
        long totalAudioLen;
        long totalDataLen;
        long longSampleRate = SAMPLE_RATE;
        int channels = 1;
        // 16 bits * 16000 Hz * 1 channel / 8 gives 32000 bytes per second.
        long byteRate = 16 * SAMPLE_RATE * channels / 8;
        byte[] data = new byte[1024];
        try {
            outFile.createNewFile();
            in = new FileInputStream(inFile);
            out = new FileOutputStream(outFile);
            totalAudioLen = inFile.length();
            // The RIFF chunk size counts everything after its own 8-byte tag and size field: 44 -
            // 8 = 36 header bytes plus the audio.
            totalDataLen = totalAudioLen + 36;

            writeString(out, "RIFF");
            writeInt(out, (int) totalDataLen);
            writeString(out, "WAVE");
            writeString(out, "fmt ");
            // The fmt chunk holds, in order: chunk length 16, format 1 (integer PCM), channel
            // count, sample rate, byte rate, block align 2 (bytes per mono 16-bit frame) and 16
            // bits per sample.
            writeInt(out, 16);
            writeShort(out, (short) 1);
            writeShort(out, (short) channels);
            writeInt(out, (int) longSampleRate);
            writeInt(out, (int) byteRate);
            writeShort(out, (short) 2);
            writeShort(out, (short) 16);
            writeString(out, "data");
            // The data chunk length is the PCM byte count. Both size fields are cast to int, as
            // the header format needs 32-bit values.
            writeInt(out, (int) (inFile.length()));
            int read;
            while ((read = in.read(data)) != -1) {
                out.write(data, 0, read);
            }
            // Forces the data to storage before close, so the file is complete when it is
            // registered.
            out.getFD().sync();
            in.close();
            out.close();
        } catch (IOException e) {
            Log.e(TAG, "convert wav err", e);
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
                Log.e(TAG, "convert wav close err", e);
            }
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                Log.e(TAG, "convert wav close err", e);
            }
        }
    }

    /**
     * Writes the value little-endian, because write(int) keeps only the low 8 bits. For example,
     * 16000 (0x3E80) is written as 0x80, 0x3E, 0x00, 0x00.
     */
    private void writeInt(FileOutputStream os, int value) throws IOException {
        os.write(value >> 0);
        os.write(value >> 8);
        os.write(value >> 16);
        os.write(value >> 24);
    }

    /**
     * Writes the low byte and then the high byte.
     */
    private void writeShort(FileOutputStream os, short value) throws IOException {
        os.write(value >> 0);
        os.write(value >> 8);
    }

    /**
     * Writes only the low byte of each char, which is enough for the ASCII chunk tags.
     */
    private void writeString(FileOutputStream os, String value) throws IOException {
        for (int i = 0; i < value.length(); i++) {
            os.write(value.charAt(i));
        }
    }

    // endregion

    // region AAC変換

    /**
     * AAC変換用
     */
    private boolean createEncoder() {
        // Opens the muxer on the output path and starts an AAC-LC encoder at 16 kHz mono and 32
        // kbit/s. The muxer is started later, in drainAudio, once the encoder reports its output
        // format.
        try {
            _muxer = new MediaMuxer(_cacheFile.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, SAMPLE_RATE, 1);
            format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            format.setInteger(MediaFormat.KEY_BIT_RATE, 32000);
            _codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
            _codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            _codec.start();
            return true;
        } catch (IOException e) {
            Log.e(TAG, "createEncoder error", e);
        }
        return false;
    }

    /**
     * AAC変換用.
     *
     * @param buf PCMバッファ
     * @param size PCMバッファサイズ
     * @param isEnd ファイル書き込み完了時はtrue
     */
    private synchronized void encode(byte[] buf, int size, boolean isEnd) {
        // Runs on the recording thread. It queues one PCM buffer or, when isEnd is true, an empty
        // end-of-stream buffer, then checks the storage and size limits.
        int index = -1;
        // While the encoder has no free input buffer, its output is drained, which frees buffers
        // so this loop can make progress.
        while ((index = _codec.dequeueInputBuffer(100)) < 0) {
            drainAudio(false);
        }
        ByteBuffer buffers = _codec.getInputBuffers()[index];
        buffers.clear();
        if (isEnd) {
            // Only the end-of-stream flag is sent. The caller's buffer content for this pass is
            // not queued.
            _codec.queueInputBuffer(index, 0, 0, _presentationTimeUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        } else {
            _totalByte += size;
            buffers.put(buf, 0, size);
            _codec.queueInputBuffer(index, 0, size, _presentationTimeUs, 0);
            // The timestamp for the next buffer is derived from the byte total, using the formula
            // shown at _presentationTimeUs.
            _presentationTimeUs = (long) (_totalByte / 2) * 1000000L / (long) SAMPLE_RATE;

            // Stops on low storage first, then on the size limit. The limit check only interrupts
            // the thread, so one more pass runs and sends end of stream.
            long _free = CacheFileUtils.deviceStorage(_context);
            if (_cacheFile.length() > _free) {
                if (_listener != null) {
                    _listener.onNotifyEvent(EventType.STORAGE_LIMIT);
                }
                _recordThread.interrupt();
            } else if (_cacheFile.length() > _maxSize) {
                if (_listener != null) {
                    _listener.onNotifyEvent(EventType.SIZE_LIMIT);
                }
                _recordThread.interrupt();
            }
        }
    }

    /**
     * AAC変換用.
     *
     * @param endOfStream 書き込み完了時はtrue
     */
    private void drainAudio(boolean endOfStream) {
        // With endOfStream false, it returns at the first empty poll. With true, it keeps polling
        // until a buffer carrying only the end-of-stream flag is seen.
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        // Stays 0 until the format-change event assigns the muxer's track index.
        int audioTrackIdx = 0;

        // 書き込み完了時はEOSフラグを受け取るまで出力を取り出し続ける
        do {
            int index = 0;
            while (index != MediaCodec.INFO_TRY_AGAIN_LATER) {
                index = _codec.dequeueOutputBuffer(info, 100);

                if (index == MediaCodec.INFO_TRY_AGAIN_LATER && !endOfStream) {
                    return;
                }

                if (index >= 0) {
                    ByteBuffer buf = _codec.getOutputBuffers()[index];
                    buf.position(info.offset);
                    buf.limit(info.offset + info.size);

                    // Codec-config buffers are released unwritten, because the muxer takes that
                    // data from the format passed to addTrack.
                    if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0 && info.size != 0) {
                        _codec.releaseOutputBuffer(index, false);
                    } else {
                        try {
                            _muxer.writeSampleData(audioTrackIdx, buf, info);
                        } catch (Exception e) {
                            Log.e(TAG, "Drain buffer failed:" + e.getLocalizedMessage());
                            e.printStackTrace();
                        }
                        _codec.releaseOutputBuffer(index, false);
                    }
                } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    MediaFormat format = _codec.getOutputFormat();
                    Log.v("AUDIO", "Output format changed - " + format);
                    // The track must be added and the muxer started before any writeSampleData
                    // call. Samples written before that point fail and are only logged.
                    audioTrackIdx = _muxer.addTrack(format);
                    _muxer.start();

                } else if (index == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    Log.e("AUDIO", "Output buffers changed during encode!");
                } else if (index != MediaCodec.INFO_TRY_AGAIN_LATER) {
                    Log.e("AUDIO", "Unknown return code from dequeueOutputBuffer - " + index);
                }
            }
        } while (info.flags != MediaCodec.BUFFER_FLAG_END_OF_STREAM);
    }

    /**
     * 参考用のWAVEからAACファイル作成メソッド.
     *
     * @param file WAVEファイル
     */
    private void convertWav2Aac(File file) {
        // Encodes the given PCM or WAV file into an AAC MPEG-4 file at _cacheFile at 128 kbit/s.
        // It alternates between filling free input buffers from the file and draining encoded
        // output into its own muxer.
        try {
            FileInputStream fis = new FileInputStream(file);
            MediaMuxer mediaMuxer = new MediaMuxer(_cacheFile.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, SAMPLE_RATE, 1);
            format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            format.setInteger(MediaFormat.KEY_BIT_RATE, 128000);
            MediaCodec encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
            encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            encoder.start();

            ByteBuffer[] encoderInputBuffers = encoder.getInputBuffers();
            ByteBuffer[] encoderOutputBuffers = encoder.getOutputBuffers();
            int index;
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

            int audioTrackIdx = 0;
            double presentationTimeUs = 0;
            byte[] buf = new byte[_bufferSize];

            boolean allRead = true;

            int total = 0;
            int read = 0;

            while (true) {

                // feed the encoder
                index = 0;
                // Feeding stops for this round when no input buffer is free, and stops for good
                // after end of stream has been queued.
                while (index != MediaCodec.INFO_TRY_AGAIN_LATER && allRead) {
                    index = encoder.dequeueInputBuffer(100);
                    if (index >= 0) {
                        ByteBuffer buffers = encoderInputBuffers[index];
                        buffers.clear();
                        read = fis.read(buf, 0, _bufferSize);
                        if (read == -1) {
                            encoder.queueInputBuffer(index, 0, 0, (long) presentationTimeUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            allRead = false;
                        } else {
                            total += read;
                            buffers.put(buf, 0, read);
                            encoder.queueInputBuffer(index, 0, read, (long) presentationTimeUs, 0);
                            presentationTimeUs = (double) (total / 2) * 1000000.0 / (double) SAMPLE_RATE;
                        }
                    }
                }

                // getOutput
                index = 0;

                // Drains output until the encoder has nothing ready, then logs progress as bytes
                // read against the raw PCM file length.
                while (true) {
                    if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                        Log.v("AUDIO", "Conversion % - " + (int) Math.round((float) total / _rawPCM.length() * 100.0));
                        break;
                    }
                    index = encoder.dequeueOutputBuffer(info, 100);

                    if (index >= 0) {
                        ByteBuffer buffers = encoderOutputBuffers[index];
                        buffers.position(info.offset);
                        buffers.limit(info.offset + info.size);

                        if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0 && info.size != 0) {
                            // do nothing
                            encoder.releaseOutputBuffer(index, false);
                        } else {
                            mediaMuxer.writeSampleData(audioTrackIdx, encoderOutputBuffers[index], info);
                            encoder.releaseOutputBuffer(index, false);
                        }
                    } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        MediaFormat newFormat = encoder.getOutputFormat();
                        Log.v("AUDIO", "Output format changed - " + newFormat);
                        audioTrackIdx = mediaMuxer.addTrack(newFormat);
                        mediaMuxer.start();
                    } else if (index == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                        Log.e("AUDIO", "Output buffers changed during encode!");
                    } else if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                        continue;
                    } else {
                        Log.e("AUDIO", "Unknown return code from dequeueOutputBuffer - " + index);
                    }
                }

                // The outer loop ends only when the last dequeued buffer carries exactly the
                // end-of-stream flag.
                if (info.flags == MediaCodec.BUFFER_FLAG_END_OF_STREAM) {
                    break;
                }
            }

            encoder.stop();
            encoder.release();
            fis.close();
            mediaMuxer.stop();
            mediaMuxer.release();

        } catch (IOException e) {
            Log.e(TAG, "comvert error", e);
        }

    }
    // endregion

    private class RecordThread extends Thread {
        /**
         * Start time of the recording in ISO 8601 extended form, stored with the cache entry.
         */
        private String _recordStartDate = "";

        public RecordThread() {
            super("record_thread");
        }

        /**
         * Captures audio until interrupted, a limit is hit or a write fails. It then releases the
         * recorder, finalizes the file for _recordType and posts cache registration and onSaved to
         * the main thread.
         */
        @Override
        public void run() {
            Log.d(TAG, "recrod start");
            _recorder.startRecording();
            _recordStartDate = DeviceUtils.getFormatSysDateString(DeviceUtils.getFormatIso8601Extended());

            // 常駐通知
            NotificationHelper mHelper = NotificationHelper.getInstance(_context);
            mHelper.sendNotification(301);

            if (_listener != null) {
                _listener.onRecordStart();
            }

            int readSize = 0;

            boolean isEnd = false;

            byte[] buffer = new byte[_bufferSize];
            FileOutputStream pcmOutput = null;

            // The first buffer is read before the PCM file is opened. It goes only to that file,
            // not to the listener or the encoder.
            readSize = _recorder.read(buffer, 0, _bufferSize);

            // ここでPCMデータを書き込み
            try {
                _rawPCM.createNewFile();
                pcmOutput = new FileOutputStream(_rawPCM);

                if (readSize != 0) {
                    pcmOutput.write(buffer, 0, readSize);
                }

            } catch (IOException e) {
                Log.e(TAG, "create pcm file error", e);
                isEnd = true;
                if (_recordType == AudioType.AAC) {
                    encode(buffer, 0, true);
                }
            }

            while (!isEnd) {
                readSize = _recorder.read(buffer, 0, _bufferSize);

                if (_listener != null) {
                    _listener.onReceivedBuffer(buffer, readSize, SAMPLE_RATE);
                }

                try {
                    // The interrupt flag is checked once per buffer. For AAC, the pass that sees
                    // it sends end of stream instead of its audio.
                    isEnd = isInterrupted();

                    if (_recordType == AudioType.AAC) {
                        encode(buffer, readSize, isEnd);
                    } else {
                        // WAV and PCM stream to the raw file. For these types the size and storage
                        // limits are not checked, only the time limit.
                        pcmOutput.write(buffer, 0, readSize);
                        _totalByte += readSize;
                        _presentationTimeUs = (long) (_totalByte / 2) * 1000000L / (long) SAMPLE_RATE;
                    }
                    if (!isEnd && _presentationTimeUs >= _maxTimeUs) {
                        if (_listener != null) {
                            _listener.onNotifyEvent(EventType.TIMER_LIMIT);
                        }
                        // Interrupting itself makes the next pass end the recording, the same way
                        // stop does.
                        interrupt();
                    }
                } catch (IOException e) {
                    Log.e(TAG, "write error", e);
                    isEnd = true;
                }
            }

            try {
                _recorder.stop();
                _recorder.release();

                // 常駐通知解除
                NotificationHelper.getInstance(_context).sendNotification();

                if (pcmOutput != null) {
                    pcmOutput.getFD().sync();
                    pcmOutput.close();
                }
            } catch (IOException e) {
                Log.e(TAG, "output close error", e);
            }

            if (_listener != null) {
                _listener.onRecordStop();
            }

            // AAC drains the encoder to end of stream before the muxer is stopped, so the MPEG-4
            // file is complete.
            if (_recordType == AudioType.AAC) {
                drainAudio(true);
                _muxer.stop();
                _muxer.release();
                _codec.stop();
                _codec.release();
            } else if (_recordType == AudioType.PCM) {
                // For PCM the raw file is the result, so the recorded file path changes to it.
                _cacheFile = _rawPCM;
            } else {
                convertPCM2WAV();
            }

            // キャッシュ登録と保存通知はメインスレッドで行う
            Handler handler = new Handler(Looper.getMainLooper());
            // Registration and onSaved run on the main looper, after the file has been finalized
            // on this thread.
            handler.post(new Runnable() {

                @Override
                public void run() {
                    if (_cacheFile != null) {
                        Context context = _context;
                        String freeTag = TagManager.Companion.getInstance().getSavedFreeTag(context);
                        long userId = TagManager.Companion.getInstance().getSavedTagOf(context, 1);
                        long clientId = TagManager.Companion.getInstance().getSavedTagOf(context, 2);
                        long projectId = TagManager.Companion.getInstance().getSavedTagOf(context, 3);
                        long categoryId = TagManager.Companion.getInstance().getSavedTagOf(context, 4);
                        long manageId = TagManager.Companion.getInstance().getSavedTagOf(context, 5);

                        CacheFileUtils.getInstance(_context).addAudioCache(
                                PreferenceHelper.getCompanyId(),
                                PreferenceHelper.getCompanyCode(),
                                PreferenceHelper.getGroupId(),
                                _cacheFile.getAbsolutePath(), _recordStartDate,
                                String.valueOf(TimeUnit.MICROSECONDS.toSeconds(_presentationTimeUs)), _app.getRecordLocation(),
                                _app.getRecordGpsStatus(), freeTag, userId, clientId, projectId, categoryId, manageId);

                        // Deletes the PCM sidecar whose name is built from the recorded path plus
                        // a resource extension, once the entry is registered.
                        File rawPcm = new File(_cacheFile + _context.getString(R.string.extension_pcm));
                        if (rawPcm.exists()) {
                            rawPcm.delete();
                        }
                    }
                    // onSaved is called even when _cacheFile is null, and then it receives null.
                    if (_listener != null) {
                        _listener.onSaved(_cacheFile);
                    }
                }
            });
        }
    }

    /**
     * Pause recording. Not supported; always returns false.
     */
    public boolean pause() {
        // Always returns false. Recording cannot be paused.
        return false;
    }

    /**
     * Resume recording. Not supported; always returns false.
     */
    public boolean resume() {
        return false;
    }

}
