package com.calrobex.uchaguzi.ui.screens

import android.widget.Toast
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.calrobex.uchaguzi.AppViewModel
import com.calrobex.uchaguzi.UiState

/** A small progress ring in the content colour, sized for a button label. */
@Composable
fun Spinner() {
    CircularProgressIndicator(Modifier.size(20.dp), color = LocalContentColor.current, strokeWidth = 2.dp)
}

/** Shows the state's error and toast once each, then clears them. */
@Composable
internal fun Messages(state: UiState, vm: AppViewModel) {
    val ctx = LocalContext.current
    LaunchedEffect(state.error) {
        state.error?.let { Toast.makeText(ctx, it, Toast.LENGTH_LONG).show(); vm.clearError() }
    }
    LaunchedEffect(state.toast) {
        state.toast?.let { Toast.makeText(ctx, it, Toast.LENGTH_SHORT).show(); vm.clearToast() }
    }
}
