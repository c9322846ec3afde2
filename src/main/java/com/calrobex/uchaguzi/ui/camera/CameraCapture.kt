package com.calrobex.uchaguzi.ui.camera

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.util.Base64
import android.view.WindowManager
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.core.UseCase
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import com.calrobex.uchaguzi.ui.theme.Ok
import com.calrobex.uchaguzi.ui.theme.Purple
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.face.FaceDetection
import com.google.mlkit.vision.face.FaceDetector
import com.google.mlkit.vision.face.FaceDetectorOptions
import java.io.ByteArrayOutputStream
import java.util.concurrent.Executors
import kotlinx.coroutines.delay

/** Variance-of-Laplacian sharpness. Sharp text has strong edges; motion blur flattens them. */
private const val MIN_SHARPNESS = 32.0

/** Walks the ContextWrapper chain up to the hosting Activity, if any. */
private fun Context.findActivity(): Activity? {
    var ctx = this
    while (ctx is ContextWrapper) {
        // Activity is itself a ContextWrapper, so it must be checked before unwrapping further.
        if (ctx is Activity) return ctx
        ctx = ctx.baseContext
    }
    return null
}

/**
 * Full-screen CameraX capture. Live frames are checked for sharpness (and, for selfies,
 * face size and position); once a frame has stayed ready for a moment the photo is taken
 * automatically, with a manual shutter as a fallback. The result is handed to [onCaptured]
 * as a JPEG data URL.
 */
