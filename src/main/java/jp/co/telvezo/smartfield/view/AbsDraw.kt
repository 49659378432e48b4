package jp.co.telvezo.smartfield.view

import android.graphics.Canvas
import android.graphics.Paint

abstract class AbsDraw {
    companion object {
        /**
         * drawRect(), drawText()に渡されるpivotの設定（アンカー設定）
         */
        const val PIVOT_V_C = 0
        /**
         * Vertical pivots use the low nibble and horizontal ones the high nibble, so a combined
         * flag is their sum, e.g. PIVOT_RB = 0x20 + 2 = 0x22.
         */
        const val PIVOT_V_T = PIVOT_V_C + 1
        const val PIVOT_V_B = PIVOT_V_T + 1
        const val PIVOT_V_BASELINE = PIVOT_V_B + 1
        /**
         * Indexed by the horizontal nibble shifted down: C (0) uses 0.5, L (1) uses 0.0 and R (2)
         * uses 1.0 of the text width.
         */
        val PIVOT_RATE = floatArrayOf(0.5f, 0.0f, 1f)
        const val PIVOT_H_C = 0
        const val PIVOT_H_L = 0x10 + PIVOT_H_C
        const val PIVOT_H_R = 0x10 + PIVOT_H_L
        const val PIVOT_CC = PIVOT_H_C + PIVOT_V_C
        const val PIVOT_CT = PIVOT_H_C + PIVOT_V_T
        const val PIVOT_CB = PIVOT_H_C + PIVOT_V_B
        const val PIVOT_CBASELINE = PIVOT_H_C + PIVOT_V_BASELINE
        const val PIVOT_LC = PIVOT_H_L + PIVOT_V_C
        const val PIVOT_LT = PIVOT_H_L + PIVOT_V_T
        const val PIVOT_LB = PIVOT_H_L + PIVOT_V_B
        const val PIVOT_LBASELINE = PIVOT_H_L + PIVOT_V_BASELINE
        const val PIVOT_RC = PIVOT_H_R + PIVOT_V_C
        const val PIVOT_RT = PIVOT_H_R + PIVOT_V_T
        const val PIVOT_RB = PIVOT_H_R + PIVOT_V_B
        const val PIVOT_RBASELINE = PIVOT_H_R + PIVOT_V_BASELINE


        const val HALF_SCALE = 0.5f
        /**
         * These are multiples of 0x100, so they stay clear of the low byte used by the pivot
         * values.
         */
        const val TARGET_SIZE = 0x100
        const val CANCEL_DS = TARGET_SIZE * 4
        const val KEEP_ASPECT = TARGET_SIZE * 2
    }

    protected var paint: Paint = Paint(Paint.ANTI_ALIAS_FLAG)
    protected var textPaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Read from paint at construction; Draw.drawText refreshes it from textPaint after setting the
     * text size.
     */
    protected var fontMetrics: Paint.FontMetrics = paint.fontMetrics
    abstract fun setDisplayScale(scale: Float)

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
    abstract fun drawText(
        canvas: Canvas?,
        msg: String?,
        flag: Int,
        x: Float,
        y: Float,
        size: Float,
        color: Int
    )

    /**
     * テキスト描画
     *
     * @param canvas
     * @param msg
     * @param x
     * @param y
     */
    abstract fun drawText(canvas: Canvas?, msg: String?, cx: Float, cy: Float, x: Float, y: Float)

    /**
     * 矩形描画
     *
     * @param canvas
     * @param flag  左上の描画位置設定
     * @param x      左上X位置
     * @param y      左上y位置
     * @param width
     * @param height
     */
    abstract fun drawRect(
        canvas: Canvas?,
        flag: Int,
        x: Float,
        y: Float,
        width: Float,
        height: Float,
        color: Int
    )

    /**
     * 直線描画
     *
     * @param canvas
     * @param startX 始点X
     * @param startY 始点Y
     * @param stopX 終点X
     * @param stopY 終点Y
     * @param color 色
     * @param strokeWidth 線幅
     */
    abstract fun drawLine(
        canvas: Canvas?,
        startX: Float,
        startY: Float,
        stopX: Float,
        stopY: Float,
        color: Int,
        strokeWidth: Float
    )
}
