/*
 * Holds a string set in the "favorite_servers" Preferences DataStore; as a set it keeps no order
 * and no duplicates.
 */
package com.cyrelix.vpn.data.prefs

import android.content.Context
import androidx.datastore.preferences.core.stringSetPreferencesKey
import androidx.datastore.preferences.preferencesDataStore

internal val Context.favoriteServersPrefs by preferencesDataStore(name = "favorite_servers")

internal val favoriteServerIdsKey = stringSetPreferencesKey("favorite_server_ids")
