// Stands in for the maker's GL renderer library (jp.co.telvezo.graphics.gpu): an offscreen (pbuffer) EGL surface.
package jp.co.telvezo.graphics.gpu;

public class GpuOffscreenSurface {
    public GpuOffscreenSurface(GpuContext context, int width, int height) {
    }

    public void makeCurrent() {
    }

    public void swapBuffers() {
    }

    public void release() {
    }
}
