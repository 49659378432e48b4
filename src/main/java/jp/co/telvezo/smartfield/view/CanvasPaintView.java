/*
 * Draws one freehand red stroke path that callers extend point by point. onPress starts a new
 * subpath at a point, onMove and onRelease add straight segments to it, and onDraw strokes the
 * whole path whenever the view redraws. onClear empties the path, onStop also hides the view, and
 * onStart shows it again. The path keeps every subpath until one of those resets it.
 */
package jp.co.telvezo.smartfield.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

public class CanvasPaintView extends View {

    private static final int StrokeWidth = 10;

    private Paint paint;
    private Path path;
    private float posx = 0;
    private float posy = 0;
    private Bitmap bitmap;
    private Canvas canvas;


    public CanvasPaintView(Context context) {
        super(context);

        path = new Path();
        paint = new Paint();
        paint.setColor(Color.RED);
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);
        paint.setStrokeWidth(StrokeWidth);

        setWillNotDraw(false);
    }

    public CanvasPaintView(Context context, AttributeSet attrs) {

        super(context, attrs);

        path = new Path();
        paint = new Paint();
        paint.setColor(Color.RED);
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);
        paint.setStrokeWidth(StrokeWidth);

        setWillNotDraw(false);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawPath(path, paint);
    }

    public void onStart() {
        setVisibility(View.VISIBLE);
    }

    public void onPress(int x, int y) {
        // moveTo starts a new subpath, so earlier strokes stay visible and are not joined to the
        // new one.
        path.moveTo(x, y);
        invalidate();
    }

    public void onMove(int x, int y) {
        path.lineTo(x, y);
        invalidate();
    }

    public void onRelease(int x, int y) {
        path.lineTo(x, y);
    }

    public void onClear() {
        path.reset();
    }

    public void onStop() {
        path.reset();
        setVisibility(View.GONE);
    }
}
