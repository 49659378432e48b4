/*
 * Displays a single Bitmap scaled to fit the view with its aspect ratio kept, anchored at the
 * top-left corner, and passes pinch gestures on to an optional outside listener. The fit matrix is
 * rebuilt on every draw from the current view and bitmap sizes, so a resize needs no extra call.
 * The view owns the bitmap it is given: destroy recycles it, so callers must not draw it elsewhere
 * afterwards.
 */
package jp.co.telvezo.smartfield.ocam;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

public class CameraBitmapView extends View {

    private final Matrix mMatrix;
    private final ScaleGestureDetector mScaleGestureDetector;
    private ScaleGestureDetector.SimpleOnScaleGestureListener mScaleListener;
    private Bitmap mBitmap;

    public CameraBitmapView(Context context) {
        this(context, null);
    }

    public CameraBitmapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mBitmap = null;
        mMatrix = new Matrix();
        // mListener is set by a field initializer, which Java runs before this constructor body,
        // so it is already assigned when passed here.
        mScaleGestureDetector = new ScaleGestureDetector(context, mListener);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mScaleGestureDetector.onTouchEvent(event);
        // The method returns true for every event so the view keeps receiving the whole gesture,
        // which the scale detector needs; a finger lift is also reported as a click so click
        // listeners and accessibility still work.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            performClick();
        }
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    /**
     * Relays each scale callback to the listener from setScaleListener, or to the default
     * behaviour when none is set; the field is read on every event, so the listener can be swapped
     * at any time.
     */
    private final ScaleGestureDetector.SimpleOnScaleGestureListener mListener = new ScaleGestureDetector.SimpleOnScaleGestureListener() {

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            if (mScaleListener == null) {
                return super.onScaleBegin(detector);
            } else {
                return mScaleListener.onScaleBegin(detector);
            }
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            if (mScaleListener == null) {
                super.onScaleEnd(detector);
            } else {
                mScaleListener.onScaleEnd(detector);
            }
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            if (mScaleListener == null) {
                return super.onScale(detector);
            } else {
                return mScaleListener.onScale(detector);
            }
        }
    };


    public void setScaleListener(ScaleGestureDetector.SimpleOnScaleGestureListener listener) {
        mScaleListener = listener;
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }

    public void setBitmap(Bitmap image) {
        if (image != null) {
            mBitmap = image;
        } else {
            mBitmap = null;
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mBitmap != null && ! mBitmap.isRecycled()) {
            adjustMatrixForFit();
            canvas.drawBitmap(mBitmap, mMatrix, null);
        }
    }

    private void adjustMatrixForFit() {
        mMatrix.reset();

        Point bitmapSize = getBitmapSize(mBitmap);
        Point viewSize = getViewSize();
        float scale = getScaleToFit(bitmapSize, viewSize);
        mMatrix.postScale(scale, scale);
    }

    private Point getViewSize() {
        return new Point(getWidth(), getHeight());
    }

    private Point getBitmapSize(Bitmap bitmap) {
        return new Point(bitmap.getWidth(), bitmap.getHeight());
    }

    /**
     * Picks the side that limits the fit. Example: a 1920x1080 bitmap (ratio 1.78) in a 1080x1920
     * view (ratio 0.56) is the wider one, so scale = 1080/1920 = 0.5625 and it draws as 1080x607.5
     * at the top. With a 0x0 view the view ratio is NaN, the comparison fails and the scale is
     * 0/1080 = 0.
     */
    private float getScaleToFit(Point srcSize, Point destSize) {
        float resultScale;
        if (getAspectRatio(srcSize.x, srcSize.y) > getAspectRatio(destSize.x, destSize.y)) {
            resultScale = (float)destSize.x / srcSize.x;
        } else {
            resultScale = (float)destSize.y / srcSize.y;
        }
        return resultScale;
    }

    private float getAspectRatio(int width, int height) {
        return (float)width / height;
    }

    public void destroy() {
        if (mBitmap != null) {
            if (! mBitmap.isRecycled()) {
                mBitmap.recycle();
            }
            mBitmap = null;
        }
    }
}
