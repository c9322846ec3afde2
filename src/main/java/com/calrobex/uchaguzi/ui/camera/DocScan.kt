package com.calrobex.uchaguzi.ui.camera

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Matrix
import android.graphics.Paint
import kotlin.math.abs
import kotlin.math.sqrt

/**
 * Finds a document inside a photo and straightens it. Pure Kotlin, no model: it assumes the
 * document is the biggest bright region in the picture.
 *
 * 1. Build a brightness mask from pixels above a threshold derived from Otsu's level.
 * 2. Keep only the largest connected bright component.
 * 3. Take the component's four extreme points (min/max x+y, min/max x-y) as the document corners.
 * 4. Warp that quadrilateral to a straight rectangle with a polygon mapping, then brighten it.
 *
 * Returns null when no document-sized bright region is found.
 */
object DocScan {

    /** Returns the deskewed, enhanced page from the detected quad, or null when the quad isn't a
     * convincing document. */
    fun scan(src: Bitmap): Bitmap? {
        // Without a quad, scan never warps the full-size image, and every rejection from
        // detectCorners ends here as null.
        val quad = detectCorners(src) ?: return null
        // Corners move 5% further from the quad centre, clamped to the frame. Centre (500,400) and
        // corner (100,100) give (80,85).
        val warped = warp(src, expandQuad(quad, 1.05f, src.width, src.height))
        val enhanced = enhance(warped)
        // Portrait results are rotated by 90 degrees into landscape.
        return if (enhanced.height > enhanced.width) {
            val m = Matrix().apply { postRotate(90f) }
            Bitmap.createBitmap(enhanced, 0, 0, enhanced.width, enhanced.height, m, true)
        } else enhanced
    }

    /** Pushes each corner out from the quad centre by `factor`, clamped to the frame, so the warp
     * keeps a small margin around the detected region. */
    private fun expandQuad(c: FloatArray, factor: Float, w: Int, h: Int): FloatArray {
        val cx = (c[0] + c[2] + c[4] + c[6]) / 4f
        val cy = (c[1] + c[3] + c[5] + c[7]) / 4f
        val out = FloatArray(8)
        for (i in 0 until 4) {
            out[i * 2] = (cx + (c[i * 2] - cx) * factor).coerceIn(0f, (w - 1).toFloat())
            out[i * 2 + 1] = (cy + (c[i * 2 + 1] - cy) * factor).coerceIn(0f, (h - 1).toFloat())
        }
        return out
    }

    // ---- corner detection on a downscaled copy ----

