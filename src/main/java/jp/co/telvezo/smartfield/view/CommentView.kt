/*
 * Draws a three-row board of labels and values that is scaled from fixed base units (400×300) to a
 * share of the shorter side of the drawing area. The rows are the title with an optional suffix,
 * the subtitle, and up to four note lines. Content, labels, corner, colour, opacity and size live
 * in fields. Each public setter changes some of them and calls invalidate. onDraw and
 * renderToBitmap both end in drawBoard with a Draw instance and an area size. The labels and the
 * size are read from the default SharedPreferences at construction, and updateWindowSize reads the
 * size again. The JSON update reads whether the suffix is shown at each call.
 */
package jp.co.telvezo.smartfield.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.media.ExifInterface
import android.util.AttributeSet
import android.util.Log
import android.view.View
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager

import org.json.JSONException
import org.json.JSONObject

import jp.co.telvezo.smartfield.R

/**
 * 電子黒板ビュー
 *
 * The view covers the camera preview and draws the blackboard itself in one of its corners, so
 * View.draw into a canvas of the preview's size puts the board where it is seen. renderToBitmap
 * draws the same board onto a photo.
 */
class CommentView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    View(context, attrs, defStyleAttr) {

    companion object {
        val TAG = "CommentView"

        // 黒板の位置（switchPosition と blackboard_position_values の値）
        private const val POSITION_LEFT_BOTTOM = 0
        private const val POSITION_RIGHT_BOTTOM = 1
        private const val POSITION_RIGHT_TOP = 2
        private const val POSITION_LEFT_TOP = 3
        /**
         * POSITION_COUNT is the modulus that cycles the position in switchPosition() and the upper
         * bound checked in switchPosition(Int).
         */
        private const val POSITION_COUNT = 4

        /** 黒板の幅（表示領域の短辺に対する%）。黒板サイズ設定が無い時に使う */
        private const val DEFAULT_SIZE_PERCENT = 50f
        /** 表示領域の端からの余白（短辺に対する割合） */
        private const val MARGIN_RATE = 0.02f
        /**
         * This is the largest alpha value, which drawBoard shifts into the top byte of the
         * background colour.
         */
        private const val OPACITY_OPAQUE = 255

        // The board is laid out in these base units and scaled by Draw.setDisplayScale.
        private const val BASE_WIDTH = 400f
        /**
         * A 400×300 board has a 4:3 ratio. Two rows of 75 are used for title and subtitle, and the
         * remaining 150 is split into four note lines of 37.5 each.
         */
        private const val BASE_HEIGHT = 300f
        /**
         * The value column is 400 − 100 = 300 wide. With PADDING on both sides, value text may
         * take 284 units, and label text 100 − 16 = 84.
         */
        private const val LABEL_WIDTH = 100f
        private const val ROW_HEIGHT = 75f
        private const val PADDING = 8f
        private const val FRAME_STROKE = 4f
        private const val LINE_STROKE = 2f
        private const val LABEL_TEXT_SIZE = 22f
        private const val VALUE_TEXT_SIZE = 28f
        private const val NOTE_TEXT_SIZE = 22f
        private const val NOTE_MAX_LINES = 4
        /**
         * This is the floor for shrinking in drawCellText. Text that is still too wide at this
         * size is cut off by the cell's clip.
         */
        private const val MIN_TEXT_SIZE = 8f
    }

    /**
     * The same instance serves every onDraw. renderToBitmap passes a new Draw, so the scale set
     * for a photo is not left on this one.
     */
    private val draw = Draw()
    /**
     * This Paint is used only to measure text in drawCellText. Its textSize is overwritten on each
     * call with a base-unit size, so measured widths compare with base-unit widths.
     */
    private val measurePaint = Paint(Paint.ANTI_ALIAS_FLAG)

    private var titleLabel: String = ""
    private var subTitleLabel: String = ""
    /**
     * The note label comes from a string resource, and unlike the other two labels, updateTitles
     * does not change it.
     */
    private val noteLabel: String = context.getString(R.string.kokuban_note_label)

    private var title: String = ""
    private var suffix: Int = 0
    private var isSuffixEnabled: Boolean = true
    private var subTitle: String = ""
    private var note: String = ""

