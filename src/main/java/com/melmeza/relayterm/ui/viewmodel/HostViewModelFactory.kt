/*
 * Builds HostViewModel instances with the given HostRepository for ViewModelProvider, because the
 * view model has no no-argument constructor.
 */
package com.melmeza.relayterm.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.melmeza.relayterm.data.repository.HostRepository

class HostViewModelFactory(private val repository: HostRepository) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // A request for HostViewModel or any supertype of it gets a HostViewModel; every other
        // class throws.
        if (modelClass.isAssignableFrom(HostViewModel::class.java)) {
            @Suppress("UNCHECKED_CAST")
            return HostViewModel(repository) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
