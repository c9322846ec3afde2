// The README's start command: Robolectric is the Android host. This launcher starts the stand-in
// server on 127.0.0.1, points the app at it, puts the keystore stand-in in place, launches
// MainActivity as Android would, writes a screenshot of what it shows and prints where. Run only
// when named (-Dtest=StartApp).
package com.calrobex.uchaguzi.stubs

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import com.calrobex.uchaguzi.MainActivity
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Unlike a phone, Robolectric gives a fixed 360 by 640 dp screen at xhdpi, two pixels per dp.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp {
    init { StandInKeyStore.install() }   // the device's keystore, before the app starts
    @get:Rule(order = 0) val server = StandInServer()
    @get:Rule(order = 1) val app = createAndroidComposeRule<MainActivity>()

    @Test fun start() {
        app.waitForIdle()
        val shot = app.onRoot().captureToImage().asAndroidBitmap()
        val out = File("target/start/uchaguzi.png").absoluteFile.apply { parentFile!!.mkdirs() }
        out.outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Uchaguzi started against ${server.url}; screenshot: $out")
    }
}
