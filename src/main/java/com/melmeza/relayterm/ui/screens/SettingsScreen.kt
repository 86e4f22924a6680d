/*
 * Draws the settings page as a full-size column on the theme's background holding only a titled
 * Header; the header's back action is onClose, which the caller uses to dismiss the page.
 */
package com.melmeza.relayterm.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.melmeza.relayterm.ui.components.Header

/** 设置页：盖住任意标签页，返回即关闭 */
@Composable
fun SettingsScreen(onClose: () -> Unit) {
    Column(modifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        Header("设置", onClose)
    }
}
