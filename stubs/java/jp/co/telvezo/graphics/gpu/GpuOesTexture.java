// Stands in for the maker's GL renderer library (jp.co.telvezo.graphics.gpu): the external (camera) texture.
package jp.co.telvezo.graphics.gpu;

public class GpuOesTexture {
    private int mName;

    public GpuOesTexture() {
        mName = GpuTextureNames.next();
    }

    public int getName() {
        return mName;
    }

    public void close() {
        mName = 0;
    }
}
