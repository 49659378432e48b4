/*
 * Shows a PdfDocument as a pager of page images, one page per RecyclerViewPager item, laid out
 * horizontally or vertically. When a page is bound, its bitmap comes from a shared cache, or a
 * RenderTask is queued on a single WorkerThread that renders off the main thread and posts the
 * result back to the page's view. mCurrentViewHolder is set on bind and on page change, and it is
 * the page that zoom, pan, scroll-by-ratio and click calls act on. Its zoom state also decides
 * whether the layout manager may page. show must run after onCreateView has created the pager, and
 * onDestroy stops the worker and empties the cache.
 */
package jp.co.telvezo.smartfield.pdf;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lsjwzh.widget.recyclerviewpager.RecyclerViewPager;

import jp.co.telvezo.smartfield.R;

public class PdfPagerFragment extends Fragment {

    /**
     * Bounds that setScaleFactor clamps the render scale to.
     */
    public static final float SCALE_FACTOR_MAX = 2.0f;
    public static final float SCALE_FACTOR_MIN = 1.0f;
    protected RecyclerViewPager mViewPager;
    private PdfPageViewHolder mCurrentViewHolder;
    /**
     * Rendered page bitmaps keyed by page index, shared by binding, render callbacks and
     * onDestroy, and emptied whenever a new adaptor is created.
     */
    private final BitmapCache<Integer> mBitmapCache = new BitmapCache<>(3);
    private PdfPageAdaptor _adaptor;
    /**
     * Started in the field initializer, so its thread exists as soon as the fragment is
     * constructed; all page rendering runs on it one task at a time.
     */
    private final WorkerThread mThread = new WorkerThread();
    /**
     * Multiplier on the page's native size used by renderPage; it is read at render time, so a
     * change only affects pages rendered afterwards.
     */
    private float mScaleFactor = SCALE_FACTOR_MIN;
    private View.OnClickListener mOnClickListener;
    /**
     * When false, the touch listener swallows every touch, blocking paging, zoom and clicks alike.
     */
    private boolean _isScrollEnabled = true;

    public void setOnClickListener(View.OnClickListener onClickListener) {
        mOnClickListener = onClickListener;
    }

    public void setScaleFactor(float scaleFactor) {
        // Clamps into [1, 2]: 0.5 becomes 1.0 and 3.0 becomes 2.0.
        mScaleFactor = Math.max(SCALE_FACTOR_MIN, Math.min(scaleFactor, SCALE_FACTOR_MAX));
    }

    public void show(jp.co.telvezo.graphics.pdf.PdfDocument document) {
        show(document, true);
    }

    public void show(jp.co.telvezo.graphics.pdf.PdfDocument document, boolean horizontal) {
        // false selects vertical paging; true keeps horizontal paging.
        int orientation = (!horizontal) ? RecyclerView.VERTICAL : LinearLayoutManager.HORIZONTAL;
        show(document, orientation);
    }

    private void show(jp.co.telvezo.graphics.pdf.PdfDocument document, int orientation) {
        // The layout manager vetoes pager scrolling while the current page is being zoomed or
        // panned, so one drag does not both pan the page and flip it.
        mViewPager.setLayoutManager(new LinearLayoutManager(getActivity(), orientation, false) {
            @Override
            public boolean canScrollHorizontally() {
                return canScroll() && super.canScrollHorizontally();
            }

            @Override
            public boolean canScrollVertically() {
                return canScroll() && super.canScrollVertically();
            }

            // Paging is blocked during a pinch. Once the view has settled, paging is allowed only
            // when the page cannot be panned. With no current page, or while its size is still
            // changing, paging stays allowed.
            private boolean canScroll() {
                if (mCurrentViewHolder != null) {
                    GestureBitmapView bmpView = mCurrentViewHolder.mBitmapView;
                    if (bmpView.isScalingByGesture()) {
                        return false;
                    } else if (bmpView.isStableSize()) {
                        return !bmpView.isScrollable();
                    } else {
                        return true;
                    }
                } else {
                    return true;
                }
            }
        });
        // A new adaptor also empties the bitmap cache, so bitmaps from a previous document are not
        // shown under the same page indices.
        _adaptor = new PdfPageAdaptor(getActivity(), document);
        mViewPager.setAdapter(_adaptor);
    }

