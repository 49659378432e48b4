/*
 * Provides static helpers around the legacy android.hardware.Camera API: finding cameras by
 * facing, keeping the chosen camera (0 back, 1 front) and a per-camera video size in the default
 * SharedPreferences, turning sensor orientation and display rotation into rotation angles,
 * choosing preview and picture sizes and fps ranges on Camera.Parameters, switching the torch,
 * writing JPEG bytes with EXIF orientation and optional date tags, and formatting coordinates as
 * EXIF degree/minute/second rationals. The selection setting flows from getSelectedCamera through
 * getSelectedCameraId to the camera id that getSupportedVideoSizes queries, and the first entry of
 * that list is the default that getVideoSize returns. The nested Size class carries a width and
 * height and converts to and from the "WxH" string form in which video sizes are stored.
 */
package jp.co.telvezo.smartfield.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.location.Location;
import android.media.CamcorderProfile;
import android.media.ExifInterface;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Surface;
import android.view.WindowManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

/**
 * Utility class for camera
 *
 */
public class CameraUtils {
    public static final String TAG = CameraUtils.class.getSimpleName();

    public static final String KEY_PICTURE_SIZE_WIDTH = "picture.size.width";
    public static final String KEY_PICTURE_SIZE_HEIGHT = "picture.size.height";
    /**
     * Preference key holding 0 for the back camera or 1 for the front camera; getSelectedCamera
     * falls back to a device-dependent default while it is unset.
     */
    public static final String SELECTED_CAMERA = "setting.selected.camera";
    /**
     * The two video size keys are chosen by the current camera selection, so back and front
     * cameras keep separate stored sizes.
     */
    public static final String VIDEO_SIZE_OUT_CAMERA = "setting.video.size.out.camera";
    public static final String VIDEO_SIZE_IN_CAMERA = "setting.video.size.in.camera";

    public static int findFirstBackCameraId() {
        return findFirstCameraId(Camera.CameraInfo.CAMERA_FACING_BACK);
    }

    public static int findFirstFrontCameraId() {
        return findFirstCameraId(Camera.CameraInfo.CAMERA_FACING_FRONT);
    }

    /**
     * 指定したカメラ向きに基づいた最初のカメラIDを返す
     *
     * @param facing カメラの向き
     * @return カメラID
     */
    private static int findFirstCameraId(int facing) {
        // Ids are scanned upward from 0, so the lowest matching id wins; -1 means no camera has
        // that facing, which hasBackCamera and hasFrontCamera test with >= 0.
        final int numberOfCameras = numberOfCamera();
        for (int id = 0; id < numberOfCameras; id++) {
            final Camera.CameraInfo cameraInfo = getInfo(id);
            if (cameraInfo.facing == facing) {
                return id;
            }
        }
        return -1;
    }

    public static int numberOfCamera() {
        return Camera.getNumberOfCameras();
    }

    public static boolean hasCamera() {
        return numberOfCamera() > 0;
    }

    public static boolean hasBackCamera() {
        return findFirstBackCameraId() >= 0;
    }

    public static boolean hasFrontCamera() {
        return findFirstFrontCameraId() >= 0;
    }

    public static Camera.CameraInfo getInfo(int cameraId) {
        final Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        return info;
    }

    /**
     * True only for a front-facing camera; back and any other facing value give false.
     */
    public static boolean isFacingCamera(int cameraId) {
        final Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        return info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
    }

    /**
     * 現在有効かのカメラ設定 (0:アウトカメラ;1:インカメラ)
     *
     * @param selectedCamera カメラ設定 (0:アウトカメラ;1:インカメラ)
     * @param context        コンテキスト
     */
    public static void setSelectedCamera(Context context, int selectedCamera) {
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        pref.edit().putInt(SELECTED_CAMERA, selectedCamera).apply();
    }

