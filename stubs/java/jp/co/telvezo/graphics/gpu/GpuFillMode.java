// Stands in for the maker's GL renderer library (jp.co.telvezo.graphics.gpu): how a texture is fitted into a view.
package jp.co.telvezo.graphics.gpu;

import android.graphics.PointF;

/**
 * getScale gives the quad's half extent in clip space (1 = the whole view side), so the texture
 * keeps its aspect ratio. A 1000x500 view with a 1000x625 texture gives (0.8, 1) to fit and
 * (1, 1.25) to fill.
 */
public enum GpuFillMode {
    /** The whole texture is visible; the view shows bars on two sides. */
    PreserveAspectRatio,
    /** The view is covered; the texture is cropped on two sides. */
    PreserveAspectRatioAndFill;

    public PointF getScale(PointF viewSize, PointF textureSize) {
        return getScale(viewSize.x, viewSize.y, textureSize.x, textureSize.y);
    }

    public PointF getScale(int viewWidth, int viewHeight, int textureWidth, int textureHeight) {
        return getScale((float) viewWidth, (float) viewHeight, (float) textureWidth, (float) textureHeight);
    }

    private PointF getScale(float viewWidth, float viewHeight, float textureWidth, float textureHeight) {
        // An empty view or texture has no aspect ratio: it is drawn over the whole view.
        if (viewWidth <= 0 || viewHeight <= 0 || textureWidth <= 0 || textureHeight <= 0) {
            return new PointF(1.0f, 1.0f);
        }
        final float viewAspect = viewWidth / viewHeight;
        final float textureAspect = textureWidth / textureHeight;
        final boolean textureIsWider = textureAspect > viewAspect;
        if (this == PreserveAspectRatio) {
            return textureIsWider
                    ? new PointF(1.0f, viewAspect / textureAspect)
                    : new PointF(textureAspect / viewAspect, 1.0f);
        }
        return textureIsWider
                ? new PointF(textureAspect / viewAspect, 1.0f)
                : new PointF(1.0f, viewAspect / textureAspect);
    }
}