    public int getCurrentPageIndex() {
        return mViewPager.getCurrentPosition();
    }

    public int getPageCount() {
        return mViewPager.getAdapter().getItemCount();
    }

    public void scrollToPageIndex(int index) {
        scrollToPosition(index);
    }

    public void scrollToPageByOffset(int offset) {
        // The target is clamped later in scrollToPosition, so offsets running past either end stop
        // at the first or last page.
        scrollToPageIndex(getCurrentPageIndex() + offset);
    }

    public void scrollToFirstPage() {
        scrollToPosition(0);
    }

    public void scrollToLastPage() {
        scrollToPosition(getPageCount() - 1);
    }

    public void scrollToPreviousPage() {
        scrollToPageByOffset(-1);
    }

    public void scrollToNextPage() {
        scrollToPageByOffset(+1);
    }

    public void smoothScrollToPageIndex(int index) {
        smoothScrollToPosition(index);
    }

    public void smoothScrollToPageByOffset(int offset) {
        smoothScrollToPageIndex(getCurrentPageIndex() + offset);
    }

    public void smoothScrollToFirstPage() {
        smoothScrollToPosition(0);
    }

    public void smoothScrollToLastPage() {
        smoothScrollToPosition(getPageCount() - 1);
    }

    public void smoothScrollToPreviousPage() {
        smoothScrollToPageByOffset(-1);
    }

    public void smoothScrollToNextPage() {
        smoothScrollToPageByOffset(+1);
    }

    /**
     * Clamps to a valid index and does nothing when already there; e.g. with 5 pages, 7 becomes 4
     * and -1 becomes 0.
     */
    private void scrollToPosition(int position) {
        int currentPosition = getCurrentPageIndex();
        int pageCount = getPageCount();
        int next = Math.max(0, Math.min(position, pageCount - 1));
        if (currentPosition != next) {
            // The page being left is reset to its fitted zoom with no animation, so it is not left
            // zoomed.
            zoomToFit(0);
            mViewPager.scrollToPosition(next);
        }
    }

    /**
     * Same clamping and zoom reset as scrollToPosition, but the move is animated.
     */
    private void smoothScrollToPosition(int position) {
        int currentPosition = getCurrentPageIndex();
        int pageCount = getPageCount();
        int next = Math.max(0, Math.min(position, pageCount - 1));
        if (currentPosition != next) {
            zoomToFit(0);
            mViewPager.smoothScrollToPosition(next);
        }
    }

    /**
     * Ratios are passed to the current page's view; nothing happens before a page is bound.
     */
    public void scrollByRatio(float x, float y, long duration) {
        if (mCurrentViewHolder != null) {
            mCurrentViewHolder.mBitmapView.scrollByPage(duration, x, y);
        }
    }

    public float getScale() {
        // Returns 0 while no page is bound.
        if (mCurrentViewHolder == null) {
            return 0;
        }
        return mCurrentViewHolder.mBitmapView.getScale();
    }

    public void zoomTo(float scale, long duration) {
        if (mCurrentViewHolder != null) {
            mCurrentViewHolder.mBitmapView.zoomTo(duration, scale);
        }
    }

    public void zoomToOriginal(long duration) {
        if (mCurrentViewHolder != null) {
            mCurrentViewHolder.mBitmapView.zoomToOriginal(duration);
        }
    }

    /**
     * Only the current page is fitted; other bound pages keep their zoom.
     */
    public void zoomToFit(long duration) {
        if (mCurrentViewHolder != null) {
            mCurrentViewHolder.mBitmapView.zoomToFit(duration);
            Log.d("PdfPagerFragment", "zoomToFit bmpView.width:" + mCurrentViewHolder.mBitmapView.getWidth()
                    + " bmpView.height:" + mCurrentViewHolder.mBitmapView.getHeight());
        }
    }

    public void notifyDataSetChanged() {
        // Valid only after show has created the adaptor.
        _adaptor.notifyDataSetChanged();
    }

