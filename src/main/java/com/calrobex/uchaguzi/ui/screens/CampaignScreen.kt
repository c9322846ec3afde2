/*
 * Builds the aspirant's campaign editing tab and the image pipeline behind it. Photos come from
 * the camera, the gallery picker or the ID scanner, and every path ends in onImageReady. That
 * function checks the image with ML Kit (exactly one face for a selfie; OCR orientation and side
 * checks for an ID) and then saves it at once through the view model's profile update. Gallery
 * images are turned upright from EXIF, capped at 1600px and encoded as base64 JPEG data URLs,
 * which is the form every preview, check and upload here uses. While a capture kind is set, the
 * tab shows the camera or a permission prompt instead of the form.
 */
package com.calrobex.uchaguzi.ui.screens

import android.Manifest
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import android.util.Base64
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.google.accompanist.permissions.isGranted
import com.google.accompanist.permissions.rememberPermissionState
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.face.FaceDetection
import com.google.mlkit.vision.face.FaceDetectorOptions
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import com.calrobex.uchaguzi.AppViewModel
import com.calrobex.uchaguzi.BannerItem
import com.calrobex.uchaguzi.UiState
import com.calrobex.uchaguzi.data.KycImage
import com.calrobex.uchaguzi.ui.SectionCard
import com.calrobex.uchaguzi.ui.camera.CameraCapture
import com.calrobex.uchaguzi.ui.camera.CaptureMode
import com.calrobex.uchaguzi.ui.camera.DocScan
import com.calrobex.uchaguzi.ui.camera.rememberIdScanner
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.Locale
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

// Words that show up on a correctly oriented Kenyan ID; the more are read, the
// more likely the OCR saw the card the right way up.
private val ID_ORIENT_MARKERS = listOf(
    "JAMHURI", "KENYA", "REPUBLIC", "IDENTITY", "KITAMBULISHO", "TAIFA", "SURNAME", "GIVEN", "NATIONAL", "NAMBA",
    "SERIAL", "COUNTY", "DISTRICT", "DIVISION", "LOCATION", "NATIONALITY", "MAISHA", "REGISTRAR", "BIRTH",
)

// Printed field labels that must never be taken for part of a name.
private val ID_LABELS = setOf(
    "SURNAME", "GIVEN", "NAME", "NAMES", "FULL", "SEX", "MALE", "FEMALE", "NATIONALITY", "KEN", "DATE", "OF",
    "BIRTH", "PLACE", "ISSUE", "EXPIRY", "DISTRICT", "NUMBER", "ID", "SERIAL", "REPUBLIC", "KENYA", "JAMHURI", "YA",
    "NATIONAL", "IDENTITY", "CARD", "KITAMBULISHO", "CHA", "TAIFA", "HOLDER", "SIGN", "MAISHA", "NAMBA",
)

/**
 * Renders nothing while the state has no aspirant. Otherwise it shows either a full-screen capture
 * flow or the scrolling edit form, depending on whether a capture kind is pending.
 */
