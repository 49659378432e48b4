/*
 * Runs an Android camera on a dedicated looper thread that owns its own GL context, pushes every
 * preview frame through GL, and delivers the result as a reused Bitmap and, optionally, onto a
 * caller-supplied display surface. The public CameraCaptureSession methods only post messages
 * through CameraHandler, so every camera and GL call runs on CameraThread in the order the
 * messages were posted. A frame goes from the camera into a SurfaceTexture bound to an OES
 * texture, then a frame-available message draws it into a back framebuffer (rotated, aspect-filled
 * and zoomed), then to the display surface, then through one of three capture paths (glReadPixels,
 * EGLImage or ImageReader) into the bitmap. The expected order is open, optional rendering target,
 * startPreview, then frames; stopPreview, release and quit tear things down, and most of these
 * steps are reported through CameraStatusCallback.
 */
package jp.co.telvezo.smartfield.ocam;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.PointF;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.Image;
import android.media.ImageReader;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.Surface;
import android.view.WindowManager;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import jp.co.telvezo.graphics.BitmapUtils;
import jp.co.telvezo.smartfield.util.CameraUtils;
import jp.co.telvezo.graphics.gpu.GpuContext;
import jp.co.telvezo.graphics.gpu.GpuFillMode;
import jp.co.telvezo.graphics.gpu.GpuFramebuffer;
import jp.co.telvezo.graphics.gpu.GpuOesTexture;
import jp.co.telvezo.graphics.gpu.GpuOffscreenSurface;
import jp.co.telvezo.graphics.gpu.GpuRenderCallback;
import jp.co.telvezo.graphics.gpu.GpuRotationMode;
import jp.co.telvezo.graphics.gpu.GpuSimpleProgram;
import jp.co.telvezo.graphics.gpu.GpuUtils;
import jp.co.telvezo.graphics.gpu.GpuWindowSurface;
import jp.co.telvezo.graphics.hardware.EGLImage;
import jp.co.telvezo.graphics.hardware.GraphicBuffer;
import jp.co.telvezo.smartfield.gadget.VideoRecorder;
import jp.co.telvezo.smartfield.util.CacheFileUtils;

/**
 * Camera独自のEGLContext.
 *
 */
public class CameraCaptureSession {
	/**
	 * Capture paths selectable per session; NONE is what chooseCaptureMethod returns on old
	 * platforms, and the four-argument constructor rejects it because it is negative.
	 */
	public static final int CAPTURE_METHOD_NONE = -1;
	public static final int CAPTURE_METHOD_GL_READ_PIXELS = 0;
	public static final int CAPTURE_METHOD_EGL_IMAGE = 1;
	public static final int CAPTURE_METHOD_IMAGE_READER = 2;

	/**
	 * Codes passed to CameraStatusCallback.onCameraStatus; they are numbered independently of the
	 * CameraHandler MSG_ codes, e.g. TAKE_PICTURE is 6 while MSG_TAKE_PICTURE is 8.
	 */
	public static final int CAMERA_STATUS_QUIT = -1;
	public static final int CAMERA_STATUS_OPEN = 0;
	public static final int CAMERA_STATUS_RELEASE = 1;
	public static final int CAMERA_STATUS_START_PREVIEW = 2;
	public static final int CAMERA_STATUS_STOP_PREVIEW = 3;
	public static final int CAMERA_STATUS_RESUME_PREVIEW = 4;
	public static final int CAMERA_STATUS_PAUSE_PREVIEW = 5;
	public static final int CAMERA_STATUS_TAKE_PICTURE = 6;


	/**
	 * Every method here is invoked on the camera thread. onCameraConfigure gets the parameters
	 * before setParameters is applied, so edits made in it take effect. The bitmap given to
	 * onCameraPreviewFrame is held by the session, overwritten on later frames and recycled when
	 * the preview stops, so it must be copied if it is needed afterwards.
	 */
	public interface Callback {
		void onCameraOpenFailed(Exception e);
		void onCameraConfigure(Camera.Parameters parameters);
		void onCameraPreviewFrame(Bitmap bitmap);
		void onCameraJpegPicture(int orientation, byte[] bytes);
		void onCameraAutoFocus(boolean success);
	}

	/**
	 * Receives one of the CAMERA_STATUS_* values on the camera thread as each lifecycle step
	 * completes.
	 */
	public interface CameraStatusCallback {
		void onCameraStatus(int statusType);
	}


	private static final String TAG = CameraCaptureSession.class.getSimpleName();

	/**
	 * Formats the message with String.format even when debug logging is filtered out, so arguments
	 * must match the format.
	 */
	private static void LOGD(final String format, Object... args) {
		Log.d(TAG, String.format(format, args));
	}


	/**
	 * Owns the Camera, the GL context and every GL object; apart from the constructor and
	 * waitUntilReady its methods are meant to run only on this thread, reached through
	 * CameraHandler messages.
	 */
	private static class CameraThread extends Thread {
		private final Object mStartLock = new Object();
		private boolean mReady = false;
		private CameraHandler mHandler;
		private GpuContext mGpuContext;
		private final Callback mCallback;
		private final WindowManager mWM;

		/**
		 * A 1x1 surface kept current so GL calls have a surface when none other is current;
		 * releaseCamera frees it and preStart recreates it lazily.
		 */
		private GpuOffscreenSurface mGpuOffscreenSurface;

		private int mCameraId;
		private boolean mIsFacing;
		private Camera mCamera;
		/**
		 * Current orientation used for rotation and JPEG orientation; the default is recomputed
		 * from the display each time the preview starts.
		 */
		private int mDisplayOrientation;
		private int mDisplayOrientationDefault;
		private final Camera.ShutterCallback mShutterCallback = new Camera.ShutterCallback() {
			@Override public void onShutter() {
			}
		};
		/**
		 * Non-null while a picture request is in flight, which makes takePictureNow reject
		 * overlapping requests; cleared once the JPEG callback finishes.
		 */
		private Camera.PictureCallback mJpegPictureCallback;
		/**
		 * Non-null while an autofocus-then-capture request is in flight, rejecting a second one
		 * until onAutoFocus returns.
		 */
		private Camera.AutoFocusCallback mAutoFocusCallback;
		private int mRenderingWidth;
		private int mRenderingHeight;
		private float[] mRenderingProjectionMatrix = new float[16];
		private SurfaceTexture mSurfaceTexture;
		private GpuRenderCallback mRenderCallback;
		private Surface mSurface;

		private GpuWindowSurface mRenderingSurface;
		private SurfaceTexture mCameraTexture;
		private int mCameraPreviewWidth;
		private int mCameraPreviewHeight;
		/**
		 * Zoom in percent; 100 maps to a scale of 1.0 in renderToBackFramebuffer.
		 */
		private int mSizePercent = 100;
		/**
		 * Direct buffer sized bitmap width * height * 4 bytes, filled by glReadPixels in the
		 * read-pixels path only.
		 */
		private ByteBuffer mBuffer;

		private GpuFramebuffer mFramebuffer;
		private EGLImage mImage;
		private Bitmap mBitmap = null;
		private GpuOesTexture mTexture;
		private GpuSimpleProgram mTextureProgram;
		private GpuOffscreenSurface mOffscreenSurface;
		/**
		 * Full picture-size framebuffer that every output (display surface and all capture paths)
		 * samples from.
		 */
		private GpuFramebuffer mBackFramebuffer;
		private GpuWindowSurface mWindowSurface;

		private ImageReader mImageReader;

