/*
 * Draws a 36 dp circular badge with the given name centred inside it in 12 sp bold. isMe switches
 * the background and the text colour together, so the text stays readable on either fill.
 */
package com.melmeza.relayterm.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melmeza.relayterm.ui.theme.Accent
import com.melmeza.relayterm.ui.theme.TextWhite

/** 协作用户头像：自己用强调色，其他人用次级底色 */
@Composable
fun UserChip(name: String, isMe: Boolean) {
    Box(
        modifier = Modifier
            .size(36.dp)
            .background(if (isMe) Accent else MaterialTheme.colorScheme.surfaceVariant, CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        // name is drawn in full, with no line limit or truncation, so the circle only frames short
        // labels.
        Text(
            text = name,
            color = if (isMe) TextWhite else MaterialTheme.colorScheme.onSurface,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}
