/*
 * Draws one tab of the terminal tab strip from the TabInfo at an index: a status dot, the title
 * and a close icon. The whole row selects the tab through TerminalTabClickAction, while the icon
 * closes it through TerminalTabCloseAction, and both carry the same index. Whether the tab is
 * active comes from comparing that index with uiState.activeTabIndex.
 */
package com.melmeza.relayterm.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melmeza.relayterm.ui.theme.Danger
import com.melmeza.relayterm.ui.theme.Success
import com.melmeza.relayterm.ui.theme.TextSecondary
import com.melmeza.relayterm.ui.theme.TextTertiary
import com.melmeza.relayterm.ui.theme.Warning
import com.melmeza.relayterm.ui.viewmodel.TabInfo
import com.melmeza.relayterm.ui.viewmodel.TerminalUiState

internal class TerminalTabItem(
    private val items: List<TabInfo>,
    private val uiState: TerminalUiState,
    private val onTabClick: (Int) -> Unit,
    private val onTabClose: (Int) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val tab = items[index]
        val isActive = index == uiState.activeTabIndex
        // Only the active tab gets a filled background; the others stay transparent.
        val bg = if (isActive) Color(0xFF2D2D2D) else Color.Transparent
        Row(
            modifier = Modifier.background(bg, RoundedCornerShape(4.dp))
                .clickable(onClick = TerminalTabClickAction(onTabClick, index)).padding(horizontal = 8.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The dot is 6 dp with 3 dp corners, half its size, so it draws as a circle.
            Box(
                modifier = Modifier.size(6.dp).background(
                    when {
                        tab.terminated -> Danger
                        !tab.ready -> Warning
                        else -> Success
                    }, RoundedCornerShape(3.dp)
                )
            )
            Spacer(Modifier.width(6.dp))
            // An empty title shows as "~". Longer titles stay on one line and are cut with an
            // ellipsis at 100 dp.
            Text(
                text = tab.title.ifEmpty { "~" },
                color = if (isActive) Color.White else TextSecondary,
                fontSize = 12.sp,
                fontFamily = FontFamily.Monospace,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.widthIn(max = 100.dp),
            )
            Spacer(Modifier.width(4.dp))
            // The icon's own clickable sits inside the row's clickable and takes the tap, so
            // touching it closes the tab instead of selecting it.
            Icon(
                imageVector = Icons.Default.Close,
                contentDescription = "关闭",
                modifier = Modifier.size(14.dp)
                    .clickable(onClick = TerminalTabCloseAction(onTabClose, index)),
                tint = TextTertiary,
            )
        }
    }
}
