/*
 * Renders a history screen: HistoryScreen builds a fixed list of session entries, shows their
 * count in a label, and draws each entry with HistoryItemView inside a LazyColumn. Online state
 * gates clicks twice. The callback built in HistoryScreen forwards to onSessionClick only for
 * online items. The row itself attaches a clickable modifier only when online, so offline rows
 * have neither. AgentBadge picks its colors from the exact agent type string and falls back to
 * theme colors for any other value.
 */
package com.melmeza.relayterm.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melmeza.relayterm.ui.components.Header
import com.melmeza.relayterm.ui.components.StatusDot
import com.melmeza.relayterm.ui.theme.BadgeClaudeText
import com.melmeza.relayterm.ui.theme.BadgeKimiText
import com.melmeza.relayterm.ui.theme.Success

@Composable
fun HistoryScreen(
    onBackClick: () -> Unit,
    onSessionClick: (HistoryItem) -> Unit
) {
    // The list is not wrapped in remember, so it is rebuilt on every recomposition. Its size feeds
    // the count shown in the label below.
    val sessions = listOf(
        HistoryItem("1", "📂", "project-alpha/src", "2分钟前 · Mac Studio", "Kimi", isOnline = false),
        HistoryItem("2", "🤖", "backend-api", "1小时前 · Mac Studio", "Claude", isOnline = false),
        HistoryItem("3", "⚙️", "docker-config", "昨天 · MacBook Pro", "Kimi", isOnline = false),
        HistoryItem("4", "📂", "frontend-app", "2天前 · Mac Studio", "Shell", isOnline = false)
    )
    
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
    ) {
        Header(title = "历史会话", onBackClick = onBackClick)

        Text(
            text = "最近打开的会话 (${sessions.size})",
            modifier = Modifier
                .fillMaxWidth()
                .background(MaterialTheme.colorScheme.surface)
                .padding(15.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 12.sp
        )

        // A Box one dp high, filled with the outline color, serves as a divider between the count
        // label and the list.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(1.dp)
                .background(MaterialTheme.colorScheme.outline)
        )

        LazyColumn(
            modifier = Modifier.fillMaxWidth()
        ) {
            // items() receives the list without a key function, so rows are tracked by position
            // rather than by id.
            items(sessions) { session ->
                HistoryItemView(
                    item = session,
                    onClick = {
                        // 离线会话不可点击
                        if (session.isOnline) {
                            onSessionClick(session)
                        }
                    }
                )
            }
        }
    }
}

@Composable
private fun HistoryItemView(
    item: HistoryItem,
    onClick: () -> Unit
) {
    // 离线会话灰色显示
    val alpha = if (item.isOnline) 1.0f else 0.45f

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .then(if (item.isOnline) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(15.dp)
            .alpha(alpha),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // 图标
        Box(
            modifier = Modifier
                .size(40.dp)
                .background(
                    MaterialTheme.colorScheme.surfaceVariant,
                    RoundedCornerShape(8.dp)
                ),
            contentAlignment = Alignment.Center
        ) {
            // The icon string is drawn as text at 20 sp, centered in the 40 dp rounded box.
            Text(text = item.icon, fontSize = 20.sp)
        }

        Spacer(modifier = Modifier.width(12.dp))

        // 内容
        Column(
            modifier = Modifier.weight(1f)
        ) {
            Text(
                text = item.title,
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium
            )

            Row(
                modifier = Modifier.padding(top = 4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                StatusDot(isOnline = item.isOnline)
                Spacer(modifier = Modifier.width(6.dp))
                // Offline rows append an offline marker to the subtitle, so the state shows in
                // text as well as through the dot and the 0.45 dimming.
                Text(
                    text = if (item.isOnline) item.subtitle else "${item.subtitle} · 离线",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 12.sp
                )
            }
        }

        // Agent 类型徽标
        AgentBadge(agentType = item.agentType)
    }

    // This divider is emitted after the Row, at the same level, so it sits outside the Row's alpha
    // and stays undimmed even for offline items. It appears after every item, including the last.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(1.dp)
            .background(MaterialTheme.colorScheme.outline)
    )
}

/**
 * Agent 类型徽标
 */
@Composable
private fun AgentBadge(agentType: String) {
    // Each known type uses its accent color for the text and the same color at 0.15 alpha for the
    // background. For example, "Claude" gives BadgeClaudeText on a faint BadgeClaudeText tint.
    // Matching is exact and case-sensitive, so "kimi" falls through to
    // surfaceVariant/onSurfaceVariant.
    val (bgColor, textColor) = when (agentType) {
        "Kimi" -> BadgeKimiText.copy(alpha = 0.15f) to BadgeKimiText
        "Claude" -> BadgeClaudeText.copy(alpha = 0.15f) to BadgeClaudeText
        "Shell" -> Success.copy(alpha = 0.15f) to Success
        else -> MaterialTheme.colorScheme.surfaceVariant to MaterialTheme.colorScheme.onSurfaceVariant
    }

    Box(
        modifier = Modifier
            .background(bgColor, RoundedCornerShape(4.dp))
            .padding(horizontal = 6.dp, vertical = 2.dp),
        contentAlignment = Alignment.TopStart
    ) {
        // The badge prints agentType as given, so unrecognized types still show their name, only
        // with the fallback colors.
        Text(
            text = agentType,
            color = textColor,
            fontSize = 10.sp
        )
    }
}
