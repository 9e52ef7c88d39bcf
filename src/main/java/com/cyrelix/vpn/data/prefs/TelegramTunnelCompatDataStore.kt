/*
 * Defines the preferences DataStore, backed by the "telegram_tunnel_compat" file, that
 * TelegramTunnelCompatStore reads and writes.
 */
package com.cyrelix.vpn.data.prefs

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

internal val Context.telegramTunnelCompatDataStore: DataStore<Preferences> by preferencesDataStore(
    name = "telegram_tunnel_compat",
)