@Composable
fun CameraCapture(
    mode: CaptureMode,
    title: String,
    onCaptured: (String) -> Unit,
    onCancel: () -> Unit,
    onAlternate: (() -> Unit)? = null,
) {
    val context = LocalContext.current
    val owner = LocalLifecycleOwner.current
    val analysisExecutor = remember { Executors.newSingleThreadExecutor() }
    val imageCapture = remember { ImageCapture.Builder().setCaptureMode(ImageCapture.CAPTURE_MODE_MAXIMIZE_QUALITY).build() }

    // Shown until the first frame has been analysed.
    var guidance by remember { mutableStateOf(if (mode == CaptureMode.SELFIE) "Center your face in the circle" else "Fit the ID inside the frame") }
    var ready by remember { mutableStateOf(false) }
    var capturing by remember { mutableStateOf(false) }
    // Set while the live frame is too blurry; the screen is brightened to add light.
    var blurry by remember { mutableStateOf(false) }
    val activity = remember(context) { context.findActivity() }

    // Full screen brightness while the frame is blurry, default brightness otherwise.
    LaunchedEffect(blurry, activity) {
        val win = activity?.window ?: return@LaunchedEffect
        val attrs = win.attributes
        attrs.screenBrightness =
            if (blurry) WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL
            else WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
        // The attributes must be reassigned to the window for the brightness change to take
        // effect.
        win.attributes = attrs
    }
    DisposableEffect(activity) {
        onDispose {
            // Restores default brightness when the screen leaves composition, even if it was left
            // at full.
            val win = activity?.window ?: return@onDispose
            val attrs = win.attributes
            attrs.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
            win.attributes = attrs
        }
    }

    fun capture() {
        // Auto-capture and the shutter button can both call this. The flag is set before the
        // asynchronous takePicture so that a second call is ignored.
        if (capturing) return
        capturing = true
        imageCapture.takePicture(
            analysisExecutor,
            object : ImageCapture.OnImageCapturedCallback() {
                override fun onCaptureSuccess(image: ImageProxy) {
                    val dataUrl = image.toJpegDataUrl(
                        mirror = mode == CaptureMode.SELFIE,
                        cropToCard = mode == CaptureMode.DOCUMENT,
                        requireScan = mode == CaptureMode.DOCUMENT,
                    )
                    // Closed only after conversion, because the JPEG bytes are read from this
                    // image's buffer.
                    image.close()
                    // Null only happens in document mode when no card is found. Clearing capturing
                    // lets auto-capture try again.
                    if (dataUrl == null) {
                        capturing = false
                        guidance = "Place the ID on a DARK, plain surface so its edges stand out — then hold steady"
                    } else {
                        // The capture callback runs on the analysis thread; the result goes to the
                        // caller on the main thread.
                        ContextCompat.getMainExecutor(context).execute { onCaptured(dataUrl) }
                    }
                }
                override fun onError(exception: ImageCaptureException) {
                    capturing = false
                    guidance = "Could not capture — try again"
                }
            },
        )
    }

    // Auto-capture once the frame has stayed ready for ~900 ms; the shutter button
    // remains as a manual fallback.
    LaunchedEffect(ready, capturing) {
        // Any change of ready or capturing restarts this effect and cancels the pending delay.
        // Capture therefore fires only after 900 ms of unbroken readiness.
        if (ready && !capturing) {
            delay(900)
            if (ready && !capturing) capture()
        }
    }

    val detector = remember {
        FaceDetection.getClient(FaceDetectorOptions.Builder().setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_FAST).build())
    }
    DisposableEffect(Unit) {
        // The executor and the detector are released together when the screen leaves.
        onDispose { analysisExecutor.shutdown(); detector.close() }
    }

    Box(Modifier.fillMaxSize()) {
        AndroidView(
            modifier = Modifier.fillMaxSize(),
            factory = { ctx ->
                val previewView = PreviewView(ctx).apply { scaleType = PreviewView.ScaleType.FILL_CENTER }
                val future = ProcessCameraProvider.getInstance(ctx)
                future.addListener({
                    val provider = future.get()
                    val preview = Preview.Builder().build().also { it.setSurfaceProvider(previewView.surfaceProvider) }
                    val selector = if (mode == CaptureMode.SELFIE) CameraSelector.DEFAULT_FRONT_CAMERA
                    else CameraSelector.DEFAULT_BACK_CAMERA
                    // Frame analysis runs in both modes: blur for documents, face
                    // detection plus blur for selfies.
                    val useCases = mutableListOf<UseCase>(preview, imageCapture)
                    run {
                        val analysis = ImageAnalysis.Builder()
                            .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                            .build()
                        analysis.setAnalyzer(analysisExecutor) { proxy ->
                            analyzeFrame(proxy, detector, mode) { text, isReady, isBlurry ->
                                guidance = text; ready = isReady
                                blurry = isBlurry
                            }
                        }
                        useCases += analysis
                    }
                    // Earlier bindings are cleared first, so only this screen's camera and use
                    // cases are bound to the owner.
                    provider.unbindAll()
                    provider.bindToLifecycle(owner, selector, *useCases.toTypedArray())
                }, ContextCompat.getMainExecutor(ctx))
                previewView
            },
        )

        // Guide overlay — the selfie circle turns green once the frame is ready.
        Canvas(Modifier.fillMaxSize()) {
            val borderColor = if (ready) Ok else Color.White
            val stroke = Stroke(width = 4.dp.toPx())
            if (mode == CaptureMode.SELFIE) {
                drawCircle(color = borderColor, radius = size.minDimension * 0.36f, style = stroke)
            } else {
                val w = size.width * 0.86f
                val hgt = w * 0.63f
                val left = (size.width - w) / 2f
                val top = (size.height - hgt) / 2f
                drawRoundRect(color = Color.White, topLeft = Offset(left, top), size = Size(w, hgt),
                    cornerRadius = CornerRadius(16.dp.toPx()), style = stroke)
            }
        }

        Column(
            Modifier.fillMaxWidth().align(Alignment.TopCenter).padding(top = 40.dp, start = 20.dp, end = 20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) { Text(title, color = Color.White, fontWeight = FontWeight.Bold) }

        Column(
            Modifier.fillMaxWidth().align(Alignment.BottomCenter).padding(bottom = 40.dp, start = 20.dp, end = 20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(guidance, color = if (ready) Color(0xFF7CF0A8) else Color.White, fontWeight = FontWeight.Bold)
            Button(
                onClick = { capture() },
                enabled = ready && !capturing,
                shape = CircleShape,
                colors = ButtonDefaults.buttonColors(containerColor = Color.White, contentColor = Purple),
                modifier = Modifier.padding(4.dp),
            ) { Text(if (capturing) "…" else if (ready) "Hold still…" else "Capture", fontWeight = FontWeight.Bold) }
            Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                if (onAlternate != null) TextButton(onClick = onAlternate) {
                    Text("Use another option", color = Color.White)
                }
                TextButton(onClick = onCancel) { Text("Cancel", color = Color.White) }
            }
        }
    }
}

/**
 * Per-frame checks. Documents: sharpness only. Selfies: exactly one face, big enough but
 * not too close, roughly centred horizontally, then sharpness. [report] receives the
 * guidance text, whether the frame is ready to capture, and whether it is blurry.
 */
