package com.calrobex.uchaguzi.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewModelScope
import com.calrobex.uchaguzi.AppViewModel
import com.calrobex.uchaguzi.UiState
import com.calrobex.uchaguzi.data.RegisterDraftStore
import com.calrobex.uchaguzi.ui.SectionCard
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Two seats are equal only when both label and depth match. The depth is how far the
 * county > constituency > ward choice goes for the seat.
 */
private data class Seat(val label: String, val depth: Int)

/**
 * Private top-level, so only code in this file can see it. The phone check: the code is sent,
 * then typed; the server checks it when registering.
 */
private enum class MobileVerify { IDLE, SENDING, WAITING, VERIFIED }

private val SEATS = listOf(
    Seat("President", 0), Seat("Governor", 1), Seat("Senator", 1), Seat("Woman Representative", 1),
    Seat("Member of Parliament", 2), Seat("Member of County Assembly", 3),
)

// The geo keys in depth order; choosing one clears those below it.
private val GEO_KEYS = listOf("county", "constituency", "ward")

/** Aspirant registration: the draft (keyed by the server's JSON names) survives restarts. */
@Composable
fun RegisterScreen(state: UiState, vm: AppViewModel) {
    Messages(state, vm)
    val ctx = LocalContext.current
    val store = remember { RegisterDraftStore(ctx.applicationContext) }
    var draft by remember { mutableStateOf(emptyMap<String, String>()) }
    var loaded by remember { mutableStateOf(false) }
    var verify by remember { mutableStateOf(MobileVerify.IDLE) }
    LaunchedEffect(Unit) { store.load()?.let { draft = it }; loaded = true }
    LaunchedEffect(draft) { if (loaded) store.save(draft) }
    fun set(key: String, value: String) { draft = draft + (key to value) }

    val seat = SEATS.firstOrNull { it.label == draft["position_sought"] }
    val county = state.geo.firstOrNull { it.name == draft["county"] }
    val constituency = county?.constituencies?.firstOrNull { it.name == draft["constituency"] }

    Column(
        Modifier.fillMaxSize().safeDrawingPadding().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        SectionCard("Register as an aspirant") {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Field("Full name", "full_name", draft, ::set)
                Field("Preferred name", "preferred_name", draft, ::set)
                Field("ID number", "id_number", draft, ::set, KeyboardType.Number)
                Choice("Seat", SEATS.map { it.label }, draft["position_sought"]) { label ->
                    // A seat reaches only as deep as its electoral area.
                    val depth = SEATS.first { it.label == label }.depth
                    draft = draft - GEO_KEYS.drop(depth) + ("position_sought" to label)
                }
                Choice("Party", state.parties.map { it.name }, draft["party"]) { set("party", it) }
                val levels = listOf(state.geo.map { it.name }, county?.constituencies?.map { it.name },
                    constituency?.wards?.map { it.name })
                for (i in 0 until (seat?.depth ?: 0)) {
                    val options = levels[i] ?: break
                    Choice(GEO_KEYS[i].replaceFirstChar { it.uppercase() }, options, draft[GEO_KEYS[i]]) {
                        draft = draft - GEO_KEYS.drop(i + 1) + (GEO_KEYS[i] to it)
                    }
                }
                Field("Referral code (optional)", "referral_code", draft, ::set)
            }
        }
        SectionCard("Verify your phone") {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Field("Phone", "phone", draft, { k, v -> set(k, v); verify = MobileVerify.IDLE }, KeyboardType.Phone)
                OutlinedButton({
                    verify = MobileVerify.SENDING
                    vm.sendOtp(draft["phone"].orEmpty()) { ok -> verify = if (ok) MobileVerify.WAITING else MobileVerify.IDLE }
                }, Modifier.fillMaxWidth(), enabled = verify != MobileVerify.SENDING) {
                    if (verify == MobileVerify.SENDING) Spinner()
                    else Text(if (verify == MobileVerify.IDLE) "Send code" else "Send again")
                }
                if (verify == MobileVerify.WAITING || verify == MobileVerify.VERIFIED) {
                    Field("Code from SMS", "otp", draft, { k, v ->
                        set(k, v); verify = if (v.length == 6) MobileVerify.VERIFIED else MobileVerify.WAITING
                    }, KeyboardType.Number)
                }
                if (verify == MobileVerify.VERIFIED) {
                    Text("✓ Code entered — it is checked when you register.", color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.bodySmall)
                }
            }
        }
        Button({
            // Cleared in the view model's scope: a success leaves this screen, which cancels its own.
            vm.register(JsonObject(draft.mapValues { JsonPrimitive(it.value) })) { vm.viewModelScope.launch { store.clear() } }
        }, Modifier.fillMaxWidth(), enabled = !state.busy) {
            if (state.busy) Spinner() else Text("Register")
        }
        TextButton({ vm.goToLogin() }, Modifier.fillMaxWidth()) { Text("Already registered? Sign in") }
    }
}

@Composable
private fun Field(
    label: String, key: String, draft: Map<String, String>, onChange: (String, String) -> Unit,
    keyboard: KeyboardType = KeyboardType.Text,
) {
    OutlinedTextField(draft[key].orEmpty(), { onChange(key, it) }, Modifier.fillMaxWidth(), label = { Text(label) },
        singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = keyboard))
}

/** A button that opens a menu of [options]; it reads "label: value" once one is chosen. */
@Composable
private fun Choice(label: String, options: List<String>, value: String?, onPick: (String) -> Unit) {
    var open by remember { mutableStateOf(false) }
    Box {
        OutlinedButton({ open = true }, Modifier.fillMaxWidth()) { Text(if (value.isNullOrBlank()) label else "$label: $value") }
        DropdownMenu(open, { open = false }) {
            options.forEach { option -> DropdownMenuItem(text = { Text(option) }, onClick = { open = false; onPick(option) }) }
        }
    }
}
