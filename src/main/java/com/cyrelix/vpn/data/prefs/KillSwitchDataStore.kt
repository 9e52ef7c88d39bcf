/*
 * Declares the single preferences DataStore that holds the kill-switch flag.
 */
package com.cyrelix.vpn.data.prefs

import android.content.Context

import androidx.datastore.preferences.preferencesDataStore

internal val Context.killSwitchDataStore by preferencesDataStore(name = "kill_switch")