    private val defaultBackgroundColor = ContextCompat.getColor(context, R.color.kokuban_background)
    private val frameColor = ContextCompat.getColor(context, R.color.kokuban_frame)
    private val textColor = ContextCompat.getColor(context, R.color.kokuban_text)
    /**
     * Only the low 24 bits are kept. Alpha lives in backgroundOpacity, and drawBoard joins the
     * two, so colour and opacity can change independently.
     */
    private var backgroundRgb = defaultBackgroundColor and 0xffffff
    private var backgroundOpacity = OPACITY_OPAQUE

    private var position = POSITION_LEFT_BOTTOM
    private var sizePercent = DEFAULT_SIZE_PERCENT

    init {
        // The labels start from the settings, with the same defaults the editors show.
        val preferences = PreferenceManager.getDefaultSharedPreferences(context)
        // getString is nullable in Kotlin, so a null stored value becomes an empty label.
        titleLabel = preferences.getString(
            context.getString(R.string.setting_key_blackboard_title),
            context.getString(R.string.edit_kokuban_koujimei_title_default)
        ) ?: ""
        subTitleLabel = preferences.getString(
            context.getString(R.string.setting_key_blackboard_subtitle),
            context.getString(R.string.edit_kokuban_koushu_title_default)
        ) ?: ""
        sizePercent = readSizePercent()
    }

    /**
     * 黒板を表示する
     */
    fun show() {
        // INVISIBLE keeps the view's layout space, and hiding does not clear the board's content.
        visibility = VISIBLE
    }

    /**
     * 黒板を非表示にする
     */
    fun hide() {
        visibility = INVISIBLE
    }

    /**
     * リモートから受け取った黒板情報で更新する
     *
     * @param json util.Kokuban の形 {"title":"…","suffix":0,"subTitle":"…","note":"…"}
     */
    fun updateComment(json: String?) {
        // A null string becomes "", which JSONObject rejects with JSONException. So null and
        // malformed input both just log a warning and leave the board unchanged.
        val kokuban = try {
            JSONObject(json ?: "")
        } catch (e: JSONException) {
            Log.w(TAG, "invalid kokuban json: $json", e)
            return
        }
        // Whether the suffix is shown stays a setting of this device.
        updateComment(
            kokuban.optString("title", ""),
            kokuban.optInt("suffix", 0),
            PreferenceManager.getDefaultSharedPreferences(context)
                .getString(context.getString(R.string.setting_key_blackboard_description), "0") == "0",
            kokuban.optString("subTitle", ""),
            kokuban.optString("note", "")
        )
    }

    /**
     * 黒板情報を更新する
     *
     * @param kokubanTitle 工事名
     * @param kokubanSuffix 接尾辞の番号（blackboard_suffixes の添字。0 は接尾辞なし）
     * @param isShowKdateEnabled 接尾辞を表示するか
     * @param kokubanSubTitle 工種
     * @param kokubanNote 備考（改行で複数行）
     */
    fun updateComment(
        kokubanTitle: String?,
        kokubanSuffix: Int,
        isShowKdateEnabled: Boolean,
        kokubanSubTitle: String?,
        kokubanNote: String?
    ) {
        // Null values become empty strings. An empty title also suppresses the suffix in
        // suffixText.
        title = kokubanTitle ?: ""
        // The suffix index is stored unchecked, and suffixText checks its range at draw time.
        suffix = kokubanSuffix
        isSuffixEnabled = isShowKdateEnabled
        subTitle = kokubanSubTitle ?: ""
        note = kokubanNote ?: ""
        invalidate()
    }

    /**
     * 黒板の項目名（工事名、工種の見出し）を更新する
     */
    fun updateTitles(title: String?, subTitle: String?) {
        titleLabel = title ?: ""
        subTitleLabel = subTitle ?: ""
        invalidate()
    }

    /**
     * 黒板の内容を空にする
     */
    fun resetComment() {
        // Only the content is cleared. isSuffixEnabled, labels, colours, position and size stay.
        title = ""
        suffix = 0
        subTitle = ""
        note = ""
        invalidate()
    }

    /**
     * 黒板の位置を次の位置に切り替える（左下→右下→右上→左上）
     */
    fun switchPosition() {
        // For example, from 3 (left-top) the next is (3 + 1) % 4 = 0, back to left-bottom.
        position = (position + 1) % POSITION_COUNT
        invalidate()
    }

