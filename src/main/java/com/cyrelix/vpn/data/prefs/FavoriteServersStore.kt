package com.cyrelix.vpn.data.prefs

import android.content.Context
import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Persists user-favorite servers.
 *
 * Stores a `Set<String>` of server ids.
 */
class FavoriteServersStore(private val context: Context) {

    /**
     * A missing key maps to an empty set, so collectors never receive null.
     */
    val favoriteServerIds: Flow<Set<String>> =
        context.favoriteServersPrefs.data.map { it[favoriteServerIdsKey] ?: emptySet() }

    /** Toggle [serverId] in the favorites set: added if absent, removed if present. */
    suspend fun toggleFavorite(serverId: String) {
        // Reading the current set inside edit keeps read-modify-write atomic, so concurrent
        // toggles don't overwrite each other.
        context.favoriteServersPrefs.edit { prefs ->
            val current = (prefs[favoriteServerIdsKey] ?: emptySet()).toMutableSet()
            // add() returns false when the id is already present, so a single call both detects
            // membership and performs the insert; removal only runs on that false branch.
            if (!current.add(serverId)) {
                current.remove(serverId)
            }
            prefs[favoriteServerIdsKey] = current
        }
    }

    /** Add [serverId] to favorites (no-op if already present). */
    suspend fun addFavorite(serverId: String) {
        context.favoriteServersPrefs.edit { prefs ->
            val current = (prefs[favoriteServerIdsKey] ?: emptySet()).toMutableSet()
            current.add(serverId)
            prefs[favoriteServerIdsKey] = current
        }
    }

    /** Remove [serverId] from favorites (no-op if absent). */
    suspend fun removeFavorite(serverId: String) {
        context.favoriteServersPrefs.edit { prefs ->
            val current = (prefs[favoriteServerIdsKey] ?: emptySet()).toMutableSet()
            current.remove(serverId)
            prefs[favoriteServerIdsKey] = current
        }
    }
}