		private GpuSimpleProgram mProgram;
		/**
		 * Shared default texture coordinates for copying the back framebuffer unrotated.
		 */
		private final static FloatBuffer sTextureCoords = GpuUtils.getDefaultImageVertices();
		/**
		 * Either the BGRA code or GL_RGBA, chosen once per preview start from what the
		 * implementation reports it can read.
		 */
		private int mColorFormat;

		private CameraStatusCallback mCameraStatusCallback;
		private final int mCaptureMethod;

		private VideoRecorder mVideoRecorder;
		private Context mContext;


		/**
		 * Runs on the caller's thread and only stores state; the GL context and handler are
		 * created later in run().
		 */
		public CameraThread(final Context context,
							final Callback callback,
							final int captureMethod,
							GpuContext gpuContext) {
			super();

			mCallback = callback;
			mCaptureMethod = captureMethod;
			mWM = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
			mGpuContext = gpuContext;
			mContext = context;
			mVideoRecorder = new VideoRecorder(context);
		}

		public int getCaptureMethod() {
			return mCaptureMethod;
		}

		/**
		 * Needs a current GL context on this thread, otherwise the query returns nothing
		 * meaningful.
		 */
		private int glGetInteger(final int pname) {
			final int[] out_params = new int[1];
			GLES20.glGetIntegerv(pname, out_params, 0);
			return out_params[0];
		}

		/**
		 * Creates and makes current the 1x1 surface only when it is missing; an existing one is
		 * not made current again.
		 */
		private void preStart() {
			if (mGpuOffscreenSurface == null) {
				mGpuOffscreenSurface = new GpuOffscreenSurface(mGpuContext, 1, 1);
				mGpuOffscreenSurface.makeCurrent();
			}
		}


		/**
		 * Looper.prepare must run before CameraHandler is constructed, because the handler binds
		 * to the looper of the thread that creates it.
		 */
		@Override public void run() {
			Looper.prepare();
			// GpuContextの生成フラグ
			final int capabilities =
					(Build.VERSION.SDK_INT >= 18 ? 3 : 0);

			// Without a context supplied by the caller, the thread creates its own here, on this
			// thread; the flag value is 3 from API 18 and 0 below.
			if (mGpuContext == null) {
				mGpuContext = new GpuContext(null, capabilities);
			}
			preStart();
			mHandler = new CameraHandler(this);


			// Set only after mHandler is assigned, so the constructor waiting in waitUntilReady
			// never sees a null handler.
			synchronized (mStartLock) {
				mReady = true;
				mStartLock.notify();    // signal waitUntilReady()
			}

			LOGD("loop start.");
			Looper.loop();
			LOGD("loop done.");

			// Reached only after quit() stops the looper; teardown order is render callback,
			// camera, then GL, and releaseGl needs mGpuContext still set.
			if (mRenderCallback != null) {
				mRenderCallback.onRenderStop();
			}
			releaseCamera();
			releaseGl();
			mGpuContext = null;
			synchronized (mStartLock) {
				mReady = false;
			}
		}

