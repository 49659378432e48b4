// Stands in for the maker's EGLImage wrapper (jp.co.telvezo.graphics.hardware): a GraphicBuffer bound to a texture, read back into a Bitmap.
package jp.co.telvezo.graphics.hardware;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import java.nio.ByteBuffer;

import jp.co.telvezo.graphics.BitmapUtils;

public class EGLImage {
    private GraphicBuffer mBuffer;
    private final int mTextureName;

    /**
     * @param textureName the texture whose contents land in the buffer
     */
    public EGLImage(GraphicBuffer buffer, int textureName) {
        mBuffer = buffer;
        mTextureName = textureName;
    }

    /**
     * Copies the buffer into the bitmap. A null bitmap, or one of another size, is replaced by a
     * new ARGB_8888 bitmap of the buffer's size, which is returned; so the caller keeps the
     * result.
     *
     * @param topDown true when the buffer's first row is the picture's top
     */
    public Bitmap copyInto(Bitmap bitmap, boolean topDown) {
        if (mBuffer == null) {
            return bitmap;
        }
        Bitmap target = bitmap;
        if (target == null || target.isRecycled()
                || target.getWidth() != mBuffer.getWidth() || target.getHeight() != mBuffer.getHeight()) {
            target = Bitmap.createBitmap(mBuffer.getWidth(), mBuffer.getHeight(), Bitmap.Config.ARGB_8888);
        }
        final ByteBuffer pixels = mBuffer.getPixels();
        pixels.rewind();
        BitmapUtils.copyPixelsToBitmap(target, pixels, mBuffer.getStride(), topDown, GLES20.GL_RGBA);
        return target;
    }

    public void close() {
        mBuffer = null;
    }
}
