// Stands in for the maker's GL renderer library (jp.co.telvezo.graphics.gpu): the texture rotation for a camera's display orientation.
package jp.co.telvezo.graphics.gpu;

import java.nio.FloatBuffer;

/**
 * The picture turned clockwise by the display orientation; for a facing camera it is mirrored
 * left to right first, as Camera.setDisplayOrientation does. The texture coordinates pair with
 * the corners of GpuUtils.createVertices.
 */
public enum GpuRotationMode {
    Normal(0, false),
    Rotation90(90, false),
    Rotation180(180, false),
    Rotation270(270, false),
    NormalFlipped(0, true),
    Rotation90Flipped(90, true),
    Rotation180Flipped(180, true),
    Rotation270Flipped(270, true);

    /** Upright texture coordinates of the corners top-left, bottom-left, top-right, bottom-right. */
    private static final float[][] CORNERS = {
            {0.0f, 1.0f}, {0.0f, 0.0f}, {1.0f, 1.0f}, {1.0f, 0.0f}
    };
    /**
     * For a quarter turn clockwise, the corner whose picture each corner shows: top-left shows
     * bottom-left, bottom-left shows bottom-right, top-right shows top-left, bottom-right shows
     * top-right.
     */
    private static final int[] QUARTER_TURN = {1, 3, 0, 2};

    private final int mDegrees;
    private final boolean mFlipped;

    GpuRotationMode(int degrees, boolean flipped) {
        mDegrees = degrees;
        mFlipped = flipped;
    }

    /**
     * Any multiple of 90 is taken, negative ones and those above 360 too (-90 is 270); other
     * values round down to a multiple of 90.
     */
    public static GpuRotationMode fromDisplayOrientation(int degrees, boolean isFacing) {
        final int quarter = ((degrees / 90) % 4 + 4) % 4;
        for (GpuRotationMode mode : values()) {
            if (mode.mDegrees == quarter * 90 && mode.mFlipped == isFacing) {
                return mode;
            }
        }
        return Normal;
    }

    public boolean needsSwapWidthAndHeight() {
        return mDegrees == 90 || mDegrees == 270;
    }

    public FloatBuffer getTextureCoordinatesFloatBuffer() {
        final float[] coords = new float[8];
        for (int corner = 0; corner < 4; corner++) {
            int source = corner;
            for (int turn = 0; turn < mDegrees / 90; turn++) {
                source = QUARTER_TURN[source];
            }
            final float u = CORNERS[source][0];
            coords[corner * 2] = mFlipped ? 1.0f - u : u;
            coords[corner * 2 + 1] = CORNERS[source][1];
        }
        return GpuUtils.directNativeFloatBuffer(coords);
    }
}
