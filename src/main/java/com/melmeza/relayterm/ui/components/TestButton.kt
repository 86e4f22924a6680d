package com.melmeza.relayterm.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * The RowScope receiver lets this label fill a row-content slot, such as a button's.
 */
@Composable
private fun lambda1(): @Composable RowScope.() -> Unit = { Text("确定") }
