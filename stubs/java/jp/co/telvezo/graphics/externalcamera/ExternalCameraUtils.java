// Stands in for the maker's external camera helpers (jp.co.telvezo.graphics.externalcamera.ExternalCameraUtils): torch, preview size and display orientation of a UVC camera.
package jp.co.telvezo.graphics.externalcamera;

import android.util.Pair;
import android.view.Surface;
import android.view.WindowManager;

import java.util.List;

public final class ExternalCameraUtils {
    private ExternalCameraUtils() {
    }

    /**
     * UVC defines no light control, so a USB camera has no torch.
     */
    public static boolean hasTorch(ExternalCameraParameter parameter) {
        return false;
    }

    /**
     * Sets the supported preview size with the most pixels; on a tie the first listed wins. Left
     * as it is when the camera lists none.
     */
    public static void selectMaximusPreviewSize(ExternalCameraParameter parameter) {
        final List<Pair<Integer, Integer>> sizes = parameter.getSupportedPreviewSizes();
        if (sizes == null) {
            return;
        }
        Pair<Integer, Integer> max = null;
        for (Pair<Integer, Integer> size : sizes) {
            if (max == null || (long) size.first * size.second > (long) max.first * max.second) {
                max = size;
            }
        }
        if (max != null) {
            parameter.setPreviewSize(max.first, max.second);
        }
    }

    /**
     * The preview rotation, in degrees clockwise, that keeps the camera's picture upright on the
     * display: the camera is taken as mounted with the device's natural orientation (a sensor
     * orientation of 0), so it turns back the display rotation, as
     * util.CameraUtils.getDisplayOrientation does for a back camera. ROTATION_90 gives 270.
     */
    public static int getDisplayOrientation(WindowManager windowManager) {
        final int degrees;
        switch (windowManager.getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
            case Surface.ROTATION_0:
            default:
                degrees = 0;
                break;
        }
        return (360 - degrees) % 360;
    }
}