@Composable
fun CampaignTab(state: UiState, vm: AppViewModel) {
    val a = state.aspirant ?: return
    // These fields are seeded from the aspirant only on first composition, because remember has no
    // keys. Later changes to state.aspirant do not overwrite what the user has typed.
    var name by remember { mutableStateOf(a.fullName) }
    var bio by remember { mutableStateOf(a.bio) }
    var idNumber by remember { mutableStateOf(a.idNumber) }
    // The picked images and the pending camera capture are held as states that the poster and
    // identity pieces share.
    val selfie = remember { mutableStateOf<String?>(null) }
    val idFront = remember { mutableStateOf<String?>(null) }
    val idBack = remember { mutableStateOf<String?>(null) }
    val poster = remember { mutableStateOf<String?>(null) }
    val captureTarget = remember { mutableStateOf<String?>(null) }
    // The delegates write through to the same state objects handed to the child sections. A value
    // set here is therefore seen there, and the reverse is also true.
    var selfieUrl by selfie
    var idFrontUrl by idFront
    var idBackUrl by idBack
    var posterUrl by poster
    var capture by captureTarget
    val perm = rememberPermissionState(Manifest.permission.CAMERA)
    val ctx = LocalContext.current

    // Gallery picker: lets the aspirant pick an existing photo instead of
    // using the camera. Document photos are cropped to the card via DocScan.
    val galleryTarget = remember { mutableStateOf<String?>(null) }
    // The picker result is matched to its slot only through this state. Whoever launches the
    // picker must set it first; if it is still null when the result arrives, the image is dropped.
    var pendingCapture by galleryTarget
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        val kind = pendingCapture
        // Both the pending kind and the camera screen are cleared before the result is processed.
        // A cancelled pick (null uri) therefore also leaves the capture flow and returns to the
        // form.
        pendingCapture = null
        capture = null
        if (uri != null && kind != null) {
            // Only the two ID sides go through document cropping. If cropping finds no card,
            // galleryImageToDataUrl returns null and the toast below appears. Failed non-document
            // images are dropped without a message.
            val isDoc = kind == "id_front" || kind == "id_back"
            val dataUrl = galleryImageToDataUrl(ctx, uri, isDoc)
            if (dataUrl != null) {
                onImageReady(kind, dataUrl, vm, ctx, { posterUrl = it },
                    { selfieUrl = it }, { idFrontUrl = it }, { idBackUrl = it },
                    { name = it }, { idNumber = it })
            } else if (isDoc) {
                Toast.makeText(ctx, "Couldn't read the ID — use a photo with all 4 corners visible", Toast.LENGTH_LONG).show()
            }
        }
    }

    // Slideshow posters: up to 8 photos picked at once, each uploaded separately.
    val bannerPicker = rememberLauncherForActivityResult(
        ActivityResultContracts.PickMultipleVisualMedia(maxItems = 8),
    ) { uris ->
        for (uri in uris) {
            // Each image is converted and uploaded on its own. One unreadable file is skipped
            // without stopping the rest of the batch.
            galleryImageToDataUrl(ctx, uri, isDocument = false)?.let { vm.addBanner(it) }
        }
    }
    // Reload this aspirant's banners when the edit form opens.
    LaunchedEffect(a.id) { vm.loadBanners() }
    // The KYC banner waits on the status, so fetch it when the tab opens.
    LaunchedEffect(a.id) { vm.loadKyc() }

    // Scans an ID with the document scanner; the result goes to the slot
    // named by scanKind.
    val scanTarget = remember { mutableStateOf("") }
    var scanKind by scanTarget
    // Scanner results are ignored while no target kind is set. A filled scanKind is what routes
    // the result to the front or back slot in onImageReady.
    val scanId = rememberIdScanner { dataUrl ->
        if (scanKind.isNotBlank()) {
            onImageReady(scanKind, dataUrl, vm, ctx, { posterUrl = it },
                { selfieUrl = it }, { idFrontUrl = it }, { idBackUrl = it },
                { name = it }, { idNumber = it })
        }
    }

    if (capture != null) {
        // The kind is copied once so the lambdas below keep using this value even after capture is
        // reset.
        val kind = capture!!
        if (!perm.status.isGranted) {
            // Without camera permission, offer the gallery as an alternative.
            Column(Modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally) {
                Text("Allow the camera to take a photo, or pick one from your gallery.",
                    textAlign = TextAlign.Center)
                Spacer(Modifier.height(12.dp))
                Button(onClick = { perm.launchPermissionRequest() }, modifier = Modifier.fillMaxWidth()) {
                    Text("Allow camera")
                }
                OutlinedButton(onClick = { pickGallery(picker, galleryTarget, kind) },
                    modifier = Modifier.fillMaxWidth().padding(top = 8.dp)) { Text("Choose from gallery") }
                OutlinedButton(onClick = { capture = null }, modifier = Modifier.fillMaxWidth().padding(top = 8.dp)) { Text("Cancel") }
            }
            // Returning early keeps the form from composing until permission is granted or the
            // flow is cancelled.
            return
        }
        // Only "selfie" uses the selfie mode; every other kind is captured as a document. Any kind
        // other than "selfie" and "id_front" gets the back-side title.
        val mode = if (kind == "selfie") CaptureMode.SELFIE else CaptureMode.DOCUMENT
        val label = when (kind) {
            "selfie" -> "Take a selfie"
            "id_front" -> "ID — front"
            else -> "ID — back"
        }
        CameraCapture(
            mode = mode, title = label,
            onCaptured = { dataUrl ->
                onImageReady(kind, dataUrl, vm, ctx, { posterUrl = it },
                    { selfieUrl = it }, { idFrontUrl = it }, { idBackUrl = it },
                    { name = it }, { idNumber = it })
                capture = null
            },
            onCancel = { capture = null },
            onAlternate = { pickGallery(picker, galleryTarget, kind) },
        )
        return
    }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)) {

        SectionCard("Campaign poster") {
            PosterSection(a, picker, poster, galleryTarget)()
        }

        // Slideshow posters: the uploaded ones are listed with their images.
        SectionCard("Campaign posters (slideshow)") {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(
                    "Add several posters to rotate as a slideshow on your donation page. Up to 8.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )

                // The row is composed only when banners exist, so an empty list shows just the
                // help text and the add button.
                if (state.banners.isNotEmpty()) {
                    LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        items(
                            state.banners.size,
                            key = ItemKey({ (it as BannerItem).id }, state.banners),
                            contentType = ItemContentType(NullContentType, state.banners),
                        ) { index -> CampaignBannerItem(state.banners, vm, index) }
                    }
                }

                // The button is disabled once 8 banners exist. Separately, the picker limits a
                // single pick to 8 items.
                OutlinedButton(
                    onClick = {
                        bannerPicker.launch(
                            PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly),
                        )
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = state.banners.size < 8,
                ) { AddPostersLabel(state).run { invoke() } }
            }
        }

        // Identity verification: selfie by camera, ID sides by the scanner.
        SectionCard("Identity verification") {
            // The scanner launcher and the shared image and target states are passed down. The
            // documents section can therefore start a scan or camera capture, and its results land
            // in this tab's slots.
            CampaignTabDocuments(state, a, scanId, idFront, scanTarget, idBack, selfie, captureTarget)
        }

        SectionCard("Campaign details") {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                OutlinedTextField(value = name, onValueChange = { name = it }, label = { Text("Full name") },
                    modifier = Modifier.fillMaxWidth(), singleLine = true)
                // The ID number can be corrected here; the phone number cannot.
                OutlinedTextField(value = idNumber, onValueChange = { idNumber = it },
                    label = { Text("ID number") }, modifier = Modifier.fillMaxWidth(), singleLine = true)
                // The phone field is shown disabled with a no-op change handler, and the phone is
                // never put into the save payload.
                OutlinedTextField(value = a.phone, onValueChange = {}, enabled = false,
                    label = { Text("Phone") }, supportingText = { Text("To change your phone, contact customer service") },
                    modifier = Modifier.fillMaxWidth(), singleLine = true)
                OutlinedTextField(value = bio, onValueChange = { bio = it }, label = { Text("Biography") },
                    modifier = Modifier.fillMaxWidth(), minLines = 3)
            }
        }

        Button(onClick = {
            val payload = buildMap<String, JsonElement> {
                put("full_name", JsonPrimitive(name))
                put("bio", JsonPrimitive(bio))
                put("id_number", JsonPrimitive(idNumber))
                selfieUrl?.let { put("selfie_url", JsonPrimitive(it)) }
                idFrontUrl?.let { put("id_front_url", JsonPrimitive(it)) }
                idBackUrl?.let { put("id_back_url", JsonPrimitive(it)) }
            }
            vm.updateProfile(JsonObject(payload)) { selfieUrl = null; idFrontUrl = null; idBackUrl = null }
        }, modifier = Modifier.fillMaxWidth(), enabled = !state.busy) {
            Text(if (state.busy) "Saving…" else "Save changes")
        }
    }
}

