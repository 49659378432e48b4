/*
 * Base class for an overlay view whose creation, showing, hiding and removal all run as tasks
 * posted to one Handler. Subclasses supply the view and its window parameters. The setup task
 * creates the view hidden and adds it through the FloatingViewManager; start and stop flip its
 * visibility, and close removes it. The start, stop and close tasks use the view made by setup, so
 * setup must be posted before them, and the Handler's queue keeps that order.
 */
package jp.co.telvezo.android.view.floating;

import android.content.Context;
import android.os.Handler;
import android.view.View;

import androidx.annotation.NonNull;

import java.util.Objects;

public abstract class FloatingView {
    private          View            mView     = null;
    private          boolean         mClosed   = false;
    private          boolean         mStarted  = false;
    private final    Context         mContext;
    private final    FloatingViewManager mManager;    // NOT null
    private final    Handler         mHandler; // NOT null

    private final Runnable mSetupTask = new Runnable() {
        @Override
        public void run() {
            // Runs on the handler's thread, so createView and createViewParams are not called
            // inside the constructor.
            mView = createView(mContext);
            // The view is added hidden and becomes visible only after start.
            mView.setVisibility(View.GONE);
            mManager.addView(mView, createViewParams());
        }
    };

    private final Runnable mCloseTask = new Runnable() {
        @Override
        public void run() {
            mManager.removeView(mView);
        }
    };

    private final Runnable mStartTask = new Runnable() {
        @Override
        public void run() {
            mView.setVisibility(View.VISIBLE);
        }
    };

    private final Runnable mStopTask = new Runnable() {
        @Override
        public void run() {
            mView.setVisibility(View.GONE);
        }
    };

    public FloatingView(
            @NonNull Context context,
            @NonNull FloatingViewManager manager,
            @NonNull Handler handler
    ) {
        this(context, manager, handler, false);
    }

    public FloatingView(
            @NonNull Context context,
            @NonNull FloatingViewManager manager,
            @NonNull Handler handler,
            boolean setup
    ) {
        Objects.requireNonNull(context, "context must be not null.");
        Objects.requireNonNull(manager, "manager must be not null.");
        Objects.requireNonNull(handler, "handler must be not null.");

        mContext  = context;
        mManager  = manager;
        mHandler  = handler;

        // When setup is false, setup must be called before start, stop or close so their tasks
        // find a view.
        if (setup) {
            setup();
        }
    }

    protected abstract @NonNull View createView(
            @NonNull Context context
    );

    protected abstract @NonNull FloatingViewParams createViewParams();

    public boolean close() {
        // Once closed, start, stop and close all return false.
        if (mClosed) {
            return false;
        }

        // The flag changes only when the task was queued, so a false return from post leaves the
        // state as it was.
        if (!mHandler.post(mCloseTask)) {
            return false;
        }

        mClosed = true;
        return true;
    }

    public boolean start() {
        if (mClosed) {
            return false;
        }

        // start and stop must alternate: a second start without a stop in between returns false.
        if (mStarted) {
            return false;
        }

        if (!mHandler.post(mStartTask)) {
            return false;
        }

        mStarted = true;
        return true;
    }

    public boolean stop() {
        if (mClosed) {
            return false;
        }

        if (!mStarted) {
            return false;
        }

        if (!mHandler.post(mStopTask)) {
            return false;
        }

        mStarted = false;
        return true;
    }

    protected void setup() {
        // The result of post is ignored here, unlike in start, stop and close.
        mHandler.post(mSetupTask);
    }

    protected @NonNull Context getContext() {
        return mContext;
    }
}
