package com.melmeza.relayterm

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.melmeza.relayterm.ui.components.MainTabBar

/**
 * Nothing is composed while showSettings is true.
 */
@Composable
internal fun RelayTermAppContent(
    currentTab: MutableIntState,
    showSettings: MutableState<Boolean>
) {
    // ===== 主界面 =====
    if (!showSettings.value) {
        // Remembered, so MainTabBar gets the same callback across recompositions. The lambda reads
        // both states when it is called, not when it is created.
        val onTabSelected = remember<(Int) -> Unit> {
            {
                showSettings.value = false
                currentTab.intValue = it
            }
        }
        // 底部导航栏
        MainTabBar(
            selectedIndex = currentTab.intValue,
            onTabSelected = onTabSelected,
            modifier = Modifier.fillMaxWidth()
        )
    }
}