		/**
		 * Loops to survive spurious wakeups; an interrupt is printed and the wait continues until
		 * run() signals ready.
		 */
		private void waitUntilReady() {
			synchronized (mStartLock) {
				while (!mReady) {
					try {
						mStartLock.wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}

		private CameraHandler getHandler() {
			return mHandler;
		}

		/**
		 * Called from handleMessage, so Looper.myLooper() is this thread's looper; the loop ends
		 * after the current message and run() then releases everything, so QUIT is reported before
		 * the RELEASE that follows.
		 */
		private void quit() {
			LOGD("quit");
			Looper looper = Looper.myLooper();
			if (looper != null) {
				looper.quit();
			}
			if (mCameraStatusCallback != null) {
				mCameraStatusCallback.onCameraStatus(CAMERA_STATUS_QUIT);
			}

		}

		/**
		 * A second open while a camera is held is ignored. Both a thrown RuntimeException and a
		 * null result are reported through onCameraOpenFailed, leaving mCamera null so
		 * startPreview later returns early.
		 */
		private void openCamera(final int cameraId) {
			if (mCamera != null) {
				LOGD("camera is already opened.");
				return;
			}

			// Camera open
			Camera camera;
			try {
				camera = Camera.open(cameraId);
			} catch (RuntimeException e) {
				e.printStackTrace();
				mCallback.onCameraOpenFailed(e);
				return;
			}

			if (camera == null) {
				mCallback.onCameraOpenFailed(new RuntimeException("Camera#open() failed."));
				return;
			}

			Camera.Parameters params = camera.getParameters();
			mCallback.onCameraConfigure(params);
			camera.setParameters(params);

			mCameraId = cameraId;
			mCamera = camera;

			// Read from the parameters after onCameraConfigure edited them, so it reflects the
			// size the callback chose; renderToBackFramebuffer uses it for aspect ratio.
			Camera.Size previewSize = params.getPreviewSize();
			mCameraPreviewWidth = previewSize.width;
			mCameraPreviewHeight = previewSize.height;

			if (mCameraStatusCallback != null) {
				mCameraStatusCallback.onCameraStatus(CAMERA_STATUS_OPEN);
			}

		}

		/**
		 * Also drops the camera texture, the display surface and the 1x1 surface; the preview GL
		 * objects are freed separately by releaseGl.
		 */
		private void releaseCamera() {
			if (mCamera != null) {
				mCamera.stopPreview();
				mCamera.release();
				mCamera = null;
			}
			if (mCameraTexture != null) {
				mCameraTexture.release();
				mCameraTexture = null;
			}

			if (mRenderingSurface != null) {
				mRenderingSurface.release();
				mRenderingSurface = null;
			}

			if (mGpuOffscreenSurface != null) {
				mGpuOffscreenSurface.release();
				mGpuOffscreenSurface = null;
			}

			if (mCameraStatusCallback != null) {
				mCameraStatusCallback.onCameraStatus(CAMERA_STATUS_RELEASE);
			}
		}

		/**
		 * Derived from whichever capture target startPreviewImpl created for the chosen method
		 * (offscreen surface, EGL image or ImageReader window surface); releaseGl clears all
		 * three, making this false.
		 */
		private boolean isPreviewStarted() {
			return mOffscreenSurface != null || mImage != null || mWindowSurface != null;
		}

		/**
		 * Requires an open camera and a stopped preview. Stored rendering targets are applied
		 * again first; a temporary 1x1 surface is made current so GL objects can be created, and
		 * is released once startPreviewImpl returns.
		 */
		private void startPreview(final int pictureWidth,
								  final int pictureHeight,
								  final float scale) {

			// Interrupt check.
			if (mCamera == null) {
				LOGD("camera is not opened.");
				return;
			}
			if (isPreviewStarted()) {
				LOGD("preview is already started.");
				return;
			}
			if (mSurfaceTexture != null) {
				setRenderingTarget(mSurfaceTexture, mRenderingWidth, mRenderingHeight);
			}
			if (mSurface != null) {
				setRenderingTarget(mSurface, mRenderingWidth, mRenderingHeight);
			}

			// Try to start
			final GpuOffscreenSurface offscreenSurface = new GpuOffscreenSurface(mGpuContext, 1, 1);
			offscreenSurface.makeCurrent();
			{
				startPreviewImpl(pictureWidth, pictureHeight, scale);
			}
			offscreenSurface.release();
		}

		/**
		 * Creates the back framebuffer, bitmap, OES texture and the capture target for
		 * mCaptureMethod, then binds the texture to the camera and starts streaming; every object
		 * here is freed by releaseGl.
		 */
		private void startPreviewImpl(final int pictureWidth,
									  final int pictureHeight,
									  final float scale) {

			// 画像処理を行うFBO.
			mBackFramebuffer = new GpuFramebuffer(pictureWidth, pictureHeight);
			mProgram = new GpuSimpleProgram();

			// 取り込み用のサイズ. scaleで縮小する.
			final int width = (int)(pictureWidth * scale) & ~0x3;// 4 bytes border.
			final int height = (int)(pictureHeight * scale) & ~0x3;// 4 bytes border.
			mBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

			// カメラプレビュー用のテクスチャ
			mTexture = new GpuOesTexture();
			mTextureProgram = new GpuSimpleProgram(true);
			if (mCameraTexture != null) {
				mCameraTexture.release();
			}
			// The frame listener only posts a message, so updateTexImage and drawing happen on
			// this thread where the context is current.
			mCameraTexture = new SurfaceTexture(mTexture.getName());
			mCameraTexture.setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener() {
				@Override public void onFrameAvailable(SurfaceTexture surfaceTexture) {
					mHandler.sendFrameAvailable();
				}
			});


			// The offscreen surface is bitmap-sized and stays current, since captureTexture reads
			// pixels from whatever surface is current.
			if (mCaptureMethod == CAPTURE_METHOD_GL_READ_PIXELS) {
				mOffscreenSurface = new GpuOffscreenSurface(mGpuContext, width, height);
				mOffscreenSurface.makeCurrent();

				mBuffer = ByteBuffer.allocateDirect(width * height * 4);
				mBuffer.order(ByteOrder.LITTLE_ENDIAN);

				// 実装が BGRA / UNSIGNED_BYTE で読み出せる場合はBGRAを使う.
				int glColorReadFormat = glGetInteger(GLES20.GL_IMPLEMENTATION_COLOR_READ_FORMAT);
				int glColorReadType = glGetInteger(GLES20.GL_IMPLEMENTATION_COLOR_READ_TYPE);
				if (glColorReadFormat == 0x80E1 /* GL_BGRA */ && (glColorReadType == GLES20.GL_UNSIGNED_BYTE)) {
					mColorFormat = 0x80E1;
				} else {
					mColorFormat = GLES20.GL_RGBA;
				}

			} else if (mCaptureMethod == CAPTURE_METHOD_EGL_IMAGE) {
				// The framebuffer's texture is wrapped in an EGLImage over a GraphicBuffer, which
				// draw later copies into the bitmap with copyInto.
				mFramebuffer = new GpuFramebuffer(width, height);
				GraphicBuffer buffer = GraphicBuffer.createForReadFromTextureRGBA(width, height);
				mImage = new EGLImage(buffer, mFramebuffer.getTextureName());

			} else if (mCaptureMethod == CAPTURE_METHOD_IMAGE_READER) {

				// フレーム取り込み用のImageReader
				mImageReader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2);
				mImageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
					@Override public void onImageAvailable(ImageReader reader) {
						Image image;
						try {
							// Takes the newest queued image and drops older ones.
							image = reader.acquireLatestImage();

						} catch (UnsupportedOperationException e) {
							// RGBA_8888で取得できない場合はRGBX_8888で作り直す.
							if ((mImageReader == null) || (mImageReader.getImageFormat() != PixelFormat.RGBA_8888)) {
								Log.e(TAG, "ImageReader failed to load image.");
								throw new RuntimeException(e);
							}

							Log.w(TAG, "ImageReader failed to load image for RGBA. Retry load image with RGBX.");
							mImageReader = ImageReader.newInstance(
									mImageReader.getWidth(), mImageReader.getHeight(), PixelFormat.RGBX_8888, 2);
							mImageReader.setOnImageAvailableListener(this, mHandler);

							// 新しいImageReaderのSurfaceに描画するため再生成する.
							if (mWindowSurface != null) {
								mWindowSurface.release();
							}
							mWindowSurface = new GpuWindowSurface(mGpuContext, mImageReader.getSurface(), false);
							mWindowSurface.makeCurrent();

							// 変更前のListenerは不要なので外す.
							reader.setOnImageAvailableListener(null, null);
							reader.close();
							return;
						}

						// A null image means nothing new was queued.
						if (image != null) {
							try {
								final int width = image.getWidth();
								final int height = image.getHeight();
								final Image.Plane plane = image.getPlanes()[0];
								final ByteBuffer buffer = plane.getBuffer();
								// The row stride can exceed width * 4 when rows are padded, so it
								// is passed through to the copy.
								final int bytesPerRow = plane.getRowStride();

								// Frames whose size differs from the bitmap are dropped; close in
								// the finally block frees the image slot either way.
								if ((mBitmap != null) && (mBitmap.getWidth() == width) && (mBitmap.getHeight() == height)) {
									BitmapUtils.copyPixelsToBitmap(mBitmap, buffer, bytesPerRow, true, GLES20.GL_RGBA);
									mCallback.onCameraPreviewFrame(mBitmap);
								}

							} finally {
								image.close();
							}
						}

					}
				}, mHandler);

				// 描画を行う出力Surface
				mWindowSurface = new GpuWindowSurface(mGpuContext, mImageReader.getSurface(), false);
				mWindowSurface.makeCurrent();
			}

			// Each render step later sets its own viewport, so this is only the initial state.
			GLES20.glViewport(0, 0, pictureWidth, pictureHeight);

			// Recomputed on every start, discarding any orientation set earlier through
			// setDisplayOrientation.
			mDisplayOrientation = mDisplayOrientationDefault = CameraUtils.getDisplayOrientation(mCameraId, mWM);
			mIsFacing = CameraUtils.isFacingCamera(mCameraId);

			// プレビュー用のテクスチャとカメラを紐付け
			try {
				// A failure is rethrown unchecked out of handleMessage, which ends the camera
				// thread.
				mCamera.setPreviewTexture(mCameraTexture);

			} catch (IOException e) {
				throw new RuntimeException(e);
			}

			// カメラプレビュー開始
			mCamera.startPreview();

			if (mCameraStatusCallback != null) {
				mCameraStatusCallback.onCameraStatus(CAMERA_STATUS_START_PREVIEW);
			}

		}

		/**
		 * The camera stays open but releaseGl always runs, so resuming frames needs a new
		 * startPreview rather than resumePreview.
		 */
		private void stopPreview() {

			if (isPreviewStarted()) {
				// PreviewCallbackのクリアはstopPreviewの前にやること.
				mCamera.setPreviewCallbackWithBuffer(null);
				mCamera.stopPreview();
			}
			releaseGl();

			if (mCameraStatusCallback != null) {
				mCameraStatusCallback.onCameraStatus(CAMERA_STATUS_STOP_PREVIEW);
			}
		}

		/**
		 * Only restarts the camera stream; GL objects are kept, so frames resume into the existing
		 * bitmap. Does nothing to the camera when the preview was never started, but still reports
		 * the status.
		 */
		private void resumePreview() {
			if (isPreviewStarted()) {
				mCamera.startPreview();
			}

			if (mCameraStatusCallback != null) {
				mCameraStatusCallback.onCameraStatus(CAMERA_STATUS_RESUME_PREVIEW);
			}
		}

		/**
		 * Stops the stream but keeps every GL object, so resumePreview can restart it without
		 * rebuilding.
		 */
		private void pausePreview() {
			if (isPreviewStarted()) {
				mCamera.stopPreview();
			}

			if (mCameraStatusCallback != null) {
				mCameraStatusCallback.onCameraStatus(CAMERA_STATUS_PAUSE_PREVIEW);
			}
		}

