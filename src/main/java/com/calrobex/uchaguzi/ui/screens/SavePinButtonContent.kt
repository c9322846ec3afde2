/*
 * Shows either Spinner or the fixed "Save PIN" text, depending on whether the UiState given at
 * construction is busy.
 */
package com.calrobex.uchaguzi.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.calrobex.uchaguzi.UiState

class SavePinButtonContent(private val state: UiState) {
    @Composable
    operator fun invoke(scope: RowScope) {
        // While busy, Spinner takes the place of the label.
        if (state.busy) Spinner() else Text("Save PIN")
    }
}
