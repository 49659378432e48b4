/*
 * Connects two optional callbacks to the ViewTreeObserver of the activity's root view. The draw
 * listener is registered in onAttachedToWindow and removed in onDetachedFromWindow. The
 * global-layout listener is registered in resume and removed in pause. Registration happens only
 * if the matching callback is already set at that moment, so set callbacks before attach or
 * resume. Each listener is created lazily and kept in a field, so a repeated add is skipped and
 * the same instance is later removed. The listeners read the callback fields when an event fires,
 * so replacing a callback takes effect without registering again.
 */
package jp.co.telvezo.smartfield.oview;

import android.app.Activity;
import android.view.View;
import android.view.ViewTreeObserver;

public class ActivityObserver {
	private final Activity mActivity;
	private GlobalLayoutCallback mGlobalLayoutCallback;
	private DrawCallback mDrawCallback;
	private ViewTreeObserver.OnPreDrawListener mOnPreDrawListener;
	private ViewTreeObserver.OnGlobalLayoutListener mOnGlobalLayoutListener;
	private ViewTreeObserver.OnDrawListener mOnDrawListener;

	public ActivityObserver(Activity activity) {
		mActivity = activity;
	}

	/**
	 * The root view must already exist; otherwise getViewTreeObserver throws NullPointerException.
	 */
	public void onAttachedToWindow() {
		ViewTreeObserver vto = getViewTreeObserver();
		if (mDrawCallback != null) {
			addOnDrawListener(vto);
		}
	}

	public void onDetachedFromWindow() {
		ViewTreeObserver vto = getViewTreeObserver();
		if (mOnDrawListener != null) {
			removeOnDrawListener(vto);
		}
	}

	public void resume() {
		ViewTreeObserver vto = getViewTreeObserver();
		if (mGlobalLayoutCallback != null) {
			addOnGlobalLayoutListener(vto);
		}
	}

	public void pause() {
		ViewTreeObserver vto = getViewTreeObserver();
		// Removes unconditionally; when nothing was registered this does nothing.
		removeOnGlobalLayout(vto);
	}

	public void setGlobalLayoutCallback(GlobalLayoutCallback globalLayoutCallback) {
		mGlobalLayoutCallback = globalLayoutCallback;
	}

	public void setDrawCallback(DrawCallback globalDrawCallback) {
		mDrawCallback = globalDrawCallback;
	}

	private void addOnDrawListener(ViewTreeObserver vto) {
		// This null check makes repeated attach calls register only one listener.
		if (mOnDrawListener == null) {
			mOnDrawListener = new ViewTreeObserver.OnDrawListener() {
				@Override
				public void onDraw() {
					// The callback's boolean result is not used.
					if (mDrawCallback != null) {
						mDrawCallback.onActivityDraw();
					}
				}
			};
			vto.addOnDrawListener(mOnDrawListener);
		}
	}

	private void addOnGlobalLayoutListener(ViewTreeObserver vto) {
		if (mOnGlobalLayoutListener == null) {
			mOnGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					if (mGlobalLayoutCallback != null) {
						mGlobalLayoutCallback.onActivityGlobalLayout();
					}
				}
			};
			vto.addOnGlobalLayoutListener(mOnGlobalLayoutListener);
		}
	}

	private void removeOnPreDrawListener(ViewTreeObserver vto) {
		if (mOnPreDrawListener != null) {
			vto.removeOnPreDrawListener(mOnPreDrawListener);
			mOnPreDrawListener = null;
		}
	}

	private void removeGlobalOnLayout(ViewTreeObserver vto) {
		if (mOnGlobalLayoutListener != null) {
			vto.removeGlobalOnLayoutListener(mOnGlobalLayoutListener);
			mOnGlobalLayoutListener = null;
		}
	}

	private void removeOnDrawListener(ViewTreeObserver vto) {
		if (mOnDrawListener != null) {
			vto.removeOnDrawListener(mOnDrawListener);
			mOnDrawListener = null;
		}
	}

	/**
	 * Clearing the field after removal lets the next resume create and register a new listener.
	 */
	private void removeOnGlobalLayout(ViewTreeObserver vto) {
		if (mOnGlobalLayoutListener != null) {
			vto.removeOnGlobalLayoutListener(mOnGlobalLayoutListener);
			mOnGlobalLayoutListener = null;
		}
	}

	private ViewTreeObserver getViewTreeObserver() {
		// ActivityUtils.getRootView may return null, and the next line dereferences it without a
		// check.
		View rootView = ActivityUtils.getRootView(mActivity);
		return rootView.getViewTreeObserver();
	}

	public interface DrawCallback {
		boolean onActivityDraw();
	}

	public interface GlobalLayoutCallback {
		void onActivityGlobalLayout();
	}
}
