// Stands in for the maker's room/media SDK: one received video frame, as I420 planes.
package jp.co.telvezo.orcp1.common;

/**
 * An I420 frame: a full-size Y plane and U and V planes of half width and height (rounded up),
 * each row strideX bytes long.
 */
public class RtcVideoFrame {
    public final int width;
    public final int height;
    public final byte[] dataY;
    public final byte[] dataU;
    public final byte[] dataV;
    public final int strideY;
    public final int strideU;
    public final int strideV;
    public final long timestampNanos;

    public RtcVideoFrame(int width, int height, byte[] dataY, byte[] dataU, byte[] dataV,
                         int strideY, int strideU, int strideV, long timestampNanos) {
        this.width = width;
        this.height = height;
        this.dataY = dataY;
        this.dataU = dataU;
        this.dataV = dataV;
        this.strideY = strideY;
        this.strideU = strideU;
        this.strideV = strideV;
        this.timestampNanos = timestampNanos;
    }
}
