/*
 * Draws freehand strokes for several participants at once, keyed by participant ID string, each
 * with a Track holding its own path and paint. A participant must be registered with start before
 * press, move, release, clear, setColor or resetColor have any effect; calls for an unknown ID
 * only log a warning. press begins a subpath, move and release append straight segments, and
 * onDraw strokes every track's path. The overloads without an ID act on one fixed default ID, so
 * they all share a single track.
 */
package jp.co.telvezo.smartfield.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import androidx.annotation.ColorInt;

import java.util.HashMap;

import jp.co.telvezo.smartfield.util.LogUtils;

/**
 * 線描画ビュー
 */
public class CanvasPaintView2 extends View {

    private static final String TAG = CanvasPaintView2.class.getSimpleName();

    private static final String DEFAULT_PARTICIPANT_ID = "default_participant_id";
    private static final int DEFAULT_COLOR = Color.RED;

    /**
     * Maps participant ID to track. start adds or replaces an entry, stop and stopAll remove
     * entries, and only entries present here are drawn.
     */
    private final HashMap<String, Track> tracks = new HashMap<>();

    public CanvasPaintView2(Context context) {
        super(context);
        setWillNotDraw(false);
    }

    public CanvasPaintView2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // HashMap iteration order is unspecified, so where strokes of different participants
        // overlap, which one is painted on top is not defined.
        for (Track track : tracks.values()) {
            canvas.drawPath(track.path, track.paint);
        }
    }

    public void start() {
        start(DEFAULT_PARTICIPANT_ID, DEFAULT_COLOR);
    }

    /**
     * 線描画を開始。
     *
     * @param participantId 線をひく側のIDを指定
     * @param color 線の色を指定
     */
    public void start(String participantId, @ColorInt int color) {
        Path path = new Path();
        Paint paint = new Paint();
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);
        paint.setStrokeWidth(10f);
        Track track = new Track(path, paint);
        // Kept separately from the paint so resetColor can restore it after setColor has changed
        // the paint's color.
        track.startColor = color;
        // Calling start again for an ID already present replaces its track, discarding that
        // participant's existing path and any color set since.
        tracks.put(participantId, track);
    }

    public void press(int x, int y) {
        press(DEFAULT_PARTICIPANT_ID, x, y);
    }

    /**
     * 線描画を呼び出す。
     *
     * @param participantId 線をひく側のIDを指定
     * @param x X座標のドット数
     * @param y Y座標のドット数
     */
    public void press(String participantId, int x, int y) {
        Track track = tracks.get(participantId);
        if (track == null) {
            Log.w(TAG, "failed to " + LogUtils.getCurrentMethodName() + ". invalid participant ID.");
            return;
        }
        // moveTo starts a new subpath without a connecting line, so each press begins a separate
        // stroke within the same track.
        track.path.moveTo(x, y);
        invalidate();
    }

    public void move(int x, int y) {
        move(DEFAULT_PARTICIPANT_ID, x, y);
    }

    /**
     * 描画位置の更新を呼び出す。
     *
     * @param participantId 線をひく側のIDを指定
     * @param x X座標のドット数
     * @param y Y座標のドット数
     */
    public void move(String participantId, int x, int y) {
        Track track = tracks.get(participantId);
        if (track == null) {
            Log.w(TAG, "failed to " + LogUtils.getCurrentMethodName() + ". invalid participant ID.");
            return;
        }
        track.path.lineTo(x, y);
        invalidate();
    }

    public void release(int x, int y) {
        release(DEFAULT_PARTICIPANT_ID, x, y);
    }

    /**
     * 線描画を終了。
     *
     * @param participantId 線をひく側のIDを指定
     * @param x X座標のドット数
     * @param y Y座標のドット数
     */
    public void release(String participantId, int x, int y) {
        Track track = tracks.get(participantId);
        if (track == null) {
            Log.w(TAG, "failed to " + LogUtils.getCurrentMethodName() + ". invalid participant ID.");
            return;
        }
        track.path.lineTo(x, y);
        invalidate();
    }

    public void clear() {
        clear(DEFAULT_PARTICIPANT_ID);
    }

    /**
     * 線描画をクリアする。
     *
     * @param participantId 線をひく側のIDを指定
     */
    public void clear(String participantId) {
        Track track = tracks.get(participantId);
        if (track == null) {
            Log.w(TAG, "failed to " + LogUtils.getCurrentMethodName() + ". invalid participant ID.");
            return;
        }
        // The track stays registered with its current color, unlike stop, so drawing can resume
        // without calling start again.
        track.path.reset();
        invalidate();
    }

    public void clearAll() {
        for (Track track : tracks.values()) {
            track.path.reset();
        }
        invalidate();
    }

    public void stop(){
        stop(DEFAULT_PARTICIPANT_ID);
    }

    public void stop(String participantId){
        // Removing the track drops its path and color. Further press or move calls for this ID
        // only log until start is called again.
        tracks.remove(participantId);
        invalidate();
    }

    public void stopAll(){
        tracks.clear();
        invalidate();
    }

    /**
     * 色設定を変更する
     *
     * @param participantId 線をひく側のIDを指定
     * @param color [android.graphics.Color] の定数
     */
    public void setColor(String participantId, @ColorInt int color){
        Track track = tracks.get(participantId);
        if (track == null) {
            Log.w(TAG, "failed to " + LogUtils.getCurrentMethodName() + ". invalid participant ID.");
            return;
        }
        track.paint.setColor(color);
        invalidate();
    }

    public void setColor(@ColorInt int color){
        setColor(DEFAULT_PARTICIPANT_ID, color);
    }

    /**
     * 色設定を開始時の色に戻す
     *
     * @param participantId 線をひく側のIDを指定
     */
    public void resetColor(String participantId){
        // Restores the color given to start for this ID.
        Track track = tracks.get(participantId);
        // If the ID has no track, setColor finds none either and only logs, so the DEFAULT_COLOR
        // fallback leaves nothing changed.
        setColor(participantId, track != null ? track.startColor : DEFAULT_COLOR);
    }

    /**
     * 色設定を開始時の色に戻す
     */
    public void resetColor(){
        resetColor(DEFAULT_PARTICIPANT_ID);
    }

    /**
     * 線が書き込まれているか
     * @return true; 線が一つでも書き込まれている場合 。
     */
    public boolean isDrawn() {
        // Returns true when at least one registered track's path is non-empty. With no tracks, or
        // after clearAll or stopAll, it returns false.
        for (Track track : tracks.values()) {
            if (!track.path.isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * 軌跡データ
     */
    static class Track {
        Path path;
        Paint paint;
        int startColor;

        Track(Path path, Paint paint) {
            this.path = path;
            this.paint = paint;
        }
    }

}
