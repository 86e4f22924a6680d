/*
 * Exposes the host list and connection-test state for the host screen as one StateFlow of
 * HostListUiState, and every method updates it by copying the current value. Host data comes from
 * the repository's hosts flow, which is collected from construction onward. Adding and deleting
 * hosts go through the repository, and their effect reaches the list only through that flow. A
 * connection test uses its own ConnectionManager to connect to the first stored host. It then
 * disconnects and writes the formatted outcome, with elapsed seconds, into the state.
 */
package com.melmeza.relayterm.ui.viewmodel

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.melmeza.relayterm.data.model.HostConnection
import com.melmeza.relayterm.data.repository.HostRepository
import com.melmeza.relayterm.network.ConnectionManager
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class HostViewModel(private val repository: HostRepository) : ViewModel() {

    private val _uiState = MutableStateFlow(HostListUiState())
    val uiState: StateFlow<HostListUiState> = _uiState.asStateFlow()

    /**
     * Kotlin runs initializers in declaration order, so this block runs before
     * testConnectionManager and testStartTime below are set, and loadHosts must not touch them.
     */
    init {
        loadHosts()
    }

    // 连接测试专用 Manager（单独实例）
    private val testConnectionManager = ConnectionManager()
    private var testStartTime = 0L

    fun loadHosts() {
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isLoading = true)
            // The collection keeps running in viewModelScope, and every emission replaces the
            // hosts list and clears isLoading.
            repository.hosts.collect { hosts ->
                _uiState.value = _uiState.value.copy(
                    hosts = hosts,
                    isLoading = false
                )
            }
        }
    }

    fun showAddDialog() {
        _uiState.value = _uiState.value.copy(showAddDialog = true)
    }

    fun hideAddDialog() {
        _uiState.value = _uiState.value.copy(showAddDialog = false)
    }

    /**
     * A blank field sets errorMessage without launching anything and leaves showAddDialog
     * unchanged; blank includes whitespace-only input such as "  ".
     */
    fun addHost(name: String, serverAddress: String, agentCode: String) {
        // 验证输入
        if (name.isBlank() || serverAddress.isBlank() || agentCode.isBlank()) {
            _uiState.value = _uiState.value.copy(
                errorMessage = "所有字段都必须填写"
            )
            return
        }

        viewModelScope.launch {
            try {
                val hostConnection = HostConnection(
                    id = UUID.randomUUID().toString(),
                    name = name,
                    serverAddress = serverAddress,
                    agentCode = agentCode
                )
                // The new host reaches uiState.hosts only through the repository flow collected in
                // loadHosts, not from this method.
                repository.addHost(hostConnection)
                // The dialog closes only on success; on an exception it stays open and
                // errorMessage carries the exception message.
                _uiState.value = _uiState.value.copy(
                    showAddDialog = false,
                    errorMessage = null
                )
                Log.d("HostViewModel", "Host added successfully: $name")
            } catch (e: Exception) {
                Log.e("HostViewModel", "Failed to add host: ${e.message}", e)
                _uiState.value = _uiState.value.copy(
                    errorMessage = "保存失败: ${e.message}"
                )
            }
        }
    }

    fun deleteHost(hostId: String) {
        viewModelScope.launch {
            repository.deleteHost(hostId)
        }
    }

    fun clearError() {
        _uiState.value = _uiState.value.copy(errorMessage = null)
    }

    /**
     * 开始连接测试 - 真实执行 QUIC 连接和配对验证
     */
    fun startConnectionTest() {
        // Only the first stored host is tested; an empty list shows the failure text at once,
        // without launching a coroutine.
        val currentConnection = _uiState.value.hosts.firstOrNull()
        if (currentConnection == null) {
            _uiState.value = _uiState.value.copy(
                testResult = "❌ 没有可用的机器配置\n\n请先添加一个机器",
                testSuccess = false,
                showTestResult = true
            )
            return
        }

        // While isTesting is true, the progress text sits in testResult but showTestResult stays
        // false, so the result is shown only after the connect call returns.
        viewModelScope.launch {
            // 更新状态为测试中
            _uiState.value = _uiState.value.copy(
                testResult = "正在连接服务器...\n识别码: ${currentConnection.agentCode}",
                testSuccess = false,
                showTestResult = false,
                isTesting = true
            )

            Log.d("RelayTerm", "=== CONNECTION TEST STARTED ===")
            testStartTime = System.currentTimeMillis()

            // 真实执行 QUIC 连接和配对验证
            val result = testConnectionManager.connect(
                serverAddress = currentConnection.serverAddress,
                agentCode = currentConnection.agentCode
            )

            // Integer division truncates, so 2999 ms reports 2 seconds and anything under 1000 ms
            // reports 0.
            val elapsed = (System.currentTimeMillis() - testStartTime) / 1000

            // 断开连接
            testConnectionManager.disconnect()

            // The disconnect above runs for both outcomes, before the result text is built.
            _uiState.value = _uiState.value.copy(
                testResult = if (result.isSuccess) {
                    // getOrThrow cannot throw here because this branch is taken only when
                    // result.isSuccess is true.
                    val machineInfo = result.getOrThrow()
                    "✅ QUIC配对成功!\n\n" +
                    "machine_id: ${machineInfo.machineId}\n" +
                    "os: ${machineInfo.os}\n" +
                    "home: ${machineInfo.homeDir}\n\n" +
                    "耗时: ${elapsed}秒"
                } else {
                    "❌ ${result.exceptionOrNull()?.message}\n\n耗时: ${elapsed}秒"
                },
                testSuccess = result.isSuccess,
                showTestResult = true,
                isTesting = false
            )

            Log.d("RelayTerm", "=== TEST ${if (result.isSuccess) "PASSED" else "FAILED"} in ${elapsed}s ===")
        }
    }

    /**
     * Lets callers outside startConnectionTest publish a result; like onTestFailure, it also
     * clears isTesting and shows the result.
     */
    fun onTestSuccess(result: String) {
        _uiState.value = _uiState.value.copy(
            testResult = result,
            testSuccess = true,
            showTestResult = true,
            isTesting = false
        )
    }

    fun onTestFailure(error: String) {
        _uiState.value = _uiState.value.copy(
            testResult = error,
            testSuccess = false,
            showTestResult = true,
            isTesting = false
        )
    }

    /**
     * Only hides the result; testResult and testSuccess keep their last values.
     */
    fun hideTestResult() {
        _uiState.value = _uiState.value.copy(showTestResult = false)
    }
}
