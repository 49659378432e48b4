/*
 * Shows a pointer image for each participant at a position the caller sets. One shared bitmap is
 * drawn once per registered Track, using that track's own Paint. start registers a participant,
 * show moves its pointer, hide parks it at the RESET_PARAM sentinel, and stop removes it; calls
 * with an unregistered ID only log a warning. Colors come from each paint's multiply color filter
 * over the shared bitmap, and setOrientation swaps that bitmap for a rotated copy with a matching
 * draw offset. The overloads without an ID act on one fixed default ID.
 */
package jp.co.telvezo.smartfield.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import androidx.annotation.ColorInt;

import java.util.HashMap;

import jp.co.telvezo.smartfield.R;
import jp.co.telvezo.smartfield.util.LogUtils;

/**
 * ポインタービュー
 */
public class CanvasPointerView2 extends View {

    private static final String TAG = CanvasPointerView2.class.getSimpleName();

    private static final String DEFAULT_PARTICIPANT_ID = "default_participant_id";
    /**
     * MULTIPLY combines the filter color with each pixel of the pointer image, so the tint follows
     * the image's shape instead of painting a solid block.
     */
    private static final PorterDuff.Mode COLOR_FILTER_MODE = PorterDuff.Mode.MULTIPLY;
    /**
     * Sentinel coordinate for a hidden pointer. Tracks start here, hide returns them here, isDrawn
     * treats it as not shown, and drawing at it places the bitmap far above and left of the view.
     */
    private final int RESET_PARAM = -3000;
    private HashMap<String, Track> tracks;
    /**
     * Unrotated image decoded once. setOrientation always rotates from this, so repeated calls
     * never compound rotations.
     */
    private Bitmap originalBitmap;
    /**
     * Image actually drawn: a copy of originalBitmap until setOrientation replaces it with a
     * rotated one.
     */
    private Bitmap bitmap;
    /**
     * Added to every track's position at draw time; nonzero only in landscape, as set by
     * setOrientation.
     */
    private int xOffset = 0;
    private int yOffset = 0;

    public CanvasPointerView2(Context context) {
        super(context);
        init();
    }

    public CanvasPointerView2(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        tracks = new HashMap<>();
        originalBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.optimal_remote_pointer_normal);
        bitmap = originalBitmap.copy(Bitmap.Config.ARGB_8888, true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (Track track : tracks.values()) {
            // Every track draws the same bitmap; only its position and its paint's color filter
            // differ per participant.
            canvas.drawBitmap(bitmap, track.x + xOffset, track.y + yOffset, track.paint);
        }
    }

    public void start() {
        start(DEFAULT_PARTICIPANT_ID);
    }

    /**
     * ポインターの色設定を変えたい時に使用する
     *
     * @param participantId 線をひく側のIDを指定
     * @param color 線の色を指定
     */
    public void start(String participantId, @ColorInt int color) {
        // Registers the participant hidden at RESET_PARAM with a tinted paint. Unlike
        // start(String), it does not make the view visible.
        Paint paint = new Paint();
        paint.setColorFilter(getColorFilter(color));
        Track track = new Track(RESET_PARAM, RESET_PARAM, paint);
        tracks.put(participantId, track);
    }

    /**
     * ポインタービュー開始
     *
     * @param participantId 線をひく側のIDを指定
     */
    public void start(String participantId) {
        // Restarting an ID replaces its track, so its position resets to hidden and any earlier
        // color filter is dropped.
        Track track = new Track(RESET_PARAM, RESET_PARAM, new Paint());
        tracks.put(participantId, track);
        setVisibility(VISIBLE);
    }

    /**
     * ポインタービュー終了
    */
    public void stop() {
        stop(DEFAULT_PARTICIPANT_ID);
    }

    /**
     * ポインタービュー終了
     *
     * @param participantId 線をひく側のIDを指定
     */
    public void stop(String participantId) {
        tracks.remove(participantId);
        invalidate();
    }

    /**
     * ポインタービュー終了
     */
    public void stopAll() {
        tracks.clear();
        invalidate();
    }

    /**
     * ポインターを表示するために呼び出す
     *
     * @param x X座標のドット数
     * @param y Y座標のドット数
     */
    public void show(int x, int y) {
        show(DEFAULT_PARTICIPANT_ID, x, y);
    }