    /**
     * 黒板の位置を切り替える
     *
     * @param position 0:左下 1:右下 2:右上 3:左上
     */
    fun switchPosition(position: Int) {
        // An out-of-range value leaves the current position unchanged.
        if (position < 0 || position >= POSITION_COUNT) {
            Log.w(TAG, "invalid position: $position")
            return
        }
        this.position = position
        invalidate()
    }

    /**
     * 黒板の背景色を変更する（透明度は changeCommentBackgroundOpacity で変更する）
     */
    fun changeCommentBackgroundColor(color: Int) {
        // The alpha byte of the argument is dropped: 0x80FF0000 keeps 0xFF0000, and the opacity
        // stays as it was.
        backgroundRgb = color and 0xffffff
        invalidate()
    }

    /**
     * 黒板の背景の透明度を変更する
     *
     * @param opacity 0（透明）から 255（不透明）
     */
    fun changeCommentBackgroundOpacity(opacity: Int) {
        // The value is clamped: 300 becomes 255 and -5 becomes 0.
        backgroundOpacity = opacity.coerceIn(0, OPACITY_OPAQUE)
        invalidate()
    }

    /**
     * 黒板の背景色と透明度を元に戻す
     */
    fun resetBackground() {
        backgroundRgb = defaultBackgroundColor and 0xffffff
        backgroundOpacity = OPACITY_OPAQUE
        invalidate()
    }

    /**
     * 黒板サイズ設定を読み直して黒板の大きさを更新する
     */
    fun updateWindowSize() {
        sizePercent = readSizePercent()
        invalidate()
    }

    /**
     * 写真に黒板を描き込む
     *
     * The board is drawn in the picture as it is viewed after the EXIF orientation is applied, at
     * the same place and relative size as on the screen.
     *
     * @param bitmap 撮影した画像（EXIF の回転を適用する前）
     * @param exifOrientation ExifInterface.TAG_ORIENTATION の値
     * @return 黒板を描いた画像。bitmap が変更可能ならそのもの、そうでなければその複製
     */
    fun renderToBitmap(bitmap: Bitmap, exifOrientation: Int): Bitmap {
        Log.d(TAG, "renderToBitmap orientation:$exifOrientation")

        // Canvas needs a mutable bitmap, so an immutable one is copied as mutable ARGB_8888. A
        // mutable input is drawn on and returned itself, which changes the caller's bitmap.
        val result = if (bitmap.isMutable) bitmap else bitmap.copy(Bitmap.Config.ARGB_8888, true)

        // toViewed maps the stored pixels to the picture as it is viewed.
        val toViewed = Matrix()
        // Orientations with no branch, such as normal or undefined, leave the identity matrix.
        when (exifOrientation) {
            ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> toViewed.setScale(-1f, 1f)
            ExifInterface.ORIENTATION_ROTATE_180 -> toViewed.setRotate(180f)
            ExifInterface.ORIENTATION_FLIP_VERTICAL -> toViewed.setScale(1f, -1f)
            ExifInterface.ORIENTATION_TRANSPOSE -> {
                toViewed.setRotate(90f)
                toViewed.postScale(-1f, 1f)
            }
            ExifInterface.ORIENTATION_ROTATE_90 -> toViewed.setRotate(90f)
            ExifInterface.ORIENTATION_TRANSVERSE -> {
                toViewed.setRotate(-90f)
                toViewed.postScale(-1f, 1f)
            }
            ExifInterface.ORIENTATION_ROTATE_270 -> toViewed.setRotate(-90f)
        }
        // Take a stored 4000×3000 image with ROTATE_90. (x, y) maps to (−y, x), so mapRect gives x
        // from −3000 to 0 and y from 0 to 4000. postTranslate by 3000 moves that to 0..3000 ×
        // 0..4000, a 3000×4000 viewed picture.
        val viewed = RectF(0f, 0f, result.width.toFloat(), result.height.toFloat())
        toViewed.mapRect(viewed)
        toViewed.postTranslate(-viewed.left, -viewed.top)
        val toStored = Matrix()
        toViewed.invert(toStored)

        val canvas = Canvas(result)
        // After concat, drawing in viewed coordinates lands on the matching stored pixels. The
        // board then shows upright in the chosen corner once a viewer applies the EXIF
        // orientation.
        canvas.concat(toStored)
        // The viewed width and height decide size and margin, so the board takes the same share of
        // the picture as on screen.
        drawBoard(canvas, Draw(), viewed.width(), viewed.height())
        return result
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        drawBoard(canvas, draw, width.toFloat(), height.toFloat())
    }

