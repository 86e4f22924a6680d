/*
 * Holds the host list screen's state as one immutable value: saved hosts, loading and dialog
 * flags, an error, and a test's outcome.
 */
package com.melmeza.relayterm.ui.viewmodel

import com.melmeza.relayterm.data.model.HostConnection

/**
 * Every field has a default, so HostListUiState() is an empty, idle state, and copy() can change
 * single fields.
 */
data class HostListUiState(
    val hosts: List<HostConnection> = emptyList(),
    val isLoading: Boolean = false,
    val showAddDialog: Boolean = false,
    val errorMessage: String? = null,
    val testResult: String? = null,
    val testSuccess: Boolean = false,
    val showTestResult: Boolean = false,
    val isTesting: Boolean = false
)
