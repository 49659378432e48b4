/*
 * Runs a USB video-class camera on its own looper thread and turns its frames into an on-screen
 * preview, per-frame preview bitmaps, JPEG stills and recorded video. The public session methods
 * only check that the worker thread exists and post a message. CameraHandler decodes each message
 * and calls the matching CameraThread method, so the camera, EGL and GL work driven by those
 * messages happens on that one thread in posting order. Frames arrive in an external OES texture
 * and are drawn rotated and zoomed into a back framebuffer. They are then copied to an optional
 * rendering target and to an ImageReader whose images become bitmaps. init must come first: it
 * starts the thread, waits for its handler and registers for USB events, after which open requests
 * permission and a granted connection opens the camera.
 */
package jp.co.telvezo.smartfield.ocam;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.PointF;
import android.graphics.SurfaceTexture;
import android.hardware.usb.UsbDevice;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaActionSound;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.util.Pair;
import android.util.Size;
import android.view.Surface;
import android.view.WindowManager;

import com.serenegiant.usb.IFrameCallback;
import com.serenegiant.usb.USBMonitor;
import com.serenegiant.usb.UVCCamera;

import java.io.ByteArrayOutputStream;
import java.lang.ref.WeakReference;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.HashMap;
import java.util.Map;

import jp.co.telvezo.graphics.BitmapUtils;
import jp.co.telvezo.graphics.externalcamera.ExternalCameraParameter;
import jp.co.telvezo.graphics.externalcamera.ExternalCameraUtils;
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
import jp.co.telvezo.smartfield.gadget.VideoRecorder;
import jp.co.telvezo.smartfield.util.CacheFileUtils;
import jp.co.telvezo.smartfield.util.ImageUtil;

/**
 * Most public methods return 9 when init has not created the worker thread, -1 when the message
 * could not be queued, and 0 once it is queued. The work itself runs later on the camera thread,
 * so a 0 does not mean the operation succeeded.
 */
public class ExternalCameraCaptureSession implements ICameraCaptureSessionBase {
	private static final String TAG = ExternalCameraCaptureSession.class.getSimpleName();
	
    /**
     * Kept only to build the CameraThread in init.
     */
    private Context mContext;
    private CameraThread mThread;
    private Callback mCallback;
    /**
     * Uptime in milliseconds of the last render request let through by requestRender; starts at 0.
     */
    private long mRequestRenderTime;
    /**
     * Passed on to CameraThread, whose getCaptureMethod does not read it.
     */
    private int mCaptureMethod;
    public final static int CAPTURE_METHOD_NONE = -1;
    public final static int CAPTURE_METHOD_GL_READ_PIXELS = 0; // 普通に read pixels で。
    public final static int CAPTURE_METHOD_EGL_IMAGE = 1; // EGL Image を使う。
    public final static int CAPTURE_METHOD_IMAGE_READER = 2; // image reader で。
    private boolean mShutterSoundEnabled = false;

    /**
     * Formats with String.format before logging, so a literal percent sign in format must be
     * written as %%.
     */
    private static void LOGD(String format, Object... args) {
    	Log.d(TAG, String.format(format, args));
    }

    /**
     * CameraThread.run creates it after Looper.prepare, so it is bound to the camera thread's
     * looper. Every send method may be called from any thread, while handleMessage always runs on
     * the camera thread. It holds the thread only weakly, so a queued message does not keep a
     * finished thread reachable.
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
    	private static final int MSG_SET_TORCH = 7; // 使用不可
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

    	/**
    	 * Held by the rendering-target senders while they enqueue and by frameAvailable while it
    	 * updates and draws, so a caller setting a new target waits until the frame in progress
    	 * has been drawn.
    	 */
    	private Object renderingTargetLock = new Object();

    	public Object getRenderingTargetLock() {
    		return renderingTargetLock;
		}

    	private final WeakReference<CameraThread> mThread;

        public CameraHandler(CameraThread thread) {
            mThread = new WeakReference<>(thread);
        }
        
        public boolean sendQuit() {
			return sendMessage(obtainMessage(CameraHandler.MSG_QUIT));
		}
        
        public boolean sendOpen(USBMonitor.UsbControlBlock usbControlBlock) {
			return sendMessage(obtainMessage(CameraHandler.MSG_OPEN, usbControlBlock));
		}
        
        public boolean sendRelease() {
			return sendMessage(obtainMessage(CameraHandler.MSG_RELEASE));
		}
        
        /**
         * The float scale travels boxed in obj and is unboxed in handleMessage; width and height
         * go in arg1 and arg2.
         */
        public boolean sendStartPreview(int width, int height, float percent) {
			return sendMessage(obtainMessage(MSG_START_PREVIEW, width, height, percent));
		}
        
        public boolean sendStopPreview() {
			return sendMessage(obtainMessage(MSG_STOP_PREVIEW));
		}
        
        public boolean sendResumePreview() {
			return sendMessage(obtainMessage(MSG_RESUME_PREVIEW));
		}
        
        public boolean sendPausePreview() {
			return sendMessage(obtainMessage(MSG_PAUSE_PREVIEW));
		}
        
        public boolean sendSetZoom(int zoom) {
			return sendMessage(obtainMessage(MSG_SET_ZOOM, zoom, 0));
		}
        
        /**
         * The flag is packed into arg1 as 1 or 0 because Message carries only int arguments
         * besides obj.
         */
        public boolean sendTakePicture(boolean autoFocus) {
			return sendMessage(obtainMessage(MSG_TAKE_PICTURE, autoFocus ? 1 : 0, 0));
		}
        
        public boolean sendSetDisplayOrientation(int degrees) {
			return sendMessage(obtainMessage(MSG_SET_DISPLAY_ORIENTATION, degrees, 0));
		}
        
        public boolean sendFrameAvailable() {
			return sendMessage(obtainMessage(MSG_FRAME_AVAILABLE));
		}
        
        /**
         * Only the enqueue is under the lock; the target is applied later, when the camera thread
         * handles the message.
         */
        public boolean sendSetRenderingTarget(SurfaceTexture surfaceTexture, int width, int height) {
        	synchronized (getRenderingTargetLock()) {
        		return sendMessage(obtainMessage(MSG_SET_RENDERING_TARGET, width, height, surfaceTexture));
        	}
		}

		public boolean sendSetRenderingTarget(Surface surface, int width, int height) {
			synchronized (getRenderingTargetLock()) {
				return sendMessage(obtainMessage(MSG_SET_RENDERING_TARGET_SURFACE, width, height, surface));
			}
		}

        public boolean sendSetRenderCallback(GpuRenderCallback callback) {
        	return sendMessage(obtainMessage(MSG_SET_POST_RENDER_CALLBACK, callback));
		}
        
        public boolean sendRequestRender() {
        	return sendMessage(obtainMessage(MSG_REQUEST_RENDER));
		}
        
        public boolean sendSetCameraStatusCallback(ICameraStatusCallback callback) {
			return sendMessage(obtainMessage(MSG_SET_CAMERA_STARUS_CALLBACK, callback));
		}

		public boolean sendStartRecording(boolean isSoundRecording, VideoRecorder.IRecorderEventListener listener) {
            return sendMessage(obtainMessage(CameraHandler.MSG_START_RECORDING, isSoundRecording ? 1 : 0, 0, listener));
        }

        public boolean sendStopRecording() {
            return sendMessage(obtainMessage(CameraHandler.MSG_STOP_RECORDING));
        }

