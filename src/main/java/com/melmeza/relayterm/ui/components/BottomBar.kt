/*
 * Draws a full-width bottom bar with three fixed tabs, each an emoji icon over a small label.
 * MainTabBar keeps no selection state of its own. The caller passes selectedIndex and gets the
 * tapped index back through onTabSelected, then must recompose with the new index for the
 * highlight to move. TabItemView draws one tab and signals selection only through its label color.
 */
package com.melmeza.relayterm.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun MainTabBar(
    selectedIndex: Int,
    onTabSelected: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The order of this list gives each tab its index: the first is 0 and the last is 2. Callers
    // must use the same numbering.
    val tabs = listOf(
        TabItem("🖥️", "机器列表"),
        TabItem("📋", "会话列表"),
        TabItem("▶️", "终端"),
    )

    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.surface),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Thin divider line above the tabs
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(1.dp)
                .background(MaterialTheme.colorScheme.outline),
        )

        // SpaceAround gives each of the three tabs equal space on both sides. The 55dp height is
        // what each tab's fillMaxHeight fills.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(55.dp),
            horizontalArrangement = Arrangement.SpaceAround,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A selectedIndex outside 0..2 matches no index, so no tab is highlighted.
            tabs.forEachIndexed { index, item ->
                TabItemView(
                    tab = item,
                    isSelected = selectedIndex == index,
                    onClick = { onTabSelected(index) },
                )
            }
        }
    }
}

@Composable
private fun TabItemView(
    tab: TabItem,
    isSelected: Boolean,
    onClick: () -> Unit,
) {
    // The clickable area spans the tab's full bar height but only the width of its content.
    Column(
        modifier = Modifier
            .fillMaxHeight()
            .clickable(onClick = onClick)
            .padding(vertical = 5.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = tab.icon,
            fontSize = 20.sp,
            textAlign = TextAlign.Center,
        )
        // Only the label shows selection, so the icon looks the same whether or not the tab is
        // selected.
        Text(
            text = tab.label,
            color = if (isSelected) {
                MaterialTheme.colorScheme.primary
            } else {
                MaterialTheme.colorScheme.onSurfaceVariant
            },
            fontSize = 10.sp,
            textAlign = TextAlign.Center,
        )
    }
}
