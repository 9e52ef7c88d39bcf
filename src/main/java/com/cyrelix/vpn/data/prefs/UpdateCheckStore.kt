/*
 * Stores when the last update check happened and which version the user was last notified about,
 * using the context's updateCheckDataStore preferences. Each getter reads one snapshot of the data
 * with first(), and each setter writes one key in a single edit.
 */
package com.cyrelix.vpn.data.prefs

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.first

class UpdateCheckStore(
    private val context: Context,
) {
    private val lastCheckedAtKey = longPreferencesKey("last_checked_at")
    private val lastNotifiedVersionKey = stringPreferencesKey("last_notified_version")

    /**
     * Returns 0 when no check time has been stored yet.
     */
    suspend fun getLastCheckedAt(): Long =
        context.updateCheckDataStore.data.first()[lastCheckedAtKey] ?: 0L

    suspend fun setLastCheckedAt(value: Long) {
        context.updateCheckDataStore.edit { prefs ->
            prefs[lastCheckedAtKey] = value
        }
    }

    /**
     * Returns null when no version has been recorded.
     */
    suspend fun getLastNotifiedVersion(): String? =
        context.updateCheckDataStore.data.first()[lastNotifiedVersionKey]

    suspend fun setLastNotifiedVersion(version: String) {
        context.updateCheckDataStore.edit { prefs ->
            prefs[lastNotifiedVersionKey] = version
        }
    }
}
