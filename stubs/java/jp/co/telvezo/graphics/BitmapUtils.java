// Stands in for the maker's bitmap helpers (jp.co.telvezo.graphics.BitmapUtils): copies read-back pixel rows into a Bitmap.
package jp.co.telvezo.graphics;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;

public final class BitmapUtils {
    /** GL_BGRA_EXT: bytes B, G, R, A. */
    private static final int GL_BGRA = 0x80E1;

    private BitmapUtils() {
    }

    /**
     * Copies width x height pixels of four bytes each from the buffer, starting at its position,
     * into the bitmap. Rows are bytesPerRow apart, which may be more than width * 4 when the
     * source pads its rows. The buffer's position is left as it was.
     *
     * @param topDown true when the buffer's first row is the picture's top (an ImageReader
     *                plane); false when it is the bottom (glReadPixels), so the rows are turned
     *                over
     * @param colorFormat GL_RGBA for bytes R, G, B, A; GL_BGRA (0x80E1) for B, G, R, A
     */
    public static void copyPixelsToBitmap(Bitmap bitmap, ByteBuffer buffer, int bytesPerRow,
                                          boolean topDown, int colorFormat) {
        if (bitmap == null || bitmap.isRecycled() || buffer == null) {
            return;
        }
        final int width = bitmap.getWidth();
        final int height = bitmap.getHeight();
        final int start = buffer.position();
        // Only whole rows that the buffer holds are copied.
        final int rows = bytesPerRow > 0
                ? Math.min(height, (buffer.limit() - start + bytesPerRow - width * 4) / bytesPerRow)
                : 0;
        final boolean bgra = (colorFormat == GL_BGRA);
        final int[] row = new int[width];
        for (int y = 0; y < rows; y++) {
            int offset = start + y * bytesPerRow;
            for (int x = 0; x < width; x++, offset += 4) {
                final int c0 = buffer.get(offset) & 0xff;
                final int g = buffer.get(offset + 1) & 0xff;
                final int c2 = buffer.get(offset + 2) & 0xff;
                final int a = buffer.get(offset + 3) & 0xff;
                final int r = bgra ? c2 : c0;
                final int b = bgra ? c0 : c2;
                row[x] = (a << 24) | (r << 16) | (g << 8) | b;
            }
            bitmap.setPixels(row, 0, width, 0, topDown ? y : height - 1 - y, width, 1);
        }
    }
}
