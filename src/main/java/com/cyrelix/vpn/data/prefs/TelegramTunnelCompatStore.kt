/*
 * Stores one boolean flag in the Telegram tunnel compat DataStore and exposes it as a flow plus a
 * suspend setter.
 */
package com.cyrelix.vpn.data.prefs

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Built-in VPN: whether Telegram clients are excluded from the tunnel. Off by default.
 */
class TelegramTunnelCompatStore(private val context: Context) {

    private val key = booleanPreferencesKey("exclude_telegram_for_builtin_tunnel")

    /**
     * A missing key maps to false, so the flow emits false until the setter first runs.
     */
    val excludeTelegramClientsForBuiltinTunnel: Flow<Boolean> =
        context.telegramTunnelCompatDataStore.data.map { prefs -> prefs[key] ?: false }

    suspend fun setExcludeTelegramClientsForBuiltinTunnel(enabled: Boolean) {
        context.telegramTunnelCompatDataStore.edit { prefs -> prefs[key] = enabled }
    }
}
