/*
 * Draws one banner tile, chosen from the list by index, as a 120 dp rounded box. It crops the
 * poster decoded from the item's data URL to fill the box and puts a close button in the top-end
 * corner. The close button's click handler is a DeleteBannerClick built from the view model and
 * the item.
 */
package com.calrobex.uchaguzi.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp

import com.calrobex.uchaguzi.AppViewModel
import com.calrobex.uchaguzi.BannerItem

@Composable
fun LazyItemScope.CampaignBannerItem(items: List<BannerItem>, vm: AppViewModel, index: Int) {
    // Index must be within the list's bounds; an out-of-range index throws
    // IndexOutOfBoundsException here.
    val item = items[index]
    Box(
        Modifier
            .size(120.dp)
            .background(MaterialTheme.colorScheme.surfaceVariant, RoundedCornerShape(10.dp))
    ) {
        // Cache decode keyed by the data-URL.
        val bitmap = remember(item.dataUrl) { item.dataUrl?.let { decodeDataUrl(it) } }
        // A null dataUrl or a failed decode leaves only the background and close button visible.
        if (bitmap != null) {
            Image(bitmap, contentDescription = "Poster", Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        }
        // The handler is remembered keyed only on item, so it is rebuilt when the item changes but
        // not when vm alone changes.
        IconButton(remember(item) { DeleteBannerClick(vm, item) }, Modifier.align(Alignment.TopEnd)) {
            Icon(Icons.Filled.Close, null, tint = MaterialTheme.colorScheme.onSurface)
        }
    }
}
