/*
 * Keeps the chosen server's id and name in the shared server DataStore, offering them as flows
 * that re-emit on each change and as suspend calls that read the current value once.
 */
package com.cyrelix.vpn.data.prefs

import android.content.Context
import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * Persists the **selected** server (id and name).
 */
class SelectedServerStore(private val context: Context) {

    val selectedServerId: Flow<String?> = context.serverPrefs.data.map { it[selectedServerIdKey] }
    val selectedServerName: Flow<String?> = context.serverPrefs.data.map { it[selectedServerNameKey] }

    suspend fun getSelectedServerId(): String? = context.serverPrefs.data.first()[selectedServerIdKey]

    suspend fun getSelectedServerName(): String? = context.serverPrefs.data.first()[selectedServerNameKey]

    suspend fun setSelected(serverId: String, serverName: String) {
        // One edit writes both keys together, so readers never see a new id beside an old name.
        context.serverPrefs.edit { prefs ->
            prefs[selectedServerIdKey] = serverId
            prefs[selectedServerNameKey] = serverName
        }
    }
}
