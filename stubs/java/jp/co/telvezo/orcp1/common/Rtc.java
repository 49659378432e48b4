// Stands in for the maker's room/media SDK: the capturer and renderer interfaces of the video chat.
package jp.co.telvezo.orcp1.common;

public final class Rtc {
    private Rtc() {}

    /** Supplies the local video. The video chat calls start with a signal to post frames through. */
    public interface IVideoCapturer {
        RtcVideoFormat[] getSupportedVideoFormats();
        boolean start(RtcVideoFormat format, RtcVideoCaptureSignal signal);
        void stop();
        boolean isRunning();
        int[] getPreferedFourccs();
        boolean isScreencast();
    }

    /** Receives the frames of one remote member. */
    public interface IVideoRenderer {
        void onFrame(RtcVideoFrame frame);
    }

    /**
     * Gives the renderer for a remote member, named by its id in the SFU
     * (Participant.getIdInSFU()); removeRenderer is called when that member's video ends.
     */
    public interface IVideoRendererFactory {
        IVideoRenderer getRenderer(String nickname);
        void removeRenderer(String nickname);
    }
}