    public void setScrollable(boolean enable) {
        // Takes effect on the next touch event the pager intercepts.
        _isScrollEnabled = enable;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Quitting the looper discards renders still queued, and clearing the cache drops the
        // fragment's references to cached bitmaps.
        mThread.quit();
        mBitmapCache.clear();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pdf_pager, container, false);
        mViewPager = (RecyclerViewPager) view.findViewById(R.id.pdf_recyclerView);
        // With no off-screen view cache, a page scrolled away goes straight to the recycler
        // listener below, which drops its bitmap.
        mViewPager.setItemViewCacheSize(0);
        mViewPager.setScrollingTouchSlop(RecyclerView.TOUCH_SLOP_PAGING);
        mViewPager.addOnPageChangedListener(new RecyclerViewPager.OnPageChangedListener() {
            @Override
            public void OnPageChanged(int oldPosition, int newPosition) {
                // May be null if the new page's holder is not laid out yet; binding then sets it,
                // but only when it is null.
                mCurrentViewHolder = (PdfPageViewHolder) mViewPager.findViewHolderForAdapterPosition(newPosition);
            }
        });
        mViewPager.setRecyclerListener(new RecyclerView.RecyclerListener() {
            @Override
            public void onViewRecycled(RecyclerView.ViewHolder holder) {
                PdfPageViewHolder viewHolder = (PdfPageViewHolder) holder;
                // Clears the view so that a reused holder shows the progress bar, not the previous
                // page, while its new bitmap renders.
                viewHolder.setBitmap(null);
            }
        });
        mViewPager.addOnItemTouchListener(new RecyclerView.SimpleOnItemTouchListener() {

            private static final int MAX_OF_CLICK_MOVING_RANGE = 32;
            private float mLastDownX = -1;
            private float mLastDownY = -1;

            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                if (!_isScrollEnabled) {
                    // Returning true claims the whole gesture for this listener, which does
                    // nothing further with it, so the pages get no touches at all.
                    return true;
                }

                // Pinch input goes to the current page only while the pager is at rest, so a fling
                // in progress cannot start a zoom.
                if (mViewPager.getScrollState() == RecyclerView.SCROLL_STATE_IDLE) {
                    if (mCurrentViewHolder != null) {
                        mCurrentViewHolder.mBitmapView.processTouchEventForScaleGesture(e);
                    }
                }
                if (mOnClickListener != null) {
                    if (e.getAction() == MotionEvent.ACTION_DOWN) {
                        mLastDownX = e.getX();
                        mLastDownY = e.getY();
                    } else if (e.getAction() == MotionEvent.ACTION_UP) {
                        // A tap counts when the finger moved less than 32 px between down and up:
                        // a move of (20, 20) is about 28.3 and clicks, while (30, 20) is about
                        // 36.1 and does not.
                        float dx = e.getX() - mLastDownX;
                        float dy = e.getY() - mLastDownY;
                        double len = Math.sqrt(dx * dx + dy * dy);
                        if (len < MAX_OF_CLICK_MOVING_RANGE && mCurrentViewHolder != null) {
                            mOnClickListener.onClick(mCurrentViewHolder.mBitmapView);
                        }
                    }
                }
                // Events are not intercepted here, so the pager and pages still receive them.
                return super.onInterceptTouchEvent(rv, e);
            }
        });
        return view;
    }

    /**
     * Holds one page's progress bar and zoomable bitmap view. The view starts with scale gestures
     * and moving turned off, and panning is enabled only while the page is zoomed past its fitted
     * scale.
     */
    private class PdfPageViewHolder extends RecyclerView.ViewHolder {

        private final ProgressBar mProgressBar;
        private final GestureBitmapView mBitmapView;

        public PdfPageViewHolder(View itemView) {
            super(itemView);
            mProgressBar = (ProgressBar) itemView.findViewById(R.id.progressBar);
            mBitmapView = (GestureBitmapView) itemView.findViewById(R.id.imageView);
            mBitmapView.setScaleGestureEnabled(false);
            mBitmapView.setMovable(false);
            mBitmapView.setOnScaleChangeListener(new GestureBitmapView.ScaleChangeListener() {
                @Override
                public void onScaleChange(float scale) {
                    mBitmapView.setMovable(scale > mBitmapView.getScaleToFit());
                }
            });
        }

        /**
         * A null or recycled bitmap shows the progress placeholder at once. A usable bitmap hides
         * the progress bar now and is handed to the view through its message queue, so it is
         * applied on the UI thread after the current pass.
         */
        public void setBitmap(final Bitmap bitmap) {
            if (bitmap != null && !bitmap.isRecycled()) {
                mProgressBar.setVisibility(View.GONE);
                mBitmapView.post(new Runnable() {
                    @Override
                    public void run() {
                        mBitmapView.setVisibility(View.VISIBLE);
                        mBitmapView.setBitmap(bitmap);
                    }
                });
            } else {
                mProgressBar.setVisibility(View.VISIBLE);
                mBitmapView.setVisibility(View.INVISIBLE);
                mBitmapView.setBitmap(null);
            }
        }
    }

    /**
     * One item per document page. Binding serves cached bitmaps, queues renders for missing ones
     * and sets focus targets for the first and last pages.
     */
    private class PdfPageAdaptor extends RecyclerView.Adapter {

        private final LayoutInflater mInflater;
        private final jp.co.telvezo.graphics.pdf.PdfDocument mDocument;

        public PdfPageAdaptor(Context context, jp.co.telvezo.graphics.pdf.PdfDocument document) {
            mInflater = LayoutInflater.from(context);
            mDocument = document;
            mBitmapCache.clear();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = mInflater.inflate(R.layout.layout_pdf_page_view, parent, false);
            RecyclerView.ViewHolder holder = new PdfPageViewHolder(v);
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
            PdfPageViewHolder myViewHolder = (PdfPageViewHolder) viewHolder;
            // Until the first page-change event, the first page bound becomes the target of zoom
            // and click calls.
            if (mCurrentViewHolder == null) {
                mCurrentViewHolder = myViewHolder;
            }

            mBitmapCache.getBitmap(position - 1);
            mBitmapCache.getBitmap(position + 1);
            Bitmap bitmap = mBitmapCache.getBitmap(position);
            if (bitmap != null) {
                myViewHolder.setBitmap(bitmap);
            } else {
                myViewHolder.setBitmap(null);

                // A view with no size yet delays queuing its render by one main-thread turn; the
                // task itself is the same either way.
                if (myViewHolder.mBitmapView.getWidth() > 0 && myViewHolder.mBitmapView.getHeight() > 0) {
                    mThread.post(new RenderTask(position, myViewHolder));
                } else {
                    Looper looper = Looper.getMainLooper();
                    if (looper != null) {
                        Handler handler = new Handler(looper);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                mThread.post(new RenderTask(position, myViewHolder));
                            }
                        });
                    }
                }
            }

            // With a one-page document both flags are true, and the last-item block runs after the
            // first. The page then ends with right and up pointing to the close button, and left
            // and down cleared.
            boolean isFirst = (position == 0);
            boolean isLast = (position == mDocument.getPageCount() - 1);

            // first item
            if (isFirst) {
                // 0 clears any focus target left from an earlier binding of this reused view.
                myViewHolder.mBitmapView.setNextFocusRightId(0);
                myViewHolder.mBitmapView.setNextFocusUpId(0);

                myViewHolder.mBitmapView.setNextFocusLeftId(R.id.btn_pdf_wipe);
                myViewHolder.mBitmapView.setNextFocusDownId(R.id.btn_pdf_wipe);
            }

            // last item
            if (isLast) {
                myViewHolder.mBitmapView.setNextFocusRightId(R.id.btn_pdf_close);
                myViewHolder.mBitmapView.setNextFocusUpId(R.id.btn_pdf_close);

                myViewHolder.mBitmapView.setNextFocusLeftId(0);
                myViewHolder.mBitmapView.setNextFocusDownId(0);
            }

            // other items
            if (!isFirst && !isLast) {
                myViewHolder.mBitmapView.setNextFocusRightId(0);
                myViewHolder.mBitmapView.setNextFocusUpId(0);

                myViewHolder.mBitmapView.setNextFocusLeftId(0);
                myViewHolder.mBitmapView.setNextFocusDownId(0);
            }
        }

        /**
         * Re-renders the current page into the current holder through the same worker queue.
         */
        public void rendering() {
            int curPos = PdfPagerFragment.this.getCurrentPageIndex();
            PdfPageViewHolder holder = mCurrentViewHolder;

            PdfPagerFragment.this.mThread.post(new RenderTask(curPos, holder));
        }

        @Override
        public int getItemCount() {
            return mDocument.getPageCount();
        }

        /**
         * Runs on the worker thread: renders one page and hands it back to the view's thread,
         * keeping it only if it is still near the page shown.
         */
        private class RenderTask implements Runnable {

            private final int position;
            private final PdfPageViewHolder mViewHolder;

            public RenderTask(int position, PdfPageViewHolder viewHolder) {
                this.position = position;
                this.mViewHolder = viewHolder;
            }

            @Override
            public void run() {
                final Bitmap bitmap = renderPage(this.position);
                // A null result means every allocation attempt ran out of memory; the progress bar
                // set at bind time then stays visible.
                if (bitmap == null) {
                    return;
                }
                int p = getCurrentPageIndex();
                // Bitmaps for pages more than two away from the current one are freed right away:
                // with page 5 current, pages 3 to 7 are kept and page 8 is recycled.
                if (this.position >= p - 2 && this.position <= p + 2) {
                    mViewHolder.mBitmapView.post(new Runnable() {
                        @Override
                        public void run() {
                            mBitmapCache.putBitmap(position, bitmap);
                            // The holder may have been rebound to another page while rendering, so
                            // the bitmap is shown only if the holder still displays this page; it
                            // is cached either way.
                            if (mViewHolder.getAdapterPosition() == position) {
                                mViewHolder.setBitmap(bitmap);
                            }
                        }
                    });
                } else {
                    bitmap.recycle();
                }
            }

            private Bitmap renderPage(int pos) {
                jp.co.telvezo.graphics.pdf.PdfDocument.Page page = mDocument.openPage(pos);
                float unitWidth = (float) page.getWidth();
                float unitHeight = (float) page.getHeight();
                // For example, a 1200x800 page at factor 2 gives 2400x1600, which passes the 2048
                // check unchanged. The enlargement below scales from the native size, so
                // mScaleFactor only counts when the scaled long side already reaches 2048.
                float width = unitWidth * mScaleFactor;
                float height = unitHeight * mScaleFactor;

                // enlarge the longer side to at least 2048, keeping the aspect ratio
                if (width > height) {
                    if (width < 2048.0f) {
                        float ratio = 2048.0f / unitWidth;
                        width = 2048.0f;
                        height = unitHeight * ratio;
                    }
                } else {
                    if (height < 2048.0f) {
                        // Square pages also take this branch. For example, a 595x842 page at
                        // factor 1 gives a ratio of 2048/842 ≈ 2.432 and a size of about
                        // 1447.2x2048.
                        float ratio = 2048.0f / unitHeight;
                        height = 2048.0f;
                        width = unitWidth * ratio;
                    }
                }

                // shrink step by step until the bitmap fits in memory
                float scale = 1.0f;
                try {
                    // Each OutOfMemoryError lowers the scale by 0.1 and tries a smaller bitmap;
                    // once the scale falls to 0.1 the loop gives up and null is returned.
                    while (scale > 0.1f) {
                        float vWidth = width * scale;
                        float vHeight = height * scale;
                        try {
                            Bitmap bitmap = createBitmap(vWidth, vHeight);
                            page.render(bitmap);
                            // The page is closed once rendering ends, whether it succeeded or not.
                            return bitmap;
                        } catch (OutOfMemoryError e) {
                            scale -= 0.1f;
                        }
                    }
                } finally {
                    page.close();
                }
                return null;
            }

            private Bitmap createBitmap(float width, float height) {
                // round down to even sizes
                int w = ((int) width) & ~1;
                // For example, 1447.2 truncates to 1447 and clearing the low bit gives 1446. At
                // ARGB_8888's 4 bytes per pixel, a 1446x2048 page takes about 11.8 MB, which is
                // why allocation can fail.
                int h = ((int) height) & ~1;
                return Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            }
        }
    }
}
