/*
 * Keeps a most-recent-first list of server ids in a preferences DataStore, stored as one string
 * joined by the separator. trackServer rewrites the whole list on each call, and recentServerIds
 * splits that string again for every snapshot the store emits.
 */
package com.cyrelix.vpn.data.prefs

import android.content.Context
import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class RecentServersStore(private val context: Context) {
    private val maxRecent = 12
    private val separator = "\u001F"

    suspend fun trackServer(serverId: String) {
        if (serverId.isBlank()) return
        context.recentServersPrefs.edit { prefs ->
            val current = (
                prefs[recentServerIdsKey]
                    ?.split(separator)
                    ?.filter { it.isNotBlank() }
                    ?: emptyList()
                ).toMutableList()
            // The match ignores case, so tracking "abc" after "ABC" leaves one entry, now spelled
            // "abc" and moved to the front.
            current.removeAll { it.equals(serverId, ignoreCase = true) }
            current.add(0, serverId)
            // Keep only the most recent entries.
            while (current.size > maxRecent) {
                current.removeAt(current.lastIndex)
            }
            prefs[recentServerIdsKey] = current.joinToString(separator)
        }
    }

    val recentServerIds: Flow<List<String>> =
        context.recentServersPrefs.data.map { prefs ->
            prefs[recentServerIdsKey]
                ?.split(separator)
                ?.filter { it.isNotBlank() }
                ?: emptyList()
        }
}
