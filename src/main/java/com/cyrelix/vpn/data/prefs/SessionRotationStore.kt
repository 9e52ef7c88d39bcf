/*
 * Stores one on/off flag for session rotation in its own preferences DataStore and exposes it as a
 * Flow that reads false until a value is written.
 */
package com.cyrelix.vpn.data.prefs

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class SessionRotationStore(private val context: Context) {
    private val key = booleanPreferencesKey("enabled")

    suspend fun setSessionRotationEnabled(enabled: Boolean) {
        context.sessionRotationDataStore.edit { prefs ->
            prefs[key] = enabled
        }
    }

    val sessionRotationEnabled: Flow<Boolean> =
        context.sessionRotationDataStore.data.map { prefs ->
            prefs[key] ?: false
        }

    /**
     * 30 * 60 * 1000 gives 1,800,000 milliseconds.
     */
    companion object {
        /** 30 minutes. */
        const val SESSION_ROTATION_INTERVAL_MS = 30 * 60 * 1000L
    }
}
