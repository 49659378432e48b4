/*
 * Displays incoming I420 video frames in an OpenGL ES 2.0 surface, redrawing only when a new frame
 * arrives. postFrame runs on the caller's thread and hands the frame to GpuI420Program. It then
 * queues a task on the GL thread that uploads textures and requests a render. onDrawFrame scales a
 * quad by the fill mode and records margins, which the coordinate methods use to map view points
 * onto the drawn video. The program exists only after onSurfaceCreated, so frames posted before
 * that are dropped with an error log.
 */
package jp.co.telvezo.smartfield.multiEndpoint;

import android.content.Context;
import android.graphics.PointF;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import jp.co.telvezo.graphics.gpu.GpuFillMode;
import jp.co.telvezo.graphics.gpu.GpuI420Program;
import jp.co.telvezo.graphics.gpu.GpuRenderCallback;
import jp.co.telvezo.graphics.gpu.GpuUtils;
import jp.co.telvezo.orcp1.common.RtcVideoFrame;

public class RtcVideoFrameView extends GLSurfaceView implements GLSurfaceView.Renderer
{
    private static final String TAG = RtcVideoFrameView.class.getSimpleName();
    private View.OnTouchListener mOnTouchEventListener;
    /**
     * Read on the GL thread in every onDrawFrame, so a change takes effect at the next redraw.
     */
    private GpuFillMode mFillMode = GpuFillMode.PreserveAspectRatioAndFill;
    private boolean mPerformanceLogEnabled;
    /**
     * Surface size in pixels, set in onSurfaceChanged; used both to scale the quad and to map view
     * coordinates.
     */
    private final PointF mViewSize = new PointF();
    /**
     * Start of the current FPS window; the frame count below is reset whenever more than one
     * second has passed.
     */
    private long mLastFPSLogTime = System.nanoTime();
    private long mNumFramesSinceLastLog = 0;
    /**
     * Created on the GL thread in onSurfaceCreated and null until then, which postFrame checks.
     */
    private GpuI420Program mProgram;

    public RtcVideoFrameView(final Context context) {
        super(context);
        initializeEGL();
        setDrawingCacheEnabled(false);
    }

