// Stands in for the maker's graphic buffer wrapper (jp.co.telvezo.graphics.hardware): a CPU-readable RGBA buffer that GL renders into.
package jp.co.telvezo.graphics.hardware;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Four bytes a pixel in R, G, B, A order, rows top first with no padding. With no GL here it
 * stays as allocated (transparent black).
 */
public class GraphicBuffer {
    private final int mWidth;
    private final int mHeight;
    private final ByteBuffer mPixels;

    private GraphicBuffer(int width, int height) {
        mWidth = width;
        mHeight = height;
        mPixels = ByteBuffer.allocateDirect(Math.max(0, width * height * 4)).order(ByteOrder.nativeOrder());
    }

    public static GraphicBuffer createForReadFromTextureRGBA(int width, int height) {
        return new GraphicBuffer(width, height);
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    /** Bytes from one row to the next. */
    public int getStride() {
        return mWidth * 4;
    }

    ByteBuffer getPixels() {
        return mPixels;
    }
}
