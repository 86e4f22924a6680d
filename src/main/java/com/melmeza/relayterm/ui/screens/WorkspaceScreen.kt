/*
 * Renders a workspace screen for one host: a header, a row of online collaborator chips, and a
 * collapsible directory tree drawn as a flat, indented list. The tree is held as nested
 * DirectoryNode objects inside remembered state. On each composition, flattenDirectoryTree turns
 * the currently expanded part into node-and-level pairs, which a LazyColumn then draws. Tapping a
 * directory flips its expanded flag, tapping a file goes to onDirectoryClick, and a long press on
 * a directory sets its showMenu flag so a context menu is drawn with that row. Choosing an agent
 * clears the flag before calling onLaunchAgent with the directory name and "kimi" or "claude".
 */
package com.melmeza.relayterm.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melmeza.relayterm.ui.components.DirectoryContextMenu
import com.melmeza.relayterm.ui.components.Header
import com.melmeza.relayterm.ui.components.UserChip

// ============================================================
// WorkspaceScreen — 工作目录浏览页（带在线协作用户 + 目录树）
// ============================================================
@Composable
fun WorkspaceScreen(
    hostName: String,
    onBackClick: () -> Unit,
    onDirectoryClick: (String) -> Unit,
    onLaunchAgent: (directory: String, agent: String) -> Unit
) {
    // 模拟在线用户
    val onlineUsers = listOf(
        UserInfo("ME", isMe = true),
        UserInfo("AL", false),
        UserInfo("BO", false)
    )

    // 目录树
    val rootNodes = remember {
        // The sample tree is built once and kept by remember. Its nodes and child lists are
        // mutable, and later taps change those node objects in place rather than replacing this
        // list.
        mutableStateOf(listOf(
            DirectoryNode("project-alpha", isDirectory = true, children = mutableListOf(
                DirectoryNode("src", isDirectory = true, children = mutableListOf(
                    DirectoryNode("main.go", isDirectory = false),
                    DirectoryNode("utils.go", isDirectory = false)
                )),
                DirectoryNode("README.md", isDirectory = false),
                DirectoryNode("go.mod", isDirectory = false)
            )),
            DirectoryNode("data-processing", isDirectory = true, children = mutableListOf(
                DirectoryNode("scripts", isDirectory = true, children = mutableListOf(
                    DirectoryNode("process.py", isDirectory = false)
                )),
                DirectoryNode("output", isDirectory = true)
            )),
            DirectoryNode("config.yml", isDirectory = false)
        ))
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // 顶部导航栏
        Header(hostName, onBackClick, {})

        // A one-dp divider in the outline color separates the header from the collaborator
        // section.
        Box(Modifier.fillMaxWidth().height(1.dp).background(MaterialTheme.colorScheme.outline))

        // 在线协作用户区域
        OnlineUsersSection(onlineUsers)

        // 分隔标签
        Text(
            text = "项目目录",
            modifier = Modifier.padding(horizontal = 15.dp, vertical = 10.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 11.sp
        )

        // 展平目录树用于 LazyColumn
        val flatList = flattenDirectoryTree(rootNodes.value)

        // flatList holds only nodes whose every ancestor is expanded, so collapsed subtrees take
        // no rows. With no key given, items are identified by their position in that list.
        LazyColumn(modifier = Modifier.fillMaxWidth()) {
            items(flatList) { item ->
                DirectoryItemView(
                    node = item.node,
                    level = item.level,
                    expanded = item.node.expanded,
                    onClick = {
                        if (item.node.isDirectory) {
                            // Only this node's own flag changes. The next flattenDirectoryTree
                            // call decides whether its children appear.
                            item.node.expanded = !item.node.expanded
                        } else {
                            // Receives the bare file name only, not its path from the root, so two
                            // files with the same name in different folders give the same value.
                            onDirectoryClick(item.node.name)
                        }
                    },
                    onLongClick = {
                        if (item.node.isDirectory) item.node.showMenu = true
                    }
                )

                // 长按弹窗
                if (item.node.showMenu) {
                    // The menu is drawn inside the same list item right after the row, so it
                    // belongs to that row. Both launch actions and dismiss set showMenu back to
                    // false first, and each launch passes the directory's bare name with a fixed
                    // agent string.
                    DirectoryContextMenu(
                        directoryName = item.node.name,
                        onLaunchKimi = {
                            item.node.showMenu = false
                            onLaunchAgent(item.node.name, "kimi")
                        },
                        onLaunchClaude = {
                            item.node.showMenu = false
                            onLaunchAgent(item.node.name, "claude")
                        },
                        onDismiss = { item.node.showMenu = false }
                    )
                }
            }
        }
    }
}

// ============================================================
// OnlineUsersSection — 在线协作用户区域
// ============================================================
@Composable
private fun OnlineUsersSection(users: List<UserInfo>) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.surface)
            .padding(12.dp)
    ) {
        Text(
            text = "在线协作 (3/8)",
            modifier = Modifier.padding(bottom = 8.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 12.sp
        )
        // A horizontal lazy row lets a longer user list scroll sideways. Each chip gets the user's
        // name and whether it is the current user.
        LazyRow(
            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            items(users) { user ->
                UserChip(name = user.name, isMe = user.isMe)
            }
        }
    }

    // This divider is drawn after the padded column rather than inside it, so it spans the full
    // width with no padding.
    Box(Modifier.fillMaxWidth().height(1.dp).background(MaterialTheme.colorScheme.outline))
}