    public RtcVideoFrameView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        initializeEGL();
        setDrawingCacheEnabled(false);
    }

    public GpuFillMode getFillMode() {
        return mFillMode;
    }

    public void setFillMode(final GpuFillMode fillMode) {
        this.mFillMode = fillMode;
    }

    public void setOnTouchEventListener(final View.OnTouchListener touchEventListener) {
        mOnTouchEventListener = touchEventListener;
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        // When a listener is set, its return value replaces the default handling completely.
        if (mOnTouchEventListener != null) {
            return mOnTouchEventListener.onTouch(this, event);
        }
        return super.onTouchEvent(event);
    }

    private GpuRenderCallback mRenderCallback;

    public void setRenderCallback(final GpuRenderCallback callback) {
        this.mRenderCallback = callback;
    }

    private void initializeEGL() {
        // The client version and config chooser must be set before setRenderer, and setRenderMode
        // only works after it. The false argument requests a config without a depth buffer. In
        // WHEN_DIRTY mode, frames are drawn only after requestRender.
        setEGLContextClientVersion(2);
        setEGLConfigChooser(false);
        setRenderer(this);
        setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
    }

    public void setPerformanceLogEnabled(final boolean b) {
        mPerformanceLogEnabled = b;
    }

    public void postFrame(final RtcVideoFrame videoFrame) {
        if (mProgram == null) {
            Log.e(TAG, "GPUI420Program is null.");
            return;
        }

        // Copy the plane data
        final long copyStartTime = SystemClock.uptimeMillis();
        // The plane copy happens on the caller's thread; only the GPU upload is deferred to the GL
        // thread.
        mProgram.postFrame(videoFrame);

        final long copyEndTime = SystemClock.uptimeMillis();
        if (mPerformanceLogEnabled) {
            Log.d(TAG, String.format("copy frame planes takes %d [msec].", (copyEndTime - copyStartTime)));
        }

        // Texture uploads need the GL context, which is current only on the renderer thread.
        queueEvent(mUpdateTextureTask);
    }

    private final Runnable mUpdateTextureTask = new Runnable() {
        @Override
        public void run() {
            final long updateStartTime = SystemClock.uptimeMillis();
            // Runs on the GL thread. requestRender after the upload triggers exactly the redraw
            // that shows the new frame.
            mProgram.updateTextures();
            final long updateEndTime = SystemClock.uptimeMillis();
            if (mPerformanceLogEnabled) {
                Log.d(TAG, String.format("update texture takes %d [msec].", (updateEndTime - updateStartTime)));
            }
            requestRender();
        }
    };

    /***************
     * Margin
     ***************/
    /**
     * 描画上、テクスチャ部分の大きさとviewの大きさの差.
     */
    private final PointF mTextureSizeMargin = new PointF();
    /**
     * テクスチャとviewの位置の差.
     */
    private final PointF mTexturePositionMargin = new PointF();
    /**
     * Both getters return the live objects, which onDrawFrame overwrites on the GL thread at each
     * draw.
     */
    public PointF getTextureSizeMargin() {
        return mTextureSizeMargin;
    }
    public PointF getTexturePositionMargin() {
        return mTexturePositionMargin;
    }

    /** view上での位置をテクスチャ上での位置にする. */
    public PointF getLocationOnTexture(final float x, final float y) {
        // Example: with a position margin of (0, 50), the view point (100, 100) becomes (100, 50)
        // on the texture.
        return new PointF(x - mTexturePositionMargin.x, y - mTexturePositionMargin.y);
    }
    /** view上での位置をテクスチャ上での相対位置にする. */
    public PointF getRelativeLocationOnTexture(final float x, final float y) {
        // Divides by the drawn texture size (view minus size margin), so points inside the video
        // map to 0..1. Example: in a 1000x500 view with size margin (0, 100) and position margin
        // (0, 50), the point (500, 250) gives (500/1000, 200/400) = (0.5, 0.5).
        return new PointF((x - mTexturePositionMargin.x) / (mViewSize.x - mTextureSizeMargin.x),
                (y - mTexturePositionMargin.y) / (mViewSize.y - mTextureSizeMargin.y));
    }
    /** 受信したフレームのサイズを取得する. gui上でのsizeではない. */
    public PointF getTextureSize() {
        // Depends on mProgram, which exists only once the surface has been created.
        return mProgram.getTextureSize();
    }

    @Override
    public void onSurfaceCreated(final GL10 glUnused, final EGLConfig config) {
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
        GpuUtils.checkNoGLES2Error();
        // onSurfaceCreated also runs when the EGL context is recreated, and that loses earlier GL
        // objects, so a fresh program is built each time.
        mProgram = new GpuI420Program();

        if (mRenderCallback != null) {
            mRenderCallback.onRenderStart();
        }
    }

    @Override
    public void onSurfaceChanged(final GL10 glUnused, final int width, final int height) {
        GLES20.glViewport(0, 0, width, height);
        GpuUtils.checkNoGLES2Error();
        // Stored for the fill-mode scale and for the coordinate mapping.
        mViewSize.set((float)width, (float)height);
    }

    @Override
    public void onDrawFrame(final GL10 glUnused) {
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        GLES20.glClearColor(0, 0, 0, 1);

        // Draw the RGB frame onto the pixel buffer.
        if (mProgram.hasTextures()) {
            // The scale is the quad's half-extent in normalized device coordinates, so the drawn
            // size is view times scale. The leftover space is split evenly on both sides. Example:
            // a 1000x500 view with scale (1, 0.8) gives a size margin of (0, 100) and a position
            // margin of (0, 50). A scale above 1 makes the margins negative, because the video
            // then overflows the view.
            final PointF scale = mFillMode.getScale(mViewSize, mProgram.getTextureSize());
            // テクスチャ部分と表示領域の差.
            mTextureSizeMargin.set(mViewSize.x * (1 - scale.x), mViewSize.y * (1 - scale.y));
            // テクスチャ部分とviewの中心の位置の差 .
            mTexturePositionMargin.set(mTextureSizeMargin.x * 0.5f, mTextureSizeMargin.y * 0.5f);

            final long textureDrawStart = SystemClock.uptimeMillis();
            mProgram.render(getVertices(scale), getTextureCoords());
            final long drawEnd = SystemClock.uptimeMillis();
            if (mPerformanceLogEnabled) {
                Log.d(TAG, String.format("drawRectangle() takes %d [msec].", (drawEnd - textureDrawStart)));
            }
        } else {
            // With no texture yet, the margins are zeroed, so the coordinate mapping treats the
            // whole view as the texture.
            mTexturePositionMargin.set(0f, 0f);
            mTextureSizeMargin.set(0f, 0f);
        }

        if (mRenderCallback != null) {
            // Called after the video quad is drawn and before glFinish, so anything the callback
            // draws lands in the same frame.
            mRenderCallback.onPostRender((int)mViewSize.x, (int)mViewSize.y);
        }

        // Blocks until every queued GL command has completed before the error check.
        GLES20.glFinish();
        GpuUtils.checkNoGLES2Error();

        mNumFramesSinceLastLog++;
        final long now = System.nanoTime();
        // FPS is frames divided by the elapsed seconds. Example: 31 frames over 1.03 s logs about
        // 30.1.
        if (mLastFPSLogTime == -1 || now - mLastFPSLogTime > 1e9) {
            final double fps = mNumFramesSinceLastLog / ((now - mLastFPSLogTime) / 1e9);
            Log.e(TAG,"Rendered FPS: "+fps);
            mLastFPSLogTime = now;
            mNumFramesSinceLastLog = 0;
        }
    }

    /**
     * Pairs index by index with getVertices, whose order is top-left, bottom-left, top-right,
     * bottom-right. Only a rotation of exactly 90 degrees takes the alternate mapping; every other
     * angle uses the default.
     */
    private FloatBuffer getTextureCoords() {
        FloatBuffer textureCoordinatesBuffer;

        if (getRotation() == 90.0f) {
            textureCoordinatesBuffer = GpuUtils.directNativeFloatBuffer(new float[] {
                    0.0f, 1.0f, 1.0f, 1.0f, 0.0f, 0.0f, 1.0f, 0.0f
            });
        } else {
            textureCoordinatesBuffer = GpuUtils.directNativeFloatBuffer(new float[] {
                    0.0f, 0.0f, 0.0f, 1.0f, 1.0f, 0.0f, 1.0f, 1.0f
            });
        }
        return textureCoordinatesBuffer;
    }

    private FloatBuffer getVertices(final PointF scale) {
        FloatBuffer vertices;

        // Swaps the x and y extents, so the quad is sized for the rotated width and height.
        if (getRotation() == 90.0f) {
            // 回転させたい場合.
            vertices = GpuUtils.directNativeFloatBuffer(new float[]{
                    -scale.y, scale.x, -scale.y, -scale.x, scale.y, scale.x, scale.y, -scale.x
            });
        } else {
            vertices = GpuUtils.directNativeFloatBuffer(new float[]{
                    -scale.x, scale.y, -scale.x, -scale.y, scale.x, scale.y, scale.x, -scale.y
            });
        }

        return vertices;
    }

    /**
     * Same effect as setFillMode.
     */
    public void setGpuFillMode(final GpuFillMode fillMode)
    {
        mFillMode = fillMode;
    }
}
