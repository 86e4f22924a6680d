/*
 * Runs a set of terminal tabs backed by remote PTYs over a relay connection and drives a WebView's
 * JavaScript terminal functions from relay messages. Messages from connectionManager.messages are
 * dispatched by type to handlers that update the TerminalUiState flow and issue JS calls through
 * execJs. execJs queues those calls in pendingJsCommands until a jsExecutor is set and webReady is
 * true. Creating the first PTY waits for a cwd from prepareCreate, web readiness and the first
 * PTY_LIST, whichever comes last. Each new PTY's output is held back until a marker echoed by
 * injectSentinel arrives, then the screen is cleared and live output flows.
 */
package com.melmeza.relayterm.ui.viewmodel

import android.content.Context
import android.util.Base64
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.melmeza.relayterm.network.ClientIdentity
import com.melmeza.relayterm.network.ConnectionManager
import com.melmeza.relayterm.network.ConnectionState
import com.melmeza.relayterm.network.RelayProtocol
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

private const val TAG = "TerminalVM"

/**
 * Marker searched for in decoded PTY output before a tab is marked ready; injectSentinel makes the
 * shell print it.
 */
private const val SENTINEL = "__RELAYTERM_READY__"

class TerminalViewModel(
    private val connectionManager: ConnectionManager,
    private val context: Context
) : ViewModel() {

    /**
     * Every update replaces the whole state with a copy, so collectors always see a complete
     * snapshot.
     */
    private val _uiState = MutableStateFlow(TerminalUiState())
    val uiState: StateFlow<TerminalUiState> = _uiState.asStateFlow()

    /**
     * Read live from the connection state on each access, so the guards in createPty,
     * listDirectory and validatePath use the current state.
     */
    val isConnected: Boolean
        get() = connectionManager.state.value == ConnectionState.CONNECTED

    /**
     * Id handed out by createPty. handlePtyList only ever raises it above ids the server reports,
     * e.g. a list holding ids 1 and 4 sets it to 5.
     */
    private var nextPtyId = 1
    /**
     * Decoded output per PTY while its tab is not ready. It is created in createPty and removed
     * once the marker is seen or the tab closes; output for a non-ready PTY with no entry is
     * dropped.
     */
    private val sentinelBuffers = mutableMapOf<Int, StringBuilder>()
    /**
     * Guarded with synchronized because the executor setter, onWebReady, reset and execJs all
     * touch it.
     */
    private val pendingJsCommands = mutableListOf<String>()
    var jsExecutor: ((String) -> Unit)? = null
        set(value) {
            field = value
            // The queue is flushed here only when the page is already ready; otherwise onWebReady
            // flushes it.
            if (value != null && _uiState.value.webReady) {
                synchronized(pendingJsCommands) {
                    for (cmd in pendingJsCommands) value(cmd)
                    pendingJsCommands.clear()
                }
            }
        }

    /**
     * ptyId to normalized cwd, used by findExistingPty to reuse a tab for the same directory.
     * Entries are removed on PTY exit or tab close.
     */
    private val activeSessions = mutableMapOf<Int, String>()
    /**
     * Consumed once by tryCreatePendingPty, which clears it before creating the PTY.
     */
    private var pendingCwd: String? = null
    private var pendingEnvVars: Map<String, String> = emptyMap()
    /**
     * Set by the first PTY_LIST only, so later lists never trigger another pending creation.
     */
    private var ptyListReceived = false

    private var messageCollectJob: Job? = null

    /**
     * nextPtyId is not reset, so ids keep rising across resets. The removeTerminal calls go
     * through execJs, so they run at once only when the page is ready; if queued, they are
     * discarded by the clear below.
     */
    fun reset() {
        Log.d(TAG, "reset() nextPtyId=$nextPtyId tabs=${_uiState.value.tabs.size} webReady=${_uiState.value.webReady}")
        for (tab in _uiState.value.tabs) {
            execJs("removeTerminal(${tab.ptyId})")
        }
        sentinelBuffers.clear()
        activeSessions.clear()
        synchronized(pendingJsCommands) {
            pendingJsCommands.clear()
        }
        pendingCwd = null
        pendingEnvVars = emptyMap()
        ptyListReceived = false

        // webReady, directories and currentDirPath are kept.
        _uiState.value = _uiState.value.copy(
            tabs = emptyList(),
            activeTabIndex = 0,
            rttMs = 0,
            cpu = 0f,
            mem = 0f
        )
    }

    /**
     * Collection starts at construction, so relay messages are handled even before any WebView is
     * attached.
     */
    init {
        startMessageCollection()
    }

    /**
     * Only stores the request; the tab is created later by tryCreatePendingPty.
     */
    fun prepareCreate(cwd: String, envVars: Map<String, String> = emptyMap()) {
        pendingCwd = cwd
        pendingEnvVars = envVars
    }

    /**
     * Queued commands target the old page, so they are dropped. Tabs stay in the state so
     * onWebReady can rebuild them.
     */
    fun onWebViewDestroyed() {
        Log.d(TAG, "onWebViewDestroyed tabs=${_uiState.value.tabs.size}")
        jsExecutor = null
        _uiState.value = _uiState.value.copy(webReady = false)
        synchronized(pendingJsCommands) {
            pendingJsCommands.clear()
        }
    }

    fun onWebReady() {
        // Repeated calls are ignored, so terminals are never recreated twice for one page.
        if (_uiState.value.webReady) return
        Log.d(TAG, "onWebReady pendingCwd=$pendingCwd tabs=${_uiState.value.tabs.size} connected=$isConnected")
        _uiState.value = _uiState.value.copy(webReady = true)
        val existingTabs = _uiState.value.tabs
        if (existingTabs.isNotEmpty()) {
            Log.d(TAG, "onWebReady: restoring ${existingTabs.size} tabs")
            for (tab in existingTabs) {
                // webReady was set just above, so these run at once when an executor exists and
                // are queued otherwise.
                execJs("createTerminal(${tab.ptyId})")
                if (tab.terminated) {
                    // A terminated tab with no recorded code is shown with code 0.
                    val exitCode = tab.exitCode ?: 0
                    execJs("maskTerminal(${tab.ptyId},'进程已退出 (code=$exitCode)')")
                }
            }
            val activeIdx = _uiState.value.activeTabIndex
            if (activeIdx in existingTabs.indices) {
                execJs("switchTerminal(${existingTabs[activeIdx].ptyId})")
            }
            // Only tabs that are live and already past the marker are resized, 150 ms after their
            // terminals are created.
            viewModelScope.launch {
                delay(150)
                for (tab in existingTabs) {
                    if (!tab.terminated && tab.ready) execJs("resizeTerminalImmediate(${tab.ptyId})")
                }
            }
            // Commands queued before this page became ready run after the restore calls above.
            jsExecutor?.let { exec ->
                synchronized(pendingJsCommands) {
                    for (cmd in pendingJsCommands) exec(cmd)
                    pendingJsCommands.clear()
                }
            }
            return
        }
        jsExecutor?.let { exec ->
            synchronized(pendingJsCommands) {
                for (cmd in pendingJsCommands) exec(cmd)
                pendingJsCommands.clear()
            }
        }
        // No tabs exist, so this is a fresh start that may create the pending PTY.
        tryCreatePendingPty()
    }

    /**
     * Called from both onWebReady and handlePtyList, so the PTY is created by whichever of them
     * completes the conditions last. It also asks for a listing of the home directory, or "~" when
     * no home is known.
     */
    private fun tryCreatePendingPty() {
        val cwd = pendingCwd
        if (cwd != null && _uiState.value.webReady && ptyListReceived && _uiState.value.tabs.isEmpty()) {
            Log.d(TAG, "tryCreatePendingPty cwd=$cwd nextPtyId=$nextPtyId")
            pendingCwd = null
            val envVars = pendingEnvVars
            pendingEnvVars = emptyMap()
            createPty(cwd, envVars)
            listDirectory(connectionManager.pairedInfo?.homeDir ?: "~")
        }
    }

    fun createPty(cwd: String? = null, envVars: Map<String, String> = emptyMap()) {
        if (!isConnected) return

        // With no cwd, the paired home directory is used, and "~" when that is unknown.
        val resolvedCwd = cwd ?: (connectionManager.pairedInfo?.homeDir ?: "~")
        val normalizedPath = normalizePath(resolvedCwd)

        // 检查是否已存在相同目录的 PTY → 切换而非重复创建
        val existingPtyId = findExistingPty(normalizedPath)
        // A session in activeSessions whose tab is missing falls through to creating a new PTY.
        if (existingPtyId != null) {
            val existingTabIndex = _uiState.value.tabs.indexOfFirst { it.ptyId == existingPtyId }
            if (existingTabIndex >= 0) {
                Log.d(TAG, "createPty: cwd=$resolvedCwd already exists as ptyId=$existingPtyId, switching")
                switchTab(existingTabIndex)
                return
            }
        }

        val ptyId = nextPtyId++
        val label = resolvedCwd.substringAfterLast('/')
        activeSessions[ptyId] = normalizedPath

        val tab = TabInfo(ptyId, label, resolvedCwd)
        val newTabs = _uiState.value.tabs + tab

        _uiState.value = _uiState.value.copy(
            tabs = newTabs,
            activeTabIndex = newTabs.size - 1
        )

        // The buffer exists before the create request is sent, so the PTY's first output is
        // captured for the marker check.
        sentinelBuffers[ptyId] = StringBuilder()
        execJs("createTerminal($ptyId)")
        connectionManager.send(
            RelayProtocol.buildCreatePty(
                ptyId,
                24,
                80,
                resolvedCwd,
                ClientIdentity.getId(context)
            )
        )

        // The marker script is sent 300 ms after the create request.
        viewModelScope.launch {
            delay(300)
            injectSentinel(ptyId, envVars)
        }
        Log.d(TAG, "createPty id=$ptyId cwd=$resolvedCwd connected=$isConnected webReady=${_uiState.value.webReady}")
    }

    /**
     * With home "/home/u": "~" gives "/home/u", "~/src/" gives "/home/u/src", and " /tmp/ " gives
     * "/tmp". "/" becomes an empty string.
     */
    private fun normalizePath(path: String): String {
        val home = connectionManager.pairedInfo?.homeDir ?: ""
        val trimmed = path.trim()
        val expanded = when {
            trimmed == "~" -> home
            trimmed.startsWith("~/") -> home + trimmed.substring(1)
            else -> trimmed
        }
        return expanded.trimEnd('/')
    }

    /**
     * Sessions whose tab has terminated are skipped, so a new PTY is created for that directory.
     */
    private fun findExistingPty(normalizedCwd: String): Int? {
        for ((ptyId, cwd) in activeSessions) {
            if (cwd == normalizedCwd) {
                val tab = _uiState.value.tabs.find { it.ptyId == ptyId }
                if (tab != null && !tab.terminated) return ptyId
            }
        }
        return null
    }

    fun switchTab(index: Int) {
        val tabs = _uiState.value.tabs
        // An out-of-range index leaves state and the page unchanged.
        if (index !in tabs.indices) return
        _uiState.value = _uiState.value.copy(activeTabIndex = index)
        execJs("switchTerminal(${tabs[index].ptyId})")
    }

    fun closeTab(index: Int) {
        val tabs = _uiState.value.tabs.toMutableList()
        if (index !in tabs.indices) return
        val tab = tabs[index]
        // A close request is sent only for a PTY that has not already exited.
        if (!tab.terminated) {
            connectionManager.send(RelayProtocol.buildClosePty(tab.ptyId))
        }
        execJs("removeTerminal(${tab.ptyId})")
        sentinelBuffers.remove(tab.ptyId)
        activeSessions.remove(tab.ptyId)
        tabs.removeAt(index)
        // The same index, clamped to the end: closing index 2 of 3 tabs selects 1, and closing
        // index 0 selects the tab that followed it.
        val newIdx = if (tabs.isEmpty()) 0 else index.coerceAtMost(tabs.size - 1)
        _uiState.value = _uiState.value.copy(
            tabs = tabs,
            activeTabIndex = newIdx
        )
        if (tabs.isNotEmpty()) {
            execJs("switchTerminal(${tabs[newIdx].ptyId})")
        }
    }

    fun onTermInput(base64Data: String, ptyId: Int) {
        // The data is forwarded still in base64, to the PTY named by the page.
        connectionManager.send(RelayProtocol.buildInput(ptyId, base64Data))
    }

    fun onTermInputFromVirtualKey(base64Data: String) {
        val tabs = _uiState.value.tabs
        val activeIdx = _uiState.value.activeTabIndex
        // Virtual keys go to the active tab; with no tabs they are dropped.
        if (activeIdx !in tabs.indices) return
        val ptyId = tabs[activeIdx].ptyId
        connectionManager.send(RelayProtocol.buildInput(ptyId, base64Data))
    }

    fun onTermResize(cols: Int, rows: Int, ptyId: Int) {
        // The builder takes rows before cols, so the page's order is swapped here.
        connectionManager.send(RelayProtocol.buildResize(ptyId, rows, cols))
    }

    private fun startMessageCollection() {
        messageCollectJob = viewModelScope.launch {
            connectionManager.messages.collect { msg ->
                val type = RelayProtocol.parseType(msg)
                // The two high-volume types are not logged. Types with no branch below are
                // ignored.
                if (type != "PTY_DATA" && type != "latency_pong") {
                    Log.d(TAG, "MSG recv: type=$type pty_id=${RelayProtocol.parseInt(msg, "pty_id", -1)} raw=${msg.toString().take(200)}")
                }
                when (type) {
                    "latency_pong" -> updateMetrics()
                    "PTY_DATA" -> handlePtyData(msg)
                    "PTY_EXIT" -> handlePtyExit(msg)
                    "PTY_ERROR" -> handlePtyError(msg)
                    "PTY_LIST" -> handlePtyList(msg)
                    "fs_result" -> handleFsResult(msg)
                }
            }
        }
    }

    /**
     * For ready tabs, the base64 text is escaped for a single-quoted JS string and passed to
     * writeOutput. Until then, chunks are decoded and accumulated until the marker appears.
     */
    private fun handlePtyData(msg: JsonObject) {
        val ptyId = RelayProtocol.parseInt(msg, "pty_id", 1)
        val base64Data = RelayProtocol.parseString(msg, "data")
        if (base64Data.isEmpty()) return

        val tab = _uiState.value.tabs.find { it.ptyId == ptyId } ?: return
        if (tab.terminated) return

        if (tab.ready) {
            val escapedData = base64Data.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r")
                .replace("\u2028", "\\u2028").replace("\u2029", "\\u2029")
            execJs("writeOutput('${escapedData}',$ptyId)")
        } else {
            // Buffer output until the sentinel echoed by injectSentinel shows up
            val buf = sentinelBuffers[ptyId] ?: return
            // Chunks are appended before the check, so a marker split across two chunks is still
            // found in the accumulated text.
            val decoded = String(Base64.decode(base64Data, Base64.DEFAULT), Charsets.UTF_8)
            buf.append(decoded)
            if (buf.contains(SENTINEL)) {
                Log.d(TAG, "sentinel OK pty=$ptyId")
                sentinelBuffers.remove(ptyId)
                updateTab(ptyId) { it.copy(ready = true) }
                execJs("clearTerminal($ptyId)")
                execJs("resizeTerminalImmediate($ptyId)")
                // What follows the marker's line (the shell's prompt) is shown on the cleared screen.
                val rest = buf.toString().substringAfter(SENTINEL).substringAfter('\n', "")
                // writeOutput takes base64, so the remainder is re-encoded. For a buffer ending in
                // the marker, a newline and "$ ", only "$ " is written.
                if (rest.isNotEmpty()) execJs("writeOutput('${Base64.encodeToString(rest.toByteArray(), Base64.NO_WRAP)}',$ptyId)")
            }
        }
    }

    /**
     * An exit for an unknown id is ignored. Otherwise the tab stays open, marked terminated with
     * its code, and its terminal is masked.
     */
    private fun handlePtyExit(msg: JsonObject) {
        val ptyId = RelayProtocol.parseInt(msg, "pty_id", 1)
        val code = RelayProtocol.parseInt(msg, "code", 0)
        val knownTab = _uiState.value.tabs.find { it.ptyId == ptyId } != null
        Log.w(TAG, "PTY_EXIT pty=$ptyId code=$code knownTab=$knownTab tabs=${_uiState.value.tabs.map { "${it.ptyId}:${it.terminated}" }}")
        if (!knownTab) {
            Log.w(TAG, "PTY_EXIT for unknown ptyId=$ptyId, ignoring (stale from old session?)")
            return
        }
        // Removing the session lets a later createPty for the same directory make a fresh PTY.
        activeSessions.remove(ptyId)
        updateTab(ptyId) { it.copy(terminated = true, exitCode = code) }
        execJs("maskTerminal($ptyId,'进程已退出 (code=$code)')")
    }

    /**
     * The reason is escaped for a single-quoted JS string. Tab state is left unchanged.
     */
    private fun handlePtyError(msg: JsonObject) {
        val ptyId = RelayProtocol.parseInt(msg, "pty_id", 1)
        val reason = RelayProtocol.parseString(msg, "reason")
        Log.e(TAG, "PTY_ERROR pty=$ptyId reason=$reason")
        val safeReason = reason.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r")
        execJs("maskTerminal($ptyId,'$safeReason')")
    }

    /**
     * Only raises nextPtyId; it never lowers it. The pending creation is attempted only on the
     * first list received.
     */
    private fun handlePtyList(msg: JsonObject) {
        val ptys = RelayProtocol.parseJsonArray(msg, "ptys")
        for (el in ptys) {
            val obj = el.jsonObject
            val ptyId = RelayProtocol.parseInt(obj, "pty_id")
            if (ptyId >= nextPtyId) nextPtyId = ptyId + 1
        }
        Log.d(TAG, "handlePtyList count=${ptys.size} nextPtyId=$nextPtyId ptyListReceived=$ptyListReceived")
        if (!ptyListReceived) {
            ptyListReceived = true
            tryCreatePendingPty()
        }
    }

    fun listDirectory(path: String) {
        if (!isConnected) return
        // The reply arrives as fs_result and fills directories and currentDirPath.
        connectionManager.send(RelayProtocol.buildFsOp("list", path))
    }

    /**
     * Holds at most one outstanding check; a new validatePath call replaces the previous one.
     */
    private var pendingValidation: Pair<String, CompletableDeferred<Boolean>>? = null

    /**
     * Returns true only if a list fs_result reports success within 5000 ms. A timeout or any other
     * exception gives false. The reply is not matched by path: the first list result after the
     * send completes it.
     */
    suspend fun validatePath(path: String): Boolean {
        if (!isConnected) return false
        val deferred = CompletableDeferred<Boolean>()
        pendingValidation = path to deferred
        connectionManager.send(RelayProtocol.buildFsOp("list", path))
        return try {
            withTimeout(5000) { deferred.await() }
        } catch (_: Exception) {
            false
        } finally {
            pendingValidation = null
        }
    }

    private fun handleFsResult(msg: JsonObject) {
        val op = RelayProtocol.parseString(msg, "op")
        // A missing or non-boolean success counts as failure.
        val success = msg["success"]?.jsonPrimitive?.booleanOrNull ?: false
        val path = RelayProtocol.parseString(msg, "path")

        pendingValidation?.let { (_, deferred) ->
            if (op == "list" && !deferred.isCompleted) {
                deferred.complete(success)
            }
        }

        // Entries without a name are dropped. Directories come first, then names in order: file
        // b.txt with directories a and c gives a, c, b.txt.
        if (op == "list" && success) {
            msg["data"]?.jsonArray?.let { arr ->
                val entries = arr.mapNotNull { el ->
                    val obj = el.jsonObject
                    val name = obj["name"]?.jsonPrimitive?.contentOrNull ?: return@mapNotNull null
                    val entryPath = obj["path"]?.jsonPrimitive?.contentOrNull ?: ""
                    val type = obj["type"]?.jsonPrimitive?.contentOrNull ?: ""
                    DirEntry(name, entryPath, type == "directory")
                }.sortedWith(compareByDescending<DirEntry> { it.isDirectory }.thenBy { it.name })

                _uiState.value = _uiState.value.copy(
                    directories = entries,
                    currentDirPath = path
                )
            }
        }
    }

    /**
     * Runs on each latency_pong, copying the latest figures kept by the connection manager.
     */
    private fun updateMetrics() {
        _uiState.value = _uiState.value.copy(
            rttMs = connectionManager.lastRttMs,
            cpu = connectionManager.lastCpu,
            mem = connectionManager.lastMem
        )
    }

    /**
     * Builds one multi-line script: it empties PROMPT_EOL_MARK, exports each variable, clears the
     * screen and echoes the marker.
     */
    private fun injectSentinel(ptyId: Int, envVars: Map<String, String>) {
        val sb = StringBuilder()
        sb.append("export PROMPT_EOL_MARK=\"\"")
        for ((key, value) in envVars) {
            // Values are escaped for double quotes, so the value a"$b becomes a\"\$b and is
            // exported literally.
            val safeVal = value.replace("\\", "\\\\").replace("\"", "\\\"").replace("$", "\\$").replace("`", "\\`")
            sb.append("\nexport $key=\"$safeVal\"")
        }
        // The quotes keep the echoed command line from matching the marker: only echo's output does.
        sb.append("\nclear\necho __RELAYTERM_''READY__")
        connectionManager.send(RelayProtocol.buildExec(ptyId, sb.toString()))
    }

    /**
     * Every tab with a matching id is transformed. An unknown id leaves the list as it was, but
     * the state is still reassigned.
     */
    private fun updateTab(ptyId: Int, transform: (TabInfo) -> TabInfo) {
        val tabs = _uiState.value.tabs.map { if (it.ptyId == ptyId) transform(it) else it }
        _uiState.value = _uiState.value.copy(tabs = tabs)
    }

    private fun execJs(js: String) {
        // Both an executor and a ready page are needed. Otherwise the call waits in the queue for
        // the executor setter or onWebReady to flush it.
        if (jsExecutor != null && _uiState.value.webReady) {
            jsExecutor?.invoke(js)
        } else {
            synchronized(pendingJsCommands) {
                pendingJsCommands.add(js)
            }
        }
    }

    override fun onCleared() {
        // Stops collecting relay messages once the ViewModel is cleared.
        messageCollectJob?.cancel()
    }
}
