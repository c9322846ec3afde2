package com.calrobex.uchaguzi

import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.ui.Modifier
import androidx.fragment.app.FragmentActivity
import com.calrobex.uchaguzi.ui.theme.UchaguziTheme

class MainActivity : FragmentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        logSmsAppHash(this)
        // Enabled before setContent so the first composed frame already draws behind the system
        // bars.
        enableEdgeToEdge()
        setContent {
            UchaguziTheme {
                // The full-size surface paints the theme background under App across the whole
                // window.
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
