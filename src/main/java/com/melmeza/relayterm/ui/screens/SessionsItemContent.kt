/*
 * Renders one session row of a lazy list from the TabInfo at the given index and reports clicks
 * back with that same index.
 */
package com.melmeza.relayterm.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.melmeza.relayterm.ui.viewmodel.TabInfo
import com.melmeza.relayterm.ui.viewmodel.TerminalUiState

internal class SessionsItemContent(
    private val items: List<TabInfo>,
    private val uiState: TerminalUiState,
    private val onSessionClick: (Int) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val session = items[index]
        // Active state compares positions, not identities, so a row is active only while it sits
        // at uiState.activeTabIndex.
        val isActive = index == uiState.activeTabIndex
        SessionItemView(session = session, isActive = isActive, onClick = { onSessionClick(index) })
    }
}