/**
 * Saves one image field on its own, with a fixed confirmation message. This lets a photo be stored
 * as soon as it is captured, without waiting for Save changes.
 */
private fun persist(vm: AppViewModel, field: String, data: String) {
    vm.updateProfile(JsonObject(mapOf(field to JsonPrimitive(data))), "Photo saved.")
}

private fun onImageReady(
    kind: String, dataUrl: String, vm: AppViewModel, ctx: Context,
    setPoster: (String) -> Unit,
    setSelfie: (String) -> Unit, setIdFront: (String) -> Unit, setIdBack: (String) -> Unit,
    setName: (String) -> Unit, setIdNumber: (String) -> Unit,
) {
    // Routes a finished image by kind. Any kind other than "poster", "selfie" and "id_back" is
    // handled as the ID front.
    when (kind) {
        "poster" -> { setPoster(dataUrl); persist(vm, "photo_url", dataUrl) }
        "selfie" -> verifySelfie(dataUrl) { hasFace ->
            if (hasFace) { setSelfie(dataUrl); persist(vm, "selfie_url", dataUrl) }
            else Toast.makeText(ctx, "No face detected — take a clear selfie of your face", Toast.LENGTH_LONG).show()
        }
        "id_back" -> processIdCard(dataUrl, wantName = false) { out, _, _, err ->
            if (err != null) {
                Toast.makeText(ctx, err, Toast.LENGTH_LONG).show()
            } else {
                // The stored back image may differ from the captured one, because processIdCard
                // can return a copy rotated 180°.
                setIdBack(out)
                persist(vm, "id_back_url", out)
            }
        }
        else -> processIdCard(dataUrl, wantName = true) { out, name, num, err ->
            if (err != null) {
                Toast.makeText(ctx, err, Toast.LENGTH_LONG).show()
            } else {
                setIdFront(out)
                // Store the cropped/oriented photo and any details read from
                // the ID in one save; the fields stay editable in the form.
                val extra = buildMap<String, JsonElement> {
                    put("id_front_url", JsonPrimitive(out))
                    // Name and number from OCR overwrite the form fields only when non-blank, so a
                    // poor reading leaves the user's current values in place.
                    if (!name.isNullOrBlank()) { setName(name); put("full_name", JsonPrimitive(name)) }
                    if (!num.isNullOrBlank()) { setIdNumber(num); put("id_number", JsonPrimitive(num)) }
                }
                vm.updateProfile(
                    JsonObject(extra),
                    if (!name.isNullOrBlank() || !num.isNullOrBlank()) "ID read & saved" else "Photo saved",
                )
            }
        }
    }
}

