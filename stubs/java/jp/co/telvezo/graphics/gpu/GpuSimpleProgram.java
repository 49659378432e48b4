// Stands in for the maker's GL renderer library (jp.co.telvezo.graphics.gpu): the shader that draws one texture on a quad.
package jp.co.telvezo.graphics.gpu;

import java.nio.FloatBuffer;

public class GpuSimpleProgram {
    private final boolean mExternalTexture;

    public GpuSimpleProgram() {
        this(false);
    }

    /**
     * @param externalTexture true for a camera (OES) texture
     */
    public GpuSimpleProgram(boolean externalTexture) {
        mExternalTexture = externalTexture;
    }

    public void render(int textureName, FloatBuffer vertices, FloatBuffer textureCoordinates) {
    }

    public void close() {
    }
}
