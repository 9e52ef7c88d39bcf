/*
 * Persists the chosen ConnectionMode as a string in the connection_mode DataStore. connectionMode
 * maps every stored snapshot back to a mode, so collectors receive a new value after each
 * setConnectionMode write.
 */
package com.cyrelix.vpn.data.prefs

import android.content.Context

import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey

import com.cyrelix.vpn.domain.model.ConnectionMode

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class ConnectionModeStore(
    private val context: Context,
) {
    private val key = stringPreferencesKey("selected_mode")

    /**
     * With no saved key, null goes to fromStorageValue, which picks the mode.
     */
    val connectionMode: Flow<ConnectionMode> = context.connectionModeDataStore.data.map { preferences ->
        ConnectionMode.fromStorageValue(preferences[key])
    }

    suspend fun setConnectionMode(mode: ConnectionMode) {
        context.connectionModeDataStore.edit { preferences ->
            preferences[key] = mode.storageValue
        }
    }
}
