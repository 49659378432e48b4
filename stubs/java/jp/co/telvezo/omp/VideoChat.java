// Stands in for the maker's room/media SDK: video between members, through the in-memory room hub.
package jp.co.telvezo.omp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.telvezo.orcp1.common.Rtc;
import jp.co.telvezo.orcp1.common.RtcVideoCaptureSignal;
import jp.co.telvezo.orcp1.common.RtcVideoFormat;
import jp.co.telvezo.orcp1.common.RtcVideoFrame;

/**
 * connect (once in a room) starts the capturer, when sending video, with its first supported
 * format and a signal; each frame posted through the signal reaches, as an RtcVideoFrame, the
 * renderer that each other connected member's factory gives for this member's getIdInSFU().
 * Audio settings are kept only. Callbacks run on the calling thread.
 */
public class VideoChat {
    public interface ICallback {
        Error onCreate(VideoChat videoChat);
        Error onDestroy();
        Error onConnected();
        Error onDisconnected();
        Error onSFUClientID(SFUClientID[] ids);
        Error onStateChanged(State oldState, State newState);
    }

    public enum VideoCodec {
        VP8,
        VP9,
        H264,
    }

    public enum AudioCodec {
        OPUS,
    }

    public enum State {
        IDLE(0),
        CONNECTING(1),
        CONNECTED(2),
        DISCONNECTED(3);

        private final int mId;

        State(int id) {
            mId = id;
        }

        public int getId() {
            return mId;
        }
    }

    /** A member and the id of its video. */
    public static class SFUClientID {
        public final Participant participant;
        public final String sfuClientID;

        SFUClientID(Participant participant) {
            this.participant = participant;
            this.sfuClientID = participant.getIdInSFU();
        }
    }

    private final Omp mOmp;
    final ICallback callback;
    private volatile State mState = State.IDLE;
    private volatile Proxy mProxy;
    private volatile boolean mSendVideo = true;
    private volatile boolean mReceiveVideo = true;
    private volatile boolean mSendAudio = true;
    private volatile boolean mReceiveAudio = true;
    private volatile boolean mLocalAudio = true;
    private volatile VideoCodec mVideoCodec = VideoCodec.VP8;
    private volatile AudioCodec mAudioCodec = AudioCodec.OPUS;
    private volatile int mVideoBitRate = 0;
    private volatile int mAudioBitRate = 0;
    private volatile Rtc.IVideoRendererFactory mRendererFactory;
    private volatile Rtc.IVideoCapturer mCapturer;
    private volatile RtcVideoCaptureSignal mSignal;
    /** The renderers got from mRendererFactory, by the sender's id in the SFU. */
    private final Map<String, Rtc.IVideoRenderer> mRenderers = new HashMap<>();

    VideoChat(Omp omp, ICallback callback) {
        mOmp = omp;
        this.callback = callback;
    }

    public Error setProxy(Proxy proxy) {
        mProxy = proxy;
        return Error.OK;
    }

    public Error setSendVideoEnabled(boolean enabled) {
        mSendVideo = enabled;
        return Error.OK;
    }

    public Error setReceiveVideoEnabled(boolean enabled) {
        mReceiveVideo = enabled;
        return Error.OK;
    }

    public Error setSendAudioEnabled(boolean enabled) {
        mSendAudio = enabled;
        return Error.OK;
    }

    public Error setReceiveAudioEnabled(boolean enabled) {
        mReceiveAudio = enabled;
        return Error.OK;
    }

    public Error setVideoCodec(VideoCodec codec) {
        mVideoCodec = codec;
        return Error.OK;
    }

    public Error setVideoBitRate(int bitsPerSecond) {
        mVideoBitRate = bitsPerSecond;
        return Error.OK;
    }

    public Error setAudioCodec(AudioCodec codec) {
        mAudioCodec = codec;
        return Error.OK;
    }

    public Error setAudioBitRate(int bitsPerSecond) {
        mAudioBitRate = bitsPerSecond;
        return Error.OK;
    }

    public Error setRendererFactory(Rtc.IVideoRendererFactory factory) {
        mRendererFactory = factory;
        return Error.OK;
    }

    public Error setCapturer(Rtc.IVideoCapturer capturer) {
        mCapturer = capturer;
        return Error.OK;
    }

