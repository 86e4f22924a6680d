/*
 * Hosts the whole app in one composable. It keeps all screen state in remembered MutableStates and
 * shows the login screen until login succeeds. After that it draws a Scaffold with the tab bar and
 * content, polls the agent list every 5 s, and shows the new-session and connect dialogs when
 * their states are non-null. A process-wide ConnectionManager and AdminApiClient are shared by the
 * view model factory, doConnect, the login helper and refreshAgents. mergeAgentList is the common
 * merge step for polled and manual refreshes.
 */
package com.melmeza.relayterm

import android.os.Bundle
import android.util.Log
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import com.melmeza.relayterm.data.model.HostConnection
import com.melmeza.relayterm.navigation.MainTabs
import com.melmeza.relayterm.network.AdminApiClient
import com.melmeza.relayterm.network.AgentInfo
import com.melmeza.relayterm.network.ConnectionManager
import com.melmeza.relayterm.ui.components.ConnectDialog
import com.melmeza.relayterm.ui.components.NewSessionDialog
import com.melmeza.relayterm.ui.screens.LoginScreen
import com.melmeza.relayterm.ui.theme.RelayTermTheme
import com.melmeza.relayterm.ui.viewmodel.TerminalViewModel
import com.melmeza.relayterm.ui.viewmodel.TerminalViewModelFactory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        setContent {
            RelayTermTheme {
                RelayTermApp()
            }
        }
    }
}

/**
 * These are top-level values, so a single manager and a single client live for the whole process
 * rather than for the activity, and every caller in these files uses the same instances.
 */
private val globalConnectionManager = ConnectionManager()
internal val globalAdminApi = AdminApiClient()

