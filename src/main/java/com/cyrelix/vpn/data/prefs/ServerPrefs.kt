/*
 * Declares the "server" preferences DataStore and the two string keys that hold the chosen
 * server's id and name.
 */
package com.cyrelix.vpn.data.prefs

import android.content.Context
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import androidx.datastore.core.DataStore

/**
 * The delegate hands back one shared DataStore for this file name within the process.
 */
internal val Context.serverPrefs: DataStore<Preferences> by preferencesDataStore(name = "server")

internal val selectedServerIdKey = stringPreferencesKey("selected_server_id")

internal val selectedServerNameKey = stringPreferencesKey("selected_server_name")