    /**
     * Reads the blackboard size setting: the board's width in percent of the shorter side of the
     * preview (or photo). A missing or unusable value gives DEFAULT_SIZE_PERCENT.
     */
    private fun readSizePercent(): Float {
        val value = PreferenceManager.getDefaultSharedPreferences(context)
            .getString(context.getString(R.string.setting_key_blackboard_size), null)
        // Non-numeric text gives DEFAULT_SIZE_PERCENT, and so do values such as 0 or 150 that are
        // outside (0, 100].
        val percent = value?.toFloatOrNull() ?: return DEFAULT_SIZE_PERCENT
        return if (percent > 0f && percent <= 100f) percent else DEFAULT_SIZE_PERCENT
    }

    private fun drawBoard(canvas: Canvas, draw: Draw, areaWidth: Float, areaHeight: Float) {
        // For a 1080×1920 area at 50%, shortSide is 1080 and margin is 21.6. The three bounds are
        // 540, 1036.8 and 1876.8 × 4/3 = 2502.4, so boardWidth is 540, scale is 1.35 and
        // boardHeight is 405.
        val shortSide = Math.min(areaWidth, areaHeight)
        val margin = shortSide * MARGIN_RATE
        // The board keeps its aspect ratio and stays inside the area.
        val boardWidth = minOf(
            shortSide * sizePercent / 100f,
            areaWidth - margin * 2,
            (areaHeight - margin * 2) * BASE_WIDTH / BASE_HEIGHT
        )
        // An area with no room, such as width 0 before layout, gives a non-positive width, and
        // nothing is drawn.
        if (boardWidth <= 0f) {
            return
        }
        val scale = boardWidth / BASE_WIDTH
        val boardHeight = BASE_HEIGHT * scale
        // For RIGHT_BOTTOM in the 1080×1920 example, left = 1080 − 21.6 − 540 = 518.4 and top =
        // 1920 − 21.6 − 405 = 1493.4.
        val left = when (position) {
            POSITION_LEFT_BOTTOM, POSITION_LEFT_TOP -> margin
            else -> areaWidth - margin - boardWidth
        }
        val top = when (position) {
            POSITION_RIGHT_TOP, POSITION_LEFT_TOP -> margin
            else -> areaHeight - margin - boardHeight
        }
        // These convert base units to canvas coordinates. For example, with scale 1.35, base x 100
        // becomes left + 135.
        val x = { base: Float -> left + base * scale }
        val y = { base: Float -> top + base * scale }

        draw.setDisplayScale(scale)
        // Opacity goes into the top byte: opacity 128 with rgb 0x112233 gives 0x80112233.
        draw.drawRect(
            canvas, AbsDraw.PIVOT_LT, left, top, boardWidth, boardHeight,
            (backgroundOpacity shl 24) or backgroundRgb
        )

        // 罫線
        draw.drawLine(canvas, x(LABEL_WIDTH), y(0f), x(LABEL_WIDTH), y(BASE_HEIGHT), frameColor, LINE_STROKE)
        draw.drawLine(canvas, x(0f), y(ROW_HEIGHT), x(BASE_WIDTH), y(ROW_HEIGHT), frameColor, LINE_STROKE)
        draw.drawLine(canvas, x(0f), y(ROW_HEIGHT * 2), x(BASE_WIDTH), y(ROW_HEIGHT * 2), frameColor, LINE_STROKE)
        // 外枠
        val inset = FRAME_STROKE / 2
        draw.drawLine(canvas, x(0f), y(inset), x(BASE_WIDTH), y(inset), frameColor, FRAME_STROKE)
        draw.drawLine(canvas, x(0f), y(BASE_HEIGHT - inset), x(BASE_WIDTH), y(BASE_HEIGHT - inset), frameColor, FRAME_STROKE)
        draw.drawLine(canvas, x(inset), y(0f), x(inset), y(BASE_HEIGHT), frameColor, FRAME_STROKE)
        draw.drawLine(canvas, x(BASE_WIDTH - inset), y(0f), x(BASE_WIDTH - inset), y(BASE_HEIGHT), frameColor, FRAME_STROKE)

        // 項目名
        val labels = arrayOf(titleLabel, subTitleLabel, noteLabel)
        val labelTops = floatArrayOf(0f, ROW_HEIGHT, ROW_HEIGHT * 2)
        val labelBottoms = floatArrayOf(ROW_HEIGHT, ROW_HEIGHT * 2, BASE_HEIGHT)
        for (i in labels.indices) {
            drawCellText(
                canvas, draw, labels[i], AbsDraw.PIVOT_CC,
                x(0f), y(labelTops[i]), x(LABEL_WIDTH), y(labelBottoms[i]),
                x(LABEL_WIDTH / 2), y((labelTops[i] + labelBottoms[i]) / 2),
                LABEL_TEXT_SIZE, LABEL_WIDTH - PADDING * 2
            )
        }

        // 工事名（接尾辞付き）と工種
        val values = arrayOf(title + suffixText(), subTitle)
        for (i in values.indices) {
            drawCellText(
                canvas, draw, values[i], AbsDraw.PIVOT_LC,
                x(LABEL_WIDTH), y(labelTops[i]), x(BASE_WIDTH), y(labelBottoms[i]),
                x(LABEL_WIDTH + PADDING), y((labelTops[i] + labelBottoms[i]) / 2),
                VALUE_TEXT_SIZE, BASE_WIDTH - LABEL_WIDTH - PADDING * 2
            )
        }

        // 備考（1行ずつ、上から）
        val lineHeight = (BASE_HEIGHT - ROW_HEIGHT * 2) / NOTE_MAX_LINES
        // lines() splits on \n, \r\n or \r. Lines after the fourth are dropped, and empty lines
        // take their slot but draw nothing.
        note.lines().take(NOTE_MAX_LINES).forEachIndexed { i, line ->
            val lineTop = ROW_HEIGHT * 2 + lineHeight * i
            drawCellText(
                canvas, draw, line, AbsDraw.PIVOT_LC,
                x(LABEL_WIDTH), y(lineTop), x(BASE_WIDTH), y(lineTop + lineHeight),
                x(LABEL_WIDTH + PADDING), y(lineTop + lineHeight / 2),
                NOTE_TEXT_SIZE, BASE_WIDTH - LABEL_WIDTH - PADDING * 2
            )
        }
    }

