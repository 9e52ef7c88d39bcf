/*
 * Persists one on/off switch in a preferences DataStore named "stable_connection". It is exposed
 * as a Flow that reads as on when nothing is saved, and a suspend setter overwrites it.
 */
package com.cyrelix.vpn.data.prefs

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * The delegate gives one DataStore per process for this file, and both the flow and the setter go
 * through it, so a write is re-emitted to collectors of the flow.
 */
private val Context.stableConnectionDataStore by preferencesDataStore(name = "stable_connection")

class StableConnectionStore(
    private val context: Context,
) {
    private val key = booleanPreferencesKey("enabled")

    // Enabled unless explicitly turned off.
    val stableConnectionEnabled: Flow<Boolean> = context.stableConnectionDataStore.data.map {
        it[key] ?: true
    }

    suspend fun setStableConnectionEnabled(enabled: Boolean) {
        context.stableConnectionDataStore.edit { prefs ->
            prefs[key] = enabled
        }
    }
}
