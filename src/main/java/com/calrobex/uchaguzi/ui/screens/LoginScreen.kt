package com.calrobex.uchaguzi.ui.screens

import androidx.biometric.BiometricPrompt
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import com.calrobex.uchaguzi.AppViewModel
import com.calrobex.uchaguzi.UiState
import com.calrobex.uchaguzi.ui.SectionCard

/** Sign in with phone + PIN, biometric unlock, the forgotten-PIN reset and the way to register. */
@Composable
fun LoginScreen(state: UiState, vm: AppViewModel) {
    Messages(state, vm)
    var phone by rememberSaveable { mutableStateOf("") }
    var pin by rememberSaveable { mutableStateOf("") }
    // The forgotten-PIN flow: ask for a code, then reset with it.
    var forgot by rememberSaveable { mutableStateOf(false) }
    var codeSent by rememberSaveable { mutableStateOf(false) }
    var code by rememberSaveable { mutableStateOf("") }
    var newPin by rememberSaveable { mutableStateOf("") }
    val activity = LocalContext.current as? FragmentActivity

    Column(
        Modifier.fillMaxSize().safeDrawingPadding().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Text("Uchaguzi", color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.headlineMedium)
        SectionCard(if (forgot) "Reset your PIN" else "Sign in") {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                OutlinedTextField(phone, { phone = it }, Modifier.fillMaxWidth(), label = { Text("Phone") },
                    singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone))
                when {
                    !forgot -> {
                        PinField("PIN", pin) { pin = it }
                        Button({ vm.login(phone, pin) }, Modifier.fillMaxWidth(), enabled = !state.busy) {
                            SignInButtonContent(state)(this)
                        }
                        if (state.canBiometric && activity != null) {
                            OutlinedButton({ promptBiometric(activity) { vm.biometricLogin() } }, Modifier.fillMaxWidth()) {
                                Text("Unlock with fingerprint")
                            }
                        }
                        TextButton({ forgot = true }) { Text("Forgot PIN?") }
                    }
                    !codeSent -> Button({ vm.forgotPin(phone) { codeSent = true } }, Modifier.fillMaxWidth(), enabled = !state.busy) {
                        SendCodeButtonContent(state)(this)
                    }
                    else -> {
                        OutlinedTextField(code, { code = it }, Modifier.fillMaxWidth(), label = { Text("Code from SMS") },
                            singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
                        PinField("New PIN", newPin) { newPin = it }
                        Button({ vm.resetPin(phone, code, newPin) { forgot = false; codeSent = false; pin = "" } },
                            Modifier.fillMaxWidth(), enabled = !state.busy) {
                            ResetPinButtonContent(state)(this)
                        }
                    }
                }
                if (forgot) TextButton({ forgot = false; codeSent = false }) { Text("Back to sign in") }
            }
        }
        TextButton({ vm.goToRegister() }, Modifier.fillMaxWidth()) { Text("New aspirant? Register") }
    }
}

/** A PIN field: digits only on the keyboard, masked on screen. */
@Composable
internal fun PinField(label: String, value: String, onChange: (String) -> Unit) {
    OutlinedTextField(value, onChange, Modifier.fillMaxWidth(), label = { Text(label) }, singleLine = true,
        visualTransformation = PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword))
}

/** Opens the system fingerprint prompt; [onSuccess] runs once the user is recognised. */
private fun promptBiometric(activity: FragmentActivity, onSuccess: () -> Unit) {
    val callback = object : BiometricPrompt.AuthenticationCallback() {
        override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) = onSuccess()
    }
    BiometricPrompt(activity, ContextCompat.getMainExecutor(activity), callback).authenticate(
        BiometricPrompt.PromptInfo.Builder()
            .setTitle("Unlock Uchaguzi")
            .setSubtitle("Sign in with your saved phone and PIN")
            .setNegativeButtonText("Use PIN")
            .build(),
    )
}