		/**
		 * Applied on the next frame; 150 becomes a zoom scale of 1.5 in renderToBackFramebuffer.
		 */
		private void setZoom(final int sizePercent) {
			mSizePercent = sizePercent;
		}

		/**
		 * Silently ignored when the camera reports no torch.
		 */
		private void setTorch(final boolean on) {
			if (CameraUtils.hasTorch(mCamera)) {
				if (on) {
					CameraUtils.turnOnLight(mCamera);
				} else {
					CameraUtils.turnOffLight(mCamera);
				}
			}
		}

		/**
		 * Cameras without autofocus capture at once even when focus was requested. TAKE_PICTURE is
		 * reported when the request is issued, including when an in-flight request made it return
		 * early, not when the JPEG arrives.
		 */
		private void takePicture(final boolean enableShutterSound,
								 final boolean autoFocusBeforeTakePicture) {

			// オートフォーカス非対応の場合はそのまま撮影する.
			final boolean autoFocusLessMode = (!CameraUtils.hasAutoFocus(mCamera.getParameters()));
			if (!autoFocusBeforeTakePicture || autoFocusLessMode) {
				takePictureNow(enableShutterSound);
			} else {
				takePictureOnFocus(enableShutterSound);
			}

			if (mCameraStatusCallback != null) {
				mCameraStatusCallback.onCameraStatus(CAMERA_STATUS_TAKE_PICTURE);
			}
		}

		/**
		 * Any multiple of 90 is accepted, including 270, 360 or -90; 45 falls back to the display
		 * default.
		 */
		private void setDisplayOrientation(final int degrees) {
			if (degrees % 90 == 0) {
				mDisplayOrientation = degrees;
			} else {
				// 90の倍数以外はデフォルトに戻す
				mDisplayOrientation = mDisplayOrientationDefault;
			}
		}

		/**
		 * The sound toggle works by passing or withholding mShutterCallback, whose body is empty.
		 */
		private void takePictureNow(final boolean enableShutterSound) {
			// コールバック中は処理を撃ちきるまで次の写真要求を受け付けない.
			if (mJpegPictureCallback != null) {
				Log.w(TAG, "already taking picture now.");
				return;
			}

			mJpegPictureCallback = new Camera.PictureCallback() {
				@Override public void onPictureTaken(final byte[] bytes, final Camera camera) {
					try {
						final int orientation = getJpegOrientation(mDisplayOrientation);
						mCallback.onCameraJpegPicture(orientation, bytes);
					} finally {
						mJpegPictureCallback = null;
					}
				}
				// For a front-facing camera the value is mirrored: 90 becomes 270, and 0 becomes
				// 360, which is not wrapped back to 0.
				private int getJpegOrientation(int configuredOrientation) {
					return mIsFacing ? 360 - configuredOrientation : configuredOrientation;
				}
			};
			mCamera.takePicture(
					enableShutterSound ? mShutterCallback : null,
					/** JPEG以外は使ってない */null,
					mJpegPictureCallback);
		}

		/**
		 * Only a successful focus leads to a capture; a failed focus is reported through
		 * onCameraAutoFocus and no picture is taken.
		 */
		private void takePictureOnFocus(final boolean enableShutterSound) {
			if (mAutoFocusCallback != null) {
				Log.w(TAG, "already taking picture now.");
				return;
			}

			mAutoFocusCallback = new Camera.AutoFocusCallback() {
				@Override public void onAutoFocus(final boolean success, final Camera camera) {
					try {
						mCallback.onCameraAutoFocus(success);
						if (success) {
							mCamera.autoFocus(null);
							takePictureNow(enableShutterSound);
						}
					} finally {
						mAutoFocusCallback = null;
					}
				}
			};
			mCamera.autoFocus(mAutoFocusCallback);
		}

		/**
		 * The lock is the one sendSetRenderingTarget holds while queueing, so a target change
		 * being posted and a frame being drawn do not overlap. Frames that arrive before the
		 * preview starts or after it stops are not drawn.
		 */
		private void frameAvailable() {
			synchronized(mHandler.getRenderingTargetLock()) {
				// setRenderingTarget()と排他する.
				if (isPreviewStarted() && mCameraTexture != null) {
					// カメラからテクスチャにデータを流し込み
					mCameraTexture.updateTexImage();
					draw();
				}
			}
		}

		/**
		 * Invalid arguments clear the target and release the display surface. Valid arguments keep
		 * an existing surface even if the texture differs, updating only the size, e.g. a later
		 * 1280x720 call reuses the surface and just changes the viewport.
		 */
		private void setRenderingTarget(SurfaceTexture texture, int width, int height) {
			if (texture == null || width <= 0 || height <= 0) {
				mSurfaceTexture = null;
				if (mRenderingSurface != null) {
					Log.d(TAG, "release rendering surface...");
					mRenderingSurface.release();
					mRenderingSurface = null;
				}
			}
			if (texture != null && width > 0 && height > 0) {
				preStart();
				mSurfaceTexture = texture;
				if (mRenderingSurface == null) {
					Log.d(TAG, String.format("create rendering surface(%dx%d)...", width, height));
					mRenderingSurface = new GpuWindowSurface(mGpuContext, texture);
				} else {
					Log.d(TAG, String.format("change rendering size(%dx%d)...", width, height));
					// 変更時は再生成しない.
				}
				mRenderingWidth = width;
				mRenderingHeight = height;

				Matrix.orthoM(mRenderingProjectionMatrix, 0, 0, width, 0, height, -1, 1);
			}
		}

		/**
		 * onRenderStart fires immediately on the new callback; onRenderStop is called only when
		 * the thread exits, and a replaced callback receives neither.
		 */
		private void setRenderCallback(final GpuRenderCallback callback) {
			mRenderCallback = callback;
			if (mRenderCallback != null) {
				mRenderCallback.onRenderStart();
			}
		}

		/**
		 * Stores the status callback; status events fired before this message is handled are not
		 * delivered.
		 */
		private void setCameraCaptureCallback(CameraStatusCallback callback) {
			mCameraStatusCallback = callback;
		}


		/**
		 * Frees every preview object, making isPreviewStarted false, and recycles the bitmap
		 * handed to onCameraPreviewFrame. It ends by calling makeCurrentNothing, so mGpuContext
		 * must still be set.
		 */
		private void releaseGl() {
			GpuUtils.checkGlError("releaseGl start");
			if (mWindowSurface != null) {
				mWindowSurface.release();
				mWindowSurface = null;
			}

			if (mImageReader != null) {
				mImageReader.close();
				mImageReader = null;
			}
			if (mImage != null) {
				mImage.close();
				mImage = null;
			}
			if (mFramebuffer != null) {
				mFramebuffer.close();
				mFramebuffer = null;
			}
			if (mBuffer != null) {
				mBuffer.clear();
				mBuffer = null;
			}
			if (mOffscreenSurface != null) {
				mOffscreenSurface.release();
				mOffscreenSurface = null;
			}
			if (mTextureProgram != null) {
				mTextureProgram.close();
				mTextureProgram = null;
			}
			if (mTexture != null) {
				mTexture.close();
				mTexture = null;
			}
			if (mBitmap != null) {
				mBitmap.recycle();
				mBitmap = null;
			}

			if (mProgram != null) {
				mProgram.close();
				mProgram = null;
			}
			if (mBackFramebuffer != null) {
				mBackFramebuffer.close();
				mBackFramebuffer = null;
			}

			GpuUtils.checkGlError("releaseGl done");
			mGpuContext.makeCurrentNothing();
		}

