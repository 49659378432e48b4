/*
 * Adapts a CameraCaptureSession to the ICameraCaptureSessionBase interface by forwarding each call
 * to it and returning 0 for the int-returning methods, except that open reports failure as 1. The
 * wrapped session exists only after init, so init must run before any other forwarding method;
 * before that mCameraCaptureSession is null and those calls throw NullPointerException.
 * isRecording alone checks for this and returns false. The constructor that was used decides
 * whether init passes an explicit capture method to the session.
 */
package jp.co.telvezo.smartfield.ocam;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.util.Log;
import android.view.Surface;

import jp.co.telvezo.graphics.gpu.GpuContext;
import jp.co.telvezo.graphics.gpu.GpuRenderCallback;
import jp.co.telvezo.smartfield.gadget.VideoRecorder;

public class InternalCameraCaptureSession implements ICameraCaptureSessionBase {
	private static final String TAG = InternalCameraCaptureSession.class.getSimpleName();
	private Context mContext;
	private CameraCaptureSession.Callback mCallback;
	private CameraCaptureSession mCameraCaptureSession;
	/**
	 * True only when the three-argument constructor ran; mCaptureMethod is meaningful only while
	 * this is true.
	 */
	private boolean mIsSetCaptureMethod;
	private int mCaptureMethod;

	/**
	 * Leaves the capture method unset, so init uses the CameraCaptureSession constructor that
	 * takes none.
	 */
	public InternalCameraCaptureSession(Context context, CameraCaptureSession.Callback callback) {
		mContext = context;
		mCallback = callback;
		mIsSetCaptureMethod = false;
	}

	public InternalCameraCaptureSession(Context context, CameraCaptureSession.Callback callback, int captureMethod) {
		mContext = context;
		mCallback = callback;
		mIsSetCaptureMethod = true;
		mCaptureMethod = captureMethod;
	}

	@Override
	public int quit() {
		mCameraCaptureSession.quit();
		return 0;
	}

	@Override
	public int open(String id) {
		try {
			// A non-numeric id such as "abc", or a null id, makes parseInt throw
			// NumberFormatException; that is caught below together with anything open itself
			// throws.
			int iid = Integer.parseInt(id);
			mCameraCaptureSession.open(iid);

		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
			// 1 is this method's only failure code; 0 means the session accepted the parsed id.
			return 1;
		}

		return 0;
	}

	@Override
	public int release() {
		mCameraCaptureSession.release();

		return 0;
	}

	@Override
	public int startPreview(int width, int height, float fps) {
		mCameraCaptureSession.startPreview(width, height, fps);
		return 0;
	}

	@Override
	public int stopPreview() {
		mCameraCaptureSession.stopPreview();
		return 0;
	}

	@Override
	public int resumePreview() {
		mCameraCaptureSession.resumePreview();
		return 0;
	}

	@Override
	public int pausePreview() {
		mCameraCaptureSession.pausePreview();
		return 0;
	}

	@Override
	public int setZoom(int i) {
		mCameraCaptureSession.setZoom(i);
		return 0;
	}

	@Override
	public int takePicture() {
		mCameraCaptureSession.takePicture();
		return 0;
	}

	@Override
	public int takePicture(boolean isAutoFocus) {
		mCameraCaptureSession.takePicture(isAutoFocus);
		return 0;
	}

	@Override
	public int setDisplayOrientation(int degree) {
		mCameraCaptureSession.setDisplayOrientation(degree);
		return 0;
	}

	@Override
	public int requestRender() {
		mCameraCaptureSession.requestRender();
		return 0;
	}

	@Override
	public int setRenderCallback(GpuRenderCallback renderCallback) {
		mCameraCaptureSession.setRenderCallback(renderCallback);
		return 0;
	}

	@Override
	public int setCameraStatusCallback(ICameraStatusCallback cameraStatusCallback) {
		// Wraps the caller's callback in the session's own callback type and passes each status
		// value through unchanged.
		CameraCaptureSession.CameraStatusCallback csc = new CameraCaptureSession.CameraStatusCallback() {
			@Override
			public void onCameraStatus(int status) {
				cameraStatusCallback.onCameraStatus(status);
			}
		};
		mCameraCaptureSession.setCameraStatusCallback(csc);
		return 0;
	}

	@Override
	public int setRenderingTarget(SurfaceTexture texture, int width, int height) {
		mCameraCaptureSession.setRenderingTarget(texture, width, height);
		return 0;
	}

	@Override
	public int getCaptureMethod() {
		return mCameraCaptureSession.getCaptureMethod();
	}

	@Override
	public boolean isFaster() {
		return mCameraCaptureSession.isFaster();
	}

	@Override
	public int setShutterSoundEnabled(boolean isPlaying) {
		mCameraCaptureSession.setShutterSoundEnabled(isPlaying);
		return 0;
	}

	@Override
	public Handler getHandler() {
		return mCameraCaptureSession.getHandler();
	}

	@Override
	public int runOnGLThread(Runnable runnable) {
		mCameraCaptureSession.runOnGLThread(runnable);
		return 0;
	}

	@Override
	public int setTorch(boolean isTorchOn) {
		mCameraCaptureSession.setTorch(isTorchOn);
		return 0;
	}

	@Override
	public int init(IUsbDeviceConnectionListener usbDeviceConnectionListener, GpuContext gpuContext) {

		if (mIsSetCaptureMethod) {
			mCameraCaptureSession = new CameraCaptureSession(mContext, mCallback, mCaptureMethod, gpuContext);
		} else {
			mCameraCaptureSession = new CameraCaptureSession(mContext, mCallback, gpuContext);
		}

		return 0;
	}

	@Override
	public int setRenderingTarget(Surface surface, int width, int height) {

		mCameraCaptureSession.setRenderingTarget(surface, width, height);

		return 0;
	}

	@Override
	public int startRecording(boolean externalStorage, VideoRecorder.IRecorderEventListener listener) {
		mCameraCaptureSession.startRecording(externalStorage, listener);

		return 0;
	}

	@Override
	public int stopRecording() {
		mCameraCaptureSession.stopRecording();

		return 0;
	}

	@Override
	public boolean isRecording() {
		// Lets callers ask before init has created the session, answering false instead of
		// throwing.
		if (mCameraCaptureSession != null){
			return mCameraCaptureSession.isRecording();
		}

		return false;
	}
}