    /**
     * ポインターを表示するために呼び出す
     *
     * @param participantId 線をひく側のIDを指定
     * @param x X座標のドット数
     * @param y Y座標のドット数
     */
    public void show(String participantId, int x, int y) {
        Track track = tracks.get(participantId);
        if (track == null) {
            Log.w(TAG, "failed to " + LogUtils.getCurrentMethodName() + ". invalid participant ID.");
            return;
        }
        // No bounds check is made, so coordinates outside the view draw the pointer partly or
        // wholly outside it.
        track.x = x;
        track.y = y;
        invalidate();
    }

    /**
     * ポインターを非表示にするために呼び出す
     */
    public void hide() {
        hide(DEFAULT_PARTICIPANT_ID);
    }

    /**
     * ポインターを非表示にするために呼び出す
     *
     * @param participantId 線をひく側のIDを指定
     */
    public void hide(String participantId) {
        Track track = tracks.get(participantId);
        if (track == null) {
            Log.w(TAG, "failed to " + LogUtils.getCurrentMethodName() + ". invalid participant ID.");
            return;
        }
        // The track stays registered with its paint, so a later show makes it visible again in the
        // same color.
        track.x = RESET_PARAM;
        track.y = RESET_PARAM;
        invalidate();
    }

    public void hideAll() {
        for (Track track : tracks.values()) {
            track.x = RESET_PARAM;
            track.y = RESET_PARAM;
        }
        invalidate();
    }

    /**
     * 色設定を変更する
     *
     * @param participantId 線をひく側のIDを指定
     * @param color [android.graphics.Color] の定数
     */
    public void setColor(String participantId, @ColorInt int color) {
        Track track = tracks.get(participantId);
        if (track == null) {
            Log.w(TAG, "failed to " + LogUtils.getCurrentMethodName() + ". invalid participant ID.");
            return;
        }
        track.paint.setColorFilter(getColorFilter(color));
        invalidate();
    }

    /**
     * アクセスする内部Trackをデフォルトパラメータにして色設定を変更する
     *
     * @param color [android.graphics.Color] の定数
     */
    public void setColor(@ColorInt int color) {
        setColor(DEFAULT_PARTICIPANT_ID, color);
    }

    /**
     * 色設定を元の色に戻す
     *
     * @param participantId 線をひく側のIDを指定
     */
    public void resetColor(String participantId) {
        Track track = tracks.get(participantId);
        if (track == null) {
            Log.w(TAG, "failed to " + LogUtils.getCurrentMethodName() + ". invalid participant ID.");
            return;
        }
        // Removing the filter draws the image in its own colors, which may differ from the color
        // given to start(String, int).
        track.paint.setColorFilter(null);
        invalidate();
    }

    /**
     * アクセスする内部Trackをデフォルトパラメータにして色設定を戻す
     */
    public void resetColor() {
        resetColor(DEFAULT_PARTICIPANT_ID);
    }

    private ColorFilter getColorFilter(@ColorInt int color) {
        return new PorterDuffColorFilter(color, COLOR_FILTER_MODE);
    }

    public static enum Orientation {
        PORTRAIT(0),
        LANDSCAPE(90);

        final int degrees;

        Orientation(int degrees) {
            this.degrees = degrees;
        }
    }

    public void setOrientation(Orientation orientation) {
        Matrix matrix = new Matrix();
        matrix.setRotate(orientation.degrees);
        // createBitmap returns an image sized to the rotated content, so at 90 degrees the width
        // and height swap.
        bitmap = Bitmap.createBitmap(originalBitmap, 0, 0,
            originalBitmap.getWidth(), originalBitmap.getHeight(), matrix, false);

        switch (orientation) {
            case PORTRAIT:
                xOffset = 0;
                yOffset = 0;
                break;
            case LANDSCAPE:
                // Shifts drawing left by the rotated width, so the given point lands at the
                // image's top-right corner. Example: a 40 by 60 image becomes 60 by 40, xOffset is
                // -60, and show(100, 50) draws it starting at x 40, y 50.
                xOffset = -bitmap.getWidth();
                yOffset = 0;
                break;
        }
        invalidate();
    }

    static class Track {
        int x;
        int y;
        Paint paint;

        Track(int x, int y, Paint paint) {
            this.x = x;
            this.y = y;
            this.paint = paint;
        }
    }

    /**
     * ポインターが表示されているか
     * @return true; ポインターが一つでも表示されている場合 。
     */
    public boolean isDrawn() {
        for (Track track : tracks.values()) {
            // Both coordinates must differ from the sentinel, so a track shown at exactly -3000 on
            // either axis counts as not drawn.
            if (track.x != RESET_PARAM && track.y != RESET_PARAM) {
                return true;
            }
        }
        return false;
    }
}
