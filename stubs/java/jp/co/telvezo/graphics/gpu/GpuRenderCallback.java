// Stands in for the maker's GL renderer library (jp.co.telvezo.graphics.gpu): the render hooks a session calls.
package jp.co.telvezo.graphics.gpu;

public interface GpuRenderCallback {
    void onRenderStart();

    /**
     * Called after each frame is drawn into a target of this size, to draw overlays on it.
     */
    void onPostRender(int width, int height);

    void onRenderStop();
}
