// Stands in for the RecyclerViewPager library (com.lsjwzh.widget.recyclerviewpager): a RecyclerView that pages one item at a time.
package com.lsjwzh.widget.recyclerviewpager;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * A fling or drag settles on one item (PagerSnapHelper). The current position changes when the
 * scroll comes to rest on another item, or when scrollToPosition has laid out the new item; then
 * each OnPageChangedListener is told, with the view holder of the new item already in place.
 */
public class RecyclerViewPager extends RecyclerView {
    public interface OnPageChangedListener {
        void OnPageChanged(int oldPosition, int newPosition);
    }

    private final PagerSnapHelper mSnapHelper = new PagerSnapHelper();
    private final List<OnPageChangedListener> mOnPageChangedListeners = new ArrayList<>();
    private int mCurrentPosition = 0;
    private int mPendingPosition = NO_POSITION;

    public RecyclerViewPager(@NonNull Context context) {
        this(context, null);
    }

    public RecyclerViewPager(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RecyclerViewPager(@NonNull Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mSnapHelper.attachToRecyclerView(this);
    }

    public void addOnPageChangedListener(OnPageChangedListener listener) {
        if (listener != null && !mOnPageChangedListeners.contains(listener)) {
            mOnPageChangedListeners.add(listener);
        }
    }

    /**
     * The adapter position of the item shown, 0 before any paging.
     */
    public int getCurrentPosition() {
        return mCurrentPosition;
    }

    @Override
    public void setAdapter(@Nullable Adapter adapter) {
        super.setAdapter(adapter);
        mCurrentPosition = 0;
        mPendingPosition = NO_POSITION;
    }

    @Override
    public void scrollToPosition(int position) {
        mPendingPosition = position;
        super.scrollToPosition(position);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (mPendingPosition != NO_POSITION) {
            final int position = mPendingPosition;
            mPendingPosition = NO_POSITION;
            changePosition(position);
        }
    }

    @Override
    public void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);
        if (state == SCROLL_STATE_IDLE && getLayoutManager() != null) {
            final View snapView = mSnapHelper.findSnapView(getLayoutManager());
            if (snapView != null) {
                final int position = getChildAdapterPosition(snapView);
                if (position != NO_POSITION) {
                    changePosition(position);
                }
            }
        }
    }

    private void changePosition(int position) {
        if (position == mCurrentPosition) {
            return;
        }
        final int oldPosition = mCurrentPosition;
        mCurrentPosition = position;
        for (OnPageChangedListener listener : new ArrayList<>(mOnPageChangedListeners)) {
            listener.OnPageChanged(oldPosition, position);
        }
    }
}