@Composable
fun RelayTermApp() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Each state is kept both as a MutableState object and as a delegated var. The var is for
    // reads and writes here; the object is passed to helpers and child composables that must write
    // back.
    val isLoggedInState = remember { mutableStateOf(false) }
    var isLoggedIn by isLoggedInState
    val isLoggingInState = remember { mutableStateOf(false) }
    var isLoggingIn by isLoggingInState
    val loginErrorState = remember { mutableStateOf("") }
    var loginError by loginErrorState
    val serverAddressState = remember { mutableStateOf("203.0.113.10:9090") }
    var serverAddress by serverAddressState
    val agentListState = remember { mutableStateOf<List<AgentInfo>>(emptyList()) }
    var agentList by agentListState
    val connectDialogAgent = remember { mutableStateOf<AgentInfo?>(null) }
    var selectedAgent by connectDialogAgent
    val currentTabState = remember { mutableIntStateOf(MainTabs.HOSTS) }
    var currentTab by currentTabState
    val selectedHostState = remember { mutableStateOf<HostConnection?>(null) }
    var selectedHost by selectedHostState
    val isConnectingState = remember { mutableStateOf(false) }
    var isConnecting by isConnectingState
    val showSettings = remember { mutableStateOf(false) }

    // The factory gets the shared connection manager, so the view model works on the same
    // connection that doConnect pairs through globalConnectionManager.
    val terminalViewModel: TerminalViewModel = viewModel(factory = TerminalViewModelFactory(globalConnectionManager, context))

    // Login screen
    if (!isLoggedIn) {
        LoginScreen(
            onLogin = { addr, user, pass ->
                isLoggingIn = true
                loginError = ""
                serverAddress = addr
                scope.launch {
                    // loginAndFetchAgents writes isLoggedIn. Once it turns true, this composable
                    // recomposes and skips the login branch.
                    loginAndFetchAgents(addr, user, pass, agentListState, isLoggedInState, isLoggingInState, loginErrorState)
                }
            },
            isLoggingIn = isLoggingIn,
            loginError = loginError,
        )
        // Nothing below is composed before login, so the polling effect, the Scaffold and the
        // dialogs only start once isLoggedIn is true.
        return
    }

    val isFetchingState = remember { mutableStateOf(false) }
    var isFetching by isFetchingState

    // Either opens another terminal on the agent already connected, or pairs with a new agent
    // through the connection manager. A non-blank machineId overrides the paired id as the host's
    // id.
    fun doConnect(
        agentCode: String,
        cwd: String,
        alias: String,
        machineId: String = "",
        envVars: Map<String, String> = emptyMap(),
    ) {
        // Ignores a second request while a connect is in flight. isConnecting is set before the
        // coroutine starts and cleared as soon as connect returns, whether it succeeded or failed.
        if (isConnecting) return

        // Already connected to this agent → just add a new tab
        if (terminalViewModel.isConnected && selectedHost?.agentCode == agentCode) {
            // A blank cwd falls back to the paired home dir, or to "~" when there is no pairing
            // info. For example, cwd "" with homeDir "/home/u" gives "/home/u".
            val tabCwd = cwd.ifBlank { globalConnectionManager.pairedInfo?.homeDir ?: "~" }
            Log.d("MainActivity", "doConnect: same agent, addTab cwd=$tabCwd")
            terminalViewModel.createPty(tabCwd, envVars)
            currentTab = MainTabs.TERMINAL
            return
        }

        // Set synchronously, so a second tap that arrives before the coroutine runs hits the guard
        // above.
        isConnecting = true
        Log.d("MainActivity", "doConnect code=$agentCode cwd=$cwd (new connection)")
        scope.launch {
            val result = globalConnectionManager.connect(serverAddress, agentCode, nickname = "Android")
            isConnecting = false
            // On success, reset() runs before the new host is recorded, and prepareCreate gets cwd
            // or, when it is blank, the paired home dir. On failure only a toast is shown, and the
            // selected host is left unchanged.
            result.fold(
                onSuccess = { paired ->
                    Log.d("MainActivity", "connected! machineId=${paired.machineId} homeDir=${paired.homeDir}")
                    terminalViewModel.reset()
                    selectedHost = HostConnection(
                        id = machineId.ifBlank { paired.machineId },
                        name = alias, serverAddress = serverAddress, agentCode = agentCode,
                    )
                    currentTab = MainTabs.TERMINAL
                    val effectiveCwd = cwd.ifBlank { paired.homeDir }
                    Log.d("MainActivity", "prepareCreate cwd=$effectiveCwd")
                    terminalViewModel.prepareCreate(effectiveCwd, envVars)
                },
                onFailure = { e ->
                    Log.e("MainActivity", "connect failed: ${e.message}")
                    Toast.makeText(context, "连接失败: ${e.message}", Toast.LENGTH_LONG).show()
                },
            )
        }
    }

    // Auto-refresh agent list every 5s
    LaunchedEffect(isLoggedIn) {
        // The loop re-reads isLoggedIn on each pass, and the effect is keyed on it. The first poll
        // happens 5 s after login, because the list fetched during login is already present.
        while (isLoggedIn) {
            delay(5000)
            // Skips this round while a manual refresh is running; isFetching is shared with
            // refreshAgents.
            if (!isFetching) {
                isFetching = true
                // Only success is handled: a failed fetch keeps the current list, and the next
                // pass retries.
                globalAdminApi.fetchAgents(serverAddress).onSuccess { agents ->
                    mergeAgentList(agentList, agents) { agentList = it }
                }
                isFetching = false
            }
        }
    }

    val terminalUiState = terminalViewModel.uiState.collectAsState()
    // non-null = show new session dir dialog from sessions tab
    val newSessionDialogCwd = remember { mutableStateOf<String?>(null) }
    var newSessionDir by newSessionDialogCwd

    // The same overloaded name draws both parts: the two-argument form is the bottom bar, and the
    // full form is the body.
    Scaffold(
        modifier = Modifier.fillMaxSize(),
        bottomBar = { RelayTermAppContent(currentTabState, showSettings) },
    ) { innerPadding ->
        RelayTermAppContent(
            innerPadding, selectedHostState, currentTabState, newSessionDialogCwd, showSettings,
            terminalUiState, connectDialogAgent, serverAddressState, agentListState, isFetchingState,
            isConnectingState, terminalViewModel, scope,
        )
    }

    // New session dialog from SessionList (enter directory)
    if (newSessionDir != null && terminalViewModel.isConnected) {
        // homeDir falls back to "~" without pairing info. targetPath is "" when the dialog was
        // opened from a new-session button and a real path when opened from the directory picker.
        NewSessionDialog(
            homeDir = globalConnectionManager.pairedInfo?.homeDir ?: "~",
            targetPath = newSessionDir ?: "",
            validatePath = { terminalViewModel.validatePath(it) },
            onCancel = { newSessionDir = null },
            onCreate = { cwd, envVars ->
                newSessionDir = null
                terminalViewModel.createPty(cwd, envVars)
                currentTab = MainTabs.TERMINAL
            },
        )
    }

    // Connect dialog (enter directory before opening terminal)
    val agentSelected = selectedAgent
    // selectedAgent is copied into a local val so the smart cast to non-null holds inside the
    // lambdas below.
    if (agentSelected != null) {
        // Alias example: os "linux" with machineId "abcdef123456" gives "Linux (abcdef12)", while
        // a blank os gives "Agent <code>". The dialog state is cleared before doConnect runs.
        ConnectDialog(
            agentCode = agentSelected.code,
            agentHomeDir = agentSelected.homeDir,
            machineId = agentSelected.machineId,
            os = agentSelected.os,
            onCancel = { selectedAgent = null },
            onConnect = { agentCode, cwd, envVars ->
                selectedAgent = null
                val alias = if (agentSelected.os.isNotBlank()) "${agentSelected.os.replaceFirstChar { it.uppercase() }} (${agentSelected.machineId.take(8)})" else "Agent $agentCode"
                doConnect(agentCode, cwd, alias, agentSelected.machineId, envVars)
            },
        )
    }
}

