package jp.co.telvezo.smartfield.multiEndpoint;

import jp.co.telvezo.graphics.gpu.GpuBitmapTexture;
import jp.co.telvezo.graphics.gpu.GpuSimpleProgram;

/**
 * The local paint layer over the camera picture, drawn on the camera's GL thread after each frame
 * (GpuRenderCallback.onPostRender) with the brush texture in the given colour. start, render and
 * close must run on that thread, since they use its GL context.
 */
public class PaintRenderer {
    private GpuBitmapTexture mTexture;
    private final float[] mColor = {0.0f, 0.0f, 0.0f, 1.0f};
    private GpuSimpleProgram mProgram;

    /**
     * The brush; the renderer closes it in close().
     */
    public void setTexture(GpuBitmapTexture texture) {
        mTexture = texture;
    }

    /**
     * The brush colour, each component 0 to 1; an alpha of 0 leaves the layer invisible.
     */
    public void setColor(float red, float green, float blue, float alpha) {
        mColor[0] = red;
        mColor[1] = green;
        mColor[2] = blue;
        mColor[3] = alpha;
    }

    public void start() {
        if (mProgram == null) {
            mProgram = new GpuSimpleProgram();
        }
    }

    /**
     * Draws the layer over a target of this size. Nothing in the app adds strokes to the local
     * layer, so there is nothing to draw over the picture.
     */
    public void render(int width, int height) {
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
