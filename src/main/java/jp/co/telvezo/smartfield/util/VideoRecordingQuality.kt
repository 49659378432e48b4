/*
 * Lists fixed recording resolutions, each with a target bit rate, plus an _unknown entry whose
 * fields are all -1. isSupported opens the camera, copies its parameters, releases it, then looks
 * for an exact width-and-height match among the supported video sizes; _unknown skips the camera
 * and returns false. The companion maps a list index to an entry and estimates a bit rate for any
 * size by rounding up to the nearest entry by width plus height.
 */
package jp.co.telvezo.smartfield.util

import android.content.Context
import android.hardware.Camera

enum class VideoRecordingQuality(val width: Int, val height: Int, val bitRate: Int) {
    _unknown(width = -1, height = -1, bitRate = -1),
    /**
     * rec:bit rate= 35Mbps
     */
    _2160p(width = 3840, height = 2160, bitRate = 35_000_000),
    /**
     * rec:bit rate= 17.5Mbps
     */
    _1080p(width = 1920, height = 1080, bitRate = 17_500_000),
    /**
     * rec:bit rate= 12Mbps
     */
    _720p(width = 1280, height = 720, bitRate = 12_000_000),
    /**
     * rec:bit rate= 4Mbps
     */
    _480p(width = 720, height = 480, bitRate = 4_000_000),
    ;

    fun isSupported(context:Context): Boolean {
        if (this != _unknown) {
            val camera = Camera.open(CameraUtils.getSelectedCameraId(context))
            // The finally releases the camera even if reading the parameters throws, so the device
            // is freed before the size loop runs.
            val parameters = try { camera.parameters } finally { camera.release() }
            for (size:Camera.Size in parameters.supportedVideoSizes){
                if (size.width == width && size.height == height){
                    return true
                }
            }
        }

        return false
    }

    /**
     * Same check as the Context overload; only the value passed to getSelectedCameraId differs.
     */
    fun isSupported(selectedCamera:Int): Boolean {
        if (this != _unknown) {
            val camera = Camera.open(CameraUtils.getSelectedCameraId(selectedCamera))
            val parameters = try { camera.parameters } finally { camera.release() }
            for (size:Camera.Size in parameters.supportedVideoSizes){
                if (size.width == width && size.height == height){
                    return true
                }
            }
        }

        return false
    }

    companion object{
        private const val TAG = "VideoRecordingQuality"
        /**
         * Indexes 0 to 3 run from highest to lowest resolution; any other index gives _unknown,
         * for which isSupported returns false.
         */
        fun getVideoRecordingQualityOf(index:Int): VideoRecordingQuality {
            return when(index){
                0 ->  _2160p
                1 -> _1080p
                2->_720p
                3->_480p
                else ->_unknown
            }
        }
        /**
         * Picks the entry whose width plus height is the smallest at or above the given sum, or -1
         * if none. Example: 1600x900 sums to 2500; _1080p exceeds it by 500, so 17_500_000.
         */
        fun getBitRate(width:Int, height:Int): Int {
            val size = width + height
            var bitRate = -1
            var tmp = Int.MAX_VALUE
            values()
                .forEach {
                    // _unknown sums to -2, so it only qualifies when the input sum is -2 or less;
                    // a size above 3840x2160 (sum 6000) matches no entry and keeps -1.
                    val newSize = (it.width + it.height) - size
                    if (newSize >= 0 && newSize < tmp){
                        tmp = newSize
                        bitRate = it.bitRate
                    }
                }
            return bitRate
        }
    }
}
