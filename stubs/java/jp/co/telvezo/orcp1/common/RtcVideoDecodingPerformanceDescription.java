// Stands in for the maker's room/media SDK: the decoding limits of this device.
package jp.co.telvezo.orcp1.common;

public class RtcVideoDecodingPerformanceDescription {
    public final int maxPixels;
    public final int maxFps;
    public final int maxBitrateKbps;

    public RtcVideoDecodingPerformanceDescription(int maxPixels, int maxFps, int maxBitrateKbps) {
        this.maxPixels = maxPixels;
        this.maxFps = maxFps;
        this.maxBitrateKbps = maxBitrateKbps;
    }
}
