/*
 * Renders the ".." row of a directory list; tapping it navigates to the parent of
 * uiState.currentDirPath.
 */
package com.melmeza.relayterm.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.melmeza.relayterm.ui.viewmodel.TerminalUiState

internal class ParentDirectoryItem(
    private val uiState: TerminalUiState,
    private val onNavigateDir: (String) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
    ) {

        // Go up one level; an empty parent means the root
        val onClick = remember(uiState, onNavigateDir) {
            {
                // For example, "/home/user" gives "/home", and "/home" gives an empty string,
                // which becomes "/". A trailing slash, as in "/home/", only drops that slash.
                onNavigateDir(uiState.currentDirPath.substringBeforeLast('/').ifEmpty { "/" })
            }
        }

        DirEntryView(
            name = "..",
            icon = "\uD83D\uDCC2",
            onClick = onClick,
        )
    }
}
