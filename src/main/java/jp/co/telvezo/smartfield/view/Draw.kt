/*
 * Draws text, rectangles and lines on a Canvas at an anchor point chosen by a pivot flag: the low
 * nibble picks the vertical anchor and the high nibble the horizontal one. The flag overload of
 * drawText sizes textPaint, measures the string and turns the anchor into an offset, then calls
 * the offset overload, which draws at the point minus that offset. The display scale multiplies
 * text size and line width but never positions. Both Paint objects are reconfigured on each call,
 * so color and size carry over from the previous call.
 */
package jp.co.telvezo.smartfield.view

import android.graphics.Canvas
import android.util.Log

class Draw : AbsDraw() {
    override fun setDisplayScale(scale: Float) {
        this.scale = scale
    }

    /**
     * テキスト描画
     * @param canvas
     * @param msg
     * @param flag ここでは上下中央、左右位置指定の設定を渡す
     * @param x
     * @param y
     * @param size
     * @param color
     */
    override fun drawText(
        canvas: Canvas?,
        msg: String?,
        flag: Int,
        x: Float,
        y: Float,
        size: Float,
        color: Int
    ) {
        Log.d(
            TAG,
            "drawText1 msg:$msg flag:$flag x:$x y:$y size:$size"
        )

        // Returns before touching textPaint, so a null message leaves its size and color
        // unchanged.
        if (msg == null) {
            return
        }
        val pivot_v:Int = flag and 0x0f
        val tmp_size:Float = size * scale
        textPaint.textSize = tmp_size
        textPaint.color = color
        // Metrics depend on the text size, so they are reread after the new size is set.
        fontMetrics = textPaint.fontMetrics
        //テキストの表示幅取得
        val width: Float = textPaint.measureText(msg)
        var height = fontMetrics.ascent
        val descent = fontMetrics.descent
        // High nibble 0, 1 or 2 (center, left, right) selects 0.5, 0 or 1 of the measured width;
        // for example, width 100 with the right anchor gives cx 100, so the text ends exactly at
        // x. Only these three values fit the table.
        val cx = width * PIVOT_RATE[(flag and 0xf0) shr 4]
        val cy: Float
        when (pivot_v) {
            // Ascent is negative: with ascent -28 and descent 8, cy is -10, the baseline lands at
            // y+10 and the glyphs are centered on y. The top anchor puts the baseline at y+28, the
            // bottom anchor at y-8, and the baseline anchor at y itself.
            PIVOT_V_C -> cy = (height + descent) * 0.5f
            PIVOT_V_T -> cy = height
            PIVOT_V_B -> cy = descent
            else -> cy = 0.0f
        }
        drawText(canvas, msg, cx, cy, x, y)
    }

    /**
     * テキスト描画
     * @param canvas
     * @param msg
     * @param x
     * @param y
     */
    override fun drawText(canvas: Canvas?, msg: String?, cx:Float, cy:Float, x: Float, y: Float) {
        Log.d(TAG, "drawText2 msg:$msg cx:$cx cy:$cy x:$x y:$y")

        if (canvas == null) {
            return
        }
        if (msg == null) {
            return
        }
        // Subtracting the offset makes (x, y) the anchor point rather than the left end of the
        // baseline.
        canvas.drawText(msg, x - cx, y - cy, textPaint)
    }

    /**
     * 矩形描画
     *
     * @param canvas c
     * @param flag  左上の描画位置設定
     * @param x      左上X位置
     * @param y      左上y位置
     * @param width  w
     * @param height h
     */
    override fun drawRect(
        canvas: Canvas?,
        flag: Int,
        x: Float,
        y: Float,
        width: Float,
        height: Float,
        color: Int
    ) {
        Log.d(TAG, "drawRect")

        val left: Float
        val top: Float
        val right: Float
        val bottom: Float

        // Unlike text, the rectangle is not scaled; width and height are used in canvas units as
        // given.
        val pivot_h: Int = flag and 0xf0
        val pivot_v: Int = flag and 0x0f

        paint.color = color
        Log.d(TAG, "pivot_h:$pivot_h pivot_v:$pivot_v")
        when (pivot_h) {
            PIVOT_H_C -> {
                Log.d(TAG, "pivot_h_c")
                // The centered anchor splits the width evenly, e.g. x 50 and width 20 span 40 to
                // 60.
                val hw = width * 0.5f
                right = x + hw
                left = x - hw
            }
            PIVOT_H_L -> {
                Log.d(TAG, "pivot_h_l")
                right = x + width
                left = x
            }
            PIVOT_H_R -> {
                Log.d(TAG, "pivot_h_r")
                right = x
                left = x - width
            }
            else -> {
                // An unrecognized horizontal anchor collapses the span to 0..0; the vertical else
                // branch below does the same for top and bottom.
                Log.d(TAG, "default")
                right = 0.0f
                left = right
            }
        }
        when (pivot_v) {
            PIVOT_V_C -> {
                val hh = height * 0.5f
                bottom = y + hh
                top = y - hh
            }
            PIVOT_V_T -> {
                bottom = y + height
                top = y
            }
            PIVOT_V_B -> {
                bottom = y
                top = y - height
            }
            else -> {
                bottom = 0.0f
                top = bottom
            }
        }
        canvas!!.drawRect(left, top, right, bottom, paint)
    }

    /**
     * 直線描画
     *
     * @param canvas
     * @param startX 始点X
     * @param startY 始点Y
     * @param stopX  終点X
     * @param stopY  終点Y
     * @param color  カラー
     * @param strokeWidth  線幅
     */
    override fun drawLine(
        canvas: Canvas?,
        startX: Float,
        startY: Float,
        stopX: Float,
        stopY: Float,
        color: Int,
        strokeWidth: Float
    ) {
        if (canvas == null) {
            return
        }
        paint.color = color
        // Only the stroke width follows the display scale; the endpoints are drawn as passed.
        paint.strokeWidth = strokeWidth * scale
        canvas.drawLine(startX, startY, stopX, stopY, paint)
    }

    /**
     * Stays 1.0 until setDisplayScale is called; it is read by the text-size and line-width
     * calculations.
     */
    var scale:Float = 1.0f
    companion object {
        val TAG: String = "Draw"
    }
}
