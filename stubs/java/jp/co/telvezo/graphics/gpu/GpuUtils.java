// Stands in for the maker's GL renderer library (jp.co.telvezo.graphics.gpu): vertex and buffer helpers; the GL checks do nothing here.
package jp.co.telvezo.graphics.gpu;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * A quad is four corners as a triangle strip, in the order top-left, bottom-left, top-right,
 * bottom-right, in clip space (x to the right, y up).
 */
public final class GpuUtils {
    private GpuUtils() {
    }

    /**
     * Texture coordinates of an upright image for the quad's corners. Texture space has its origin
     * at the bottom left, as a framebuffer texture has.
     */
    public static FloatBuffer getDefaultImageVertices() {
        return directNativeFloatBuffer(new float[] {
                0.0f, 1.0f,
                0.0f, 0.0f,
                1.0f, 1.0f,
                1.0f, 0.0f
        });
    }

    /**
     * A quad centred in the view, xScale and yScale times its half width and half height.
     */
    public static FloatBuffer createVertices(float xScale, float yScale) {
        return directNativeFloatBuffer(new float[] {
                -xScale, yScale,
                -xScale, -yScale,
                xScale, yScale,
                xScale, -yScale
        });
    }

    /**
     * The quad that covers a buffer with a texture of the given size, keeping the texture's
     * aspect ratio, enlarged by zoomScale (1.0 = no zoom).
     */
    public static FloatBuffer createVerticesWithPreserveAspectRatioAndFill(int bufferWidth, int bufferHeight,
                                                                           int textureWidth, int textureHeight,
                                                                           float zoomScale) {
        final android.graphics.PointF scale = GpuFillMode.PreserveAspectRatioAndFill.getScale(
                bufferWidth, bufferHeight, textureWidth, textureHeight);
        return createVertices(scale.x * zoomScale, scale.y * zoomScale);
    }

    /**
     * A direct buffer in native byte order holding the values, positioned at 0, as GL reads it.
     */
    public static FloatBuffer directNativeFloatBuffer(float[] values) {
        final FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        buffer.put(values);
        buffer.position(0);
        return buffer;
    }

    public static void clearColorBuffer() {
    }

    public static void checkGlError(String op) {
    }

    public static void checkNoGLES2Error() {
    }
}