        @Override
        public void handleMessage(Message inputMessage) {
			// Drops the message if the thread object has already been collected.
			final CameraThread cameraThread = mThread.get();
			if (cameraThread == null) {
				LOGD("thread is already null.");
				return;
			}

            switch (inputMessage.what) {
			case MSG_QUIT:
				cameraThread.quit();
				break;
			case MSG_OPEN:
				cameraThread.openCamera((USBMonitor.UsbControlBlock) inputMessage.obj);
				break;
            case MSG_RELEASE:
				cameraThread.releaseCamera();
				break;
			case MSG_START_PREVIEW:
				cameraThread.startPreview(inputMessage.arg1, inputMessage.arg2, (Float) inputMessage.obj);
				break;
			case MSG_STOP_PREVIEW:
				cameraThread.stopPreview();
				break;
			case MSG_RESUME_PREVIEW:
				cameraThread.resumePreview();
				break;
			case MSG_PAUSE_PREVIEW:
				cameraThread.pausePreview();
				break;
			case MSG_SET_ZOOM:
				cameraThread.setZoom(inputMessage.arg1);
				break;
			// Torch messages are accepted and ignored.
			case MSG_SET_TORCH:
				break;
			case MSG_TAKE_PICTURE:
				cameraThread.takePicture(inputMessage.arg1 != 0);
				break;
			case MSG_SET_DISPLAY_ORIENTATION:
				cameraThread.setDisplayOrientation(inputMessage.arg1);
				break;
			case MSG_FRAME_AVAILABLE:
				cameraThread.frameAvailable();
				break;
			case MSG_SET_RENDERING_TARGET:
				cameraThread.setRenderingTarget((SurfaceTexture)inputMessage.obj, inputMessage.arg1, inputMessage.arg2);
				break;
			case MSG_SET_RENDERING_TARGET_SURFACE:
				cameraThread.setRenderingTarget((Surface)inputMessage.obj, inputMessage.arg1, inputMessage.arg2);
				break;
    		case MSG_SET_POST_RENDER_CALLBACK:
    			cameraThread.setRenderCallback((GpuRenderCallback)inputMessage.obj);
    			break;
    		// A render request draws the current texture content again without pulling a new
    		// camera frame.
    		case MSG_REQUEST_RENDER:
    			cameraThread.draw();
    			break;
    		case MSG_SET_CAMERA_STARUS_CALLBACK:
    			cameraThread.setCameraCaptureCallback((ICameraStatusCallback)inputMessage.obj);
    			break;
			case MSG_START_RECORDING:
				cameraThread.startRecording((VideoRecorder.IRecorderEventListener)inputMessage.obj, inputMessage.arg1 != 0);
				break;
			case MSG_STOP_RECORDING:
				cameraThread.stopRecording();
				break;
			default:
				LOGD("Unknown message (%d)", inputMessage.what);
				break;
            }
        }

    }

	/**
	 * Owns the USB monitor, the UVCCamera, the EGL context and all GL objects. Most of its state
	 * is touched from handleMessage on its own looper, while requestPermission, init, unregister
	 * and waitUntilReady are called directly from the session's caller.
	 */
	private static class CameraThread extends Thread {
        /**
         * Default texture coordinates shared by the two passes that copy the back framebuffer.
         */
        private static final FloatBuffer sTextureCoords
                = GpuUtils.getDefaultImageVertices();
		/**
		 * Selector values for setParams; each one picks a single property to copy from an
		 * ExternalCameraParameter to the camera.
		 */
		private final int CAMERA_PARAM_AUTO_FOCUS = 0;
		private final int CAMERA_PARAM_FOCUS = 1;
		private final int CAMERA_PARAM_AUTO_WHITE_BALANCE = 2;
		private final int CAMERA_PARAM_WHITE_BALANCE = 3;
		private final int CAMERA_PARAM_BRIGHTNESS = 4;
		private final int CAMERA_PARAM_CONTRAST = 5;
		private final int CAMERA_PARAM_SHARPNESS = 6;
		private final int CAMERA_PARAM_GAIN = 7;
		private final int CAMERA_PARAM_GAMMA = 8;
		private final int CAMERA_PARAM_SATURATION = 9;
		private final int CAMERA_PARAM_HUE = 10;
		private final int CAMERA_PARAM_POWER_LINE_FREQUENCY = 11;
		private final int CAMERA_PARAM_ZOOM = 12;
		private final int CAMERA_PARAM_PREVIEW_SIZE_AND_FPS = 13;
		/**
		 * Milliseconds between attaching the recorder surface and starting the recorder.
		 */
		private static final int DELAY_START_RECORDING = 500;

        /**
         * Guards mReady so waitUntilReady can block until run has created mHandler.
         */
        private final Object mStartLock = new Object();
        private boolean mReady = false;
		/**
		 * Set while a USB permission request is outstanding; onConnect and onCancel clear it.
		 */
		private boolean isRequestingPermission;
		/**
		 * Zoom as a percentage, divided by 100 in renderToBackFramebuffer, so 50 passes 0.5 to the
		 * vertex builder.
		 */
		private int mSizePercent = 100;
        private final Context mContext;
		private MediaActionSound mMedia;
		private final WindowManager mWM;
		private IUsbDeviceConnectionListener mListener;

		/**
		 * Orientation read from the window manager when preview starts; setDisplayOrientation
		 * falls back to it for angles that are not multiples of 90.
		 */
		private int mDisplayOrientationDefault;
		private int mDisplayOrientation;
		private CameraHandler mHandler;
        private final Callback mCallback;
        private SurfaceTexture mCameraTexture;
        /**
         * The caller's SurfaceTexture target, kept so startPreview can apply it again.
         */
        private SurfaceTexture mSurfaceTexture;
        private ImageReader mImageReader;
        /**
         * The caller's or the recorder's Surface target, kept for the same reason.
         */
        private Surface mSurface;
        private GpuWindowSurface mRenderingSurface;
        private int mRenderingWidth;
        private int mRenderingHeight;
        /**
         * Orthographic projection over the target's pixel size, recomputed whenever a rendering
         * target is set.
         */
        private float[] mRenderingProjectionMatrix = new float[16];
		private UVCCamera mUVCCamera;
        private ICameraStatusCallback mCameraStatusCallback;
        /**
         * Preview request stored by startPreview, including when it arrives before the camera is
         * open; startRecording also reads it for the aspect ratio.
         */
        private int mCachedWidth;
        private int mCachedHeight;
        private float mCachedScale;
        /**
         * True while a startPreview is deferred because no camera is open; openCamera then posts
         * it again.
         */
        private boolean mStartPreviewCalledAndNotExecuted = false;
        private GpuContext mGpuContext;
        private GpuSimpleProgram mProgram;
        private GpuSimpleProgram mTextureProgram;
        private GpuFramebuffer mBackFramebuffer;
		private GpuOesTexture mTexture;
		/**
		 * ARGB bitmap at the scaled read size, refilled from each ImageReader image and handed to
		 * onCameraPreviewFrame; the same object is reused for every frame.
		 */
		private Bitmap mBitmap;
		private ByteBuffer mPictureByteBuffer = null;
		private GpuOffscreenSurface mGpuOffscreenSurface;
		private int mCameraPreviewWidth;
		private int mCameraPreviewHeight;
		private int mCameraId;
		private GpuRenderCallback mRenderCallback;
		private final int mCaptureMethod;
		/**
		 * EGL surface over the ImageReader; its presence is exactly what isPreviewStarted tests.
		 */
		private GpuWindowSurface mWindowSurface;
		private USBMonitor mUSBMonitor;
		/**
		 * Attached devices keyed by device id, so requestPermission can find a device from the id
		 * given to open.
		 */
		private Map<Integer, UsbDevice> mUsbDevices;
		/**
		 * RGB565 bitmap at the camera's preview size, created by setParams and filled by the frame
		 * callback when a still is taken.
		 */
		private Bitmap bitmap;
		/**
		 * One-shot request for a still, set by takePicture and cleared by the first frame callback
		 * that sees it; guarded by needTakePictureLock.
		 */
		private boolean needTakePicture;
		private final Object needTakePictureLock = new Object();
		private VideoRecorder mVideoRecorder;
		private ExternalCameraParameter mParams;

		/**
		 * mOnDeviceConnectionListener is a field initializer, so it is already assigned when this
		 * body runs and can be handed to the USBMonitor here.
		 */
		public CameraThread(Context context, Callback callback, int captureMethod, GpuContext gpuContext) {
            mCallback = callback;
			mCaptureMethod = captureMethod;
			mGpuContext = gpuContext;
			mWM = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			mUSBMonitor = new USBMonitor(context, mOnDeviceConnectionListener);
			mUsbDevices = new HashMap<>();
            mContext = context;
		}
        
		/**
		 * Keeps mUsbDevices in step with attach and detach and forwards each event to the outer
		 * listener and then to Callback. The listener returns a device name; on attach or detach
		 * an empty name skips the Callback notification.
		 */
		private USBMonitor.OnDeviceConnectListener mOnDeviceConnectionListener = new USBMonitor.OnDeviceConnectListener() {
				@Override
				public void onAttach(UsbDevice device) {
					mUsbDevices.put(device.getDeviceId(), device);
					String deviceName = mListener.onAttach(device);
					if (deviceName.equals("")) {
						LOGD("The device %s is not Camera", device.getDeviceName());
						return;
					}
					mCallback.onUsbDeviceAttached(deviceName);
				}
				@Override
				public void onDettach(UsbDevice device) {
					mUsbDevices.remove(device.getDeviceId());
					String deviceName = mListener.onDettach(device);
					if (deviceName.equals("")) {
						LOGD("The device %s is not Camera", device.getDeviceName());
						return;
					}
					mCallback.onUsbDeviceDettached(deviceName);
				}

				@Override
				public void onConnect(UsbDevice device, USBMonitor.UsbControlBlock usbControlBlock, boolean createNew) {
					// Clears the pending flag first so a new request can be made, then posts the
					// open to the camera thread, where openCamera runs.
					isRequestingPermission = false;
					getHandler().sendOpen(usbControlBlock);
					String deviceName = mListener.onConnect(device);
					mCallback.onUsbDeviceConnected(deviceName);
				}

				@Override
				public void onDisconnect(UsbDevice device, USBMonitor.UsbControlBlock usbControlBlock) {
					String deviceName = mListener.onDisConnect(device);
					mCallback.onUsbDeviceDisconnected(deviceName);
				}

				@Override
				public void onCancel(UsbDevice device) {
					isRequestingPermission = false;
					String deviceName = mListener.onCancel(device);
					mCallback.onUsbDeviceCanceled(deviceName);
				}
		};

		/**
		 * Returns 6 while an earlier request is still pending, 0 when USBMonitor.requestPermission
		 * returns false, and 3 otherwise. The camera itself is opened later from onConnect.
		 */
		public int requestPermission(int deviceId) {
			if (isRequestingPermission) {
				LOGD("permission has already been requesting");
				return 6;
			}
			isRequestingPermission = true;
			UsbDevice usbDevice = mUsbDevices.get(deviceId);
			boolean isOpen = mUSBMonitor.requestPermission(usbDevice);
			if (!isOpen) {
				return 0;
			}
			return 3;
		}

		/**
		 * Stores the listener before registering, so it is in place before any USB event arrives.
		 * Returns 9 if registering throws and 0 otherwise.
		 */
		public int init(IUsbDeviceConnectionListener listener) {
			try {
				mListener = listener;
				mUSBMonitor.register();
			} catch (Exception e){
				Log.e(TAG, e.getMessage(), e);
				return 9;
			}
			return 0;
		}

		public int unregister(){
			mUSBMonitor.unregister();
			return 0;
		}

        /**
         * Prepares the looper and creates a GPU context only when none was supplied. It then makes
         * a 1x1 offscreen surface current, publishes the handler and signals waitUntilReady, and
         * loops until quit. After the loop it notifies the render callback, releases the camera
         * and GL objects, and drops the context.
         */
        @Override
        public void run() {
            Looper.prepare();
			GpuContext gpuContext = mGpuContext;
			if (gpuContext == null) {
				int versionHint = 0; // ES2
				if (Build.VERSION.SDK_INT >= 18) {
					versionHint = 3; // ES 3.0
				}
				gpuContext = new GpuContext(null, versionHint);
				mGpuContext = gpuContext;
			}

			preStart();
			mHandler = new CameraHandler(this);

			// mReady is set only after mHandler is assigned, so a caller woken by notify always
			// finds a handler.
			synchronized (mStartLock) {
                mReady = true;
                mStartLock.notify(); // signal waitUntilReady()
            }

            LOGD("loop start.");
            Looper.loop();
            LOGD("loop done.");
			GpuRenderCallback postRenderCallback = mRenderCallback;
			if (postRenderCallback != null) {
				postRenderCallback.onRenderStop();
			}
            releaseCamera();
            releaseGl();
            mGpuContext = null;

            synchronized (mStartLock) {
                mReady = false;
            }
        }

        /**
         * Loops on mReady to cover spurious wakeups; an interrupt is logged and the waiting
         * continues.
         */
        private void waitUntilReady() {
            synchronized (mStartLock) {
                while (!mReady) {
                    try {
                        mStartLock.wait();
                    } catch (InterruptedException e) {
						Log.e(TAG, e.getMessage(), e);
                    }
                }
            }
        }

        private CameraHandler getHandler() {
            return mHandler;
        }

		/**
		 * Quitting the looper lets the current message finish, and the rest of the teardown runs
		 * in run after Looper.loop returns. Here it reports status -1, destroys the USB monitor
		 * and the camera, and clears the deferred-preview flag.
		 */
		private void quit() {
			LOGD("quit");
			Looper looper = Looper.myLooper();
			if (looper != null) {
				looper.quit();
			}
			if (mCameraStatusCallback != null) {
				mCameraStatusCallback.onCameraStatus(-1);
			}
			if (mUSBMonitor != null) {
				mUSBMonitor.destroy();
				mUSBMonitor = null;
			}
			if (mUVCCamera != null) {
				mUVCCamera.destroy();
				mUVCCamera = null;
			}
			if (mUsbDevices != null) {
				mUsbDevices = null;
			}
			if (mParams != null) {
				mParams = null;
			}
			mStartPreviewCalledAndNotExecuted = false;
		}

        /**
         * Gives the context a current surface even when no target exists. It does nothing if the
         * offscreen surface already exists, so it does not make that surface current again.
         */
        private void preStart() {
        	if (mGpuOffscreenSurface == null) {
				mGpuOffscreenSurface = new GpuOffscreenSurface(mGpuContext, 1, 1);
				mGpuOffscreenSurface.makeCurrent();
			}
        }

        /**
         * Always reports image-reader capture, whatever method was passed to the constructor.
         */
        public int getCaptureMethod() {
			return CAPTURE_METHOD_IMAGE_READER;
		}

		/**
		 * Ignored if a camera is already open. On success it waits 100 ms, lets Callback adjust
		 * the parameters and applies all of them. It then records the preview size, installs the
		 * still-picture frame callback and posts a deferred startPreview again. A failing open is
		 * reported through onCameraOpenFailed and leaves mUVCCamera null.
		 */
		private void openCamera(final USBMonitor.UsbControlBlock usbControlBlock) {
			if (mUVCCamera != null) {
				LOGD("camera is already opened.");
				return;
			}

			final UVCCamera uvcCamera = new UVCCamera();
			try {
				uvcCamera.open(usbControlBlock);
			} catch (RuntimeException e) {
				Log.e(TAG, e.getMessage(), e);
				mCallback.onCameraOpenFailed(e);
				return;
			}


			try {
				sleep(100);
			} catch (InterruptedException e) {
				System.err.println(e.toString());
			}

			// onCameraConfigure receives the parameter object before any value is applied, so
			// changes made there reach the camera.
			final ExternalCameraParameter params = new ExternalCameraParameter(uvcCamera);
			mCallback.onCameraConfigure(params);

			mCameraId = usbControlBlock.getDeviceId();
			// Must be assigned before the setParams calls, which return early while mUVCCamera is
			// null.
			mUVCCamera = uvcCamera;
			setParams(CAMERA_PARAM_AUTO_FOCUS, params);
			setParams(CAMERA_PARAM_FOCUS, params);
			setParams(CAMERA_PARAM_AUTO_WHITE_BALANCE, params);
			setParams(CAMERA_PARAM_WHITE_BALANCE, params);
			setParams(CAMERA_PARAM_BRIGHTNESS, params);
			setParams(CAMERA_PARAM_CONTRAST, params);
			setParams(CAMERA_PARAM_SHARPNESS, params);
			setParams(CAMERA_PARAM_GAIN, params);
			setParams(CAMERA_PARAM_GAMMA, params);
			setParams(CAMERA_PARAM_SATURATION, params);
			setParams(CAMERA_PARAM_HUE, params);
			setParams(CAMERA_PARAM_POWER_LINE_FREQUENCY, params);
			setParams(CAMERA_PARAM_ZOOM, params);
			// Applied last; it also creates the RGB565 bitmap that the frame callback below fills.
			setParams(CAMERA_PARAM_PREVIEW_SIZE_AND_FPS, params);
			mParams = params;

			final Pair<Integer, Integer> previewSize = params.getPreviewSize();
			mCameraPreviewWidth = previewSize.first;
			mCameraPreviewHeight = previewSize.second;

			if (mCameraStatusCallback != null) {
				mCameraStatusCallback.onCameraStatus(0);
			}

			// Frames are requested as RGB565 to match that bitmap, and only a frame that finds
			// needTakePicture set is encoded. The check-and-clear happens under the lock, so one
			// request yields one JPEG. clear resets the position to 0, so copyPixelsFromBuffer
			// reads from the start of the frame.
			uvcCamera.setFrameCallback(new IFrameCallback() {
				@Override
				public void onFrame(ByteBuffer frame) {
					synchronized (needTakePictureLock) {
						if (!needTakePicture) {
							return;
						}
						needTakePicture = false;
					}
					((Buffer) frame).clear();
					bitmap.copyPixelsFromBuffer(frame);

					ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
					bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
					mCallback.onCameraJpegPicture(mDisplayOrientation, byteArrayOutputStream.toByteArray());
				}
			}, UVCCamera.PIXEL_FORMAT_RGB565);

			// Runs after the camera and parameters are set, so the reposted startPreview passes
			// its null check and really starts.
			if (mStartPreviewCalledAndNotExecuted) {
				getHandler().sendStartPreview(mCachedWidth, mCachedHeight, mCachedScale);
			}

			// The recorder and the three sounds are created for each opened camera; releaseCamera
			// drops them.
			mVideoRecorder = new VideoRecorder(mContext);

			mMedia = new MediaActionSound();
			mMedia.load(MediaActionSound.SHUTTER_CLICK);
			mMedia.load(MediaActionSound.START_VIDEO_RECORDING);
			mMedia.load(MediaActionSound.STOP_VIDEO_RECORDING);
		}

		/**
		 * Besides the camera, it releases the rendering surface and the offscreen surface made by
		 * preStart, then reports status 1. The caller's SurfaceTexture and Surface fields are
		 * kept.
		 */
		private void releaseCamera() {
			if (mUVCCamera != null) {
				mUVCCamera.stopPreview();
				mUVCCamera.destroy();
				mUVCCamera = null;
			}
            if (mCameraTexture != null) {
                mCameraTexture.release();
                mCameraTexture = null;
            }
            releaseGl();
            if (mRenderingSurface != null) {
				mRenderingSurface.release();
				mRenderingSurface = null;
			}
			if (mGpuOffscreenSurface != null) {
				mGpuOffscreenSurface.release();
				mGpuOffscreenSurface = null;
			}

            if (mCameraStatusCallback != null) {
				mCameraStatusCallback.onCameraStatus(1);
			}

			if (mParams != null) {
				mParams = null;
			}
			if (mVideoRecorder != null) {
				mVideoRecorder = null;
			}
			if (mMedia != null) {
				mMedia.release();
				mMedia = null;
			}
		}
        
        /**
         * Preview counts as started while the ImageReader window surface exists; releaseGl clears
         * that surface, so stopPreview also resets this.
         */
        private boolean isPreviewStarted() {
            return mWindowSurface != null;
        }

		/**
		 * start camera preview
		 */
        private void startPreview(int previewWidth, int previewHeight, float scale) {
        	// Requests made before openCamera are cached and replayed by it; a later request
        	// overwrites the cached size.
        	if (mUVCCamera == null) { // camera is not opened yet now.
				LOGD("camera is not opened.");
        		mStartPreviewCalledAndNotExecuted = true;
        		mCachedWidth = previewWidth;
        		mCachedHeight = previewHeight;
        		mCachedScale = scale;
        		return;
        	}

			// Repeat calls while a preview runs are ignored, even with a new size; stopPreview has
			// to come first.
			if (isPreviewStarted()) {
            	LOGD("preview is already started.");
                return;
            }

			// Applies a kept target again so its EGL surface exists before drawing; an existing
			// surface is reused with the stored size.
			if (mSurfaceTexture != null) {
				setRenderingTarget(mSurfaceTexture, mRenderingWidth, mRenderingHeight);
			}
			mCachedWidth = previewWidth;
			mCachedHeight = previewHeight;
			mCachedScale = scale;
			if (mSurface != null) {
				setRenderingTarget(mSurface, mRenderingWidth, mRenderingHeight);
			}

			// startPreviewImpl needs a current context; this temporary 1x1 surface provides one
			// and is released afterwards.
			GpuOffscreenSurface gpuOffscreenSurface = new GpuOffscreenSurface(mGpuContext, 1, 1);
			gpuOffscreenSurface.makeCurrent();
			startPreviewImpl(previewWidth, previewHeight, scale);
			gpuOffscreenSurface.release();
        }

		/**
		 * This method requires EGL Context of mGpuCotenxt must be current.
		 * @param previewWidth Backing Framebuffer's Width
		 * @param previewHeight Backing Framebuffer's Height
		 */
		private void startPreviewImpl(int previewWidth, int previewHeight, float scale) {
			// The back framebuffer keeps the full requested size; only the read-back path is
			// scaled.
			mBackFramebuffer = new GpuFramebuffer(previewWidth, previewHeight);
			mProgram = new GpuSimpleProgram();

			// The read size is the scaled size, truncated and rounded down to a multiple of 4. For
			// example, width 1280 at scale 0.33 gives 422.4, then 422, then 420.
			int readPixelWidth = ((int) (previewWidth * scale)) & ~3;
			int readPixelHeight = ((int) (previewHeight * scale)) & ~3;
			mBitmap = Bitmap.createBitmap(readPixelWidth, readPixelHeight, Bitmap.Config.ARGB_8888);

			mTexture = new GpuOesTexture();
			mTextureProgram = new GpuSimpleProgram(true);
			// The camera decodes into this SurfaceTexture, which feeds the OES texture sampled in
			// renderToBackFramebuffer.
			mCameraTexture = new SurfaceTexture(mTexture.getName());
			mCameraTexture.setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener() {

				@Override
				public void onFrameAvailable(SurfaceTexture surfaceTexture) {
					// Only posts a message, so updateTexImage runs on the camera thread where the
					// context is current.
					mHandler.sendFrameAvailable();
				}
			});

			// RGBAで取得を試す
			mImageReader = ImageReader.newInstance(readPixelWidth, readPixelHeight, PixelFormat.RGBA_8888, 2);
			// Runs on the camera thread because it is registered with mHandler.
			final ImageReader.OnImageAvailableListener onImageAvailableListener = new ImageReader.OnImageAvailableListener() {

				@Override
				public void onImageAvailable(ImageReader reader) {
					Image image = null;
					try {
						// acquireLatestImage drops older queued images, so a slow consumer skips
						// frames instead of falling behind.
						image = reader.acquireLatestImage();
					} catch (UnsupportedOperationException e) {
						// When RGBA reading is unsupported, the reader is replaced by an RGBX
						// reader of the same size, and the window surface is rebuilt on it. The
						// old reader is then detached and closed, and the frame that failed is
						// dropped. Any other failure is rethrown.
						if (mImageReader != null && mImageReader.getImageFormat() == PixelFormat.RGBA_8888) { // retry to load it as RGBX
							Log.w(TAG, "ImageReader failed to load image for RGBA. Retry load image with RGBX.");
							mImageReader = ImageReader.newInstance(mImageReader.getWidth(), mImageReader.getHeight(), PixelFormat.RGBX_8888, 2);
							mImageReader.setOnImageAvailableListener(this, mHandler);
							mWindowSurface.release();
							mWindowSurface = new GpuWindowSurface(mGpuContext, mImageReader.getSurface(), false);
							mWindowSurface.makeCurrent();
							reader.setOnImageAvailableListener(null, null);
							reader.close();
							return;
						} else {
							Log.e(TAG, "ImageReader failed to load image.");
							throw new RuntimeException(e); // re-throw
						}
					}

					if (image == null) {
						return;
					}

					try {
						final int width = image.getWidth();
						final int height = image.getHeight();

						final Image.Plane plane = image.getPlanes()[0];
						ByteBuffer buffer = plane.getBuffer();
						final int rowStride = plane.getRowStride();

						// Images whose size differs from mBitmap are skipped.
						if (mBitmap != null && mBitmap.getWidth() == width && mBitmap.getHeight() == height) {
							BitmapUtils.copyPixelsToBitmap(mBitmap, buffer, rowStride, true, GLES20.GL_RGBA);
							mCallback.onCameraPreviewFrame(mBitmap);
						}
					} finally {
						// The reader allows at most two images, so each one must be closed before
						// new ones can be acquired.
						image.close();
					}
				}
			};
			mImageReader.setOnImageAvailableListener(onImageAvailableListener, mHandler);

			// create EGL surface for ImageReader Surface
			mWindowSurface = new GpuWindowSurface(mGpuContext, mImageReader.getSurface(), false);
			mWindowSurface.makeCurrent();

			// Viewport covers the back framebuffer; each render pass sets its own viewport again.
			GLES20.glViewport(0, 0, previewWidth, previewHeight);

			// Both the current and the fallback orientation are reset from the window manager on
			// every preview start, overriding an earlier setDisplayOrientation.
			mDisplayOrientation = mDisplayOrientationDefault = ExternalCameraUtils.getDisplayOrientation(mWM);

			// Installs the still-picture frame callback again, this time playing the shutter sound
			// before encoding.
			mUVCCamera.setFrameCallback(new IFrameCallback() {
				@Override
				public void onFrame(ByteBuffer frame) {
					synchronized (needTakePictureLock) {
						if (!needTakePicture) {
							return;
						}
						needTakePicture = false;
					}
					if (mMedia != null) mMedia.play(MediaActionSound.SHUTTER_CLICK);
					((Buffer) frame).clear();
					bitmap.copyPixelsFromBuffer(frame);

					ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
					bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
					mCallback.onCameraJpegPicture(mDisplayOrientation, byteArrayOutputStream.toByteArray());
				}
			}, UVCCamera.PIXEL_FORMAT_RGB565);

			// Streaming starts only after the texture, reader and window surface exist, and status
			// 2 is reported afterwards.
			mUVCCamera.setPreviewTexture(mCameraTexture);
			mUVCCamera.startPreview();
			if (mCameraStatusCallback != null) {
				mCameraStatusCallback.onCameraStatus(2);
			}
		}
        
        /**
         * Stops the camera only if preview had started, but always releases GL objects and reports
         * status 3; clearing the flag also cancels a deferred start.
         */
        private void stopPreview() {
        	if (isPreviewStarted()) {
        		mUVCCamera.stopPreview();
			}
			releaseGl(); // mRenderingSurface（SurfaceTexture）は release しない
			if (mCameraStatusCallback != null) {
				mCameraStatusCallback.onCameraStatus(3);
			}
        	mStartPreviewCalledAndNotExecuted = false;
        }
        
        /**
         * Restarts camera streaming with the existing GL objects and creates nothing. It reports
         * status 4 even when nothing was restarted.
         */
        private void resumePreview() {
        	if (isPreviewStarted()) {
        		mUVCCamera.startPreview();
			}
			if (mCameraStatusCallback != null) {
				mCameraStatusCallback.onCameraStatus(4);
			}
        	mStartPreviewCalledAndNotExecuted = false;
        }
        
        /**
         * Stops streaming but keeps every GL object, so resumePreview can continue; reports status
         * 5.
         */
        private void pausePreview() {
        	if (isPreviewStarted()) {
				mUVCCamera.stopPreview();
			}
			if (mCameraStatusCallback != null) {
				mCameraStatusCallback.onCameraStatus(5);
			}
        }
        
        /**
         * Only stored; it takes effect on the next drawn frame.
         */
        private void setZoom(int percent) {
        	mSizePercent = percent;
        }
        
		/**
		 * Only arms the flag; the JPEG comes from the next camera frame through
		 * onCameraJpegPicture, so requests made before a frame arrives collapse into one picture.
		 * Auto focus is changed only when the parameters report an auto-focus capability. Status 6
		 * is reported right away.
		 */
		private void takePicture(boolean autoFocus) {
			synchronized (needTakePictureLock) {
				needTakePicture = true;
			}
			if (mParams != null && mParams.getHasAutoFocus()) {
				mParams.setAutoFocus(autoFocus);
				setParams(CAMERA_PARAM_AUTO_FOCUS, mParams);
			}
			if (mCameraStatusCallback != null) {
				mCameraStatusCallback.onCameraStatus(6);
			}
		}

		/**
		 * Any multiple of 90 is kept as given, including 0, 360 or negative values such as -90.
		 * Other values, such as 45, restore the orientation read at preview start.
		 */
		private void setDisplayOrientation(int displayOrientation) {
        	if (displayOrientation % 90 == 0) {
        		mDisplayOrientation = displayOrientation;
				
			} else {
				mDisplayOrientation = mDisplayOrientationDefault;
			}
		}
		
		/**
		 * Holds the rendering-target lock through the texture update and all three passes. It
		 * returns early when preview has not started or the camera texture is gone.
		 */
		private void frameAvailable() {
            synchronized (mHandler.getRenderingTargetLock()) {
                if (!isPreviewStarted() || mCameraTexture == null) {
                    return;
                }
                mCameraTexture.updateTexImage();
                draw();
            }
		}

		/**
		 * Draws three passes in order: camera texture into the back framebuffer, then the back
		 * framebuffer to the optional rendering target, then to the ImageReader surface. The later
		 * passes sample the first pass's texture.
		 */
		private void draw() {
			if (!isPreviewStarted()) {
				return;
			}
			renderToBackFramebuffer();
			renderToRenderingSurface();
			renderToWindowSurface();
		}

        /**
         * A null texture or a non-positive size detaches the target and releases its EGL surface,
         * but the SurfaceTexture itself stays with the caller. A valid call keeps an existing EGL
         * surface and only updates the stored size.
         */
        private void setRenderingTarget(final SurfaceTexture surfaceTexture, final int width, final int height) {
			if (surfaceTexture == null || width <= 0 || height <= 0) {
				mSurfaceTexture = null;
				if (mRenderingSurface != null) {
					// SurfaceTexture は release しない
					Log.d(TAG, "release rendering surface...");
					mRenderingSurface.release();
					mRenderingSurface = null;
				}
			}
			if (surfaceTexture == null || width <= 0 || height <= 0) {
				return;
			}
			// Makes sure a context is current before the window surface is created.
			preStart();
			mSurfaceTexture = surfaceTexture;
			if (mRenderingSurface == null) {
				Log.d(TAG, String.format("create rendering surface(%dx%d)...", width, height));
				mRenderingSurface = new GpuWindowSurface(mGpuContext, surfaceTexture);
			} else {
				Log.d(TAG, String.format("change rendering size(%dx%d)...", width, height));
			}
			mRenderingWidth = width;
			mRenderingHeight = height;

			// Maps pixel coordinates 0..width and 0..height to clip space, so with width 1080 the
			// x value 540 lands in the centre.
			Matrix.orthoM(mRenderingProjectionMatrix, 0, 0.f, width, 0.f, height, -1.0f, 1.0f);
		}

		/**
		 * Follows the same rules as the SurfaceTexture form, except that a different Surface
		 * releases the old EGL surface and builds a new one, while the same Surface only updates
		 * the size. startRecording and stopRecording use this form for the recorder's input.
		 */
		private void setRenderingTarget(final Surface surface, final int width, final int height) {
			if (surface == null || width <= 0 || height <= 0) {
				mSurface = null;
				if (mRenderingSurface != null) {
					Log.d(TAG, "release rendering surface...");
					mRenderingSurface.release();
					mRenderingSurface = null;
				}
			}
			if (surface == null || width <= 0 || height <= 0) {
				return;
			}
			preStart();
			if (mRenderingSurface != null && surface != mSurface) {
				mRenderingSurface.release();
				mRenderingSurface = null;
			}
			mSurface = surface;
			if (mRenderingSurface == null) {
				Log.d(TAG, String.format("create rendering surface(%dx%d)...", width, height));
				mRenderingSurface = new GpuWindowSurface(mGpuContext, surface, false);
			} else {
				Log.d(TAG, String.format("change rendering size(%dx%d)...", width, height));
			}
			mRenderingWidth = width;
			mRenderingHeight = height;

			Matrix.orthoM(mRenderingProjectionMatrix, 0, 0.f, width, 0.f, height, -1.0f, 1.0f);
		}

		/**
		 * onRenderStart fires at once on registration. onPostRender then runs in every
		 * back-framebuffer pass, and onRenderStop runs when the thread ends.
		 */
		private void setRenderCallback(GpuRenderCallback postRenderCallback) {
			mRenderCallback = postRenderCallback;
			if (postRenderCallback != null) {
				postRenderCallback.onRenderStart();
			}
		}
        
        private void setCameraCaptureCallback(ICameraStatusCallback callback) {
			mCameraStatusCallback = callback;
		}
        
        /**
         * Releases the per-preview GL objects and the reader, leaving the rendering and offscreen
         * surfaces alone, then makes no surface current. Afterwards isPreviewStarted is false.
         */
        private void releaseGl() {
			GpuUtils.checkGlError("releaseGl start");
			if (mCameraTexture != null) {
				mCameraTexture.release();
				mCameraTexture = null;
			}
        	if (mWindowSurface != null) {
        		mWindowSurface.release();
				mWindowSurface = null;
			}
			if (mImageReader != null) {
				mImageReader.close();
				mImageReader = null;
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
         * Draws the camera texture into the back framebuffer, rotated for mDisplayOrientation,
         * fitted with its aspect ratio kept, and scaled by mSizePercent.
         */
        private void renderToBackFramebuffer() {
			GpuUtils.checkGlError("draw start (back)");
			final int bufferWidth = mBackFramebuffer.getWidth();
			final int bufferHeight = mBackFramebuffer.getHeight();
			GLES20.glViewport(0, 0, bufferWidth, bufferHeight);
			mBackFramebuffer.bind();
			GpuUtils.clearColorBuffer();
			final GpuRotationMode rotationMode = GpuRotationMode.fromDisplayOrientation(mDisplayOrientation, false);
			// With a rotation that swaps axes, a 640x480 preview is fitted as a 480x640 image.
			final int textureWidth = rotationMode.needsSwapWidthAndHeight() ? mCameraPreviewHeight : mCameraPreviewWidth;
			final int textureHeight = rotationMode.needsSwapWidthAndHeight() ? mCameraPreviewWidth : mCameraPreviewHeight;

			final float percent = mSizePercent / 100.0f;
			mTextureProgram.render(mTexture.getName(), GpuUtils.createVerticesWithPreserveAspectRatioAndFill(bufferWidth, bufferHeight, textureWidth, textureHeight, percent),
					rotationMode.getTextureCoordinatesFloatBuffer());

			// The render callback draws while the back framebuffer is still bound, so its output
			// appears in both later passes.
			GpuRenderCallback postRenderCallback = mRenderCallback;
			if (postRenderCallback != null) {
				postRenderCallback.onPostRender(bufferWidth, bufferHeight);
			}

			// glFinish waits until all drawing into the back framebuffer, the callback's included,
			// has completed before the framebuffer is unbound and sampled.
			GLES20.glFinish();

			// reset framebuffer
			mBackFramebuffer.unbind();
			GpuUtils.checkGlError("draw done (back)");
		}
        
        /**
         * Skipped when no target is set or its size is not positive; otherwise it scales the back
         * framebuffer to fill the target and swaps buffers.
         */
        private void renderToRenderingSurface() {
			if (mRenderingSurface == null) {
				return;
			}
			if (mRenderingWidth <= 0 || mRenderingHeight <= 0) {
				return;
			}
			GpuUtils.checkGlError("draw start (rendering)");
			final int surfaceWidth = mRenderingWidth;
			final int surfaceHeight = mRenderingHeight;
			GLES20.glViewport(0, 0, surfaceWidth, surfaceHeight);
			mRenderingSurface.makeCurrent();
			GpuUtils.clearColorBuffer();

			mProgram.render(mBackFramebuffer.getTextureName(), createVertices(surfaceWidth, surfaceHeight), sTextureCoords);

			mRenderingSurface.swapBuffers();
			GpuUtils.checkGlError("draw done (rendering)");
		}

		/**
		 * Draws at the mBitmap size, which equals the ImageReader size, so each swap queues one
		 * image for onImageAvailable.
		 */
		private void renderToWindowSurface() {
			final int surfaceWidth = mBitmap.getWidth();
			final int surfaceHeight = mBitmap.getHeight();
			GLES20.glViewport(0, 0, surfaceWidth, surfaceHeight);
			GpuUtils.checkGlError("draw start (surface)");
			mWindowSurface.makeCurrent();
			GpuUtils.clearColorBuffer();

			// 背面から取り出した画像をレンダリングする
			mProgram.render(mBackFramebuffer.getTextureName(), createVertices(surfaceWidth, surfaceHeight), sTextureCoords);
			mWindowSurface.swapBuffers();
			GpuUtils.checkGlError("draw done (surface)");
		}
		
		/**
		 * Takes the fill-mode scale factors for the target size against the back framebuffer size
		 * and turns them into a quad.
		 */
		private FloatBuffer createVertices(int surfaceWidth, int surfaceHeight) {
			float xScale, yScale;
			PointF scale = GpuFillMode.PreserveAspectRatioAndFill.getScale(surfaceWidth, surfaceHeight, mBackFramebuffer.getWidth(), mBackFramebuffer.getHeight());
			xScale = scale.x;
			yScale = scale.y;
			return GpuUtils.createVertices(xScale, yScale);
		}

		/**
		 * update camera parameters
		 */
		private void setParams(final int type, final ExternalCameraParameter params) {
			// Does nothing until a camera is open; each type copies one value from params to the
			// camera.
			if (mUVCCamera == null) {
				return;
			}
			switch (type) {
				case CAMERA_PARAM_AUTO_FOCUS:
					mUVCCamera.setAutoFocus(params.getAutoFocus());
					break;
				case CAMERA_PARAM_FOCUS:
					mUVCCamera.setFocus(params.getFocus());
					break;
				case CAMERA_PARAM_AUTO_WHITE_BALANCE:
					mUVCCamera.setAutoWhiteBlance(params.getAutoWhiteBalance());
					break;
				case CAMERA_PARAM_WHITE_BALANCE:
					mUVCCamera.setWhiteBlance(params.getWhiteBalance());
					break;
				case CAMERA_PARAM_BRIGHTNESS:
					mUVCCamera.setBrightness(params.getBrightness());
					break;
				case CAMERA_PARAM_CONTRAST:
					mUVCCamera.setContrast(params.getContrast());
					break;
				case CAMERA_PARAM_SHARPNESS:
					mUVCCamera.setSharpness(params.getSharpness());
					break;
				case CAMERA_PARAM_GAIN:
					mUVCCamera.setGain(params.getGain());
					break;
				case CAMERA_PARAM_GAMMA:
					mUVCCamera.setGamma(params.getGamma());
					break;
				case CAMERA_PARAM_SATURATION:
					mUVCCamera.setSaturation(params.getSaturation());
					break;
				case CAMERA_PARAM_HUE:
					mUVCCamera.setHue(params.getHue());
					break;
				case CAMERA_PARAM_POWER_LINE_FREQUENCY:
					mUVCCamera.setPowerlineFrequency(params.getPowerlineFrequency());
					break;
				case CAMERA_PARAM_ZOOM:
					mUVCCamera.setZoom(params.getZoom());
					break;
				case CAMERA_PARAM_PREVIEW_SIZE_AND_FPS:
					final Pair<Integer, Integer> previewSize = params.getPreviewSize();
					final Pair<Integer, Integer> fps = params.getFps();
					// Requests MJPEG at the preview size with both values of the fps pair, and
					// recreates the still bitmap at that same size.
					mUVCCamera.setPreviewSize(previewSize.first, previewSize.second, fps.first, fps.second, UVCCamera.FRAME_FORMAT_MJPEG, 1.0f);
					bitmap = Bitmap.createBitmap(previewSize.first, previewSize.second, Bitmap.Config.RGB_565);
					break;
				default:
					LOGD("Unknown type (%d)", type);
					break;
			}
		}
        /**
         * Ignored while already recording. The output size comes from ImageUtil.trimSize on the
         * camera preview size and the requested preview's height-to-width ratio; a 1920x1080
         * request gives 0.5625. A failed prepare calls onFailedToStart. Otherwise the recorder
         * surface becomes the rendering target, the start sound plays, and the recorder starts 500
         * ms later.
         */
        private void startRecording(VideoRecorder.IRecorderEventListener listener, boolean isSoundRecording) {
            if(!mVideoRecorder.isRecording()) {
                Size size = ImageUtil.Companion.trimSize(
                        mCameraPreviewWidth,
                        mCameraPreviewHeight,
                        (double)mCachedHeight / mCachedWidth);
                // The frame rate is the second value of the fps pair.
                if (!mVideoRecorder.prepare(
                        size.getWidth(),
                        size.getHeight(),
                        mParams.getFps().second,
                        CacheFileUtils.makeCacheFile(mContext, 1).getAbsolutePath(),
                        isSoundRecording)) {
                    if (listener != null) {
                        listener.onFailedToStart();
                    }
                    return;
                }

                if (listener != null) {
                    mVideoRecorder.setEventListener(listener);
                }
                // Makes the recorder's input surface the rendering target, so from now on each
                // drawn frame also reaches the recorder.
                setRenderingTarget(mVideoRecorder.getSurface(), size.getWidth(), size.getHeight());
				if (mMedia != null) {
					mMedia.play(MediaActionSound.START_VIDEO_RECORDING);
				}
				// A Handler created here is bound to the camera thread's looper, so the delayed
				// start runs on that thread.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						if (!mVideoRecorder.start() && listener != null) {
							listener.onFailedToStart();
						}
					}
				}, DELAY_START_RECORDING);
            }
        }

        /**
         * Stops the recorder, plays the stop sound, and detaches the rendering target by passing
         * null with a negative size, which releases its EGL surface. Does nothing when not
         * recording.
         */
        private void stopRecording() {
            if(mVideoRecorder.isRecording()) {
                mVideoRecorder.stop();
				if (mMedia != null) {
					mMedia.play(MediaActionSound.STOP_VIDEO_RECORDING);
				}
                setRenderingTarget((Surface) null, -1, -1);
            }
        }
	}
	/**
	 * Only stores its arguments; init creates the thread.
	 */
	public ExternalCameraCaptureSession(Context context, Callback callback, int captureMethod) {
		mContext = context;
		mCallback = callback;
		mCaptureMethod = captureMethod;
	}

	/**
	 * Defaults to image-reader capture.
	 */
	public ExternalCameraCaptureSession(Context context, Callback callback) {
		this(context, callback, CAPTURE_METHOD_IMAGE_READER);
	}

    /**
     * Parses id as a decimal device id and asks for USB permission. Returns the thread's result,
     * or 1 if parsing or the request throws.
     */
    @Override
    public int open(String id) {
		int result = 1;
		try {
			int deviceId = Integer.parseInt(id);
			result = mThread.requestPermission(deviceId);
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}
		return result;
    }

	@Override
	public int getCaptureMethod() {
		return mThread.getCaptureMethod();
	}

	/**
	 * Because the thread reports image-reader capture, this is true whenever a thread exists.
	 */
	@Override
	public boolean isFaster() {
		int captureMethod = getCaptureMethod();
		return (captureMethod == CAPTURE_METHOD_EGL_IMAGE || captureMethod == CAPTURE_METHOD_IMAGE_READER);
	}

	@Override
	public Handler getHandler() {
		return mThread.getHandler();
	}

	/**
	 * Runs r on the camera thread; -1 means the handler refused it, as happens once its looper is
	 * quitting.
	 */
	@Override
	public int runOnGLThread(Runnable r) {
		if (!getHandler().post(r)) {
			return -1;
		}
		return 0;
	}

    /**
     * Unregisters USB events, queues the quit message and joins the thread, so the teardown in run
     * has finished when this returns 0. Returns 9 with no thread and -1 on any failure, leaving
     * mThread set.
     */
    @Override
    public int quit() {
		if (mThread == null) {
			return 9;
		}

    	if (mThread.unregister() != 0) {
			return -1;
		}

		if (!mThread.getHandler().sendQuit()) {
			return -1;
		}
		try {
			mThread.join();
		} catch (InterruptedException e) {
			Log.e(TAG, e.getMessage(), e);
			return -1;
		}
		mThread = null;
		return 0;
    }

    /**
     * Queues release of the camera and GL objects but keeps the thread and its looper running.
     */
    @Override
    public int release() {
		if (mThread == null) {
			return 9;
		}
		if (!mThread.getHandler().sendRelease()) {
			return -1;
		}
		return 0;
    }

    /**
     * Only queued; if the camera is not open yet, the request is cached and replayed when it
     * opens.
     */
    @Override
    public int startPreview(int width, int height, float ratio) {
		if (mThread == null) {
			return 9;
		}
		if (!mThread.getHandler().sendStartPreview(width, height, ratio)) {
			return -1;
		}
		return 0;
    }

    @Override
    public int stopPreview() {
		if (mThread == null) {
			return 9;
		}
        if (!mThread.getHandler().sendStopPreview()) {
        	return -1;
		}
		return 0;
    }

    @Override
    public int resumePreview() {
		if (mThread == null) {
			return 9;
		}
        if (!mThread.getHandler().sendResumePreview()) {
        	return -1;
		}
		return 0;
    }

    @Override
    public int pausePreview() {
		if (mThread == null) {
			return 9;
		}
        if (!mThread.getHandler().sendPausePreview()) {
        	return -1;
		}
		return 0;
    }

    @Override
    public int setDisplayOrientation(int degrees) {
		if (mThread == null) {
			return 9;
		}
		if (!mThread.getHandler().sendSetDisplayOrientation(degrees)) {
			return -1;
		}
		return 0;
    }

    @Override
    public int setZoom(int percent) {
    	if (mThread == null) {
			return 9;
		}
    	if (!mThread.getHandler().sendSetZoom(percent)) {
    		return -1;
		}
		return 0;
    }

    /**
     * Uses auto focus by default.
     */
    @Override
    public int takePicture() {
		return takePicture(true);
    }

    @Override
    public int takePicture(boolean autoFocus) {
		if (mThread == null) {
			return 9;
		}
		if (!mThread.getHandler().sendTakePicture(autoFocus)) {
			return -1;
		}
		return 0;
    }

    /**
     * Returns 4 without acting.
     */
    @Override
    public int setTorch(boolean on) {
		return 4;
	}

	@Override
	public int setShutterSoundEnabled(boolean enabled) {
		return 4;
	}

	/**
	 * @param callback could be null
	 */
	@Override
	public int setCameraStatusCallback(ICameraStatusCallback callback) {
		if (mThread == null) {
			return 9;
		}
		if (!mThread.getHandler().sendSetCameraStatusCallback(callback)) {
			return -1;
		}
		return 0;
	}
	
	/**
	 * Allows at most one request per 16 ms. With the last accepted call at uptime 1000, a call at
	 * 1010 returns -1, while one at 1020 is queued and becomes the new reference.
	 */
	@Override
	public int requestRender() {
		if (mThread == null) {
			return 9;
		}
		long diff = SystemClock.uptimeMillis() - mRequestRenderTime;
		if (diff < 16) {
			return -1;
		}
		mRequestRenderTime = SystemClock.uptimeMillis();
		if (!mThread.getHandler().sendRequestRender()) {
			return -1;
		}
		return 0;
	}

	/**
	 * The thread must be running and its handler published before the USB monitor is registered,
	 * because onConnect posts to that handler. Returns the thread's init result.
	 */
	@Override
	public int init(IUsbDeviceConnectionListener usbDeviceConnectionListener, GpuContext gpuContext) {
		mThread = new CameraThread(mContext, mCallback, mCaptureMethod, gpuContext);
		mThread.setName(TAG);
		mThread.start();
		mThread.waitUntilReady();
		return mThread.init(usbDeviceConnectionListener);
	}

	/**
	 * A null texture or non-positive size detaches the current target.
	 */
	@Override
	public int setRenderingTarget(SurfaceTexture surfaceTexture, int width, int height) {
		if (mThread == null) {
			return 9;
		}
		if (!mThread.getHandler().sendSetRenderingTarget(surfaceTexture, width, height)) {
    		return -1;
		}
		return 0;
	}

	@Override
	public int setRenderingTarget(Surface surface, int width, int height) {
		if (mThread == null) {
			return 9;
		}
		if (!mThread.getHandler().sendSetRenderingTarget(surface, width, height)) {
			return -1;
		}
		return 0;
	}

	@Override
	public int setRenderCallback(GpuRenderCallback postRenderCallback) {
		if (mThread == null) {
			return 9;
		}
		if (!mThread.getHandler().sendSetRenderCallback(postRenderCallback)) {
			return -1;
		}
		return 0;
	}

	@Override
	public int startRecording(boolean isSoundRecording, VideoRecorder.IRecorderEventListener listener) {
		if (mThread == null) {
			return 9;
		}
        if (!mThread.getHandler().sendStartRecording(isSoundRecording, listener)) {
            return -1;
        }
        return 0;
	}

	@Override
	public int stopRecording() {
        if (mThread == null) {
            return 9;
        }
        if (!mThread.getHandler().sendStopRecording()) {
            return -1;
        }
        return 0;
	}

	/**
	 * Reads the recorder directly from the caller's thread, without going through the handler.
	 */
	@Override
	public boolean isRecording() {
		return mThread != null && mThread.mVideoRecorder != null && mThread.mVideoRecorder.isRecording();
	}

	/**
	 * onCameraConfigure and onCameraPreviewFrame are called on the camera thread.
	 * onCameraPreviewFrame receives the same bitmap object on every frame, so it must be copied if
	 * kept.
	 */
	public interface Callback {
		void onCameraAutoFocus(boolean success);

		void onCameraConfigure(ExternalCameraParameter params);

		void onCameraJpegPicture(int displayOrientation, byte[] jpeg);

		void onCameraOpenFailed(Exception e);

		void onCameraPreviewFrame(Bitmap bitmap);

		void onUsbDeviceAttached(String deviceName);

		void onUsbDeviceCanceled(String deviceName);

		void onUsbDeviceConnected(String deviceName);

		void onUsbDeviceDettached(String deviceName);

		void onUsbDeviceDisconnected(String deviceName);
	}
}
