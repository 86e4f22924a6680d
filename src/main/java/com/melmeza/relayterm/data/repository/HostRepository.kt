/*
 * Keeps the saved host connections as one JSON array string under a single preferences key, and
 * exposes that list as a flow along with add, update, delete and lookup-by-id operations. Each
 * write runs inside a DataStore edit that decodes the current list, changes it and re-encodes the
 * whole list. Every read and write decodes through getCurrentHosts, so a missing or unreadable
 * value is treated as an empty list.
 */
package com.melmeza.relayterm.data.repository

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.preferencesDataStore
import com.melmeza.relayterm.data.model.HostConnection
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/** The app's one preferences store; every HostRepository reads and edits it. */
private val Context.hostsDataStore: DataStore<Preferences> by preferencesDataStore(name = "hosts")

private fun Context.getDataStore(): DataStore<Preferences> = hostsDataStore

class HostRepository(private val context: Context) {
    /**
     * ignoreUnknownKeys lets stored JSON carrying fields that HostConnection lacks still decode
     * instead of failing.
     */
    private val json = Json { ignoreUnknownKeys = true }
    private val hostsKey = stringPreferencesKey("hosts")

    /**
     * Emits the fully decoded list again each time any value in the store changes.
     */
    val hosts: Flow<List<HostConnection>> = context.getDataStore().data.map { preferences ->
        getCurrentHosts(preferences)
    }

    suspend fun addHost(host: HostConnection) {
        context.getDataStore().edit { preferences ->
            val currentHosts = getCurrentHosts(preferences)
            // No id check here, so adding a host whose id is already stored leaves two entries
            // with that id.
            val updatedHosts = currentHosts + host
            preferences[hostsKey] = json.encodeToString(ListSerializer(HostConnection.serializer()), updatedHosts)
        }
    }

    suspend fun updateHost(host: HostConnection) {
        context.getDataStore().edit { preferences ->
            val currentHosts = getCurrentHosts(preferences)
            // Replaces every entry with a matching id; if none matches, the unchanged list is
            // written back.
            val updatedHosts = currentHosts.map { if (it.id == host.id) host else it }
            preferences[hostsKey] = json.encodeToString(ListSerializer(HostConnection.serializer()), updatedHosts)
        }
    }

    suspend fun deleteHost(hostId: String) {
        context.getDataStore().edit { preferences ->
            val currentHosts = getCurrentHosts(preferences)
            // Drops all entries with this id; an unknown id leaves the list as it was.
            val updatedHosts = currentHosts.filter { it.id != hostId }
            preferences[hostsKey] = json.encodeToString(ListSerializer(HostConnection.serializer()), updatedHosts)
        }
    }

    /**
     * Returns the first host whose id matches, or null when none does.
     */
    suspend fun getHostById(hostId: String): HostConnection? {
        // The data store flow never completes, so only its current value is taken
        return context.getDataStore().data
            .map { getCurrentHosts(it) }
            .map { it.find { host -> host.id == hostId } }
            .first()
    }

    private fun getCurrentHosts(preferences: Preferences): List<HostConnection> {
        return try {
            // An absent key becomes "[]", which decodes to an empty list; any decode exception
            // below also yields an empty list.
            val jsonString = preferences[hostsKey] ?: "[]"
            json.decodeFromString(ListSerializer(HostConnection.serializer()), jsonString)
        } catch (e: Exception) {
            emptyList()
        }
    }
}