    private fun detectCorners(src: Bitmap): FloatArray? {
        val maxDim = 480
        val scale = maxDim / maxOf(src.width, src.height).toFloat()
        // Photos whose longest side is 480 px or less always return null. A 4000x3000 photo gives
        // scale 0.12 and a 480x360 working copy.
        if (scale >= 1f) return null
        // The 16 px floor keeps a very elongated frame from collapsing to a zero-height or
        // zero-width copy.
        val sw = (src.width * scale).toInt().coerceAtLeast(16)
        val sh = (src.height * scale).toInt().coerceAtLeast(16)
        val small = Bitmap.createScaledBitmap(src, sw, sh, true)
        val n = sw * sh
        val px = IntArray(n)
        small.getPixels(px, 0, sw, 0, 0, sw, sh)

        val gray = IntArray(n)
        val hist = IntArray(256)
        for (i in 0 until n) {
            val c = px[i]
            // The weights sum to 1000, so l stays in 0..255 and is a valid histogram index.
            val l = (((c shr 16) and 0xFF) * 299 + ((c shr 8) and 0xFF) * 587 + (c and 0xFF) * 114) / 1000
            gray[i] = l
            hist[l]++
        }
        val otsu = otsu(hist, n)
        // Offset the Otsu level down so pale/off-white paper still passes as "document".
        val thr = (otsu * 0.7).toInt().coerceAtLeast(55)
        // Bright pixels that are not clearly red-dominant: a pixel whose red channel exceeds both
        // green and blue by more than 28 is dropped from the mask.
        val mask = BooleanArray(n) {
            val c = px[it]
            val l = gray[it] > thr
            val r = (c shr 16) and 0xFF; val g = (c shr 8) and 0xFF; val b = c and 0xFF
            val notColourful = (r <= g + 28) || (r <= b + 28)
            l && notColourful
        }

        // Fill enclosed holes (dark areas inside the bright region, e.g. text or table lines), so
        // the document stays one component. A flood fill from the frame border fills every hole
        // regardless of size.
        fillHoles(mask, sw, sh)

        // Label connected components (4-way) and keep the largest.
        val labels = IntArray(n)
        var best = 0; var bestSize = 0; var label = 0
        // A stack of n entries is enough because each pixel is labelled before it is pushed, so it
        // is pushed at most once.
        val stack = IntArray(n)
        for (seed in 0 until n) {
            if (!mask[seed] || labels[seed] != 0) continue
            // Labels start at 1, so 0 in labels means not yet visited.
            label++; var size = 0; var top = 0
            stack[top++] = seed; labels[seed] = label
            while (top > 0) {
                val idx = stack[--top]; size++
                val x = idx % sw; val y = idx / sw
                if (x > 0 && mask[idx - 1] && labels[idx - 1] == 0) { labels[idx - 1] = label; stack[top++] = idx - 1 }
                if (x < sw - 1 && mask[idx + 1] && labels[idx + 1] == 0) { labels[idx + 1] = label; stack[top++] = idx + 1 }
                if (y > 0 && mask[idx - sw] && labels[idx - sw] == 0) { labels[idx - sw] = label; stack[top++] = idx - sw }
                if (y < sh - 1 && mask[idx + sw] && labels[idx + sw] == 0) { labels[idx + sw] = label; stack[top++] = idx + sw }
            }
            // The comparison is strict, so when sizes tie the component found first in row-major
            // order wins. With an empty mask, bestSize stays 0 and the check below returns null.
            if (size > bestSize) { bestSize = size; best = label }
        }
        // If the largest component covers less than a tenth of the frame, no document was seen.
        if (bestSize < n * 0.10) return null

        // Extreme points of the winning component.
        var s1 = Int.MIN_VALUE; var d1 = Int.MIN_VALUE   // max x+y , max x-y
        var s0 = Int.MAX_VALUE; var d0 = Int.MAX_VALUE   // min x+y , min x-y
        var tlx = 0; var tly = 0; var blx = 0; var bly = 0; var trx = 0; var trY = 0; var brx = 0; var bry = 0
        // The strict comparisons keep the first pixel in row-major order when several share an
        // extreme sum or difference.
        for (i in 0 until n) {
            if (labels[i] != best) continue
            val x = i % sw; val y = i / sw
            val sum = x + y; val dif = x - y
            if (sum < s0) { s0 = sum; tlx = x; tly = y }
            if (sum > s1) { s1 = sum; brx = x; bry = y }
            if (dif > d1) { d1 = dif; trx = x; trY = y }
            if (dif < d0) { d0 = dif; blx = x; bly = y }
        }
        val inv = 1f / scale
        // Corners are stored in the order TL, TR, BR, BL. validQuad, expandQuad and warp all index
        // into this order.
        val quad = floatArrayOf(tlx * inv, tly * inv, trx * inv, trY * inv, brx * inv, bry * inv, blx * inv, bly * inv)

        // Reject implausible quads, judged on the raw corners before any expansion.
        return if (validQuad(quad, src.width, src.height)) quad else null
    }

    /**
     * Keeps the quad only when no side has collapsed (every side is at least 15% of the shorter
     * frame side) and its area is more than 12% of the frame.
     */
    private fun validQuad(c: FloatArray, w: Int, h: Int): Boolean {
        val minSide = minOf(dist(c, 0, 2), dist(c, 2, 4), dist(c, 4, 6), dist(c, 6, 0))
        // For a 4000x3000 photo, every side must be at least 450 px.
        if (minSide < minOf(w, h) * 0.15f) return false                       // collapsed corner / spike
        // This is the shoelace formula. abs makes the result independent of winding direction. For
        // a 1000x800 frame the area must exceed 96000.
        val area = 0.5f * abs(
            c[0] * c[3] - c[2] * c[1] + c[2] * c[5] - c[4] * c[3] +
                c[4] * c[7] - c[6] * c[5] + c[6] * c[1] - c[0] * c[7])
        return area > w * 0.12f * h                          // a sane chunk of the frame, not a sliver
    }

