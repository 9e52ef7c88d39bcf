/*
 * Keeps the bypass package names as one preferences string: the flow parses it on every emission,
 * setBypass reads, changes and rewrites it inside a single edit call so the update is one
 * read-modify-write, and setBypassAll and clearAll overwrite or remove it outright.
 */
package com.cyrelix.vpn.data.prefs

import android.content.Context
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Persists the set of package names that bypass the tunnel, stored as a
 * comma-separated string.
 *
 * Default for a fresh install: empty set.
 */
class AppRoutingStore(private val context: Context) {

    private val keyBypassPackages = stringPreferencesKey("bypass_packages")
    private val defaultBypassPackages = emptySet<String>()

    val bypassPackages: Flow<Set<String>> = context.appRoutingDataStore.data.map { prefs ->
        val raw = prefs[keyBypassPackages].orEmpty()
        // Blank pieces from stray commas are dropped, so "a,,b" yields {a, b}.
        if (raw.isBlank()) defaultBypassPackages
        else raw.split(",").filter(String::isNotBlank).toSet()
    }

    suspend fun setBypass(packageName: String, bypass: Boolean) {
        context.appRoutingDataStore.edit { prefs ->
            val current = (prefs[keyBypassPackages].orEmpty())
                .let { if (it.isBlank()) defaultBypassPackages.toMutableSet() else it.split(",").filter { s -> s.isNotBlank() }.toMutableSet() }
            // Adding a name already present or removing an absent one leaves the set unchanged.
            if (bypass) current += packageName else current -= packageName
            // An emptied set is stored as an empty string, which the flow reads back as the empty
            // default.
            prefs[keyBypassPackages] = current.joinToString(",")
        }
    }

    /** Replace the whole set; blank entries are dropped. */
    suspend fun setBypassAll(packages: Set<String>) {
        context.appRoutingDataStore.edit { prefs ->
            prefs[keyBypassPackages] = packages.filter(String::isNotBlank).joinToString(",")
        }
    }

    suspend fun clearAll() {
        context.appRoutingDataStore.edit { prefs ->
            prefs.remove(keyBypassPackages)
        }
    }
}
