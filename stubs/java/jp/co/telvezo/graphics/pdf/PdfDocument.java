// Stands in for the maker's PDF reader (jp.co.telvezo.graphics.pdf.PdfDocument): hands the work to android.graphics.pdf.PdfRenderer.
package jp.co.telvezo.graphics.pdf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.Build;
import android.os.ParcelFileDescriptor;

import java.io.IOException;

/**
 * PdfRenderer keeps one page open at a time, so opening a page closes the page opened before it.
 */
public class PdfDocument {
    private final PdfRenderer mRenderer;
    private Page mOpenPage;

    public static boolean isAvailable() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * @param fileDescriptor a seekable descriptor of the file; the document owns it from here on
     */
    public PdfDocument(ParcelFileDescriptor fileDescriptor) throws IOException {
        mRenderer = new PdfRenderer(fileDescriptor);
    }

    public int getPageCount() {
        return mRenderer.getPageCount();
    }

    /**
     * @param index 0 for the first page
     */
    public synchronized Page openPage(int index) {
        if (mOpenPage != null) {
            mOpenPage.close();
        }
        mOpenPage = new Page(mRenderer.openPage(index));
        return mOpenPage;
    }

    public class Page {
        private final PdfRenderer.Page mPage;
        private boolean mClosed;

        private Page(PdfRenderer.Page page) {
            mPage = page;
        }

        /** The width in points (1/72 inch). */
        public int getWidth() {
            return mPage.getWidth();
        }

        /** The height in points (1/72 inch). */
        public int getHeight() {
            return mPage.getHeight();
        }

        /**
         * Draws the whole page over the whole bitmap, on white, as the page is shown on screen.
         */
        public void render(Bitmap bitmap) {
            bitmap.eraseColor(Color.WHITE);
            mPage.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
        }

        public void close() {
            synchronized (PdfDocument.this) {
                if (!mClosed) {
                    mClosed = true;
                    mPage.close();
                }
                if (mOpenPage == this) {
                    mOpenPage = null;
                }
            }
        }
    }
}
