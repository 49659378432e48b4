// Stands in for the maker's GL renderer library (jp.co.telvezo.graphics.gpu): texture names, handed out as glGenTextures would.
package jp.co.telvezo.graphics.gpu;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Names start at 1 and are never reused; 0 is GL's "no texture".
 */
final class GpuTextureNames {
    private static final AtomicInteger sNext = new AtomicInteger(1);

    private GpuTextureNames() {
    }

    static int next() {
        return sNext.getAndIncrement();
    }
}
