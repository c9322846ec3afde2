package com.calrobex.uchaguzi.ui.camera

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.net.Uri
import android.util.Base64
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.result.IntentSenderRequest
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import com.google.mlkit.vision.documentscanner.GmsDocumentScannerOptions
import com.google.mlkit.vision.documentscanner.GmsDocumentScanning
import com.google.mlkit.vision.documentscanner.GmsDocumentScanningResult
import java.io.ByteArrayOutputStream

/**
 * ML Kit document scanner for the ID. Returns a function that opens the scanner; [onScanned]
 * receives a base64 JPEG data-URL of the first scanned page. Does nothing when the current
 * context is not an Activity. Requires Google Play services on the device.
 */
@Composable
fun rememberIdScanner(onScanned: (String) -> Unit): () -> Unit {
    val context = LocalContext.current
    // When the context is not an Activity, the returned function does nothing.
    val activity = context as? Activity
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartIntentSenderForResult()
    ) { result ->
        if (result.resultCode != Activity.RESULT_OK) return@rememberLauncherForActivityResult
        // An intent that cannot be parsed is treated the same as no result.
        val scan = runCatching {
            GmsDocumentScanningResult.fromActivityResultIntent(result.data)
        }.getOrNull() ?: return@rememberLauncherForActivityResult
        val uri = scan.pages?.firstOrNull()?.imageUri ?: return@rememberLauncherForActivityResult
        val url = uriToJpegDataUrl(context, uri) ?: return@rememberLauncherForActivityResult
        onScanned(url)
    }

    // One client, built once and kept across recompositions.
    val scanner = remember {
        GmsDocumentScanning.getClient(
            GmsDocumentScannerOptions.Builder()
                .setGalleryImportAllowed(true)
                .setPageLimit(1)
                .setResultFormats(GmsDocumentScannerOptions.RESULT_FORMAT_JPEG)
                .setScannerMode(3)
                .build()
        )
    }

    return {
        if (activity != null) {
            // Only the success path launches the scanner. If no intent is obtained, the call has
            // no visible effect.
            scanner.getStartScanIntent(activity)
                .addOnSuccessListener { intentSender ->
                    launcher.launch(IntentSenderRequest.Builder(intentSender).build())
                }
        }
    }
}

/**
 * Loads the scanned page at [uri], scales it down to at most 1600px on the longest side, and
 * re-encodes an enhanced JPEG data-URL. Returns null when the page can't be read.
 */
private fun uriToJpegDataUrl(context: Context, uri: Uri): String? = try {
    // A stream that cannot be opened or decoded yields null.
    val raw = context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
        ?: return null
    val longest = maxOf(raw.width, raw.height)
    val bmp = if (longest > 1600) {
        // 4000x3000 gives s = 0.4, which scales to 1600x1200.
        val s = 1600f / longest
        Bitmap.createScaledBitmap(raw, (raw.width * s).toInt(), (raw.height * s).toInt(), true)
    } else raw
    val enhanced = enhance(bmp)
    val out = ByteArrayOutputStream()
    enhanced.compress(Bitmap.CompressFormat.JPEG, 92, out)
    "data:image/jpeg;base64," + Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
} catch (e: Exception) {
    null
}

/** Raises contrast so faint printed text reads better for OCR. */
private fun enhance(bmp: Bitmap): Bitmap {
    // Each channel becomes 1.35*v - 14, clamped to 0..255. Values of 10 or less become 0, values
    // of 200 or more saturate, and 128 becomes about 159. This is stronger than the enhance in
    // DocScan, which is a separate function.
    val cm = ColorMatrix(
        floatArrayOf(
            1.35f, 0f, 0f, 0f, -14f,
            0f, 1.35f, 0f, 0f, -14f,
            0f, 0f, 1.35f, 0f, -14f,
            0f, 0f, 0f, 1f, 0f
        )
    )
    val out = Bitmap.createBitmap(bmp.width, bmp.height, Bitmap.Config.ARGB_8888)
    Canvas(out).drawBitmap(bmp, 0f, 0f, Paint().apply { colorFilter = ColorMatrixColorFilter(cm) })
    return out
}
