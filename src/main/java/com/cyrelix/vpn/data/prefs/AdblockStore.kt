package com.cyrelix.vpn.data.prefs

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.edit
import com.cyrelix.vpn.domain.model.AdblockLevel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Adblock preferences. The current truth is a single [AdblockLevel] stored
 * under its serialized key. A legacy boolean under a separate key is still read
 * when no level has been written yet, so the earlier on/off choice carries over.
 */
class AdblockStore(private val context: Context) {

    private val levelKey = stringPreferencesKey("level")
    // Legacy boolean key — read-only for migration. Writes always go to [levelKey].
    private val legacyEnabledKey = booleanPreferencesKey("enabled")

    val adblockLevel: Flow<AdblockLevel> =
        context.adblockDataStore.data.map { prefs ->
            val raw = prefs[levelKey]
            // A stored level always wins; the legacy boolean is read only while no level has been
            // written.
            if (raw != null) return@map AdblockLevel.fromKey(raw)
            // Fall back to the legacy boolean if present.
            prefs[legacyEnabledKey]?.let { legacy ->
                return@map AdblockLevel.fromLegacyBoolean(legacy)
            }
            // Neither key present, as on a fresh install.
            AdblockLevel.DEFAULT
        }

    suspend fun setAdblockLevel(level: AdblockLevel) {
        // Both changes happen in one edit, so after any write the legacy value can never
        // resurface.
        context.adblockDataStore.edit { prefs ->
            prefs[levelKey] = level.serializedKey
            // The legacy key is no longer needed once a level has been written.
            prefs.remove(legacyEnabledKey)
        }
    }
}
