/*
 * Draws the poster area of an aspirant's page: a square preview, a button that opens the gallery
 * and a hint line. The preview uses the poster state when it is set, otherwise the aspirant's
 * stored photo URL, and passes that string through decodeDataUrl. Pressing the button writes
 * "poster" into the galleryTarget state and then launches the image-only picker. The poster and
 * galleryTarget states and the launcher all come from the caller, which owns the launcher's result
 * handling.
 */
package com.calrobex.uchaguzi.ui.screens

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import com.calrobex.uchaguzi.data.Aspirant

/** Single full-view poster upload: preview, gallery picker button and hint text. */
internal class PosterSection(
    private val aspirant: Aspirant,
    private val galleryLauncher: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    private val poster: MutableState<String?>,
    private val galleryTarget: MutableState<String?>,
) {
    @Composable
    operator fun invoke() {
        Column(
            Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // A freshly picked poster wins over the stored photo URL.
            val src = poster.value ?: aspirant.photoUrl
            // Decoding is keyed on src, so it reruns only when the chosen source string changes,
            // not on every recomposition; a null bitmap shows the placeholder text instead.
            val bmp = remember(src) { decodeDataUrl(src) }
            Box(
                modifier = Modifier.fillMaxWidth()
                    .aspectRatio(1f)
                    .background(MaterialTheme.colorScheme.surfaceVariant, RoundedCornerShape(10.dp)),
                contentAlignment = Alignment.Center
            ) {
                if (bmp != null) Image(
                    bmp,
                    "Campaign poster",
                    Modifier.fillMaxSize(),
                    contentScale = ContentScale.Fit
                ) else Text("No poster yet", color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            OutlinedButton(
                onClick = { pickGallery(galleryLauncher, galleryTarget, "poster") },
                modifier = Modifier.fillMaxWidth()
            ) {
                // The label follows the decoded image, not the raw source, so a source that fails
                // to decode still reads "Add poster".
                Text(if (bmp == null) "Add poster" else "Change poster")
            }
            Text(
                "Shown full-width at the top of your donation page. Pick your designed poster from the gallery.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}

/** Opens the gallery picker for one image; the picker's result goes to the slot named by [kind]. */
internal fun pickGallery(
    launcher: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    target: MutableState<String?>,
    kind: String,
) {
    // The target is set before launching, so the slot name is already recorded when the picker's
    // result comes back.
    target.value = kind
    launcher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
}
