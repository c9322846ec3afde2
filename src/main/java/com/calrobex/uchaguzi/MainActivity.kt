/*
 * Hosts the Compose UI. onCreate first logs the SMS Retriever app hash for each signing
 * certificate, then enables edge-to-edge drawing and sets the themed content. App reads the view
 * model's state and shows one screen for each state.screen value, giving every screen the same
 * state and view model. Exceptions thrown while hashing are caught inside the hash routine, so
 * they do not stop the content from being set.
 */
package com.calrobex.uchaguzi

import android.app.Activity
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.util.Base64
import android.util.Log
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.calrobex.uchaguzi.ui.screens.LoginScreen
import com.calrobex.uchaguzi.ui.screens.PortalScreen
import com.calrobex.uchaguzi.ui.screens.RegisterScreen
import com.calrobex.uchaguzi.ui.screens.SetPinScreen
import com.calrobex.uchaguzi.ui.theme.UchaguziTheme
import java.security.MessageDigest

class MainActivity : FragmentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        logSmsAppHash()
        enableEdgeToEdge()
        setContent {
            UchaguziTheme {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = MaterialTheme.colorScheme.background
                ) {
                    App()
                }
            }
        }
    }
}

/**
 * Logs the SMS Retriever app hash for each signing certificate of this app.
 */
private fun Activity.logSmsAppHash() {
    try {
        val pkg = packageName
        // Android P and later expose signers through signingInfo, while older releases only have
        // the deprecated signatures field; a null list becomes empty, so nothing is logged.
        val signatures = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            packageManager.getPackageInfo(pkg, PackageManager.GET_SIGNING_CERTIFICATES)
                .signingInfo?.apkContentsSigners ?: emptyArray()
        } else {
            @Suppress("DEPRECATION")
            packageManager.getPackageInfo(pkg, PackageManager.GET_SIGNATURES)
                .signatures ?: emptyArray()
        }
        for (sig in signatures) {
            // Uppercase hex of the certificate's SHA-256, two characters per byte, so 64
            // characters.
            val certHash = MessageDigest.getInstance("SHA-256")
                .digest(sig.toByteArray())
                .joinToString("") { "%02X".format(it) }
            val appIdHash = MessageDigest.getInstance("SHA-256")
                .digest("$pkg $certHash".toByteArray())
            // Nine bytes are 72 bits, which Base64 encodes as exactly 12 characters; the first 11
            // form the hash.
            val hash = Base64.encodeToString(appIdHash.copyOfRange(0, 9), Base64.NO_WRAP or Base64.NO_PADDING)
                .substring(0, 11)
            Log.i("SMS_APP_HASH", "SMS Retriever app hash = $hash")
        }
    } catch (e: Exception) {
        // Failures are only logged, so onCreate goes on to set the content.
        Log.e("SMS_APP_HASH", "failed", e)
    }
}

@Composable
private fun App(vm: AppViewModel = viewModel()) {
    // Collection pauses while the activity is below STARTED; each new state recomposes App.
    val state by vm.state.collectAsStateWithLifecycle()
    when (state.screen) {
        Screen.LOADING -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
        Screen.LOGIN -> LoginScreen(state, vm)
        Screen.REGISTER -> RegisterScreen(state, vm)
        Screen.SET_PIN -> SetPinScreen(state, vm)
        Screen.PORTAL -> PortalScreen(state, vm)
    }
}
