package jp.co.telvezo.smartfield.multiEndpoint;

import java.nio.FloatBuffer;

import jp.co.telvezo.graphics.gpu.GpuBitmapTexture;
import jp.co.telvezo.graphics.gpu.GpuSimpleProgram;
import jp.co.telvezo.graphics.gpu.GpuUtils;

/**
 * A pointer image over the camera picture, drawn on the camera's GL thread after each frame
 * (GpuRenderCallback.onPostRender). start, render and close must run on that thread, since they
 * use its GL context. The pointer is centred on the picture until hidden.
 */
public class PointRenderer {
    private GpuBitmapTexture mTexture;
    private final float[] mColor = {0.0f, 0.0f, 0.0f, 1.0f};
    private GpuSimpleProgram mProgram;
    private boolean mVisible = true;
    private float mScale = 1.0f;
    /** The pointer's centre relative to the picture, 0 to 1 from the top left. */
    private final float mX = 0.5f;
    private final float mY = 0.5f;

    /**
     * The pointer image; the renderer closes it in close().
     */
    public void setTexture(GpuBitmapTexture texture) {
        mTexture = texture;
    }

    /**
     * The colour, each component 0 to 1.
     */
    public void setColor(float red, float green, float blue, float alpha) {
        mColor[0] = red;
        mColor[1] = green;
        mColor[2] = blue;
        mColor[3] = alpha;
    }

    public void hide() {
        mVisible = false;
    }

    /**
     * The pointer image's width in pixels at scale 1 (at least 1).
     */
    public int getSize() {
        return mTexture != null ? Math.max(1, mTexture.getWidth()) : 1;
    }

    /**
     * The factor from the image's pixels to the target's; 0.5 draws it at half size.
     */
    public void setScale(float scale) {
        mScale = scale;
    }

    public void start() {
        if (mProgram == null) {
            mProgram = new GpuSimpleProgram();
        }
    }

    /**
     * Draws the pointer over a target of this size, unless hidden or not started.
     */
    public void render(float width, float height) {
        if (!mVisible || mProgram == null || mTexture == null || width <= 0 || height <= 0) {
            return;
        }
        // Half of the pointer's size in clip space, where the target spans 2 each way.
        final float pixelWidth = getSize() * mScale;
        final float pixelHeight = pixelWidth * mTexture.getHeight() / getSize();
        final float halfWidth = pixelWidth / width;
        final float halfHeight = pixelHeight / height;
        final float centerX = mX * 2.0f - 1.0f;
        final float centerY = 1.0f - mY * 2.0f;
        final FloatBuffer vertices = GpuUtils.directNativeFloatBuffer(new float[] {
                centerX - halfWidth, centerY + halfHeight,
                centerX - halfWidth, centerY - halfHeight,
                centerX + halfWidth, centerY + halfHeight,
                centerX + halfWidth, centerY - halfHeight
        });
        mProgram.render(mTexture.getName(), vertices, GpuUtils.getDefaultImageVertices());
    }

    public void close() {
        if (mProgram != null) {
            mProgram.close();
            mProgram = null;
        }
        if (mTexture != null) {
            mTexture.close();
            mTexture = null;
        }
    }
}
