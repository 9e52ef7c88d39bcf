/*
 * Holds one plain string, not a set, under a key of the "recent_servers" Preferences DataStore.
 */
package com.cyrelix.vpn.data.prefs

import android.content.Context
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore

internal val Context.recentServersPrefs by preferencesDataStore(name = "recent_servers")

internal val recentServerIdsKey = stringPreferencesKey("recent_server_ids")
