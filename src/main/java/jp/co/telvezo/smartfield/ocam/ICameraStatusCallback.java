/*
 * Status values passed to onCameraStatus: QUIT is -1, and OPEN through TAKE_PICTURE run from 0 to
 * 6. A callback is registered per camera through setCameraStatusCallback.
 */
package jp.co.telvezo.smartfield.ocam;

public interface ICameraStatusCallback {
        public static final int CAMERA_STATUS_QUIT = -1;
        public static final int CAMERA_STATUS_OPEN = 0;
        public static final int CAMERA_STATUS_RELEASE = 1;
        public static final int CAMERA_STATUS_START_PREVIEW = 2;
        public static final int CAMERA_STATUS_STOP_PREVIEW = 3;
        public static final int CAMERA_STATUS_RESUME_PREVIEW = 4;
        public static final int CAMERA_STATUS_PAUSE_PREVIEW = 5;
        public static final int CAMERA_STATUS_TAKE_PICTURE = 6;
        void onCameraStatus(int status);
}
