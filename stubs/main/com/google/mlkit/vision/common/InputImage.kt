// Stand-in for ML Kit's InputImage (not served by the registry): holds the frame and its rotation
// for the text and face stand-ins beside it.
package com.google.mlkit.vision.common

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.media.Image

/** An image and the clockwise rotation, in degrees, that makes it upright. */
class InputImage private constructor(private val source: () -> Bitmap?, val rotationDegrees: Int) {

    /** The frame turned upright by [rotationDegrees]; null when it can't be read. */
    fun upright(): Bitmap? {
        val bmp = source() ?: return null
        if (rotationDegrees % 360 == 0) return bmp
        val m = Matrix().apply { postRotate(rotationDegrees.toFloat()) }
        return Bitmap.createBitmap(bmp, 0, 0, bmp.width, bmp.height, m, true)
    }

    companion object {
        /**
         * Takes any rotation, where ML Kit throws IllegalArgumentException unless it is 0, 90, 180
         * or 270.
         */
        @JvmStatic
        fun fromBitmap(bitmap: Bitmap, rotationDegrees: Int) = InputImage({ bitmap }, rotationDegrees)

        /** A camera frame: JPEG frames are decoded, YUV frames read through their luma plane. */
        @JvmStatic
        fun fromMediaImage(image: Image, rotationDegrees: Int) = InputImage({ decode(image) }, rotationDegrees)

        private fun decode(image: Image): Bitmap? {
            val plane = image.planes.firstOrNull() ?: return null
            val buf = plane.buffer.duplicate()
            if (image.format == ImageFormat.JPEG) {
                val bytes = ByteArray(buf.remaining()).also { buf.get(it) }
                return BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            }
            // Any format other than JPEG is read as a luma plane, where ML Kit accepts only JPEG
            // and YUV_420_888.
            val w = image.width; val h = image.height
            val px = IntArray(w * h) { i ->
                val y = buf.get((i / w) * plane.rowStride + (i % w) * plane.pixelStride).toInt() and 0xFF
                (0xFF shl 24) or (y shl 16) or (y shl 8) or y
            }
            return Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888)
        }
    }
}

/** The image as 8-bit grey levels, row by row, for the OCR and face stand-ins. */
internal fun Bitmap.greyBytes(): ByteArray {
    val px = IntArray(width * height)
    getPixels(px, 0, width, 0, 0, width, height)
    return ByteArray(px.size) { i ->
        val c = px[i]
        ((((c shr 16) and 0xFF) * 299 + ((c shr 8) and 0xFF) * 587 + (c and 0xFF) * 114) / 1000).toByte()
    }
}
