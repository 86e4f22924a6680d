/*
 * Renders one agent's sessions and a directory browser from a TerminalUiState supplied by the
 * caller. Every action goes back out through callbacks. The only local state is menuDirPath, which
 * is handed to each directory row. Tabs become SessionItemView rows keyed by ptyId. Directories
 * come from uiState.directories filtered to folders and are drawn with DirEntryView through item
 * classes that take the list and the index.
 */
package com.melmeza.relayterm.ui.screens

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melmeza.relayterm.ui.components.Header
import com.melmeza.relayterm.ui.theme.Danger
import com.melmeza.relayterm.ui.theme.Success
import com.melmeza.relayterm.ui.theme.Warning
import com.melmeza.relayterm.ui.viewmodel.TabInfo
import com.melmeza.relayterm.ui.viewmodel.TerminalUiState

/**
 * 会话列表：会话即终端标签页（当前标签高亮），下方为 Agent 上当前目录的子目录浏览。
 * 点击目录进入，长按在该目录新建会话。未连接时只提示。
 */
@Composable
fun SessionsScreen(
    uiState: TerminalUiState,
    hostName: String,
    isConnected: Boolean,
    onSwitchTab: (Int) -> Unit,
    onNewSession: () -> Unit,
    onPathSelected: (String) -> Unit,
    onListDirectory: (String) -> Unit,
    onShowSettings: () -> Unit,
) {
    // The same holder is shared by every directory row, so it holds at most one path at a time;
    // null means none.
    val menuDirPath = remember { mutableStateOf<String?>(null) }
    val tabs = uiState.tabs
    // Files are dropped here, so the row count and keys cover folders only.
    val dirs = uiState.directories.filter { it.isDirectory }

    Column(modifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        Header(hostName.ifEmpty { "会话列表" }, null, trailing = {
            if (isConnected) {
                IconButton(onClick = onNewSession) { Icon(Icons.Default.Add, contentDescription = "新建会话") }
            }
            IconButton(onClick = onShowSettings) { Icon(Icons.Default.Settings, contentDescription = "设置") }
        })
        // return@Column leaves the Column lambda early, so nothing below it, including the
        // LazyColumn, is composed while disconnected. The header above still shows.
        if (!isConnected) {
            Text(
                "未连接 Agent，请先在机器列表中连接",
                modifier = Modifier.padding(15.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 13.sp,
            )
            return@Column
        }
        LazyColumn(modifier = Modifier.fillMaxWidth().weight(1f)) {
            item { SectionTitle("会话 (${tabs.size})") }
            // ptyId must be unique across tabs. Row state then follows its session when tabs close
            // or move.
            items(tabs.size, key = SessionKeyFunction({ _, tab -> tab.ptyId }, tabs), contentType = SessionsItemContentType(tabs)) {
                SessionsItemContent(tabs, uiState, onSwitchTab)(this, it)
            }
            item { SectionTitle("目录 ${uiState.currentDirPath}") }
            // The parent entry appears only for a non-empty currentDirPath, so an empty path
            // offers no way up.
            if (uiState.currentDirPath.isNotEmpty()) {
                item { ParentDirectoryItem(uiState, onListDirectory)(this) }
            }
            // Paths must be unique within one listing, because they are the keys.
            items(dirs.size, key = EntryKeyFunction({ _, entry -> entry.path }, dirs), contentType = EntryContentTypeFunction(dirs)) {
                DirEntryItem(dirs, onListDirectory, menuDirPath, onPathSelected)(this, it)
            }
        }
    }
}

@Composable
internal fun SessionItemView(session: TabInfo, isActive: Boolean, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(if (isActive) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.background)
            .clickable(onClick = onClick)
            .padding(15.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Terminated takes priority over ready, so a tab that is both shows Danger, and a tab that
        // is neither shows Warning.
        Text("●", color = if (session.terminated) Danger else if (session.ready) Success else Warning, fontSize = 10.sp)
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            // An empty title shows as "~".
            Text(
                session.title.ifEmpty { "~" },
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = 14.sp,
                fontWeight = if (isActive) FontWeight.Bold else FontWeight.Normal,
            )
            Text(session.cwd, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp, fontFamily = FontFamily.Monospace)
        }
        if (session.terminated) {
            // A null exitCode is displayed as 0.
            Text("已退出 (${session.exitCode ?: 0})", color = Danger, fontSize = 11.sp)
        }
    }
}

@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun DirEntryView(name: String, icon: String, onClick: () -> Unit, onLongClick: (() -> Unit)? = null) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .combinedClickable(onClick = onClick, onLongClick = onLongClick)
            .padding(horizontal = 15.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(icon, fontSize = 16.sp)
        Spacer(Modifier.width(10.dp))
        Text(name, color = MaterialTheme.colorScheme.onSurface, fontSize = 14.sp)
    }
}
