/*
 * Renders one directory row of a lazy list, taking the entry from items by index. A tap navigates
 * to the entry's path. A long press stores that path in the shared menuDirPath state, which opens
 * the dropdown anchored to this row. A row's menu stays open only while menuDirPath holds its
 * path, so one MutableState drives the menus of all rows. Choosing the menu item clears that state
 * and then hands the path to onDirectoryClick.
 */
package com.melmeza.relayterm.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.melmeza.relayterm.ui.viewmodel.DirEntry

// ─────────────────────────────────────────────────────────────────────────────
// DirEntryItem
internal class DirEntryItem(
    private val items: List<DirEntry>,
    private val onNavigateDir: (String) -> Unit,
    private val menuDirPath: MutableState<String?>,
    private val onDirectoryClick: (String) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The caller must pass an index within items, since an out-of-range index throws here.
        val entry = items[index]
        Box {
            // Long click opens the context menu for this entry
            DirEntryView(
                name = entry.name,
                icon = "\uD83D\uDCC1",
                onClick = remember(onNavigateDir, entry) { { onNavigateDir(entry.path) } },
                onLongClick = remember(entry) { { menuDirPath.value = entry.path } },
            )

            // Expansion is derived by comparing paths, so setting menuDirPath to null on dismiss
            // closes this menu.
            DropdownMenu(
                expanded = menuDirPath.value == entry.path,
                onDismissRequest = remember {
                    { menuDirPath.value = null }
                }
            ) {
                DropdownMenuItem(
                    text = { Text("在此新建会话") },
                    onClick = remember(onDirectoryClick, entry) {
                        {
                            // The state is cleared before the callback runs, so the menu is
                            // already closed whatever onDirectoryClick then does.
                            menuDirPath.value = null
                            onDirectoryClick(entry.path)
                        }
                    }
                )
            }
        }
    }
}
