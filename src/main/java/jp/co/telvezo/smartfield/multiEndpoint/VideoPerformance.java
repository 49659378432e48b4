/*
 * Turns a CPU performance score into video limits: maximum pixels, frame rate and bitrate. A few
 * specific device models are first forced to fixed scores. The limits are then chosen from
 * descending thresholds, packed into an RtcVideoDecodingPerformanceDescription, and logged.
 */
package jp.co.telvezo.smartfield.multiEndpoint;

import android.os.Build;
import android.util.Log;

import jp.co.telvezo.orcp1.common.RtcVideoDecodingPerformanceDescription;

public class VideoPerformance {
    static private final String TAG = VideoPerformance.class.getSimpleName();

    public final int maxPixels;
    public final int maxFps;
    public final int maxBitrateKbps;
    public final RtcVideoDecodingPerformanceDescription decodingDescription;

    public VideoPerformance(final int cpuPerformanceScoreSrc)
    {
        // Each override needs both model and manufacturer to match. The models are distinct, so at
        // most one override applies.
        int cpuPerformanceScore = cpuPerformanceScoreSrc;
        if ("SH-04E".equals(Build.MODEL) && "SHARP".equals(Build.MANUFACTURER))
        {
            cpuPerformanceScore = 3;
        }
        if ("SH-01F".equals(Build.MODEL) && "SHARP".equals(Build.MANUFACTURER))
        {
            cpuPerformanceScore = 3;
        }
        if ("SH-02F".equals(Build.MODEL) && "SHARP".equals(Build.MANUFACTURER))
        {
            cpuPerformanceScore = 3;
        }
        if ("SO-04F".equals(Build.MODEL) && "Sony".equals(Build.MANUFACTURER))
        {
            cpuPerformanceScore = 6;
        }

        // Thresholds are tested from high to low and the first match wins. Example: a score of 9
        // fails 16, 12 and 10 and lands in the 8 branch, giving SD pixels, 15 fps and 1000 kbps.
        // Every score below 12 gets SD pixels, and only scores below 2, including negatives, drop
        // to 10 fps.
        if (cpuPerformanceScore >= 16)
        {
            maxPixels = VideoQuality.FullHD.getPixels();
            maxFps = 15;
            maxBitrateKbps = 2000;
        }
        else if (cpuPerformanceScore >= 12)
        {
            maxPixels = VideoQuality.HD.getPixels();
            maxFps = 15;
            maxBitrateKbps = 1500;
        }
        else if (cpuPerformanceScore >= 10)
        {
            maxPixels = VideoQuality.SD.getPixels();
            maxFps = 15;
            maxBitrateKbps = 1200;
        }
        else if (cpuPerformanceScore >= 8)
        {
            maxPixels = VideoQuality.SD.getPixels();
            maxFps = 15;
            maxBitrateKbps = 1000;
        }
        else if (cpuPerformanceScore >= 7)
        {
            maxPixels = VideoQuality.SD.getPixels();
            maxFps = 15;
            maxBitrateKbps = 784;
        }
        else if (cpuPerformanceScore >= 6)
        {
            maxPixels = VideoQuality.SD.getPixels();
            maxFps = 15;
            maxBitrateKbps = 784;
        }
        else if (cpuPerformanceScore >= 4)
        {
            maxPixels = VideoQuality.SD.getPixels();
            maxFps = 15;
            maxBitrateKbps = 512;
        }
        else if (cpuPerformanceScore >= 3)
        {
            maxPixels = VideoQuality.SD.getPixels();
            maxFps = 15;
            maxBitrateKbps = 256;
        }
        else if (cpuPerformanceScore >= 2)
        {
            maxPixels = VideoQuality.SD.getPixels();
            maxFps = 15;
            maxBitrateKbps = 256;
        }
        else
        {
            maxPixels = VideoQuality.SD.getPixels();
            maxFps = 10;
            maxBitrateKbps = 256;
        }

        // Built after all three final fields are assigned, from the same values.
        decodingDescription =
                new RtcVideoDecodingPerformanceDescription(maxPixels, maxFps, maxBitrateKbps);

        // Logs the score after any device override, not the value passed in.
        Log.d(TAG, String.format("cpuPerformanceScore: %d", cpuPerformanceScore));
        Log.d(TAG, String.format("maxPixels: %d", maxPixels));
        Log.d(TAG, String.format("maxFps: %d", maxFps));
        Log.d(TAG, String.format("maxBitrateKbps: %d", maxBitrateKbps));
    }
}
