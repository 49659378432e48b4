/*
 * Draws one bitmap, decoded once from a drawable resource when the view is built, with its
 * top-left corner at a pixel position. show and hide only set the position and the visibility flag
 * and then ask for a redraw. onDraw paints the bitmap only while that flag is set and the bitmap
 * was decoded.
 */
package jp.co.telvezo.smartfield.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import jp.co.telvezo.smartfield.R;

/**
 * ポインタービュー（一つのポインターのみ）
 */
public class CanvasPointerView extends View {

    private Bitmap bitmap;
    private boolean isShowing = false;
    private int x = 0;
    private int y = 0;

    public CanvasPointerView(Context context) {
        super(context);
        init();
    }

    public CanvasPointerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // BitmapFactory returns null when the resource cannot be decoded, which is why onDraw
        // checks bitmap for null.
        bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.optimal_remote_pointer_normal);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The bitmap's top-left corner is put at (x, y), as in CanvasPointerView2.
        if (isShowing && bitmap != null) {
            canvas.drawBitmap(bitmap, x, y, null);
        }
    }

    /**
     * ポインターを表示するために呼び出す
     *
     * @param x X座標のドット数
     * @param y Y座標のドット数
     */
    public void show(int x, int y) {
        this.x = x;
        this.y = y;
        isShowing = true;
        // Without invalidate, onDraw would not run again, and the old position or state would stay
        // on screen until something else redrew the view.
        invalidate();
    }

    /**
     * ポインターを非表示にするために呼び出す
     */
    public void hide() {
        isShowing = false;
        invalidate();
    }
}