@Composable
internal fun KycBanner(state: UiState) {
    val r = state.kyc
    // The branches are checked in order, so an unavailable result shows the admin-review message
    // even if its ok flag is set. A missing reason leaves just the base sentence.
    val (text, color) = when {
        r == null -> "Running verification on your documents…" to MaterialTheme.colorScheme.onSurfaceVariant
        !r.available -> "Automatic verification could not run${r.reason?.let { " — $it" } ?: ""}. An admin will review." to MaterialTheme.colorScheme.error
        r.ok -> "✓ All documents passed verification." to MaterialTheme.colorScheme.primary
        else -> "✗ Some checks failed. Retake the flagged photos below." to MaterialTheme.colorScheme.error
    }
    Box(Modifier.fillMaxWidth().background(color.copy(alpha = 0.1f), RoundedCornerShape(8.dp)).padding(12.dp)) {
        Text(text, color = color, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyMedium)
    }
}

/** Document slot: label, photo preview, KYC results and a button that runs
 *  [onAction] — "Take photo" while empty, "Retake" once a photo exists. */
@Composable
internal fun DocRow(
    label: String,
    dataUrl: String,
    image: KycImage?,
    onAction: () -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(label, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelLarge)
        // Decoding is remembered per data URL, so the bitmap is rebuilt only when the slot's image
        // string changes.
        val bitmap = remember(dataUrl) { decodeDataUrl(dataUrl) }
        Box(
            Modifier.fillMaxWidth().aspectRatio(1.6f)
                .background(MaterialTheme.colorScheme.surfaceVariant, RoundedCornerShape(10.dp)),
            contentAlignment = Alignment.Center,
        ) {
            if (bitmap != null) {
                Image(bitmap, contentDescription = label, Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop)
            } else {
                Text("No photo", color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
        // Results are shown only when a KYC image record is given. Each check adds its reason only
        // when it failed and a reason is present.
        if (image != null) {
            Text(
                if (image.ok) "✓ Passed" else "✗ Failed",
                color = if (image.ok) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error,
                fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodySmall,
            )
            image.checks.forEach { c ->
                Text(
                    (if (c.ok) "✓ " else "✗ ") + c.label + (if (!c.ok && c.reason != null) " — ${c.reason}" else ""),
                    color = if (c.ok) MaterialTheme.colorScheme.onSurfaceVariant else MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        OutlinedButton(onClick = onAction, modifier = Modifier.fillMaxWidth()) {
            // The label follows decode success, not whether dataUrl is empty. An undecodable
            // string therefore still shows "Take photo".
            Text(if (bitmap == null) "Take photo" else "Retake")
        }
        Spacer(Modifier.height(4.dp))
    }
}

fun decodeDataUrl(s: String): ImageBitmap? {
    // Blank strings, bad base64 and bytes that BitmapFactory cannot decode all return null, never
    // an exception.
    if (s.isBlank()) return null
    try {
        // Everything up to the first comma (the "data:...;base64" header) is dropped. A bare
        // base64 string is decoded as it is.
        val bytes = Base64.decode(if (s.contains(",")) s.substringAfter(",") else s, Base64.DEFAULT)
        val bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        if (bmp != null) return bmp.asImageBitmap()
    } catch (e: Exception) {
    }
    return null
}

/** Reads a picked image, fixes its EXIF orientation, caps it at 1600px and
 *  returns it as a JPEG data URL; documents are first cropped by DocScan. */
fun galleryImageToDataUrl(context: Context, uri: Uri, isDocument: Boolean): String? {
    return try {
        // A null stream or an undecodable image ends with null. Any exception in the steps below
        // also returns null, via the catch.
        val bytes = context.contentResolver.openInputStream(uri).use { it?.readBytes() } ?: return null
        val decoded = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return null
        // EXIF is read from the original bytes, because a decoded Bitmap no longer carries it.
        // Orientation is fixed before scaling and cropping, so those steps see the upright image.
        var bmp = applyExifOrientation(decoded, bytes)
        val max = maxOf(bmp.width, bmp.height)
        // The longer side is capped at 1600px with the aspect ratio kept. For example, 4000×3000
        // gives f = 0.4 and a 1600×1200 bitmap.
        if (max > 1600) {
            val f = 1600f / max
            bmp = Bitmap.createScaledBitmap(bmp, (bmp.width * f).toInt(), (bmp.height * f).toInt(), true)
        }
        if (isDocument) {
            // If DocScan finds nothing, the whole conversion returns null rather than an uncropped
            // photo.
            bmp = DocScan.scan(bmp) ?: return null
        }
        val out = ByteArrayOutputStream()
        // The image is encoded as JPEG at quality 90, with NO_WRAP so the data URL has no line
        // breaks.
        bmp.compress(Bitmap.CompressFormat.JPEG, 90, out)
        "data:image/jpeg;base64," + Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
    } catch (e: Exception) {
        null
    }
}

private fun applyExifOrientation(bmp: Bitmap, bytes: ByteArray): Bitmap {
    try {
        val orientation = ExifInterface(ByteArrayInputStream(bytes))
            .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
        val m = Matrix()
        // Each EXIF case maps to a matrix that undoes it. Normal or unknown values return the
        // input bitmap unchanged. The transpose and transverse cases combine a 90° or 270° turn
        // with a horizontal mirror.
        when (orientation) {
            ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> m.postScale(-1f, 1f)
            ExifInterface.ORIENTATION_ROTATE_180 -> m.postRotate(180f)
            ExifInterface.ORIENTATION_FLIP_VERTICAL -> m.postScale(1f, -1f)
            ExifInterface.ORIENTATION_TRANSPOSE -> { m.postRotate(90f); m.postScale(-1f, 1f) }
            ExifInterface.ORIENTATION_ROTATE_90 -> m.postRotate(90f)
            ExifInterface.ORIENTATION_TRANSVERSE -> { m.postRotate(270f); m.postScale(-1f, 1f) }
            ExifInterface.ORIENTATION_ROTATE_270 -> m.postRotate(270f)
            else -> return bmp
        }
        // The filter flag smooths the result. If EXIF cannot be read or the transform fails, the
        // catch falls through to the untouched bitmap.
        return Bitmap.createBitmap(bmp, 0, 0, bmp.width, bmp.height, m, true)
    } catch (e: Exception) {
    }
    return bmp
}

/**
 * Strips the header the same way decodeDataUrl does, but returns an Android Bitmap for ML Kit's
 * InputImage. Failures become null.
 */
private fun decodeAndroidBitmap(dataUrl: String): Bitmap? = try {
    val bytes = Base64.decode(if (dataUrl.contains(",")) dataUrl.substringAfter(",") else dataUrl, Base64.DEFAULT)
    BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
} catch (e: Exception) {
    null
}

/** Number of ID marker words found in the OCR text. */
private fun orientScore(lines: List<String>): Int {
    val text = lines.joinToString(" ").uppercase(Locale.ROOT)
    // Each marker counts at most once, as a substring of the joined text. "REPUBLIC OF KENYA"
    // scores 2. "NATIONALITY" scores 2 because it also contains "NATIONAL".
    return ID_ORIENT_MARKERS.count { text.contains(it) }
}

private fun rotate180(bmp: Bitmap): Bitmap {
    val m = Matrix()
    m.postRotate(180f)
    return Bitmap.createBitmap(bmp, 0, 0, bmp.width, bmp.height, m, true)
}

private fun bitmapToJpegDataUrl(bmp: Bitmap): String {
    val out = ByteArrayOutputStream()
    // The image is re-encoded at quality 92, a little higher than gallery imports. Only images
    // rotated by processIdCard pass through here.
    bmp.compress(Bitmap.CompressFormat.JPEG, 92, out)
    return "data:image/jpeg;base64," + Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
}

/**
 * Reads an ID photo with OCR. If the card looks upside down, it is read again
 * rotated 180° and the better reading wins. [onDone] gets the (possibly
 * rotated) image, the name and ID number when [wantName], and an error
 * message when the photo isn't the expected side of a Kenyan ID.
 */
fun processIdCard(dataUrl: String, wantName: Boolean, onDone: (String, String?, String?, String?) -> Unit) {
    // An undecodable image is reported through onDone with an error, and the original string is
    // passed back unchanged.
    val bmp = decodeAndroidBitmap(dataUrl)
    if (bmp == null) {
        onDone(dataUrl, null, null, "Could not read that image — try again")
        return
    }
    val recognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)

    fun linesOf(text: com.google.mlkit.vision.text.Text): List<String> =
        text.textBlocks.flatMap { block -> block.lines.map { it.text } }

    // Every successful path ends here, and the recognizer is closed once here. The side check runs
    // on whichever reading won.
    fun finish(out: String, lines: List<String>) {
        recognizer.close()
        val upper = lines.joinToString(" ").uppercase(Locale.ROOT)
        // Fewer than 2 marker words means the photo is rejected as not an ID at all. The
        // orientation pass, by contrast, needs 3 to accept the first reading.
        val looksLikeId = orientScore(lines) >= 2
        // The "<<" and "IDKEN"/"IDKYA" patterns match machine-readable-zone text. The admin-area
        // words and the registrar line also count as signs of the back.
        val backMarkers = Regex("IDKEN|IDKYA|<<").containsMatchIn(upper) ||
            upper.contains("SUB-COUNTY") || upper.contains("SUB COUNTY") ||
            upper.contains("PRINCIPAL REGISTRAR") ||
            (upper.contains("DIVISION") && upper.contains("LOCATION"))
        val frontMarkers = upper.contains("SURNAME") || upper.contains("GIVEN NAME") ||
            upper.contains("DATE OF BIRTH") || upper.contains("PLACE OF BIRTH")
        val err = when {
            // A wrong side is reported only when the other side's markers appear and the wanted
            // side's do not. Text with both kinds, or neither, passes.
            !looksLikeId -> "That doesn't look like a Kenyan ID — capture the ${if (wantName) "FRONT" else "BACK"} of your ID"
            wantName && backMarkers && !frontMarkers -> "That looks like the BACK — capture the FRONT of your ID"
            !wantName && frontMarkers && !backMarkers -> "That looks like the FRONT — capture the BACK of your ID"
            else -> null
        }
        // Name and number are parsed even when err is set, but onImageReady ignores them whenever
        // an error is present.
        val (name, number) = if (wantName) parseKenyanId(lines) else Pair(null, null)
        onDone(out, name, number, err)
    }

    recognizer.process(InputImage.fromBitmap(bmp, 0))
        .addOnSuccessListener { text ->
            val lines = linesOf(text)
            val score = orientScore(lines)
            // A first reading with 3 or more markers is taken as upright, and no second pass runs.
            // For example, "JAMHURI YA KENYA" plus "SERIAL NUMBER" scores 3.
            if (score >= 3) {
                finish(dataUrl, lines)
            } else {
                // The second pass gives ML Kit a rotation of 180 for the same bitmap. The pixels
                // are not rotated unless the flipped reading wins.
                recognizer.process(InputImage.fromBitmap(bmp, 180))
                    .addOnSuccessListener { flipped ->
                        val flippedLines = linesOf(flipped)
                        // The flipped reading must score strictly higher. A tie keeps the original
                        // image, and so does a failed second pass.
                        if (orientScore(flippedLines) > score) {
                            // The returned image is the bitmap actually rotated and re-encoded, so
                            // the stored photo matches the text that was read.
                            finish(bitmapToJpegDataUrl(rotate180(bmp)), flippedLines)
                        } else {
                            finish(dataUrl, lines)
                        }
                    }
                    .addOnFailureListener { finish(dataUrl, lines) }
            }
        }
        .addOnFailureListener {
            // The first pass failed, so no reading exists. The recognizer is closed here because
            // finish is never reached on this path.
            recognizer.close()
            onDone(dataUrl, null, null, "Could not read the ID — try again in better light")
        }
}

/** Reports true only when exactly one face is found. */
fun verifySelfie(dataUrl: String, onResult: (Boolean) -> Unit) {
    val bmp = decodeAndroidBitmap(dataUrl)
    if (bmp == null) {
        onResult(false)
        return
    }
    val detector = FaceDetection.getClient(
        FaceDetectorOptions.Builder().setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_ACCURATE).build(),
    )
    // The image is passed with rotation 0, so the selfie is checked as it was captured. The
    // complete listener closes the detector after either the success or the failure outcome.
    detector.process(InputImage.fromBitmap(bmp, 0))
        .addOnSuccessListener { faces -> onResult(faces.size == 1) }
        .addOnFailureListener { onResult(false) }
        .addOnCompleteListener { detector.close() }
}

/** Pulls the holder's name and the longest 7–8 digit number from the OCR lines. */
private fun parseKenyanId(rawLines: List<String>): Pair<String?, String?> {
    // Lines are trimmed and empty ones dropped. With nothing left, both the name and the number
    // are null.
    val lines = rawLines.map { it.trim() }.filter { it.isNotEmpty() }
    if (lines.isEmpty()) return Pair(null, null)
    val joined = lines.joinToString(" ")
    // Only whole runs of 7 or 8 digits match, because of the word boundaries; a 9-digit run gives
    // nothing. If both lengths appear, the first 8-digit run wins; among equal lengths, the first
    // one wins.
    val idNumber = Regex("\\b\\d{7,8}\\b").findAll(joined).map { it.value }.toList().maxByOrNull { it.length }
    val upper = lines.map { it.uppercase(Locale.ROOT) }

    // Name words after a label: on the same line, or on one of the next two.
    fun valueAfter(key: String): String? {
        // Only the first line containing the key is used. The match is a substring test, so
        // "NAMES" also matches a "GIVEN NAMES" line.
        val i = upper.indexOfFirst { it.contains(key) }
        if (i < 0) return null
        fun words(line: String): List<String> =
            Regex("[^A-Z ]").replace(line, " ").split(Regex("\\s+"))
                .filter { it.length >= 3 && it !in ID_LABELS }
        val sameLine = words(upper[i].substringAfter(key))
        if (sameLine.isNotEmpty()) return sameLine.joinToString(" ")
        // The search falls back to at most the next two lines, stopping at the end of the list.
        for (j in i + 1 until minOf(i + 3, upper.size)) {
            val next = words(upper[j])
            if (next.isNotEmpty()) return next.joinToString(" ")
        }
        return null
    }

    val surname = valueAfter("SURNAME")
    val given = valueAfter("GIVEN")
    // The full-names labels are used only when "FULL NAMES" or "NAMES" is found.
    val full = valueAfter("FULL NAMES") ?: valueAfter("NAMES")
    // Given and surname are combined only when both are found. With just one of them, the
    // full-names reading is used instead, and it may be null.
    val name = if (given != null && surname != null) "$given $surname" else full
    return Pair(name?.let { titleCase(it) }, idNumber)
}

/**
 * Lowercases everything and capitalises the first letter of each word, collapsing repeated spaces.
 * "JANE  DOE" becomes "Jane Doe".
 */
private fun titleCase(s: String): String =
    s.lowercase(Locale.ROOT).split(Regex("\\s+")).filter { it.isNotBlank() }
        .joinToString(" ") { w -> w.replaceFirstChar { it.uppercase(Locale.ROOT) } }
