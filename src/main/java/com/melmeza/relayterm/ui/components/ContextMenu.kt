/*
 * Draws a popup menu of tappable rows with one-pixel-high dividers between them, and builds a
 * fixed three-row menu for directories on top of it. ContextMenu shows the popup and asks the
 * caller to close it through onDismiss; DirectoryContextMenu only chooses the rows and passes the
 * callbacks through.
 */
package com.melmeza.relayterm.ui.components

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import androidx.compose.foundation.shape.RoundedCornerShape

/**
 * 长按上下文浮层菜单
 *
 * - 以 Popup 弹出
 * - 点击外部自动关闭
 * - 菜单项左侧 emoji 图标
 */
@Composable
fun ContextMenu(
    items: List<ContextMenuItem>,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier
) {
    // 菜单透明度
    val animAlpha by animateFloatAsState(
        targetValue = 1f,
        animationSpec = tween(200),
        label = "menu_alpha"
    )

    // Back press or a tap outside only calls onDismiss. The popup stays visible until the caller
    // stops composing ContextMenu. focusable = true lets the popup receive the back press.
    Popup(
        onDismissRequest = onDismiss,
        properties = PopupProperties(
            focusable = true,
            dismissOnBackPress = true,
            dismissOnClickOutside = true
        )
    ) {
        // The caller's modifier is applied here, so its settings combine with the 90% width, alpha
        // and rounded surface background.
        Column(
            modifier = modifier
                .fillMaxWidth(0.9f)
                .alpha(animAlpha)
                .background(
                    color = MaterialTheme.colorScheme.surface,
                    shape = RoundedCornerShape(10.dp)
                ),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // A row tap runs only item.onClick and does not call onDismiss, so each item callback
            // must close the menu itself if it should close.
            items.forEachIndexed { index, item ->
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable(onClick = item.onClick)
                        .padding(horizontal = 16.dp, vertical = 14.dp),
                    contentAlignment = Alignment.TopStart
                ) {
                    // The icon and label are joined by two spaces, for example "💻  打开 Shell".
                    Text(
                        text = "${item.icon}  ${item.label}",
                        color = MaterialTheme.colorScheme.onSurface,
                        fontSize = 14.sp
                    )
                }
                // Dividers go only between rows. With 3 items lastIndex is 2, so dividers follow
                // indices 0 and 1. An empty list draws neither rows nor dividers.
                if (index < items.lastIndex) {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(1.dp)
                            .background(MaterialTheme.colorScheme.outline)
                    )
                }
            }
        }
    }
}

/**
 * 目录长按菜单
 */
@Composable
fun DirectoryContextMenu(
    directoryName: String,
    onLaunchKimi: () -> Unit,
    onLaunchClaude: () -> Unit,
    onDismiss: () -> Unit
) {
    // The rows appear in list order. The third row's tap runs onDismiss, the same callback used
    // for closing the popup.
    ContextMenu(
        items = listOf(
            ContextMenuItem("用 Kimi 打开", "🚀", onLaunchKimi),
            ContextMenuItem("用 Claude 打开", "🤖", onLaunchClaude),
            ContextMenuItem("打开 Shell", "💻", onDismiss)
        ),
        onDismiss = onDismiss
    )
}