    /**
     * Draws text clipped to its cell, shrinking it until it fits availableWidth (base units).
     */
    private fun drawCellText(
        canvas: Canvas, draw: Draw, text: String, pivot: Int,
        clipLeft: Float, clipTop: Float, clipRight: Float, clipBottom: Float,
        textX: Float, textY: Float, size: Float, availableWidth: Float
    ) {
        // Empty text returns before any measuring or clipping.
        if (text.isEmpty()) {
            return
        }
        measurePaint.textSize = size
        val textWidth = measurePaint.measureText(text)
        // Size 28 with text measuring 568 against an available 284 gives 28 × 284 / 568 = 14. If
        // the result would be 5, it becomes 8, and the clip cuts off the overflow.
        val fittedSize = if (textWidth > availableWidth) {
            Math.max(MIN_TEXT_SIZE, size * availableWidth / textWidth)
        } else {
            size
        }
        // save and restore keep this cell's clip from applying to the later cells.
        canvas.save()
        canvas.clipRect(clipLeft, clipTop, clipRight, clipBottom)
        draw.drawText(canvas, text, pivot, textX, textY, fittedSize, textColor)
        canvas.restore()
    }

    /**
     * 工事名の接尾辞。表示しない設定、工事名が空、番号 0（なし）または範囲外の時は空文字
     */
    private fun suffixText(): String {
        // Index 0 means no suffix.
        if (!isSuffixEnabled || title.isEmpty() || suffix <= 0) {
            return ""
        }
        val suffixes = resources.getStringArray(R.array.blackboard_suffixes)
        // An index past the end of blackboard_suffixes gives an empty suffix.
        return if (suffix < suffixes.size) suffixes[suffix] else ""
    }
}