/** The host list's refresh: the same fetch and merge as the 5 s auto-refresh in RelayTermApp. */
internal fun refreshAgents(
    scope: CoroutineScope,
    isFetching: MutableState<Boolean>,
    serverAddress: MutableState<String>,
    agentList: MutableState<List<AgentInfo>>,
) {
    // Returns at once if a fetch is already running, whether from here or from the polling loop.
    // The flag is set before launch, so repeated taps start no extra fetches.
    if (isFetching.value) return
    isFetching.value = true
    scope.launch {
        globalAdminApi.fetchAgents(serverAddress.value).onSuccess { agents ->
            mergeAgentList(agentList.value, agents) { agentList.value = it }
        }
        // Cleared after the fetch whether it succeeded or failed; a failure leaves the list
        // unchanged.
        isFetching.value = false
    }
}

/**
 * Sorts the fresh list by machineId. For each id already known, it updates the existing instance
 * in place with updateFrom and keeps that instance; new ids use the fresh object, and ids missing
 * from fresh drop out. For example, old [A] with fresh [A', B] gives [A updated, B] and calls
 * setList, while old [A] with fresh [A'] only mutates A.
 */
internal fun mergeAgentList(
    old: List<AgentInfo>,
    fresh: List<AgentInfo>,
    setList: (List<AgentInfo>) -> Unit,
) {
    val sorted = fresh.sortedBy { it.machineId }
    val oldById = old.associateBy { it.machineId }
    // 复用已有 AgentInfo 实例，仅更新字段，避免 key(machineId) 重组
    val updated = sorted.map { agent ->
        oldById[agent.machineId]?.apply {
            updateFrom(agent)
        } ?: agent
    }
    // Uses identity (!==) rather than equality, so setList runs only for additions, removals or
    // order changes. Because the comparison is against old's order, an unsorted old list also
    // counts as a change.
    if (updated.size != old.size || updated.zip(old).any { it.first !== it.second }) {
        setList(updated)
    }
}
