/*
 * Draws an 8 dp circle filled with Success or TextMuted from the theme. The colour is the only
 * signal, because the circle has no text or content description.
 */
package com.melmeza.relayterm.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.melmeza.relayterm.ui.theme.Success
import com.melmeza.relayterm.ui.theme.TextMuted

/** 在线状态圆点：在线绿色，离线灰色 */
@Composable
fun StatusDot(isOnline: Boolean) {
    Box(
        modifier = Modifier
            .size(8.dp)
            .background(if (isOnline) Success else TextMuted, CircleShape),
    )
}
