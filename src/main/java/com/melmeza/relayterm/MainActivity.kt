package com.melmeza.relayterm

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Edge-to-edge is enabled before setContent, so the composed UI draws behind the system
        // bars.
        enableEdgeToEdge()

        setContent {
            com.melmeza.relayterm.ui.theme.RelayTermTheme {
                RelayTermApp()
            }
        }
    }
}
