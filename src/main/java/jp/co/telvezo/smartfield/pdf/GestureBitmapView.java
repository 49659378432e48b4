package jp.co.telvezo.smartfield.pdf;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

/**
 * Shows a bitmap that can be zoomed (pinch, or zoomTo) and, when larger than the view, panned.
 * The scale is view pixels per bitmap pixel: getScaleToFit() shows the whole bitmap, 1.0 shows it
 * pixel for pixel. The scale stays between the fit scale and MAX_ZOOM times it (or 1.0 if that is
 * larger); a side smaller than the view is centred.
 */
public class GestureBitmapView extends View {

    public interface ScaleChangeListener {
        void onScaleChange(float scale);
    }

    private static final float MAX_ZOOM = 4.0f;

    private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private Bitmap mBitmap;
    private float mScale = 0.0f;
    /** The bitmap's top left corner in view coordinates. */
    private float mTranslateX = 0.0f;
    private float mTranslateY = 0.0f;
    /** Until the user or a caller zooms, the bitmap follows the view's size at the fit scale. */
    private boolean mFitted = true;

    private boolean mScaleGestureEnabled = true;
    private boolean mMovable = true;
    private boolean mScalingByGesture = false;
    private ValueAnimator mAnimator;
    private ScaleChangeListener mScaleChangeListener;

    private final ScaleGestureDetector mScaleGestureDetector;
    private final GestureDetector mGestureDetector;

    public GestureBitmapView(Context context) {
        this(context, null);
    }