		/**
		 * When the rotation needs swapped sides the preview size is swapped, e.g. 1280x720 becomes
		 * 720x1280 before being aspect-filled into the framebuffer with the zoom scale.
		 * onPostRender runs while the framebuffer is still bound, so callback drawing lands on top
		 * of the camera image and reaches every output.
		 */
		private void renderToBackFramebuffer() {
			GpuUtils.checkGlError("draw start (back)");

			// カメラ画像を画面の回転に合わせてバックグラウンドFramebufferへ描画する.
			final int backFramebufferWidth = mBackFramebuffer.getWidth();
			final int backFramebufferHeight = mBackFramebuffer.getHeight();
			GLES20.glViewport(0, 0, backFramebufferWidth, backFramebufferHeight);
			{
				// 表示向きに合わせてUVを回転させる.
				mBackFramebuffer.bind();
				GpuUtils.clearColorBuffer();
				final GpuRotationMode rotationMode = GpuRotationMode.fromDisplayOrientation(mDisplayOrientation, mIsFacing);
				final int adjustedWidth = (rotationMode.needsSwapWidthAndHeight() ? mCameraPreviewHeight : mCameraPreviewWidth);
				final int adjustedHeight = (rotationMode.needsSwapWidthAndHeight() ? mCameraPreviewWidth : mCameraPreviewHeight);
				float zoomScale = mSizePercent / 100.0f;
				final FloatBuffer vertices = GpuUtils.createVerticesWithPreserveAspectRatioAndFill(
						backFramebufferWidth, backFramebufferHeight, adjustedWidth, adjustedHeight, zoomScale);
				mTextureProgram.render(mTexture.getName(), vertices, rotationMode.getTextureCoordinatesFloatBuffer());
				if (mRenderCallback != null) {
					mRenderCallback.onPostRender(backFramebufferWidth, backFramebufferHeight);
				}
				GLES20.glFinish();
				mBackFramebuffer.unbind();
			}
			GpuUtils.checkGlError("draw done (back)");
		}

		/**
		 * Leaves the display surface current afterwards; the read-pixels and ImageReader paths
		 * make their own surface current next.
		 */
		private void renderToRenderingSurface() {
			if (mRenderingSurface == null || mRenderingWidth <= 0 || mRenderingHeight <= 0) {
				return;
			}

			// 描画先のサイズで描画する.
			GpuUtils.checkGlError("draw start (rendering)");
			final int width = mRenderingWidth;
			final int height = mRenderingHeight;
			GLES20.glViewport(0, 0, width, height);
			{

				mRenderingSurface.makeCurrent();
				GpuUtils.clearColorBuffer();

				mProgram.render(mBackFramebuffer.getTextureName(), createVertices(width, height), sTextureCoords);
				mRenderingSurface.swapBuffers();

			}
			GpuUtils.checkGlError("draw done (rendering)");
		}

		/**
		 * The back framebuffer must be drawn first because the display and capture stages all
		 * sample its texture. Called for each camera frame and for requestRender, which redraws
		 * without pulling a new camera frame.
		 */
		private void draw() {
			renderToBackFramebuffer();
			renderToRenderingSurface();

			// ここから先はbitmapに取り込むための.
			final int width = mBitmap.getWidth();
			final int height = mBitmap.getHeight();
			GLES20.glViewport(0, 0, width, height);
			if (mCaptureMethod == CAPTURE_METHOD_GL_READ_PIXELS) {
				GpuUtils.checkGlError("draw start (off)");
				{
					// 処理済みFBOを、後読み用オフスクリーンへ転送.
					mOffscreenSurface.makeCurrent();
					GpuUtils.clearColorBuffer();
					mProgram.render(mBackFramebuffer.getTextureName(), createVertices(width, height), sTextureCoords);
					mOffscreenSurface.swapBuffers();

				}
				GpuUtils.checkGlError("draw done (off)");

				captureTexture();

			} else if (mCaptureMethod == CAPTURE_METHOD_EGL_IMAGE) {
				{
					// 処理済バックグラウンドFBOから、EGLImageに直結したFBOへ転送.
					mFramebuffer.bind();
					GpuUtils.clearColorBuffer();
					mProgram.render(mBackFramebuffer.getTextureName(), createVertices(width, height), sTextureCoords);
					GLES20.glFinish();
					// copyInto may return a different bitmap, so the field is reassigned and the
					// result is what the callback receives.
					mBitmap = mImage.copyInto(mBitmap, true);
					mFramebuffer.unbind();
					mCallback.onCameraPreviewFrame(mBitmap);

				}

			} else if (mCaptureMethod == CAPTURE_METHOD_IMAGE_READER) {
				GpuUtils.checkGlError("draw start (surface)");
				{
					mWindowSurface.makeCurrent();
					GpuUtils.clearColorBuffer();

					mProgram.render(mBackFramebuffer.getTextureName(), createVertices(width, height), sTextureCoords);
					mWindowSurface.swapBuffers();
				}
				GpuUtils.checkGlError("draw done (surface)");
			}
		}

		/**
		 * Scales a full-screen quad so the back framebuffer's aspect ratio fills a target of the
		 * given size.
		 */
		private FloatBuffer createVertices(final int width, final int height) {
			PointF scale = GpuFillMode.PreserveAspectRatioAndFill.getScale(width, height, mBackFramebuffer.getWidth(), mBackFramebuffer.getHeight());
			return GpuUtils.createVertices(scale.x, scale.y);
		}

		/**
		 * Reads the current surface at bitmap size. With 4-byte pixels and the default pack
		 * alignment of 4, rows are tightly packed, so width * 4 is the row stride; rewinding
		 * before and after the read keeps both the read and the copy starting at offset 0.
		 */
		private void captureTexture() {

			final int width = mBitmap.getWidth();
			final int height = mBitmap.getHeight();

			mBuffer.rewind();
			GLES20.glReadPixels(0, 0, width, height,
								mColorFormat, GLES20.GL_UNSIGNED_BYTE, mBuffer);
			GpuUtils.checkGlError("glReadPixels");

			mBuffer.rewind();

			BitmapUtils.copyPixelsToBitmap(mBitmap, mBuffer, width * 4, false, mColorFormat);
			mCallback.onCameraPreviewFrame(mBitmap);
		}

		/**
		 * Same behaviour as the SurfaceTexture variant, but for a Surface; both variants share the
		 * single mRenderingSurface.
		 */
		private void setRenderingTarget(Surface surface, int width, int height) {
			if (surface == null || width <= 0 || height <= 0) {
				mSurface = null;
				if (mRenderingSurface != null) {
					Log.d(TAG, "release rendering surface...");
					mRenderingSurface.release();
					mRenderingSurface = null;
				}
			}
			if (surface != null && width > 0 && height > 0) {
				preStart();
				mSurface= surface;
				if (mRenderingSurface == null) {
					Log.d(TAG, String.format("create rendering surface(%dx%d)...", width, height));
					mRenderingSurface = new GpuWindowSurface(mGpuContext, surface, false);
				} else {
					Log.d(TAG, String.format("change rendering size(%dx%d)...", width, height));
					// 変更時は再生成しない.
				}
				mRenderingWidth = width;
				mRenderingHeight = height;
				Matrix.orthoM(mRenderingProjectionMatrix, 0, 0, width, 0, height, -1, 1);
			}
		}