// ============================================================
// DirectoryItemView — 目录项
// ============================================================
@Composable
private fun DirectoryItemView(
    node: DirectoryNode,
    level: Int,
    expanded: Boolean,
    onClick: () -> Unit,
    onLongClick: () -> Unit
) {
    // Each nesting level adds 25dp to a 15dp base, so level 0 starts at 15dp and level 2 at 65dp.
    // The same value indents the divider below the row.
    val indent = (15 + level * 25).dp

    // combinedClickable supplies both tap and long-press handling, while the caller decides what
    // each one does for a given node type.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .combinedClickable(onClick = onClick, onLongClick = onLongClick)
            .padding(
                start = indent,
                top = 12.dp,
                end = 15.dp,
                bottom = 12.dp
            ),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        if (node.isDirectory) {
            Text(
                text = if (expanded) "▼" else "▶",
                modifier = Modifier.width(20.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 10.sp
            )
        } else {
            // Files get an empty 20dp slot matching the arrow's width, so their icons line up with
            // those of sibling directories.
            Spacer(Modifier.width(20.dp))
        }

        // Branches are checked in order, so directory tests win over name suffixes. A folder named
        // "lib.go" still shows a folder icon, and an expanded folder is caught before the plain
        // folder case.
        Text(
            text = when {
                node.isDirectory && expanded -> "📂"
                node.isDirectory -> "📁"
                node.name.endsWith(".go") -> "🐹"
                node.name.endsWith(".py") -> "🐍"
                node.name.endsWith(".md") -> "📝"
                node.name.endsWith(".yml") || node.name.endsWith(".yaml") -> "⚙️"
                else -> "📄"
            },
            fontSize = 16.sp
        )
        Spacer(Modifier.width(10.dp))
        Text(
            text = node.name,
            color = MaterialTheme.colorScheme.onSurface,
            fontSize = 14.sp
        )
    }

    // The row divider starts at the same indent as the row content, so deeper rows get shorter
    // lines.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = indent)
            .height(1.dp)
            .background(MaterialTheme.colorScheme.outline)
    )
}

// 将已展开的目录树展平为带层级的列表
private fun flattenDirectoryTree(nodes: List<DirectoryNode>, level: Int = 0): List<FlatDirectoryItem> {
    // This is a depth-first, pre-order walk: each node is emitted before its visible children,
    // which is the order the rows appear on screen.
    val result = mutableListOf<FlatDirectoryItem>()
    for (node in nodes) {
        result.add(FlatDirectoryItem(node, level))
        // The walk descends into children only when the node is expanded. For example, if only
        // project-alpha and src are expanded, the result is project-alpha 0, src 1, main.go 2,
        // utils.go 2, README.md 1, go.mod 1, data-processing 0, config.yml 0.
        if (node.expanded && node.children.isNotEmpty()) {
            result.addAll(flattenDirectoryTree(node.children, level + 1))
        }
    }
    // A new list is returned on every call, and an empty input gives an empty list.
    return result
}
