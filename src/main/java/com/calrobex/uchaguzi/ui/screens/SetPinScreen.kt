package com.calrobex.uchaguzi.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.calrobex.uchaguzi.AppViewModel
import com.calrobex.uchaguzi.UiState
import com.calrobex.uchaguzi.ui.SectionCard

/** First sign-in with a one-time PIN: choose a PIN of your own. */
@Composable
fun SetPinScreen(state: UiState, vm: AppViewModel) {
    Messages(state, vm)
    var pin by rememberSaveable { mutableStateOf("") }
    var repeat by rememberSaveable { mutableStateOf("") }
    Column(Modifier.fillMaxSize().safeDrawingPadding().padding(16.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        SectionCard("Set your PIN") {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text("Replace the one-time PIN from the SMS with one only you know.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                PinField("New PIN", pin) { pin = it }
                PinField("Repeat PIN", repeat) { repeat = it }
                if (repeat.isNotEmpty() && repeat != pin) {
                    Text("The PINs don't match", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                }
                Button({ vm.setPin(pin) }, Modifier.fillMaxWidth(), enabled = !state.busy && pin == repeat) {
                    SavePinButtonContent(state)(this)
                }
            }
        }
    }
}