private fun analyzeFrame(
    proxy: ImageProxy,
    detector: FaceDetector,
    mode: CaptureMode,
    report: (text: String, ready: Boolean, blurry: Boolean) -> Unit,
) {
    val sharpness = lumaSharpness(proxy) // variance of the Laplacian
    val blurry = sharpness < MIN_SHARPNESS

    if (mode == CaptureMode.DOCUMENT) {
        val good = !blurry
        val text = when {
            blurry -> "Too blurry — hold steady and add light"
            else -> "Hold steady — tap Capture"
        }
        // In document mode, readiness and blur are always opposites.
        report(text, good, !good)
        // Closing releases the frame so the next one can be analysed.
        proxy.close()
        return
    }

    // SELFIE: detect the face to steer positioning.
    val mediaImage = proxy.image ?: run { proxy.close(); return }
    val image = InputImage.fromMediaImage(mediaImage, proxy.imageInfo.rotationDegrees)
    // Face boxes come back in upright coordinates, so at 90 or 270 degrees the upright width is
    // the buffer's height.
    val frameW = if (proxy.imageInfo.rotationDegrees % 180 == 0) proxy.width else proxy.height
    detector.process(image)
        .addOnSuccessListener { faces ->
            val face = faces.firstOrNull()
            // With no face both fractions are 0, but the empty case is matched first, so they are
            // never used then.
            val fraction = face?.let { it.boundingBox.width().toFloat() / frameW } ?: 0f
            val centerFrac = face?.boundingBox?.let { it.exactCenterX() / frameW } ?: 0f

            when {
                faces.isEmpty() -> report("No face detected — face the camera", false, blurry)
                faces.size > 1 -> report("More than one face — be alone in frame", false, blurry)
                // Fraction is face width over frame width. A 100 px face in a 480 px frame gives
                // 0.208, which asks the user to move closer.
                fraction < 0.22f -> report("Move closer", false, blurry)
                fraction > 0.75f -> report("Move back a little", false, blurry)
                // The face centre must lie between 30% and 70% of the frame width.
                centerFrac < 0.3f || centerFrac > 0.7f -> report("Center your face", false, blurry)
                // Blur is checked last, so positioning guidance always takes precedence.
                blurry -> report("Too blurry — hold steady", false, true)
                else -> report("Hold steady — tap Capture", true, false)
            }
        }
        .addOnFailureListener { report("Center your face in the circle", false, blurry) }
        .addOnCompleteListener { proxy.close() }
}

/**
 * Variance of the Laplacian (4-neighbour) on the luma plane, sampled on a sparse
 * grid so it stays cheap on big frames. Higher = sharper; below [MIN_SHARPNESS]
 * reads as motion-blurred.
 */
private fun lumaSharpness(proxy: ImageProxy): Double {
    val plane = proxy.planes.firstOrNull() ?: return 0.0
    val buf = plane.buffer
    val rowStride = plane.rowStride
    val pixelStride = plane.pixelStride
    val w = proxy.width
    val h = proxy.height
    // Frames under 16 px on a side return 0, which reads as blurry.
    if (w < 16 || h < 16) return 0.0

    fun luma(x: Int, y: Int): Int {
        // rowStride covers row padding. Sampling starts at w/4 ≥ 4, so neighbours stay in range;
        // any index past the buffer limit reads as 0.
        val idx = y * rowStride + x * pixelStride
        if (idx < 0 || idx >= buf.limit()) return 0
        return buf.get(idx).toInt() and 0xFF
    }

    var sum = 0.0
    var sumSq = 0.0
    var n = 0
    val step = 3
    // Only the central half of each axis is sampled, every third pixel. A 640×480 frame gives 107
    // columns × 80 rows = 8560 samples.
    val x0 = w / 4
    val x1 = w * 3 / 4
    val y0 = h / 4
    val y1 = h * 3 / 4
    var yy = y0
    while (yy < y1) {
        var xx = x0
        while (xx < x1) {
            val lap = (4 * luma(xx, yy) - luma(xx - 1, yy) - luma(xx + 1, yy) -
                luma(xx, yy - 1) - luma(xx, yy + 1)).toDouble()
            sum += lap
            sumSq += lap * lap
            n++
            xx += step
        }
        yy += step
    }
    if (n == 0) return 0.0
    val mean = sum / n
    // Variance is E[lap²] minus mean². For example, samples 0, 10 and -10 give a mean of 0 and a
    // variance of 200/3 ≈ 66.7, which is above 32 and so counts as sharp.
    return sumSq / n - mean * mean
}

/**
 * Decode → rotate/mirror → downscale → optional ID crop ([DocScan], else a card crop)
 * → auto-brighten → JPEG data-URL. Returns null when [requireScan] is set and the
 * scan found no usable card.
 */
