/*
 * Provides bitmap helpers for scaling, cropping to an aspect ratio, rotating and reading EXIF
 * orientation. resizeImage scales the source to dimensions from getAppropriateSize. trimSize
 * computes the same crop size that trimJpegPicture cuts, without decoding. In both crop functions,
 * aspect is height divided by width. The JPEG functions decode, transform and re-encode at quality
 * 100.
 */
package jp.co.telvezo.smartfield.util

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.util.Size
import java.io.ByteArrayOutputStream
import kotlin.math.max
import kotlin.math.min

class ImageUtil {
    companion object {
        val TAG = "ImageUtil"

        // region resizeImage
        @JvmOverloads
        fun resizeImage(src: Bitmap, toWidth: Int, toHeight: Int,
                        baseLongside: Boolean, forOmpPostFrame: Boolean = true): Bitmap {
            // When forOmpPostFrame is set, the size returned here is already padded to multiples
            // of 16, and it keeps the source's orientation.
            val widthHeight = getAppropriateSize(
                    src.width, src.height,
                    toWidth, toHeight,
                    baseLongside, forOmpPostFrame)
            var width = widthHeight[0]
            var height = widthHeight[1]
            if (forOmpPostFrame) {
                val reW = width % 16
                if (reW != 0) { width += 16 - reW }
            }
            if (forOmpPostFrame) {
                val reH = height % 16
                if (reH != 0) { height += 16 - reH }
            }
            return Bitmap.createScaledBitmap(src, width, height, true)
        }

        fun getAppropriateSize(fromW: Int, fromH: Int,
                               toW: Int, toH:Int,
                               baseLongside: Boolean, forOmpPostFrame: Boolean = true): IntArray {
            // Works on long and short sides, and baseLongside picks which target side fixes the
            // scale. For example, 1920x1080 into 640x480 on the long side gives ratio 1/3 and
            // 640x360, which the padding below turns into 640x368.
            val fromL = max(fromW, fromH).toFloat()
            val fromS = min(fromW, fromH).toFloat()
            val toL = max(toW, toH).toFloat()
            val toS = min(toW, toH).toFloat()
            val ratioL = toL / fromL
            val ratioS = toS / fromS
            val ratio = if (baseLongside) ratioL else ratioS
            var w = Math.round(fromL * ratio)
            var h = Math.round(fromS * ratio)
            // Rounds each side up to the next multiple of 16; sides already divisible stay
            // unchanged.
            if (forOmpPostFrame) {
                val remarkW = w % 16
                if (remarkW != 0) { w += 16 - remarkW }
            }
            if (forOmpPostFrame) {
                val remarkH = h % 16
                if (remarkH != 0) { h += 16 - remarkH }
            }
            // Swaps back so a portrait source yields a portrait size.
            return if (fromW < fromH) { intArrayOf(h, w) } else { intArrayOf(w, h) }
        }
        // endregion

        fun trimJpegPicture(jpegBytes: ByteArray, aspect:Double): ByteArray {
            val bitmap = BitmapFactory.decodeByteArray(jpegBytes, 0, jpegBytes.size)
            val selfAspect = bitmap.height  .toDouble() / bitmap.width
            // Exact double comparison; if equal, the input array itself is returned, not a
            // re-encoded copy.
            if (selfAspect == aspect) { return jpegBytes }

            val width: Int
            val height: Int
            val x: Int
            val y: Int
            // A taller image keeps its width and is cropped about the vertical centre, e.g.
            // 1000x1000 at aspect 0.75 gives 1000x750 from y 125. A wider image keeps its height
            // and is cropped horizontally. Odd crop sizes round up to even.
            if (selfAspect > aspect) {
                width = bitmap.width
                height = (bitmap.width * aspect).toInt()
                    .let { if (it % 2 != 0) it + 1 else it }
                x = 0
                y = (bitmap.height - height) / 2
            } else {
                width = (bitmap.height / aspect).toInt()
                    .let { if (it % 2 != 0) it + 1 else it }
                height = bitmap.height
                x = (bitmap.width - width) / 2
                y =  0
            }
            val trimmedBitmap = Bitmap.createBitmap(bitmap, x, y, width, height, null, false)

            val jpegBos = ByteArrayOutputStream()
            trimmedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, jpegBos)
            return jpegBos.toByteArray();
        }

        fun rotateJpegPicture(jpegBytes:ByteArray, degrees: Int): ByteArray {
            val bitmap = BitmapFactory.decodeByteArray(jpegBytes, 0, jpegBytes.size)
            // With a rotation matrix, createBitmap sizes the result to the rotated bounds, so 90
            // or 270 swaps width and height.
            val matrix = Matrix().apply { setRotate(degrees.toFloat()) }
            val rotateBitmap = Bitmap.createBitmap(bitmap, 0, 0,
                    bitmap.width, bitmap.height, matrix, true)

            val jpegBos = ByteArrayOutputStream()
            rotateBitmap.compress(Bitmap.CompressFormat.JPEG, 100, jpegBos)
            return jpegBos.toByteArray();
        }

        fun trimSize(width: Int, height: Int, aspect:Double): Size {
            var w = width
            var h = height
            val selfAspect = h.toDouble() / w
            // Same rule as trimJpegPicture, e.g. 640x640 at aspect 0.5625 gives 640x360.
            if (selfAspect != aspect) {
                if (selfAspect > aspect) {
                    h = (w * aspect).toInt().let { if (it % 2 != 0) it + 1 else it }
                } else {
                    w = (h / aspect).toInt().let { if (it % 2 != 0) it + 1 else it }
                }
            }
            return Size(w, h)
        }

        fun getDegrees(exifRotation: Int): Float  {
            // Every other value, including flipped or transposed orientations, gives 0.
            return when (exifRotation) {
                ExifInterface.ORIENTATION_ROTATE_90 -> 90f
                ExifInterface.ORIENTATION_ROTATE_180 -> 180f
                ExifInterface.ORIENTATION_ROTATE_270 -> 270f
                else -> 0f
            }
        }
    }
}
