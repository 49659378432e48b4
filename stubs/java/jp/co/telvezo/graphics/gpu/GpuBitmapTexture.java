// Stands in for the maker's GL renderer library (jp.co.telvezo.graphics.gpu): a texture made from a Bitmap.
package jp.co.telvezo.graphics.gpu;

import android.graphics.Bitmap;

/**
 * Keeps the bitmap's size; the caller may recycle the bitmap as soon as this is made.
 */
public class GpuBitmapTexture {
    private int mName;
    private final int mWidth;
    private final int mHeight;

    public GpuBitmapTexture(Bitmap bitmap) {
        mName = GpuTextureNames.next();
        mWidth = bitmap != null ? bitmap.getWidth() : 0;
        mHeight = bitmap != null ? bitmap.getHeight() : 0;
    }

    public int getName() {
        return mName;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    public void close() {
        mName = 0;
    }
}
