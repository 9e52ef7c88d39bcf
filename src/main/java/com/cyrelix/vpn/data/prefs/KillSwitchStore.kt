/*
 * Keeps the kill-switch on/off flag in the kill_switch DataStore. killSwitchEnabled emits the
 * current flag and re-emits after each setKillSwitchEnabled write completes.
 */
package com.cyrelix.vpn.data.prefs

import android.content.Context

import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class KillSwitchStore(
    private val context: Context,
) {
    private val key = booleanPreferencesKey("enabled")

    /**
     * Reads as off until a value has been written.
     */
    val killSwitchEnabled: Flow<Boolean> = context.killSwitchDataStore.data.map { preferences ->
        preferences[key] ?: false
    }

    suspend fun setKillSwitchEnabled(enabled: Boolean) {
        context.killSwitchDataStore.edit { preferences ->
            preferences[key] = enabled
        }
    }
}