    /** In-place: fills dark (false) pixels that do NOT touch the mask border - i.e., enclosed holes. */
    private fun fillHoles(mask: BooleanArray, sw: Int, sh: Int) {
        val n = sw * sh
        val bg = BooleanArray(n)
        // Each pixel is marked in bg before it is pushed, so q never holds more than n entries,
        // even though corner pixels are seeded twice.
        val q = IntArray(n); var top = 0
        fun seed(i: Int) { if (!mask[i] && !bg[i]) { bg[i] = true; q[top++] = i } }
        for (x in 0 until sw) { seed(x); seed((sh - 1) * sw + x) }
        for (y in 0 until sh) { seed(y * sw); seed(y * sw + sw - 1) }
        while (top > 0) {
            val i = q[--top]
            val x = i % sw; val y = i / sw
            if (x > 0) seed(i - 1); if (x < sw - 1) seed(i + 1)
            if (y > 0) seed(i - sw); if (y < sh - 1) seed(i + sw)
        }
        // Only false pixels that cannot reach the border through 4-connected false pixels are
        // turned true.
        for (i in mask.indices) if (!mask[i] && !bg[i]) mask[i] = true
    }

    private fun dist(c: FloatArray, i: Int, j: Int) =
        sqrt((c[i] - c[j]).let { it * it } + (c[i + 1] - c[j + 1]).let { it * it })

    private fun otsu(hist: IntArray, total: Int): Int {
        var sum = 0.0
        for (t in 0 until 256) sum += t * hist[t].toDouble()
        // 127 is returned when every pixel has the same grey level, because the loop breaks before
        // any variance is computed. Pixels at or below thr form the background class.
        var sumB = 0.0; var wB = 0; var max = 0.0; var thr = 127
        for (t in 0 until 256) {
            wB += hist[t]; if (wB == 0) continue
            val wF = total - wB; if (wF == 0) break
            sumB += t * hist[t].toDouble()
            val mB = sumB / wB; val mF = (sum - sumB) / wF
            // Widening to Double avoids Int overflow. With n = 230400, wB*wF can reach about
            // 1.3e10.
            val v = wB.toDouble() * wF * (mB - mF) * (mB - mF)
            if (v > max) { max = v; thr = t }
        }
        return thr
    }

    // ---- warp the quad to a straight rectangle ----

    private fun warp(src: Bitmap, c: FloatArray): Bitmap {
        val topW = dist(c, 0, 2)
        val botW = dist(c, 6, 4)
        val leftH = dist(c, 0, 6)
        val rightH = dist(c, 2, 4)
        // Output size is the mean of opposite sides, so top 900 and bottom 1100 give 1000. The
        // clamp can change the aspect ratio.
        val outW = ((topW + botW) / 2f).toInt().coerceIn(200, 2000)
        val outH = ((leftH + rightH) / 2f).toInt().coerceIn(120, 2000)

        // Map the source quad onto the output rect (polygon warp). Same corner order.
        val dst = floatArrayOf(0f, 0f, outW.toFloat(), 0f, outW.toFloat(), outH.toFloat(), 0f, outH.toFloat())
        val m = Matrix().apply { setPolyToPoly(c, 0, dst, 0, 4) }
        val out = Bitmap.createBitmap(outW, outH, Bitmap.Config.ARGB_8888)
        Canvas(out).drawBitmap(src, m, Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG))
        return out
    }

    /** Brightens the paper (slight contrast + lift) so faint printed text reads better in OCR. */
    private fun enhance(bmp: Bitmap): Bitmap {
        // Each channel becomes 1.18*v + 6, clamped to 255. Black becomes 6, 200 becomes 242, and
        // anything at or above 212 saturates. Alpha is unchanged.
        val cm = ColorMatrix(floatArrayOf(
            1.18f, 0f, 0f, 0f, 6f,
            0f, 1.18f, 0f, 0f, 6f,
            0f, 0f, 1.18f, 0f, 6f,
            0f, 0f, 0f, 1f, 0f))
        val out = Bitmap.createBitmap(bmp.width, bmp.height, Bitmap.Config.ARGB_8888)
        val p = Paint().apply { colorFilter = ColorMatrixColorFilter(cm) }
        Canvas(out).drawBitmap(bmp, 0f, 0f, p)
        return out
    }
}