private fun ImageProxy.toJpegDataUrl(
    mirror: Boolean,
    cropToCard: Boolean,
    requireScan: Boolean = false,
): String? {
    // For a JPEG capture, the first plane holds the whole encoded image.
    val plane = planes[0]
    val buf = plane.buffer
    val bytes = ByteArray(buf.remaining()).also { buf.get(it) }
    var bmp: Bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)

    val rotation = imageInfo.rotationDegrees
    if (rotation != 0 || mirror) {
        val m = Matrix()
        if (rotation != 0) m.postRotate(rotation.toFloat())
        // Mirroring is applied after rotation, so it flips the upright image left to right.
        // createBitmap re-offsets the negative scale back into view.
        if (mirror) m.postScale(-1f, 1f)
        bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.width, bmp.height, m, true)
    }

    // Downscale large frames BEFORE any crop.
    val longEdge = maxOf(bmp.width, bmp.height)
    if (longEdge > 1600) {
        // A 4000×3000 capture gives s = 0.4, which produces 1600×1200.
        val s = 1600f / longEdge
        bmp = Bitmap.createScaledBitmap(bmp, (bmp.width * s).toInt(), (bmp.height * s).toInt(), true)
    }

    if (cropToCard) {
        // A real scan crops tight to the card — far smaller than the frame. A scan
        // covering more than 82% of the frame counts as not found.
        val frameArea = bmp.width.toLong() * bmp.height
        val scanned: Bitmap? = DocScan.scan(bmp)

        // A 1600×1200 frame has 1,920,000 px². Scans up to 1,574,400 px² are accepted.
        if (scanned != null && scanned.width.toLong() * scanned.height <= frameArea * 82 / 100) {
            bmp = scanned
        } else if (requireScan) {
            // No card detected: return null so the caller keeps the camera open and
            // asks for a contrasting background.
            return null
        } else if (scanned == null) {
            // Card not detected — ship a card-shaped crop instead.
            bmp = cropToCard(bmp)
        } else {
            // Outside requireScan, an oversized scan is still used rather than discarded.
            bmp = scanned
        }
    }
    bmp = autoBrighten(bmp)

    val out = ByteArrayOutputStream()
    bmp.compress(Bitmap.CompressFormat.JPEG, 90, out)
    return "data:image/jpeg;base64," + Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
}

/**
 * Measure mean luma on a 64-px-wide thumbnail, then apply a 1.1 gain plus a lift of
 * up to +70 when the mean is below 145. Always returns a new bitmap.
 */
private fun autoBrighten(bmp: Bitmap): Bitmap {
    // Mean luma on a small thumbnail.
    val w = 64
    // Height keeps the aspect ratio: 1600×1200 becomes 64×48. It never drops below 1 row.
    val h = (bmp.height * w / bmp.width).coerceAtLeast(1)
    val thumb = Bitmap.createScaledBitmap(bmp, w, h, true)
    val pixels = IntArray(w * h)
    thumb.getPixels(pixels, 0, w, 0, 0, w, h)
    var sum = 0L
    for (p in pixels) {
        val r = (p shr 16) and 0xFF
        val g = (p shr 8) and 0xFF
        val b = p and 0xFF
        // These are the Rec. 601 luma weights, in integer thousandths.
        sum += (299 * r + 587 * g + 114 * b) / 1000
    }
    val meanLuma = (sum / pixels.size).toInt()

    // Dark photo (mean luma < 145) → lift by the shortfall, capped at +70.
    val lift = if (meanLuma < 145) minOf(145 - meanLuma, 70).toFloat() else 0f
    val gain = 1.1f
    val cm = ColorMatrix(
        floatArrayOf(
            gain, 0f, 0f, 0f, lift,
            0f, gain, 0f, 0f, lift,
            0f, 0f, gain, 0f, lift,
            0f, 0f, 0f, 1f, 0f,
        ),
    )
    val out = Bitmap.createBitmap(bmp.width, bmp.height, Bitmap.Config.ARGB_8888)
    // The source is drawn through the colour filter onto a fresh ARGB_8888 bitmap.
    Canvas(out).drawBitmap(bmp, 0f, 0f, Paint().apply { colorFilter = ColorMatrixColorFilter(cm) })
    return out
}

/** Aspect ratio of an ISO/ID-1 card (85.6mm × 54.0mm). */
private const val CARD_ASPECT = 1.585f

/**
 * Crop to the ID card: the edge-detected card bounds if found, otherwise a centred
 * 1.585:1 rectangle covering up to 92% of the frame.
 */
private fun cropToCard(bitmap: Bitmap): Bitmap {
    val rect = detectCardBounds(bitmap) ?: centeredCardRect(bitmap)
    // The rect always lies within the bitmap, so createBitmap receives valid bounds.
    return Bitmap.createBitmap(bitmap, rect.left, rect.top, rect.width(), rect.height())
}

