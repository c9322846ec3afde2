/*
 * Draws test images in memory and runs them through the app's identity checks under Robolectric
 * with native graphics: processIdCard reads both sides of a card, verifySelfie checks for a single
 * face, and DocScan.scan crops a card out of a photo. Card pictures are lines of text drawn on a
 * white 1000 by 640 bitmap and then encoded by dataUrl as JPEG data URLs, which is the form
 * processIdCard takes. processIdCard and verifySelfie answer through callbacks, so awaitResult
 * idles the main looper until the callback fires or a minute passes.
 */
package com.calrobex.uchaguzi

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.os.Looper
import android.util.Base64
import com.calrobex.uchaguzi.ui.camera.DocScan
import com.calrobex.uchaguzi.ui.screens.processIdCard
import com.calrobex.uchaguzi.ui.screens.verifySelfie
import java.io.ByteArrayOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

val ID_FRONT = listOf("JAMHURI YA KENYA", "REPUBLIC OF KENYA", "SERIAL NUMBER 203948571", "ID NUMBER 23456789",
    "FULL NAMES", "ASHA WANJIRU", "DATE OF BIRTH 01.01.1990", "SEX FEMALE")

/**
 * Compresses at quality 95 and encodes with NO_WRAP, so the base64 after the fixed JPEG prefix has
 * no line breaks.
 */
fun dataUrl(bmp: Bitmap) = "data:image/jpeg;base64," +
    Base64.encodeToString(ByteArrayOutputStream().also { bmp.compress(Bitmap.CompressFormat.JPEG, 95, it) }.toByteArray(), Base64.NO_WRAP)

/** An ID card's printed lines, black on white, as a JPEG data URL. */
fun idCard(lines: List<String>, upsideDown: Boolean = false): String {
    val bmp = Bitmap.createBitmap(1000, 640, Bitmap.Config.ARGB_8888)
    Canvas(bmp).apply {
        drawColor(Color.WHITE)
        // Turning about the centre (500, 320) keeps the text on the canvas: a baseline at y 70
        // ends up near y 570, reading upside down from the right.
        if (upsideDown) rotate(180f, 500f, 320f)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = 42f; color = Color.BLACK }
        // Baselines start at 70 and step by 72, so the eighth front line sits at 70 + 7 × 72 =
        // 574, inside the 640 height.
        lines.forEachIndexed { i, line -> drawText(line, 40f, 70f + i * 72f, paint) }
    }
    return dataUrl(bmp)
}

/** The identity checks on images drawn here: OCR of ID cards, the one-face selfie check and the card crop. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class IdentityTest {
    /**
     * The last line carries the same ID number as the front.
     */
    private val back = listOf("REPUBLIC OF KENYA", "DISTRICT NAIROBI", "DIVISION WESTLANDS", "LOCATION PARKLANDS",
        "PRINCIPAL REGISTRAR", "IDKYA23456789<<<<")

    /** Runs [start] and lets the main thread deliver its callback. */
    private fun <T> awaitResult(start: ((T) -> Unit) -> Unit): T {
        // Stays null until the callback runs, so a callback that passes null looks like no result
        // and ends in the timeout error.
        var result: T? = null
        start { result = it }
        val end = System.currentTimeMillis() + 60_000
        // Robolectric doesn't run posted work on its own, so each pass runs what is queued on the
        // main looper and then sleeps 20 ms so work on other threads can go on; it gives up after
        // 60 s.
        while (result == null && System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        return result ?: error("no result")
    }

    /**
     * Packs the callback's four values into one list, in the order output URL, name, number and
     * error, so that a test can compare them with a single assertEquals.
     */
    private fun read(dataUrl: String, wantName: Boolean) =
        awaitResult<List<String?>> { done -> processIdCard(dataUrl, wantName) { out, name, number, err -> done(listOf(out, name, number, err)) } }

    @Test fun idFrontGivesNameAndNumberAndTheBackPasses() {
        val url = idCard(ID_FRONT)
        // Reading a front with wantName returns the input URL unchanged, the name in title case
        // and the number, with no error.
        assertEquals(listOf(url, "Asha Wanjiru", "23456789", null), read(url, wantName = true))
        val backUrl = idCard(back)
        // Reading a back without wantName passes, with name, number and error all null.
        assertEquals(listOf(backUrl, null, null, null), read(backUrl, wantName = false))
    }

    @Test fun wrongSideAndNotAnIdAreRefused() {
        // Index 3 is the error: each wrong side has its own message, and a page with no card lines
        // gets a third.
        assertEquals("That looks like the BACK — capture the FRONT of your ID", read(idCard(back), wantName = true)[3])
        assertEquals("That looks like the FRONT — capture the BACK of your ID", read(idCard(ID_FRONT), wantName = false)[3])
        assertEquals("That doesn't look like a Kenyan ID — capture the FRONT of your ID",
            read(idCard(listOf("SHOPPING LIST", "MILK AND BREAD", "SUGAR TWO KILOS")), wantName = true)[3])
    }

    @Test fun upsideDownCardIsTurnedAndRead() {
        val url = idCard(ID_FRONT, upsideDown = true)
        val (out, name, number, err) = read(url, wantName = true)
        assertNull(err)
        // The output URL differs from the input, yet the fields read as they do from an upright
        // card.
        assertNotEquals(url, out)
        assertEquals("Asha Wanjiru" to "23456789", name to number)
    }

    @Test fun selfieNeedsExactlyOneFace() {
        // The astronaut photo (public domain) from Debian's python3-skimage, cropped to her head.
        val png = java.io.File("/usr/lib/python3/dist-packages/skimage/data/astronaut.png").readBytes()
        val astronaut = BitmapFactory.decodeByteArray(png, 0, png.size)
        // The crop is 240 by 260, taken from (120, 10) of a photo with one face; the test needs
        // that file at the Debian path.
        assertTrue(awaitResult { verifySelfie(dataUrl(Bitmap.createBitmap(astronaut, 120, 10, 240, 260)), it) })
        val blank = Bitmap.createBitmap(240, 260, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.LTGRAY) }
        // A flat light-grey frame has no face, and the callback must give false.
        assertEquals(false, awaitResult { verifySelfie(dataUrl(blank), it) })
    }

    @Test fun docScanCropsALightCardOnADarkGroundAndRefusesAFrameWithNone() {
        val photo = Bitmap.createBitmap(1000, 800, Bitmap.Config.ARGB_8888)
        Canvas(photo).apply {
            drawColor(Color.rgb(30, 30, 34))
            // A skewed card about 620 px wide and 380 to 390 px tall, near white on a near-black
            // ground.
            val quad = Path().apply { moveTo(200f, 180f); lineTo(820f, 220f); lineTo(800f, 600f); lineTo(180f, 570f); close() }
            drawPath(quad, Paint().apply { color = Color.rgb(235, 235, 225) })
        }
        val page = DocScan.scan(photo)
        assertNotNull(page); page!!
        // The ranges let the crop be straightened from the skewed outline; the message shows the
        // actual size if the check fails.
        assertTrue("${page.width}x${page.height}", page.width in 600..720 && page.height in 360..460)
        // The centre pixel must come from the card (red 235) and not from the ground (red 30).
        assertTrue(Color.red(page.getPixel(page.width / 2, page.height / 2)) > 200)
        val empty = Bitmap.createBitmap(1000, 800, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(30, 30, 34)) }
        // A frame that is only dark ground holds no card, so scan gives null.
        assertNull(DocScan.scan(empty))
    }
}
