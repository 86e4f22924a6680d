/*
 * Draws the logged-in UI in two overloads. The short one is the bottom tab bar, hidden while
 * settings are open. The full one stacks the terminal screen with a screen chosen by the settings
 * flag and the current tab. Both receive RelayTermApp's state holders and write to currentTab,
 * showSettings, newSessionDialogCwd and connectDialogAgent. Those writes in turn switch tabs or
 * open RelayTermApp's dialogs.
 */
package com.melmeza.relayterm

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.melmeza.relayterm.data.model.HostConnection
import com.melmeza.relayterm.navigation.MainTabs
import com.melmeza.relayterm.network.AgentInfo
import com.melmeza.relayterm.ui.components.MainTabBar
import com.melmeza.relayterm.ui.screens.HostListScreen
import com.melmeza.relayterm.ui.screens.SessionsScreen
import com.melmeza.relayterm.ui.screens.SettingsScreen
import com.melmeza.relayterm.ui.screens.TerminalScreen
import com.melmeza.relayterm.ui.viewmodel.TerminalUiState
import com.melmeza.relayterm.ui.viewmodel.TerminalViewModel
import kotlinx.coroutines.CoroutineScope

/**
 * Bottom-bar overload: it shows nothing while settings are open, and choosing a tab also clears
 * showSettings.
 */
@Composable
internal fun RelayTermAppContent(
    currentTab: MutableIntState,
    showSettings: MutableState<Boolean>
) {
    // ===== 主界面 =====
    if (!showSettings.value) {
        // The lambda is remembered once, so MainTabBar gets the same instance across
        // recompositions. It reads the state objects rather than captured values, so it always
        // acts on the current state.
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

/**
 * Takes state holders rather than values, so the callbacks below can write back into
 * RelayTermApp's state.
 */
@Composable
fun RelayTermAppContent(
    innerPadding: PaddingValues,
    selectedHost: MutableState<HostConnection?>,
    currentTab: MutableIntState,
    newSessionDialogCwd: MutableState<String?>,
    showSettings: MutableState<Boolean>,
    terminalUiState: State<TerminalUiState>,
    connectDialogAgent: MutableState<AgentInfo?>,
    serverAddress: MutableState<String>,
    agentList: MutableState<List<AgentInfo>>,
    isFetching: MutableState<Boolean>,
    isConnecting: MutableState<Boolean>,
    terminalViewModel: TerminalViewModel,
    scope: CoroutineScope
) {
    // The background is applied before the Scaffold padding, so it fills the whole area while
    // content stays clear of the bottom bar. TerminalScreen's callbacks open the sessions tab and
    // the new-session dialog with an empty path.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .padding(innerPadding)
    ) {
        // The terminal stays composed underneath; the other screens are drawn over it
        TerminalScreen(
            terminalViewModel,
            selectedHost.value?.name ?: "Terminal",
            { currentTab.intValue = MainTabs.SESSIONS },
            { newSessionDialogCwd.value = "" }
        )
        // Settings is checked first, so it covers any tab. The terminal tab matches no branch, which
        // leaves only the terminal beneath visible.
        when {
            showSettings.value -> {
                SettingsScreen(
                    onClose = { showSettings.value = false }
                )
            }
            // Picking a session switches the view model's tab and then selects the terminal tab so
            // it becomes visible.
            currentTab.intValue == MainTabs.SESSIONS -> {
                // onNewSession sets "" for a dialog with no preset path, while onPathSelected sets
                // the picked directory. Either non-null value opens NewSessionDialog in
                // RelayTermApp when connected.
                SessionsScreen(
                    uiState = terminalUiState.value,
                    hostName = selectedHost.value?.name ?: "",
                    isConnected = terminalViewModel.isConnected,
                    onSwitchTab = { idx ->
                        terminalViewModel.switchTab(idx)
                        currentTab.intValue = MainTabs.TERMINAL
                    },
                    onNewSession = { newSessionDialogCwd.value = "" },
                    onPathSelected = { path -> newSessionDialogCwd.value = path },
                    onListDirectory = { path -> terminalViewModel.listDirectory(path) },
                    onShowSettings = { showSettings.value = true }
                )
            }
            // The hosts tab draws its own opaque background so the terminal underneath does not
            // show through.
            currentTab.intValue == MainTabs.HOSTS -> {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(MaterialTheme.colorScheme.background)
                ) {
                    // A saved host that is already connected reopens the terminal. Any other host
                    // opens the connect dialog with an AgentInfo built from the host, in which
                    // only the code and machine id are set.
                    HostListScreen(
                        onHostClick = { host ->
                            val isSameHost = selectedHost.value?.id == host.id &&
                                terminalViewModel.isConnected
                            if (isSameHost) {
                                // none { !it.terminated } is true when there are no tabs or every
                                // tab has terminated. For example, two terminated tabs create a
                                // new PTY, while one live tab just switches to it.
                                if (terminalUiState.value.tabs.none { !it.terminated }) {
                                    terminalViewModel.createPty()
                                }
                                currentTab.intValue = MainTabs.TERMINAL
                            } else {
                                val agentInfo = AgentInfo(
                                    host.agentCode,
                                    host.id,
                                    "",
                                    "",
                                    0f,
                                    0f,
                                    0,
                                    "",
                                    ""
                                )
                                // Setting this non-null opens ConnectDialog in RelayTermApp.
                                connectDialogAgent.value = agentInfo
                            }
                        },
                        onShowSettings = { showSettings.value = true },
                        agentList = agentList.value,
                        onAgentClick = { agent ->
                            val isSameHost = selectedHost.value?.id == agent.machineId &&
                                terminalViewModel.isConnected
                            if (isSameHost) {
                                // Same rule as for saved hosts, compared on the agent's machineId.
                                if (terminalUiState.value.tabs.none { !it.terminated }) {
                                    terminalViewModel.createPty()
                                }
                                currentTab.intValue = MainTabs.TERMINAL
                            } else {
                                // A listed agent passes its own os, home dir and machine id on to
                                // the dialog.
                                connectDialogAgent.value = agent
                            }
                        },
                        onRefreshAgents = {
                            refreshAgents(scope, isFetching, serverAddress, agentList)
                        }
                    )

                    // Drawn after the host list so the spinner sits on top of it. It appears only
                    // on the hosts tab.
                    if (isConnecting.value) {
                        Box(
                            modifier = Modifier.fillMaxSize(),
                            contentAlignment = Alignment.Center
                        ) {
                            CircularProgressIndicator(color = MaterialTheme.colorScheme.primary)
                        }
                    }
                }
            }
        }
    }
}
