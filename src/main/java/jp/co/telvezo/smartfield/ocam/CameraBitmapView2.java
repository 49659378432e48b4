/*
 * Displays a bitmap either upright or turned a quarter turn clockwise, scaled to fit with its
 * aspect ratio kept, and passes pinch gestures on to an optional listener. The transform is held
 * in mMatrix and is recomputed only when a bitmap of a new size arrives, when the orientation is
 * set, or on a layout change if this view is registered as a layout-change listener. onDraw only
 * applies the stored matrix. destroy recycles the held bitmap, so the bitmap belongs to the view
 * once it has been set.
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

public class CameraBitmapView2 extends View implements View.OnLayoutChangeListener {

    private final Matrix mMatrix;
    private final ScaleGestureDetector mScaleGestureDetector;
    private ScaleGestureDetector.SimpleOnScaleGestureListener mScaleListener;
    private Bitmap mBitmap;
    /**
     * Starts as PORTRAIT; setOrientation changes it and refits the matrix to the current bitmap
     * straight away.
     */
    private Orientation mOrientation;

    public CameraBitmapView2(Context context) {
        this(context, null);
    }

    public CameraBitmapView2(Context context, AttributeSet attrs) {
        super(context, attrs);
        mBitmap = null;
        mOrientation = Orientation.PORTRAIT;
        mMatrix = new Matrix();
        mScaleGestureDetector = new ScaleGestureDetector(context, mListener);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mScaleGestureDetector.onTouchEvent(event);
        if (event.getAction() == MotionEvent.ACTION_UP) {
            performClick();
        }
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Refits because the view size feeds into the scale; this runs only if the view has been
        // added as a layout-change listener.
        adjustMatrixForFit();
    }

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
            // The matrix depends only on bitmap size, orientation and view size, so frames of the
            // same size reuse it. It is computed from the incoming image before mBitmap is
            // replaced. A null image keeps the old matrix and just clears the picture.
            if (mBitmap == null || image.getWidth() != mBitmap.getWidth() || image.getHeight() != mBitmap.getHeight()) {
                adjustMatrixForFit(image);
            }
        }
        mBitmap = image;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // There is no refit here, so if the view is resized without onLayoutChange being
        // delivered, the old matrix stays in use.
        if (mBitmap != null && ! mBitmap.isRecycled()) {
            canvas.drawBitmap(mBitmap, mMatrix, null);
        }
    }

    private void adjustMatrixForFit() {
        adjustMatrixForFit(mBitmap);
    }

    private void adjustMatrixForFit(final Bitmap image) {
        if (image == null) {
            return;
        }
        mMatrix.reset();
        // The rotation, translation and scale are post-concatenated, so they apply in that order
        // about the origin; because the scale comes last, the translate below is in unscaled
        // bitmap pixels.
        mMatrix.postRotate(mOrientation.degrees);

        switch (mOrientation) {
            case LANDSCAPE:
                //回転するとbitmapはマイナス座標方向に配置されるので原点方向へ(x方向にheight分)コピーする
                mMatrix.postTranslate(image.getHeight(), 0);
                break;
            case PORTRAIT:
                mMatrix.postTranslate(0, 0);
                break;
        }

        Point bitmapSize = getBitmapSize(image);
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

    private float getScaleToFit(Point srcSize, Point destSize) {
        float resultScale;
        Point sizeRef;
        // Example: a 1920x1080 bitmap in LANDSCAPE inside a 1080x1920 view is compared against
        // 1920x1080. The ratios are equal, so the else branch gives 1080/1080 = 1, and the rotated
        // image fills the view exactly.
        if (mOrientation == Orientation.LANDSCAPE) {
            //回転されたbitmapに合わせてviewsizeも回転しておく
            sizeRef = new Point(destSize.y, destSize.x);
        } else {
            sizeRef = destSize;
        }

        if (getAspectRatio(srcSize.x, srcSize.y) > getAspectRatio(sizeRef.x, sizeRef.y)) {
            resultScale = (float)sizeRef.x / srcSize.x;
        } else {
            resultScale = (float)sizeRef.y / srcSize.y;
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

    public void setOrientation(Orientation orientation) {
        mOrientation = orientation;
        adjustMatrixForFit();
    }
    
    public enum Orientation {
        PORTRAIT(0.0f),
        LANDSCAPE(90.0f);

        /**
         * Clockwise rotation in degrees passed to Matrix.postRotate; the switch in
         * adjustMatrixForFit handles only these two values.
         */
        final Float degrees;

        Orientation(Float degrees) {
            this.degrees = degrees;
        }
    }
}