		/**
		 * Does nothing if already recording. A failed prepare reports onFailedToStart; a failed
		 * start also reconnects the camera before reporting. The listener is only replaced when
		 * non-null, so an earlier one stays attached otherwise.
		 */
		private void startRecording(VideoRecorder.IRecorderEventListener listner, boolean audioEnable) {

			if (!mVideoRecorder.isRecording()) {
				// ビデオレコーダの準備
				if (!mVideoRecorder.prepare(mCamera, mCameraId,
						CacheFileUtils.makeCacheFile(mContext, 1).getAbsolutePath(), audioEnable)) {
					// 準備ができなかったらそこで終わり
					if (listner != null) listner.onFailedToStart();
					return;
				}

				// 録画スタート
				if (listner != null) mVideoRecorder.setEventListener(listner);
				if (!mVideoRecorder.start()) {
					// スタートに失敗した場合はカメラを再接続する
					reconnectCamera();
					if (listner != null) listner.onFailedToStart();
					return;
				}
			}
		}

		/**
		 * A reconnect failure is only logged; the camera field is left as it was.
		 */
		private void reconnectCamera() {

			if (mCamera == null) {
				return;
			}
			try {
				mCamera.reconnect();
			} catch (final IOException e) {
				Log.e(TAG, "Camera reconnect error:" + e.getLocalizedMessage());
			}
		}