    public Error setLocalPrimaryAudioTrackEnabled(boolean enabled) {
        mLocalAudio = enabled;
        return Error.OK;
    }

    /**
     * Joins the room's video: onStateChanged to CONNECTING and CONNECTED, onConnected, the
     * capturer started, then onSFUClientID with every connected member at each connected member.
     */
    public Error connect() {
        if (mOmp.me == null || mState == State.CONNECTED) {
            return Error.STATE;
        }
        State old = mState;
        mState = State.CONNECTING;
        callback.onStateChanged(old, State.CONNECTING);
        mState = State.CONNECTED;
        callback.onStateChanged(State.CONNECTING, State.CONNECTED);
        callback.onConnected();

        Rtc.IVideoCapturer capturer = mCapturer;
        if (mSendVideo && capturer != null) {
            RtcVideoFormat[] formats = capturer.getSupportedVideoFormats();
            RtcVideoFormat format = (formats != null && formats.length > 0) ? formats[0] : new RtcVideoFormat();
            RtcVideoCaptureSignal signal = new RtcVideoCaptureSignal() {
                @Override
                protected void onFrame(RtcVideoFrame frame) {
                    if (mSignal == this) {
                        sendFrame(frame);
                    }
                }
            };
            mSignal = signal;
            capturer.start(format, signal);
        }

        List<VideoChat> chats = new ArrayList<>();
        List<SFUClientID> ids = new ArrayList<>();
        chats.add(this);
        ids.add(new SFUClientID(mOmp.me));
        for (Omp other : RoomHub.others(mOmp)) {
            VideoChat chat = other.videoChat;
            Participant member = other.me;
            if (chat != null && chat.mState == State.CONNECTED && member != null) {
                chats.add(chat);
                ids.add(new SFUClientID(member));
            }
        }
        SFUClientID[] array = ids.toArray(new SFUClientID[0]);
        for (VideoChat chat : chats) {
            chat.callback.onSFUClientID(array);
        }
        return Error.OK;
    }

    private void sendFrame(RtcVideoFrame frame) {
        Participant source = mOmp.me;
        if (source == null) {
            return;
        }
        for (Omp other : RoomHub.others(mOmp)) {
            VideoChat chat = other.videoChat;
            if (chat != null) {
                chat.receiveFrame(source, frame);
            }
        }
    }

    private void receiveFrame(Participant source, RtcVideoFrame frame) {
        Rtc.IVideoRendererFactory factory = mRendererFactory;
        if (mState != State.CONNECTED || !mReceiveVideo || factory == null) {
            return;
        }
        Rtc.IVideoRenderer renderer;
        synchronized (mRenderers) {
            renderer = mRenderers.get(source.getIdInSFU());
        }
        if (renderer == null) {
            renderer = factory.getRenderer(source.getIdInSFU());
            if (renderer != null) {
                synchronized (mRenderers) {
                    mRenderers.put(source.getIdInSFU(), renderer);
                }
            }
        }
        if (renderer != null) {
            renderer.onFrame(frame);
        }
    }

    /** Called when source leaves the room: its renderer is removed. */
    void removeRendererOf(Participant source) {
        Rtc.IVideoRendererFactory factory = mRendererFactory;
        boolean had;
        synchronized (mRenderers) {
            had = mRenderers.remove(source.getIdInSFU()) != null;
        }
        if (had && factory != null) {
            factory.removeRenderer(source.getIdInSFU());
        }
    }

    /** Called when this member leaves the room: capture stops, renderers go, onDisconnected. */
    void end() {
        if (mState != State.CONNECTED) {
            return;
        }
        RtcVideoCaptureSignal signal = mSignal;
        mSignal = null;
        Rtc.IVideoCapturer capturer = mCapturer;
        if (signal != null && capturer != null) {
            capturer.stop();
        }
        List<String> nicknames;
        synchronized (mRenderers) {
            nicknames = new ArrayList<>(mRenderers.keySet());
            mRenderers.clear();
        }
        Rtc.IVideoRendererFactory factory = mRendererFactory;
        if (factory != null) {
            for (String nickname : nicknames) {
                factory.removeRenderer(nickname);
            }
        }
        mState = State.IDLE;
        callback.onStateChanged(State.CONNECTED, State.IDLE);
        callback.onDisconnected();
    }
}
