// Stands in for the maker's GL renderer library (jp.co.telvezo.graphics.gpu): a window EGL surface over a Surface or SurfaceTexture.
package jp.co.telvezo.graphics.gpu;

import android.graphics.SurfaceTexture;
import android.view.Surface;

public class GpuWindowSurface {
    private Surface mSurface;
    private final boolean mReleaseSurface;

    public GpuWindowSurface(GpuContext context, SurfaceTexture surfaceTexture) {
        mSurface = null;
        mReleaseSurface = false;
    }

    /**
     * @param releaseSurface whether release() releases the Surface too
     */
    public GpuWindowSurface(GpuContext context, Surface surface, boolean releaseSurface) {
        mSurface = surface;
        mReleaseSurface = releaseSurface;
    }

    public void makeCurrent() {
    }

    /** Queues the drawn buffer to the Surface's consumer (an ImageReader), as eglSwapBuffers does. */
    public void swapBuffers() {
        if (mSurface != null && mSurface.isValid()) {
            mSurface.unlockCanvasAndPost(mSurface.lockHardwareCanvas());
        }
    }

    public void release() {
        if (mReleaseSurface && mSurface != null) {
            mSurface.release();
        }
        mSurface = null;
    }
}