		/**
		 * Exceptions from stopping are printed and swallowed so they cannot end the camera thread.
		 */
		private void stopRecording() {
			if (mVideoRecorder.isRecording()) {
				try {
					mVideoRecorder.stop();
				} catch (RuntimeException ex) {
					// 停止時の例外を捕捉しておく
					ex.printStackTrace();
				}
			}
		}
	}

	/**
	 * Created inside run(), so handleMessage executes on the camera thread. The thread is held
	 * weakly; once it is collected, messages are dropped.
	 */
	private static class CameraHandler extends Handler {
		private static final int MSG_QUIT = -1;
		private static final int MSG_OPEN = 0;
		private static final int MSG_RELEASE = 1;
		private static final int MSG_START_PREVIEW = 2;
		private static final int MSG_STOP_PREVIEW = 3;
		private static final int MSG_RESUME_PREVIEW = 4;
		private static final int MSG_PAUSE_PREVIEW = 5;
		private static final int MSG_SET_ZOOM = 6;
		private static final int MSG_SET_TORCH = 7;
		private static final int MSG_TAKE_PICTURE = 8;
		private static final int MSG_SET_DISPLAY_ORIENTATION = 9;
		private static final int MSG_FRAME_AVAILABLE = -2;
		private static final int MSG_SET_RENDERING_TARGET = 10;
		private static final int MSG_SET_POST_RENDER_CALLBACK = 11;
		private static final int MSG_REQUEST_RENDER = 12;
		private static final int MSG_SET_CAMERA_STARUS_CALLBACK = 13;
		private static final int MSG_SET_RENDERING_TARGET_SURFACE = 14;
		private static final int MSG_START_RECORDING = 15;
		private static final int MSG_STOP_RECORDING = 16;

		private final WeakReference<CameraThread> mThread;

		/**
		 * Held by the set-target senders only while queueing the message, and by frameAvailable
		 * while drawing.
		 */
		private Object renderingTargetLock = new Object();
		public Object getRenderingTargetLock() {
			return renderingTargetLock;
		}

		public CameraHandler(final CameraThread thread) {
			super();
			mThread = new WeakReference<CameraThread>(thread);
		}

		public void sendQuit() {
			sendMessage(obtainMessage(MSG_QUIT));
		}

		public void sendOpen(final int cameraId) {
			sendMessage(obtainMessage(MSG_OPEN, cameraId, 0));
		}

		public void sendRelease() {
			sendMessage(obtainMessage(MSG_RELEASE));
		}

		/**
		 * The float scale travels boxed in obj and is unboxed as Float in handleMessage.
		 */
		public void sendStartPreview(final int width, final int height, final float scale) {
			sendMessage(obtainMessage(MSG_START_PREVIEW, width, height, scale));
		}

		public void sendStopPreview() {
			sendMessage(obtainMessage(MSG_STOP_PREVIEW));
		}

		public void sendResumePreview() {
			sendMessage(obtainMessage(MSG_RESUME_PREVIEW));
		}

		public void sendPausePreview() {
			sendMessage(obtainMessage(MSG_PAUSE_PREVIEW));
		}

		public void sendSetZoom(final int sizePercent) {
			sendMessage(obtainMessage(MSG_SET_ZOOM, sizePercent, 0));
		}

		public void sendSetTorch(final boolean on) {
			sendMessage(obtainMessage(MSG_SET_TORCH, on ? 1 : 0, 0));
		}

		public void sendTakePicture(final boolean enableShutterSound,
									final boolean autoFocusBeforeTakePicture) {
			sendMessage(obtainMessage(MSG_TAKE_PICTURE,
									  enableShutterSound ? 1 : 0,
									  autoFocusBeforeTakePicture ? 1 : 0));
		}

		public void sendSetDisplayOrientation(final int degrees) {
			sendMessage(obtainMessage(MSG_SET_DISPLAY_ORIENTATION, degrees, 0));
		}

		public void sendFrameAvailable() {
			sendMessage(obtainMessage(MSG_FRAME_AVAILABLE));
		}

		public void sendSetRenderingTarget(SurfaceTexture texture, int width, int height) {
			synchronized (getRenderingTargetLock()) {
				sendMessage(obtainMessage(MSG_SET_RENDERING_TARGET, width, height, texture));
			}
		}

		public void sendSetRenderCallback(GpuRenderCallback callback) {
			sendMessage(obtainMessage(MSG_SET_POST_RENDER_CALLBACK, callback));
		}

		public void sendRequestRender() {
			sendMessage(obtainMessage(MSG_REQUEST_RENDER));
		}

		public void sendSetCameraStatusCallback(CameraStatusCallback callback) {
			sendMessage(obtainMessage(MSG_SET_CAMERA_STARUS_CALLBACK, callback));
		}

		/**
		 * Exceptions thrown by a handler method are not caught here, so they escape Looper.loop
		 * and end the camera thread.
		 */
		@Override public void handleMessage(Message m) {
			CameraThread thread = mThread.get();
			if (thread == null) {
				LOGD("thread is already null.");
				return;
			}

			final int what = m.what;
			switch (what) {
			case MSG_QUIT:
				thread.quit();
				break;

			case MSG_OPEN:
				thread.openCamera(m.arg1);
				break;

			case MSG_RELEASE:
				thread.releaseCamera();
				break;

			case MSG_START_PREVIEW:
				thread.startPreview(m.arg1, m.arg2, (Float)m.obj);
				break;

			case MSG_STOP_PREVIEW:
				thread.stopPreview();
				break;

			case MSG_RESUME_PREVIEW:
				thread.resumePreview();
				break;

			case MSG_PAUSE_PREVIEW:
				thread.pausePreview();
				break;

			case MSG_SET_ZOOM:
				thread.setZoom(m.arg1);
				break;

			case MSG_SET_TORCH:
				thread.setTorch(m.arg1 != 0);
				break;

			case MSG_TAKE_PICTURE:
				thread.takePicture(m.arg1 != 0, m.arg2 != 0);
				break;

			case MSG_SET_DISPLAY_ORIENTATION:
				thread.setDisplayOrientation(m.arg1);
				break;

			case MSG_FRAME_AVAILABLE: {
				thread.frameAvailable();
				break;
			}
			case MSG_SET_RENDERING_TARGET: {
				thread.setRenderingTarget((SurfaceTexture)m.obj, m.arg1, m.arg2);
				break;
			}
			case MSG_SET_RENDERING_TARGET_SURFACE: {
				thread.setRenderingTarget((Surface)m.obj, m.arg1, m.arg2);
				break;
			}

			case MSG_SET_POST_RENDER_CALLBACK: {
				thread.setRenderCallback((GpuRenderCallback)m.obj);
				break;
			}

			// Redraws the current texture contents without updateTexImage, so no new camera frame
			// is consumed.
			case MSG_REQUEST_RENDER: {
				if (thread.isPreviewStarted()) {
					thread.draw();
				}
				break;
			}

			case MSG_SET_CAMERA_STARUS_CALLBACK: {
				thread.setCameraCaptureCallback((CameraStatusCallback)m.obj);
				break;
			}

			case MSG_START_RECORDING: {
				thread.startRecording((VideoRecorder.IRecorderEventListener) m.obj, m.arg1 != 0);
				break;
			}

			case MSG_STOP_RECORDING: {
				thread.stopRecording();
				break;
			}

			default:
				LOGD("Unknown message (%d)", what);
			}
		}




		public void sendSetRenderingTarget(Surface surface, int width, int height) {
			synchronized (getRenderingTargetLock()) {
				sendMessage(obtainMessage(MSG_SET_RENDERING_TARGET_SURFACE, width, height, surface));
			}
		}

		/**
		 * Carries the audio flag in arg1 and the listener in obj.
		 */
		public void sendStartRecording(boolean audioEnable,final VideoRecorder.IRecorderEventListener listener) {
			sendMessage(obtainMessage(MSG_START_RECORDING, audioEnable ? 1 : 0, 0, listener));
		}

		public void sendStopRecording() {
			sendMessage(obtainMessage(MSG_STOP_RECORDING));
		}

	}


	/**
	 * Null after quit(); most public methods check for this and return.
	 */
	private CameraThread mThread;
	private boolean mShutterSoundEnabled = true;
	/**
	 * Time of the last forwarded render request, compared against uptimeMillis for throttling.
	 */
	private long mRequestRenderTime;

	public void setShutterSoundEnabled(boolean shutterSoundEnabled) {
		mShutterSoundEnabled = shutterSoundEnabled;
	}


	/**
	 * Platforms below ICE_CREAM_SANDWICH get NONE, which the constructor rejects. A fixed list of
	 * model and manufacturer pairs gets the EGLImage path on any later version; other KitKat and
	 * later devices use ImageReader, which requires API 19.
	 */
	private static int chooseCaptureMethod() {

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			return CAPTURE_METHOD_NONE;
		}

		// EGLImageを使う端末
		if ("HB-2000".equals(Build.MODEL) && "humaxdigital".equals(Build.MANUFACTURER)) {
			return CAPTURE_METHOD_EGL_IMAGE;
		}

		if ("Nexus 4".equals(Build.MODEL) && "LGE".equals(Build.MANUFACTURER)) {
			return CAPTURE_METHOD_EGL_IMAGE;
		}

		if ("Nexus 5".equals(Build.MODEL) && "LGE".equals(Build.MANUFACTURER)) {
			return CAPTURE_METHOD_EGL_IMAGE;
		}

		if ("AOSP on HammerHead".equals(Build.MODEL) && "LGE".equals(Build.MANUFACTURER)) {
			return CAPTURE_METHOD_EGL_IMAGE;
		}

		if ("SO-02E".equals(Build.MODEL) && "Sony".equals(Build.MANUFACTURER)) {
			return CAPTURE_METHOD_EGL_IMAGE;
		}
		if ("SO-03F".equals(Build.MODEL) && "Sony".equals(Build.MANUFACTURER)) {
			return CAPTURE_METHOD_EGL_IMAGE;
		}
		if ("SO-04F".equals(Build.MODEL) && "Sony".equals(Build.MANUFACTURER)) {
			return CAPTURE_METHOD_EGL_IMAGE;
		}
		if ("SH-01G".equals(Build.MODEL) && "SHARP".equals(Build.MANUFACTURER)) {
			return CAPTURE_METHOD_EGL_IMAGE;
		}
		if ("SH-04G".equals(Build.MODEL) && "SHARP".equals(Build.MANUFACTURER)) {
			return CAPTURE_METHOD_EGL_IMAGE;
		}

		if ("P01MA".equals(Build.MODEL) && "asus".equals(Build.MANUFACTURER)) {
			return CAPTURE_METHOD_EGL_IMAGE;
		}

		if ("EMBT3C".equals(Build.MODEL) && "EPSON".equals(Build.MANUFACTURER)) {
			return CAPTURE_METHOD_EGL_IMAGE;
		}

		// それ以外のKitKat以降はImageReaderを使う
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) { return CAPTURE_METHOD_IMAGE_READER; }

		// Reached only below KitKat: a second list of pairs still gets the EGLImage path.
		if ("SC-03D".equals(Build.MODEL) && "samsung".equals(Build.MANUFACTURER)) {
			return CAPTURE_METHOD_EGL_IMAGE;
		}
		if ("SC-06D".equals(Build.MODEL) && "samsung".equals(Build.MANUFACTURER)) {
			return CAPTURE_METHOD_EGL_IMAGE;
		}

		if ("SC-03E".equals(Build.MODEL) && "samsung".equals(Build.MANUFACTURER)) {
			return CAPTURE_METHOD_EGL_IMAGE;
		}

		if ("SCL21".equals(Build.MODEL) && "samsung".equals(Build.MANUFACTURER)) {
			return CAPTURE_METHOD_EGL_IMAGE;
		}

		if ("SC-04E".equals(Build.MODEL) && "samsung".equals(Build.MANUFACTURER)) {
			return CAPTURE_METHOD_EGL_IMAGE;
		}

		if ("SO-02D".equals(Build.MODEL) && "Sony Ericsson".equals(Build.MANUFACTURER)) {
			return CAPTURE_METHOD_EGL_IMAGE;
		}
		if ("SO-03D".equals(Build.MODEL) && "Sony Ericsson".equals(Build.MANUFACTURER)) {
			return CAPTURE_METHOD_EGL_IMAGE;
		}
		if ("SO-04D".equals(Build.MODEL) && "Sony".equals(Build.MANUFACTURER)) {
			return CAPTURE_METHOD_EGL_IMAGE;
		}
		if ("SO-05D".equals(Build.MODEL) && "Sony".equals(Build.MANUFACTURER)) {
			return CAPTURE_METHOD_EGL_IMAGE;
		}
		if ("SO-01E".equals(Build.MODEL) && "Sony".equals(Build.MANUFACTURER)) {
			return CAPTURE_METHOD_EGL_IMAGE;
		}
		if ("SO-02E".equals(Build.MODEL) && "Sony".equals(Build.MANUFACTURER)) {
			return CAPTURE_METHOD_EGL_IMAGE;
		}
		if ("SO-04E".equals(Build.MODEL) && "Sony".equals(Build.MANUFACTURER)) {
			return CAPTURE_METHOD_EGL_IMAGE;
		}
		if ("SO-01F".equals(Build.MODEL) && "Sony".equals(Build.MANUFACTURER)) {
			return CAPTURE_METHOD_EGL_IMAGE;
		}
		if ("SO-02F".equals(Build.MODEL) && "Sony".equals(Build.MANUFACTURER)) {
			return CAPTURE_METHOD_EGL_IMAGE;
		}
		if ("SH-01E".equals(Build.MODEL) && "SHARP".equals(Build.MANUFACTURER)) {
			return CAPTURE_METHOD_EGL_IMAGE;
		}
		if ("SH-02E".equals(Build.MODEL) && "SHARP".equals(Build.MANUFACTURER)) {
			return CAPTURE_METHOD_EGL_IMAGE;
		}
		if ("SH-04E".equals(Build.MODEL) && "SHARP".equals(Build.MANUFACTURER)) {
			return CAPTURE_METHOD_EGL_IMAGE;
		}
		if ("SH-07D".equals(Build.MODEL) && "SHARP".equals(Build.MANUFACTURER)) {
			return CAPTURE_METHOD_EGL_IMAGE;
		}
		if ("SH-09D".equals(Build.MODEL) && "SHARP".equals(Build.MANUFACTURER)) {
			return CAPTURE_METHOD_EGL_IMAGE;
		}
		if ("SH-10D".equals(Build.MODEL) && "SHARP".equals(Build.MANUFACTURER)) {
			return CAPTURE_METHOD_EGL_IMAGE;
		}
		if ("SH-06E".equals(Build.MODEL) && "SHARP".equals(Build.MANUFACTURER)) {
			return CAPTURE_METHOD_EGL_IMAGE;
		}
		if ("SH-01F".equals(Build.MODEL) && "SHARP".equals(Build.MANUFACTURER)) {
			return CAPTURE_METHOD_EGL_IMAGE;
		}
		if ("SH-07E".equals(Build.MODEL) && "SHARP".equals(Build.MANUFACTURER)) {
			return CAPTURE_METHOD_EGL_IMAGE;
		}
		if ("SH-02F".equals(Build.MODEL) && "SHARP".equals(Build.MANUFACTURER)) {
			return CAPTURE_METHOD_EGL_IMAGE;
		}

		// Everything else below KitKat falls back to glReadPixels.
		return CAPTURE_METHOD_GL_READ_PIXELS;
	}

	public CameraCaptureSession(final Context context, final Callback callback, final int method) {
		this(context, callback, method, null);
	}

	public CameraCaptureSession(final Context context, final Callback callback) {
		this(context, callback, chooseCaptureMethod(), null);
	}

	public CameraCaptureSession(final Context context, final Callback callback, GpuContext gpuContext) {
		this(context, callback, chooseCaptureMethod(), gpuContext);
	}

	/**
	 * Blocks until the camera thread has created its context and handler, so getHandler is
	 * non-null once this returns. A negative method throws before any thread is started.
	 */
	public CameraCaptureSession(final Context context,
								final Callback callback,
								final int method,
								GpuContext gpuContext) {
		super();


		if (method < 0) {
			throw new RuntimeException("Invalid captureMethod");
		}
		mThread = new CameraThread(context, callback, method, gpuContext);
		mThread.setName(TAG);
		mThread.start();
		mThread.waitUntilReady();
	}

	public int getCaptureMethod() {
		return mThread.getCaptureMethod();
	}

	/**
	 * True for the two paths that copy pixels without glReadPixels.
	 */
	public boolean isFaster() {
		final int captureMethod = getCaptureMethod();
		return (captureMethod == CAPTURE_METHOD_EGL_IMAGE||
				captureMethod == CAPTURE_METHOD_IMAGE_READER);
	}

	/**
	 * Messages and Runnables posted here run on the camera thread with whichever surface was made
	 * current last.
	 */
	public Handler getHandler() {
		return mThread.getHandler();
	}

	public void runOnGLThread(final Runnable r) {
		final Handler h = getHandler();
		h.post(r);
	}
	/**
	 * Blocks until the thread has finished its teardown; calling it from the camera thread itself
	 * would wait forever on join.
	 */
	public void quit() {
		if (mThread == null) {
			return;
		}
		mThread.getHandler().sendQuit();
		try {
			mThread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		mThread = null;
	}

	public void open(final int cameraId) {
		if (mThread == null) {
			return;
		}
		mThread.getHandler().sendOpen(cameraId);
	}

	public void release() {
		if (mThread == null) {
			return;
		}
		mThread.getHandler().sendRelease();
	}

	/**
	 * The picture size sets the back framebuffer, and scale shrinks the delivered bitmap, e.g.
	 * 1366x768 at 0.5 gives 680x384.
	 */
	public void startPreview(final int pictureWidth, final int pictureHeight, final float scale) {
		if (mThread == null) {
			return;
		}
		mThread.getHandler().sendStartPreview(pictureWidth, pictureHeight, scale);
	}

	public void stopPreview() {
		if (mThread == null) {
			return;
		}
		mThread.getHandler().sendStopPreview();
	}

	public void resumePreview() {
		if (mThread == null) {
			return;
		}
		mThread.getHandler().sendResumePreview();
	}

	public void pausePreview() {
		if (mThread == null) {
			return;
		}
		mThread.getHandler().sendPausePreview();
	}

	public void setDisplayOrientation(final int degrees) {
		if (mThread == null) {
			return;
		}
		mThread.getHandler().sendSetDisplayOrientation(degrees);
	}

	/**
	 *
	 * @param sizePercent 表示倍率(百分率)
	 */
	public void setZoom(final int sizePercent) {
		if (mThread == null) {
			return;
		}
		mThread.getHandler().sendSetZoom(sizePercent);
	}

	public void setTorch(final boolean on) {
		mThread.getHandler().sendSetTorch(on);
	}

	public void takePicture() {
		takePicture(true);
	}

	/**
	 * The shutter-sound setting is read now, when the request is queued.
	 */
	public void takePicture(final boolean autoFocusBeforeTakePicture) {
		mThread.getHandler().sendTakePicture(mShutterSoundEnabled, autoFocusBeforeTakePicture);
	}


	/**
	 * 描画先を変更 .
	 */
	public void setRenderingTarget(SurfaceTexture texture, int width, int height) {
		mThread.getHandler().sendSetRenderingTarget(texture, width, height);
	}

	/**
	 * 描画時に呼ばれるコールバックを設定する.
	 */
	public void setRenderCallback(GpuRenderCallback callback) {
		mThread.getHandler().sendSetRenderCallback(callback);
	}

	public void setCameraStatusCallback(CameraStatusCallback callback) {
		mThread.getHandler().sendSetCameraStatusCallback(callback);
	}

	/**
	 * With the 16 ms gap, calls at 0, 10 and 20 ms send only the first and third; the field starts
	 * at 0, so the first call after boot-time uptime passes.
	 */
	public void requestRender() {
		// 60FPSを上限として描画要求の頻度を制限する
		final long now = SystemClock.uptimeMillis();
		if (now - mRequestRenderTime >= (16)) {
			mRequestRenderTime = now;
			mThread.getHandler().sendRequestRender();
		}
	}

	/**
	 * 描画先を変更 .
	 */
	public void setRenderingTarget(Surface surface, int width, int height) {
		mThread.getHandler().sendSetRenderingTarget(surface, width, height);
	}

	/**
	 * The boolean is the audio flag for the recorder.
	 */
	public void startRecording(boolean enable,final VideoRecorder.IRecorderEventListener listener) {
		mThread.getHandler().sendStartRecording(enable, listener);
	}

	public void stopRecording() {
		mThread.getHandler().sendStopRecording();
	}

	/**
	 * Reads the recorder state directly from the calling thread rather than through the handler.
	 */
	public boolean isRecording() {
		if ((mThread == null) || (mThread.mVideoRecorder == null)) {
			return false;
		}
		return mThread.mVideoRecorder.isRecording();
	}
}