private fun centeredCardRect(bitmap: Bitmap): Rect {
    // Example: 1600×1200 gives 1472×928 at (64, 136). Height is capped first whenever 92% of the
    // width would overflow the height.
    var width = bitmap.width * 0.92f
    var height = width / CARD_ASPECT
    if (height > bitmap.height * 0.92f) {
        height = bitmap.height * 0.92f
        width = height * CARD_ASPECT
    }
    // The coercions keep the rect inside the bitmap and at least 1 px in size.
    val w = width.toInt().coerceIn(1, bitmap.width)
    val h = height.toInt().coerceIn(1, bitmap.height)
    val left = ((bitmap.width - w) / 2).coerceAtLeast(0)
    val top = ((bitmap.height - h) / 2).coerceAtLeast(0)
    return Rect(left, top, left + w, top + h)
}

/**
 * Rectangle-detection crop: find the card's bounding box from strong-edge PROFILES
 * on a downscaled copy, padded by 3% on each side. A real rectangle has long, clean
 * vertical + horizontal edges; a photo of texture does not — so we require the extent
 * to be plausibly card-sized and non-full-frame, else return null (caller falls back
 * to the centred crop). Images already at most 360 px on the long edge also give null.
 */
private fun detectCardBounds(src: Bitmap): Rect? {
    // A 1600×1200 source gives scale 0.225 and a 360×270 working copy.
    val scale = 360f / maxOf(src.width, src.height)
    if (scale >= 1f) return null
    val w = (src.width * scale).toInt().coerceAtLeast(8)
    val h = (src.height * scale).toInt().coerceAtLeast(8)
    val small = Bitmap.createScaledBitmap(src, w, h, true)
    val px = IntArray(w * h)
    small.getPixels(px, 0, w, 0, 0, w, h)
    val gray = IntArray(w * h) { val p = px[it]; (((p shr 16) and 0xFF) * 299 + ((p shr 8) and 0xFF) * 587 + (p and 0xFF) * 114) / 1000 }
    val colE = DoubleArray(w)
    val rowE = DoubleArray(h)
    for (y in 1 until h - 1) for (x in 1 until w - 1) {
        val i = y * w + x
        // Central differences in x and y are summed per column and per row. Border pixels are
        // skipped because they lack neighbours.
        val e = kotlin.math.abs(gray[i + 1] - gray[i - 1]) + kotlin.math.abs(gray[i + w] - gray[i - w])
        colE[x] += e
        rowE[y] += e
    }
    // Bounds are the outermost columns and rows whose edge sum exceeds 10% of the strongest one.
    val cl = firstAbove(colE, 0.10); val cr = lastAbove(colE, 0.10)
    val rt = firstAbove(rowE, 0.10); val rb = lastAbove(rowE, 0.10)
    // Returns null when there are no edges or when the extent is empty.
    if (cl < 0 || cr <= cl || rt < 0 || rb <= rt) return null
    val fw = (cr - cl).toFloat() / w
    val fh = (rb - rt).toFloat() / h
    // The card must span at least 30% of the width and 18% of the height.
    if (fw < 0.30f || fh < 0.18f) return null
    if (fw > 0.97f && fh > 0.97f) return null // whole frame → no card isolated
    val pad = 0.03f
    // The 3% pad is taken in small-image pixels and mapped back by dividing by scale. For example,
    // cl = 40 at w = 360 gives (40 − 10.8) / 0.225 ≈ 129.
    val l = ((cl - pad * w) / scale).toInt().coerceIn(0, src.width - 1)
    val t = ((rt - pad * h) / scale).toInt().coerceIn(0, src.height - 1)
    // Right and bottom are forced past left and top, so the rect is never empty.
    val r = ((cr + pad * w) / scale).toInt().coerceIn(l + 1, src.width)
    val b = ((rb + pad * h) / scale).toInt().coerceIn(t + 1, src.height)
    return Rect(l, t, r, b)
}

/** First index whose value exceeds [frac] of the profile's maximum, or -1. */
private fun firstAbove(profile: DoubleArray, frac: Double): Int { val th = (profile.maxOrNull() ?: 0.0) * frac; for (i in profile.indices) if (profile[i] > th) return i; return -1 }

/** Last index whose value exceeds [frac] of the profile's maximum, or -1. */
private fun lastAbove(profile: DoubleArray, frac: Double): Int { val th = (profile.maxOrNull() ?: 0.0) * frac; for (i in profile.indices.reversed()) if (profile[i] > th) return i; return -1 }
