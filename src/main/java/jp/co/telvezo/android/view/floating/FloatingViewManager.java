/*
 * Wraps a WindowManager and records which views it has added. Adding a known view, or removing or
 * updating an unknown one, returns false without reaching the WindowManager. The record changes
 * only after the WindowManager call returns, and an IllegalStateException from that call becomes
 * false.
 */
package jp.co.telvezo.android.view.floating;

import android.view.View;
import android.view.WindowManager;

import androidx.annotation.NonNull;

import java.util.LinkedList;
import java.util.Objects;

/**
 *    フローティングレイヤー WindowManager のラッパー
 */
public class FloatingViewManager {
    /**
     *    フローティング レイヤーに追加済みの View リスト
     */
    private final LinkedList<View> mView = new LinkedList<View>();

    /**
     *    フローティング レイヤーをコントロールする WindowManager
     */
    private final WindowManager mWM;

    public FloatingViewManager(
            @NonNull WindowManager wm
    ) {
        Objects.requireNonNull(wm, "windowManager must be not null.");
        mWM = wm;
    }

    public boolean viewIsAdded(
            @NonNull View view
    ) {
        Objects.requireNonNull(view, "view must be not null.");
        return mView.contains(view);
    }

    public boolean addView(
            @NonNull View view,
            @NonNull FloatingViewParams params
    ) {
        Objects.requireNonNull(view, "view must be not null.");
        Objects.requireNonNull(params, "params must be not null.");

        // Membership uses View.equals, so adding the same view twice returns false.
        if (mView.contains(view)) { return false; }

        try {
            mWM.addView(view, params.toLayoutParams());
            // The view is recorded only after addView returns, so a failed add leaves the list
            // unchanged.
            mView .add(view);
            return true;
        } catch(IllegalStateException ex) {
            return false;
        }
    }

    public boolean removeView(
            @NonNull View view
    ) {
        Objects.requireNonNull(view, "view must be not null.");

        if (!mView.contains(view)) { return false; }

        try {
            mWM.removeView(view);
            // The view is dropped from the record only once the WindowManager has removed it.
            mView .remove(view);
            return true;
        } catch(IllegalStateException e) {
            return false;
        }
    }


    public boolean updateView(
            @NonNull View view,
            @NonNull FloatingViewParams params
    ) {
        Objects.requireNonNull(view, "view must be not null.");
        Objects.requireNonNull(params, "params must be not null.");

        // Only views added through this manager can be updated, and updating leaves the record
        // unchanged.
        if (!mView.contains(view)) { return false; }

        try {
            mWM.updateViewLayout(view, params.toLayoutParams());
            return true;
        } catch(IllegalStateException e) {
            return false;
        }
    }

    public @NonNull WindowManager getWindowManager() {
        return mWM;
    }
}
