// Stands in for the maker's GL renderer library (jp.co.telvezo.graphics.gpu): the EGL context, with no EGL behind it.
package jp.co.telvezo.graphics.gpu;

import android.opengl.EGLContext;

/**
 * No EGL display or context is made, so nothing is ever current and nothing can fail.
 */
public class GpuContext {
    private final int mFlags;

    public GpuContext(EGLContext sharedContext, int flags) {
        mFlags = flags;
    }

    public void makeCurrentNothing() {
    }

    public void release() {
    }
}