    public GestureBitmapView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GestureBitmapView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mScaleGestureDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                if (mBitmap == null) {
                    return false;
                }
                cancelAnimation();
                mScalingByGesture = true;
                return true;
            }

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                setScaleAround(mScale * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                mScalingByGesture = false;
            }
        });
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (!mMovable || mScalingByGesture) {
                    return false;
                }
                cancelAnimation();
                setTranslation(mTranslateX - distanceX, mTranslateY - distanceY);
                return true;
            }
        });
    }

    /**
     * Shows the bitmap whole (at the fit scale); null shows nothing.
     */
    public void setBitmap(Bitmap bitmap) {
        cancelAnimation();
        mBitmap = bitmap;
        mFitted = true;
        fit();
        invalidate();
    }

    public void setOnScaleChangeListener(ScaleChangeListener listener) {
        mScaleChangeListener = listener;
    }

    /**
     * Whether the view's own touches zoom by pinching. Touches can also be handed in through
     * processTouchEventForScaleGesture.
     */
    public void setScaleGestureEnabled(boolean enabled) {
        mScaleGestureEnabled = enabled;
    }

    /**
     * Whether dragging pans the bitmap.
     */
    public void setMovable(boolean movable) {
        mMovable = movable;
    }

    public float getScale() {
        return mScale;
    }

    /**
     * The scale that shows the whole bitmap in the view; 0 before there are both.
     */
    public float getScaleToFit() {
        if (mBitmap == null || getWidth() <= 0 || getHeight() <= 0) {
            return 0.0f;
        }
        return Math.min((float) getWidth() / mBitmap.getWidth(), (float) getHeight() / mBitmap.getHeight());
    }

    public boolean isScalingByGesture() {
        return mScalingByGesture;
    }

    /**
     * True when the view is laid out with a bitmap and no zoom or scroll is changing it.
     */
    public boolean isStableSize() {
        return mBitmap != null && getWidth() > 0 && getHeight() > 0
                && !mScalingByGesture && (mAnimator == null || !mAnimator.isRunning());
    }

    /**
     * True when the bitmap may be panned and is larger than the view in some direction.
     */
    public boolean isScrollable() {
        if (!mMovable || mBitmap == null) {
            return false;
        }
        return mBitmap.getWidth() * mScale > getWidth() + 0.5f || mBitmap.getHeight() * mScale > getHeight() + 0.5f;
    }

    public boolean processTouchEventForScaleGesture(MotionEvent event) {
        return mScaleGestureDetector.onTouchEvent(event);
    }

    /**
     * Zooms to the scale around the view's centre, over duration milliseconds (0: at once).
     */
    public void zoomTo(long duration, float scale) {
        if (mBitmap == null || getWidth() <= 0 || getHeight() <= 0) {
            return;
        }
        final float target = clampScale(scale);
        final float centerX = getWidth() / 2.0f;
        final float centerY = getHeight() / 2.0f;
        // The bitmap point now at the centre stays there.
        final float pointX = (centerX - mTranslateX) / mScale;
        final float pointY = (centerY - mTranslateY) / mScale;
        animateTo(duration, target, centerX - pointX * target, centerY - pointY * target);
    }

    public void zoomToOriginal(long duration) {
        zoomTo(duration, 1.0f);
    }

    public void zoomToFit(long duration) {
        zoomTo(duration, getScaleToFit());
    }

    /**
     * Scrolls by x view widths and y view heights (1, 0 is one view to the right), over duration
     * milliseconds, stopping at the bitmap's edges.
     */
    public void scrollByPage(long duration, float x, float y) {
        if (mBitmap == null || !mMovable) {
            return;
        }
        animateTo(duration, mScale, mTranslateX - x * getWidth(), mTranslateY - y * getHeight());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mBitmap == null || (!mScaleGestureEnabled && !mMovable)) {
            return super.onTouchEvent(event);
        }
        if (mScaleGestureEnabled) {
            mScaleGestureDetector.onTouchEvent(event);
        }
        if (mMovable) {
            mGestureDetector.onTouchEvent(event);
        }
        return true;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        cancelAnimation();
        if (mFitted) {
            fit();
        } else {
            setScaleAround(mScale, w / 2.0f, h / 2.0f);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mBitmap == null || mBitmap.isRecycled() || mScale <= 0.0f) {
            return;
        }
        canvas.save();
        canvas.translate(mTranslateX, mTranslateY);
        canvas.scale(mScale, mScale);
        canvas.drawBitmap(mBitmap, 0, 0, mPaint);
        canvas.restore();
    }

    private void fit() {
        final float fit = getScaleToFit();
        if (fit <= 0.0f) {
            mScale = 0.0f;
            return;
        }
        applyTransform(fit, 0, 0);
        mFitted = true;
    }

    private float clampScale(float scale) {
        final float fit = getScaleToFit();
        final float max = Math.max(fit * MAX_ZOOM, 1.0f);
        return Math.max(fit, Math.min(scale, max));
    }

    private void setScaleAround(float scale, float focusX, float focusY) {
        if (mBitmap == null || mScale <= 0.0f) {
            return;
        }
        final float target = clampScale(scale);
        final float pointX = (focusX - mTranslateX) / mScale;
        final float pointY = (focusY - mTranslateY) / mScale;
        applyTransform(target, focusX - pointX * target, focusY - pointY * target);
    }

    private void setTranslation(float translateX, float translateY) {
        applyTransform(mScale, translateX, translateY);
    }

    /**
     * Sets scale and position, keeping the bitmap over the view: a side smaller than the view is
     * centred, a larger one leaves no gap at its edges.
     */
    private void applyTransform(float scale, float translateX, float translateY) {
        final boolean scaleChanged = scale != mScale;
        mScale = scale;
        mTranslateX = clampTranslation(translateX, getWidth(), mBitmap.getWidth() * scale);
        mTranslateY = clampTranslation(translateY, getHeight(), mBitmap.getHeight() * scale);
        mFitted = false;
        invalidate();
        if (scaleChanged && mScaleChangeListener != null) {
            mScaleChangeListener.onScaleChange(scale);
        }
    }

    private static float clampTranslation(float translate, float viewSize, float contentSize) {
        if (contentSize <= viewSize) {
            return (viewSize - contentSize) / 2.0f;
        }
        return Math.max(viewSize - contentSize, Math.min(translate, 0.0f));
    }

    private void animateTo(long duration, final float scale, final float translateX, final float translateY) {
        cancelAnimation();
        if (duration <= 0 || mScale <= 0.0f) {
            applyTransform(scale, translateX, translateY);
            return;
        }
        final float startScale = mScale;
        final float startX = mTranslateX;
        final float startY = mTranslateY;
        mAnimator = ValueAnimator.ofFloat(0.0f, 1.0f);
        mAnimator.setDuration(duration);
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                final float t = (float) animation.getAnimatedValue();
                applyTransform(startScale + (scale - startScale) * t,
                        startX + (translateX - startX) * t,
                        startY + (translateY - startY) * t);
            }
        });
        mAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mAnimator = null;
            }
        });
        mAnimator.start();
    }

    private void cancelAnimation() {
        if (mAnimator != null) {
            mAnimator.cancel();
            mAnimator = null;
        }
    }
}