    /**
     * 現在有効かのカメラ設定 (0:アウトカメラ;1:インカメラ)
     */
    public static int getSelectedCamera(Context context) {
        // The default is 1 only when the device has a front camera and no back camera, so a
        // front-only device starts on the front camera while every other device, including one
        // with no camera, starts at 0; a stored value always takes precedence.
        final int defaultCamera = (!hasBackCamera() && hasFrontCamera()) ? 1 : 0;
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(SELECTED_CAMERA,
                defaultCamera);
    }

    /**
     * @param context コンテキスト
     * @return カメラ設定に基づいたカメラID
     */
    public static int getSelectedCameraId(Context context) {
        return getSelectedCameraId(getSelectedCamera(context));
    }

    /**
     * @param selectedCamera カメラ設定 (0:アウトカメラ;1:インカメラ)
     * @return カメラ設定に基づいたカメラID
     */
    public static int getSelectedCameraId(int selectedCamera) {
        // Values other than 0 or 1 keep this back-camera default, and the result is -1 when the
        // requested facing does not exist.
        int currentCameraId = findFirstBackCameraId();
        switch (selectedCamera) {
            case 0:
                currentCameraId = findFirstBackCameraId();
                break;
            case 1:
                currentCameraId = findFirstFrontCameraId();
                break;
        }
        return currentCameraId;
    }

    /**
     * 動画サイズを設定を保存
     *
     * @param context コンテキスト
     * @param savedVideoSize 保存するサイズ
     */
    public static void setVideoSize(Context context, final String savedVideoSize) {
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor edit = pref.edit();
        // The key depends on the current selection, so setSelectedCamera must run first if the
        // size is meant for the newly chosen camera.
        final int selectedCamera = getSelectedCamera(context);
        final String key = selectedCamera == 1 ? VIDEO_SIZE_IN_CAMERA
                : VIDEO_SIZE_OUT_CAMERA;
        edit.putString(key, savedVideoSize).apply();
    }

    /**
     * 動画サイズを取得
     *
     * @param context コンテキスト
     * @return 動画サイズ
     */
    public static String getVideoSize(Context context) {
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        final int selectedCamera = getSelectedCamera(context);
        final String key = selectedCamera == 1 ? VIDEO_SIZE_IN_CAMERA
                : VIDEO_SIZE_OUT_CAMERA;
        // Java evaluates arguments eagerly, so the default is computed by querying
        // CamcorderProfile on every call, even when a stored size exists.
        return pref.getString(key, getSupportedMaxVideoSize(context));
    }

