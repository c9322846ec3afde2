/*
 * Renders a row label whose wording changes once the UiState already holds at least one banner.
 */
package com.calrobex.uchaguzi.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.calrobex.uchaguzi.UiState

internal class AddPostersLabel(private val state: UiState) {
    @Composable
    operator fun RowScope.invoke() {
        Text(if (state.banners.isEmpty()) "Add posters" else "Add more posters")
    }
}
