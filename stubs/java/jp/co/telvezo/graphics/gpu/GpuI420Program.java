// Stands in for the maker's GL renderer library (jp.co.telvezo.graphics.gpu): the shader that draws a received I420 video frame.
package jp.co.telvezo.graphics.gpu;

import android.graphics.PointF;

import java.nio.FloatBuffer;

import jp.co.telvezo.orcp1.common.RtcVideoFrame;

/**
 * postFrame takes a frame on any thread; updateTextures, on the GL thread, makes the latest one
 * the texture, whose size getTextureSize then gives. Nothing is uploaded or drawn here.
 */
public class GpuI420Program {
    private RtcVideoFrame mPendingFrame;
    private final PointF mTextureSize = new PointF();
    private boolean mHasTextures = false;

    public GpuI420Program() {
    }

    public synchronized void postFrame(RtcVideoFrame frame) {
        mPendingFrame = frame;
    }

    public synchronized void updateTextures() {
        if (mPendingFrame == null) {
            return;
        }
        mTextureSize.set(mPendingFrame.width, mPendingFrame.height);
        mHasTextures = true;
        mPendingFrame = null;
    }

    public synchronized boolean hasTextures() {
        return mHasTextures;
    }

    /**
     * The size of the frame last made the texture; (0, 0) before the first.
     */
    public synchronized PointF getTextureSize() {
        return new PointF(mTextureSize.x, mTextureSize.y);
    }

    public void render(FloatBuffer vertices, FloatBuffer textureCoordinates) {
    }
}