    /*
     * 端末の向きに基づいたカメラのOrientationを取得する。
     * {@link android.hardware.Camera#setDisplayOrientation(int)}
     * 用のOrientationを取得する
     *
     * @param cameraId カメラID
     * @param windowManager WindowManager
     * @return 角度
     */
    public static int getDisplayOrientation(int cameraId, WindowManager windowManager) {
        final Camera.CameraInfo info = getInfo(cameraId);
        // degrees is the display rotation turned into 0, 90, 180 or 270.
        final int degrees = displayRotationToDegrees(getDefaultDisplayRotation(windowManager));
        int result;
        Log.d(TAG, "getDisplayOrientation//+++++degrees=" + degrees + ":info.orientation="
                + info.orientation + "++++");
        // Front camera: sensor angle and display rotation are added, then negated to undo the
        // mirroring; e.g. sensor 270 and display 90 give (270+90)%360=0, then (360-0)%360=0. Back
        // camera: e.g. sensor 90 and display 270 give (90-270+360)%360=180.
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (info.orientation + degrees) % 360;
            result = (360 - result) % 360;
        } else {
            result = (info.orientation - degrees + 360) % 360;
        }
        return result;
    }

    /**
     * 端末の向きに基づいた動画を再生のOrientationを取得する。
     *
     * @param cameraId カメラID
     * @param windowManager WindowManager
     * @return 角度
     */
    public static int getMediaPlayerOrientation(int cameraId, WindowManager windowManager) {
        final Camera.CameraInfo info = getInfo(cameraId);
        final int degrees = displayRotationToDegrees(getDefaultDisplayRotation(windowManager));
        int result;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // For a front sensor at 270, display rotations 0 and 180 are swapped before the
            // front-camera formula; e.g. display 0 gives (270+180)%360=90, then (360-90)%360=270,
            // where getDisplayOrientation would give 90. Rotations 90 and 270 go through
            // unchanged.
            if (info.orientation == 270) {
                // センサー向きが270度の場合は0度と180度を入れ替える
                if (degrees == 0) {
                    result = (info.orientation + 180) % 360;
                } else if (degrees == 180) {
                    // Display 180 gives 270 here, which the negation below turns into 90.
                    result = (info.orientation + 0) % 360;
                } else {
                    result = (info.orientation + degrees) % 360;
                }
            } else {
                result = (info.orientation + degrees) % 360;
            }
            result = (360 - result) % 360;
        } else {
            result = (info.orientation - degrees + 360) % 360;
        }
        return result;
    }

    /**
     * 端末の向きに基づいた動画を再生のOrientationを取得する。
     *
     * @param cameraId カメラID
     * @param windowManager WindowManager
     * @return 角度
     */
    public static int getMediaPlayerOrientationForNexus10(int cameraId, WindowManager windowManager) {
        // Same as getDisplayOrientation except that, for front cameras only, display rotations 90
        // and 270 are exchanged first; e.g. sensor 270 at display 90 uses 270, giving
        // (270+270)%360=180, then (360-180)%360=180.
        final Camera.CameraInfo info = getInfo(cameraId);
        final int degrees = displayRotationToDegrees(getDefaultDisplayRotation(windowManager));
        int result;
        Log.d(TAG, "+++++degrees=" + degrees + ":info.orientation=" + info.orientation + "++++");
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            int tmpDegrees;
            if (degrees == 90) {
                tmpDegrees = 270;
            } else if (degrees == 270) {
                tmpDegrees = 90;
            } else {
                tmpDegrees = degrees;
            }
            result = (info.orientation + tmpDegrees) % 360;
            result = (360 - result) % 360;
        } else {
            result = (info.orientation - degrees + 360) % 360;
        }
        return result;
    }

    /**
     * Android端末の初期配置からの回転を返す。
     *
     * @param windowManager WindowManager
     * @return 回転 (Surface.ROTATION_*)
     */
    private static int getDefaultDisplayRotation(WindowManager windowManager) {
        // Returns a Surface.ROTATION_* constant for the default display, which
        // displayRotationToDegrees converts.
        return windowManager.getDefaultDisplay().getRotation();
    }

    public static boolean hasAutoFocus(Camera.Parameters parameters) {
        final List<String> focusModes = parameters.getSupportedFocusModes();
        return focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO);
    }

    /**
     * The supported flash mode list can be null; that is reported as having no torch.
     */
    public static boolean hasTorch(Camera.Parameters parameters) {
        final List<String> flashModes = parameters.getSupportedFlashModes();
        if (flashModes != null) {
            return flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH);
        }
        else {
            return false;
        }
    }

    public static boolean hasTorch(Camera camera) {
        final List<String> flashModes = camera.getParameters().getSupportedFlashModes();
        if (flashModes != null) {
            return flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH);
        }
        else {
            return false;
        }
    }

    public static void turnOnLight(Camera camera) {
        if (camera != null) {
            // A null camera or one without torch mode is left unchanged.
            if (!hasTorch(camera)) {
                return;
            }
            final Camera.Parameters parameters = camera.getParameters();
            // If the driver rejects torch mode with a RuntimeException, the same Parameters object
            // is retried with FLASH_MODE_ON.
            try {
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                camera.setParameters(parameters);
            } catch (RuntimeException e) {
                // トーチモードが設定できない場合はフラッシュONで代用
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
                camera.setParameters(parameters);
            }
        }
    }

    public static void turnOffLight(Camera camera) {
        if (camera != null) {
            // Flash is set to off without checking which flash modes are supported.
            final Camera.Parameters parameters = camera.getParameters();
            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            camera.setParameters(parameters);
        }
    }

    public static void selectMaximumFpsRange(Camera.Parameters parameters) {
        final List<int[]> fpsList = parameters.getSupportedPreviewFpsRange();
        // Takes the last supported range and relies on the platform's ordering of the list; no
        // ranges are compared.
        final int[] range = fpsList.get(fpsList.size() - 1);
        parameters.setPreviewFpsRange(range[0], range[1]);
    }

    /**
     * Selects the highest supported fps range whose minimum and maximum do not exceed the given
     * ones (Camera.Parameters values, fps * 1000). With [15000,15000], [7500,30000] is skipped and
     * [15000,15000] beats [7500,15000]. If no range fits, the parameters are left unchanged.
     */
    public static void selectMaximumFpsRangeLowerOrEquals(Camera.Parameters parameters, int minFps, int maxFps) {
        final List<int[]> fpsList = parameters.getSupportedPreviewFpsRange();
        if (fpsList == null) {
            return;
        }
        // Stays null until a range fits, so an empty list or one with no fitting range leaves the
        // parameters untouched.
        int[] selected = null;
        for (int[] range : fpsList) {
            if (range[0] > minFps || range[1] > maxFps) {
                continue;
            }
            // The higher maximum wins; on equal maxima the higher minimum does.
            if (selected == null || range[1] > selected[1]
                    || (range[1] == selected[1] && range[0] > selected[0])) {
                selected = range;
            }
        }
        if (selected != null) {
            parameters.setPreviewFpsRange(selected[0], selected[1]);
        }
    }

    public static void selectMaximumPreviewSize(Camera.Parameters parameters) {
        final List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
        // Sorts the platform-returned list in place, largest area first, so index 0 is the biggest
        // size; e.g. 1920x1080 (2073600) comes before 1280x720 (921600), and Collections.sort is
        // stable, so sizes with equal area keep their listed order.
        Collections.sort(sizes, new Comparator<Camera.Size>() {
            @Override
            public int compare(Camera.Size lhs, Camera.Size rhs) {
                final int lhsSize = lhs.width * lhs.height;
                final int rhsSize = rhs.width * rhs.height;
                if (lhsSize < rhsSize) {
                    return 1;
                }
                if (lhsSize > rhsSize) {
                    return -1;
                }
                return 0;
            }
        });
        final Camera.Size size = sizes.get(0);

        parameters.setPreviewSize(size.width, size.height);
    }

    public static void selectMaximumPictureSize(Camera.Parameters parameters) {
        final List<Camera.Size> sizes = parameters.getSupportedPictureSizes();
        // Same descending area ordering as the preview sort, applied to picture sizes.
        Collections.sort(sizes, new Comparator<Camera.Size>() {
            @Override
            public int compare(Camera.Size lhs, Camera.Size rhs) {
                final int lhsSize = lhs.width * lhs.height;
                final int rhsSize = rhs.width * rhs.height;
                if (lhsSize < rhsSize) {
                    return 1;
                }
                if (lhsSize > rhsSize) {
                    return -1;
                }
                return 0;
            }
        });
        final Camera.Size size = sizes.get(0);

        parameters.setPictureSize(size.width, size.height);
    }

    public static void selectClosestPictureSizeOf(Camera.Parameters parameters, int width,
                                                  int height) {
        final List<Camera.Size> sizes = parameters.getSupportedPictureSizes();
        // Closeness is the difference between width+height sums, not area or aspect; e.g. a
        // 1600x1200 target (2800) picks 1920x1080 (3000, diff 200) over 1280x960 (2240, diff 560),
        // strict < keeps the first of tied sizes, and a size whose sum differs by 1000000 or more
        // is never taken.
        int minDiff = 1000000;
        Camera.Size current = null;
        int same = width + height;
        for (Camera.Size size : sizes) {
            int diff = Math.abs(same - (size.width + size.height));
            if (diff < minDiff) {
                current = size;
                minDiff = diff;
            }
        }
        parameters.setPictureSize(current.width, current.height);
    }

    public static boolean saveJpegPicture(File file, int orientation, byte[] data,
                                          boolean enabledWriteExifDateTag, Location location) {
        FileOutputStream fos = null;
        try {
            // A missing file is created and the method returns false if that fails; an existing
            // file is overwritten.
            if (!file.exists() && !file.createNewFile()) {
                //ファイル作成:失敗
                return false;
            }
            fos = new FileOutputStream(file);
            fos.write(data);
            // The stream is closed before ExifInterface reopens the file by path, so the bytes are
            // on disk when the tags are read; the second close in finally has no further effect.
            fos.close();
            final ExifInterface ei = new ExifInterface(file.getAbsolutePath());
            //exif書き込み(向き)
            final String exifRot = String.valueOf(getExifRotation(orientation));
            ei.setAttribute(ExifInterface.TAG_ORIENTATION, exifRot);
            //exif書き込み(日時)
            if (enabledWriteExifDateTag) {
                // Date tags are added only when both are absent, so timestamps already in the JPEG
                // are kept, and both get the same string from DeviceUtils.
                if (ei.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL) == null
                        && ei.getAttribute(ExifInterface.TAG_DATETIME_DIGITIZED) == null) {
                    final String format = DeviceUtils.getFormatSysDateString(DeviceUtils.getExifDatetimeFormat());
                    ei.setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, format);
                    ei.setAttribute(ExifInterface.TAG_DATETIME_DIGITIZED, format);
                }
            }
            // Rewrites the file with the new tags; any IOException up to here ends in the false
            // below.
            ei.saveAttributes();
            return true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Reached only after a caught exception.
        return false;
    }

    /**
     * Writes the JPEG with its orientation tag only: no date tags are added.
     */
    public static boolean saveJpegPicture(File file, int orientation, byte[] data) {
        return saveJpegPicture(file, orientation, data, false, null);
    }

    /**
     * Maps 90, 180 and 270 to the matching ExifInterface rotation constants; 0 and any other
     * value, such as 360 or -90, map to ORIENTATION_NORMAL.
     */
    private static int getExifRotation(int orientation) {
        final int rotation;
        switch (orientation) {
            case 90:
                rotation = ExifInterface.ORIENTATION_ROTATE_90;
                break;
            case 180:
                rotation = ExifInterface.ORIENTATION_ROTATE_180;
                break;
            case 270:
                rotation = ExifInterface.ORIENTATION_ROTATE_270;
                break;
            case 0:
            default:
                rotation = ExifInterface.ORIENTATION_NORMAL;
                break;
        }
        return rotation;
    }

    /**
     * Unknown rotation constants are treated as 0 degrees.
     */
    private static int displayRotationToDegrees(int displayRotationType) {
        final int degrees;
        switch (displayRotationType) {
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
        return degrees;
    }

    /*
     * 動画サイズを取得
     *
     * @param context コンテキスト
     * @return List<String> 動画サイズリスト
     */
    public static List<String> getSupportedVideoSizes(Context context) {
        final List<String> supportedVideoSizes = new ArrayList<String>();

        // Profiles are looked up for the camera id chosen by the stored selection, so the list
        // changes when the selection does; the id is -1 if that facing is missing.
        int camId = getSelectedCameraId(context);
        // CamcorderProfileの品質 0〜9 を順に確認する
        for (int quality = 0; quality < 10; quality++) {
            CamcorderProfile profile;
            // hasProfile is checked first, and a throwing get is caught so one failing quality
            // level is skipped instead of ending the scan.
            if (CamcorderProfile.hasProfile(camId, quality)) {
                try {
                    profile = CamcorderProfile.get(camId, quality);
                } catch (Exception e) {
                    e.printStackTrace();
                    continue;
                }
                // Sizes are kept as "WxH" strings, the same form getVideoSize stores and returns.
                supportedVideoSizes.add(new Size(profile.videoFrameWidth,
                        profile.videoFrameHeight).toString());
            } else {
                continue;
            }
        }

        //unique loop
        final List<String> uniqueVideoSizes = new ArrayList<String>(
                new HashSet<String>(supportedVideoSizes));

        //sort
        Collections.sort(uniqueVideoSizes, new Comparator<String>() {
            @Override
            public int compare(String lhs, String rhs) {
                final Size snsSize = new Size(lhs);
                final Size rhsSize = new Size(rhs);
                final int lhsSize = snsSize.width * snsSize.height;
                final int rhssSize = rhsSize.width * rhsSize.height;
                if (lhsSize < rhssSize) {
                    return 1;
                }
                if (lhsSize > rhssSize) {
                    return -1;
                }
                return 0;
            }
        });
        return uniqueVideoSizes;
    }

    /**
     * 動画サイズを取得
     *
     * @param context コンテキスト
     * @return 動画サイズ文字列 (1920x1080)
     */
    private static String getSupportedMaxVideoSize(Context context) {
        final List<String> withoutSuffix = getSupportedVideoSizes(context);
        // The first element is the largest size because getSupportedVideoSizes sorts by descending
        // area.
        final String maxSize = withoutSuffix.get(0);
        return maxSize;
    }

    /**
     * Mutable width and height pair whose toString and String constructor convert to and from
     * "WxH".
     */
    public static class Size {
        public int width;
        public int height;

        public Size() {
        }

        public Size(Camera.Size size) {
            this.width = size.width;
            this.height = size.height;
        }

        public Size(int width, int height) {
            this.width = width;
            this.height = height;
        }

        /**
         * Parses "WxH" by splitting on 'x'; e.g. "1920x1080" gives width 1920 and height 1080.
         * Integer.parseInt throws NumberFormatException on non-numeric parts, and a string without
         * 'x' fails on split[1].
         */
        public Size(String string) {
            final String[] split = string.split("x");
            this.width = Integer.parseInt(split[0]);
            this.height = Integer.parseInt(split[1]);
        }

        @Override
        public String toString() {
            return width + "x" + height;
        }
    }


    /**
     * 緯度,経度から度分秒の文字列に変換する
     *
     * @param coordinate 度
     * @return 変換済みの度分秒
     */
    public static String convert(double coordinate) {
        // The sign is dropped; latitudeRef and longitudeRef supply the hemisphere. Each part is
        // truncated, not rounded; e.g. 35.6812 gives degree 35, minutes 40.872 so minute 40,
        // seconds about 52.32 so 52320, producing "35/1,40/1,52320/1000".
        final double absCoordinate = Math.abs(coordinate);
        final int degree = (int) absCoordinate;
        final double minutes = (absCoordinate * 60.0 - degree * 60.0);
        final int minute = (int) minutes;
        final double second = (minutes * 60.0 - minute * 60.0);
        final int secondPart = (int) (second * 1000.0);

        final StringBuilder sb = new StringBuilder(20);
        sb.setLength(0);
        sb.append(degree).append("/1,")
                .append(minute).append("/1,")
                .append(secondPart).append("/1000");
        return sb.toString();
    }

    /**
     * 北緯/南緯を文字列で取得
     *
     * @param latitude 緯度
     * @return N or S
     */
    public static String latitudeRef(double latitude) {
        // Zero counts as north.
        return latitude < 0.0 ? "S" : "N";
    }

    /**
     * 東経/西経を文字列で取得
     *
     * @param longitude 経度
     * @return E or W
     */
    public static String longitudeRef(double longitude) {
        // Zero counts as east.
        return longitude < 0.0 ? "W" : "E";
    }
}
