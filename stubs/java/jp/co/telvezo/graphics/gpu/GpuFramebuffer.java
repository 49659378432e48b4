// Stands in for the maker's GL renderer library (jp.co.telvezo.graphics.gpu): a framebuffer with a colour texture.
package jp.co.telvezo.graphics.gpu;

public class GpuFramebuffer {
    private final int mWidth;
    private final int mHeight;
    private int mTextureName;

    public GpuFramebuffer(int width, int height) {
        mWidth = width;
        mHeight = height;
        mTextureName = GpuTextureNames.next();
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    public int getTextureName() {
        return mTextureName;
    }

    public void bind() {
    }

    public void unbind() {
    }

    public void close() {
        mTextureName = 0;
    }
}
