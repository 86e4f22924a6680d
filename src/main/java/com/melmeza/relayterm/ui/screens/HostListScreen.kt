/*
 * Shows the machine list: saved hosts from a HostViewModel, an add-host entry, and the agents the
 * caller passes in. Two overlays are driven by the view model's state. Hosts, the add dialog and
 * the connection test flow through the view model. agentList, its refresh and its clicks belong to
 * the caller, so this screen only renders agents. Row content comes from small item classes that
 * are built from the list and invoked with the LazyItemScope and the index.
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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SwipeToDismissBox
import androidx.compose.material3.Text
import androidx.compose.material3.rememberSwipeToDismissBoxState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.melmeza.relayterm.data.model.HostConnection
import com.melmeza.relayterm.data.repository.HostRepository
import com.melmeza.relayterm.network.AgentInfo
import com.melmeza.relayterm.ui.components.AddHostDialog
import com.melmeza.relayterm.ui.components.Header
import com.melmeza.relayterm.ui.components.StatusDot
import com.melmeza.relayterm.ui.components.TestButton
import com.melmeza.relayterm.ui.components.TestResultOverlay
import com.melmeza.relayterm.ui.theme.Danger
import com.melmeza.relayterm.ui.viewmodel.HostViewModel
import com.melmeza.relayterm.ui.viewmodel.HostViewModelFactory

/**
 * 机器列表：已保存主机（左滑删除）、添加主机、在线 Agent。右上角为连接测试、刷新与设置。
 */
@Composable
fun HostListScreen(
    onHostClick: (HostConnection) -> Unit,
    onShowSettings: () -> Unit,
    agentList: List<AgentInfo>,
    onAgentClick: (AgentInfo) -> Unit,
    onRefreshAgents: () -> Unit,
) {
    val context = LocalContext.current
    // viewModel() returns the instance already held by the current ViewModelStoreOwner when there
    // is one. The factory and the HostRepository built on each recomposition only matter the first
    // time.
    val viewModel: HostViewModel = viewModel(factory = HostViewModelFactory(HostRepository(context)))
    // collectAsState recomposes the screen on every new UI state emitted by the view model.
    val uiState by viewModel.uiState.collectAsState()
    val hosts = uiState.hosts

    Column(modifier = Modifier.fillMaxSize()) {
        // A null onBackClick puts the 12 dp spacer in place of a back arrow.
        Header("RelayTerm", null, trailing = {
            TestButton(onClick = { viewModel.startConnectionTest() }, modifier = Modifier.padding(end = 4.dp))
            IconButton(onClick = onRefreshAgents) { Icon(Icons.Default.Refresh, contentDescription = "刷新") }
            IconButton(onClick = onShowSettings) { Icon(Icons.Default.Settings, contentDescription = "设置") }
        })
        LazyColumn(modifier = Modifier.fillMaxWidth().weight(1f)) {
            item { SectionTitle("已保存主机 (${hosts.size})") }
            // Keys come from host ids. A deleted row's state, including its remembered swipe
            // offset, leaves with it instead of passing to the host that moves into its index.
            items(hosts.size, key = HostItemKeyLookup({ it.id }, hosts), contentType = HostItemContentTypeLookup({ null }, hosts)) {
                HostItemContent(hosts, onHostClick, viewModel)(this, it)
            }
            item { AddHostButtonItem(viewModel)(this) }
            item { AgentSectionHeader(agentList)(this) }
            // machineId must be unique within agentList, because LazyColumn requires distinct
            // keys.
            items(
                agentList.size,
                key = AgentItemKeyLookup({ it.machineId }, agentList),
                contentType = AgentItemContentTypeLookup(AgentItemDefaultContentType, agentList),
            ) {
                AgentItemContent(agentList, onAgentClick)(this, it)
            }
        }
    }

    // Dismissing both hides the dialog and clears errorMessage, so the next open starts without an
    // old error. Confirm only passes the fields to addHost, and the dialog stays up until the view
    // model clears showAddDialog.
    if (uiState.showAddDialog) {
        AddHostDialog(
            onDismiss = {
                viewModel.hideAddDialog()
                viewModel.clearError()
            },
            onConfirm = { name, address, code -> viewModel.addHost(name, address, code) },
            errorMessage = uiState.errorMessage,
        )
    }
    // A null testResult reaches the overlay as an empty string.
    if (uiState.showTestResult) {
        TestResultOverlay(
            result = uiState.testResult.orEmpty(),
            isSuccess = uiState.testSuccess,
            onDismiss = { viewModel.hideTestResult() },
        )
    }
}

/**
 * Also used by SessionsScreen for its muted section headings.
 */
@Composable
internal fun SectionTitle(text: String) {
    Text(
        text = text,
        modifier = Modifier.fillMaxWidth().padding(horizontal = 15.dp, vertical = 10.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        fontSize = 12.sp,
    )
}

/** 左滑（从右向左）删除 */
@Composable
internal fun SwipeableHostItem(
    host: HostConnection,
    onHostClick: () -> Unit,
    onDeleteHost: () -> Unit,
) {
    val state = rememberSwipeToDismissBoxState()
    // Only the end-to-start swipe is enabled, and onDismiss deletes at once with no confirmation.
    // The red layer with 删除 aligned to CenterEnd shows through as the row slides left.
    SwipeToDismissBox(
        state = state,
        enableDismissFromStartToEnd = false,
        onDismiss = { onDeleteHost() },
        backgroundContent = {
            Box(Modifier.fillMaxSize().background(Danger).padding(horizontal = 20.dp), contentAlignment = Alignment.CenterEnd) {
                Text("删除", color = MaterialTheme.colorScheme.onError)
            }
        },
    ) {
        // The row paints its own surface colour, so the red layer shows only where the content has
        // moved away.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(MaterialTheme.colorScheme.surface)
                .clickable(onClick = onHostClick)
                .padding(15.dp),
        ) {
            Text(host.name, color = MaterialTheme.colorScheme.onSurface, fontSize = 15.sp, fontWeight = FontWeight.Medium)
            Text(
                "${host.serverAddress} · ${host.agentCode}",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 12.sp,
                fontFamily = FontFamily.Monospace,
            )
        }
    }
}

@Composable
internal fun AddHostButton(onClick: () -> Unit) {
    Text(
        text = "＋ 添加主机",
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(15.dp),
        color = MaterialTheme.colorScheme.primary,
        fontSize = 14.sp,
    )
}

@Composable
internal fun AgentItem(agent: AgentInfo, onClick: () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(15.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The dot is always drawn as online, whatever the agent's fields hold.
            StatusDot(isOnline = true)
            Spacer(Modifier.width(8.dp))
            // A blank os falls back to "Agent", and only the first 8 characters of machineId are
            // shown. For example, os "" with id "a1b2c3d4e5" gives "Agent · a1b2c3d4". take(8)
            // keeps shorter ids whole.
            Text(
                "${agent.os.ifBlank { "Agent" }} · ${agent.machineId.take(8)}",
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = 15.sp,
                fontWeight = FontWeight.Medium,
            )
        }
        Text(
            "识别码 ${agent.code} · ${agent.owner} · v${agent.appVersion}",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 12.sp,
        )
        // %.1f rounds to one decimal, e.g. 12.345 → "12.3". String.format uses the default locale,
        // so some locales print a comma.
        Text(
            "CPU ${"%.1f".format(agent.cpu)}% · 内存 ${"%.1f".format(agent.mem)}% · 连接 ${agent.controllerCount}",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 12.sp,
        )
        Text(agent.homeDir, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp, fontFamily = FontFamily.Monospace)
    }
}
