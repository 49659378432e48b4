// Stands in for the maker's room/media SDK: the path a capturer posts its frames through.
package jp.co.telvezo.orcp1.common;

import android.graphics.Bitmap;

/**
 * Given to Rtc.IVideoCapturer.start. Each posted Bitmap is scaled down to at most maxPixels,
 * turned into an I420 frame and handed to onFrame, which the video chat overrides to send it.
 */
public class RtcVideoCaptureSignal {
    private volatile int mMaxPixels = Integer.MAX_VALUE;

    public void setMaxPixels(int maxPixels) {
        mMaxPixels = (maxPixels > 0) ? maxPixels : Integer.MAX_VALUE;
    }

    public void postFrame(Bitmap bitmap, long flags, long timestampNanos) {
        if (bitmap == null || bitmap.isRecycled() || bitmap.getWidth() <= 0 || bitmap.getHeight() <= 0) {
            return;
        }
        Bitmap source = bitmap;
        long pixels = (long) bitmap.getWidth() * bitmap.getHeight();
        if (pixels > mMaxPixels) {
            double scale = Math.sqrt((double) mMaxPixels / pixels);
            source = Bitmap.createScaledBitmap(bitmap,
                    Math.max(1, (int) (bitmap.getWidth() * scale)),
                    Math.max(1, (int) (bitmap.getHeight() * scale)), true);
        }
        onFrame(toI420(source, timestampNanos));
    }

    /** Where the frames go; the video chat overrides it. */
    protected void onFrame(RtcVideoFrame frame) {
    }

    private static RtcVideoFrame toI420(Bitmap bitmap, long timestampNanos) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int cw = (w + 1) / 2;
        int ch = (h + 1) / 2;
        int[] argb = new int[w * h];
        bitmap.getPixels(argb, 0, w, 0, 0, w, h);
        byte[] y = new byte[w * h];
        byte[] u = new byte[cw * ch];
        byte[] v = new byte[cw * ch];
        for (int row = 0; row < h; row++) {
            for (int col = 0; col < w; col++) {
                int c = argb[row * w + col];
                int r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, b = c & 0xff;
                y[row * w + col] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                if ((row & 1) == 0 && (col & 1) == 0) {
                    int i = (row / 2) * cw + col / 2;
                    u[i] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                    v[i] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                }
            }
        }
        return new RtcVideoFrame(w, h, y, u, v, w, cw, cw, timestampNanos);
    }
}
