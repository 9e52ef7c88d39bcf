/*
 * Remembers, per connection mode, the last protocol that connected successfully, stored by enum
 * name in a preferences DataStore. Proxy mode has its own key and every other mode shares the VPN
 * key. Reads go through protocolFlow, which turns the stored name back into a VpnProtocol, or null
 * when nothing usable is stored.
 */
package com.cyrelix.vpn.data.prefs

import android.content.Context
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.cyrelix.vpn.domain.model.ConnectionMode
import com.cyrelix.vpn.domain.model.VpnProtocol
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

private val Context.protocolPrefsDataStore by preferencesDataStore(name = "successful_protocols")

class SuccessfulProtocolStore(
    private val context: Context,
) {
    private val vpnProtocolKey = stringPreferencesKey("last_successful_vpn_protocol")
    private val proxyProtocolKey = stringPreferencesKey("last_successful_proxy_protocol")

    val lastVpnProtocol: Flow<VpnProtocol?> = protocolFlow(vpnProtocolKey)
    val lastProxyProtocol: Flow<VpnProtocol?> = protocolFlow(proxyProtocolKey)

    // Takes only the value current at the call via first(), a snapshot rather than a stream. For
    // example, Proxy with nothing saved returns null.
    suspend fun getLastSuccessfulProtocol(mode: ConnectionMode): VpnProtocol? {
        return protocolFlow(keyForMode(mode)).first()
    }

    // Stores protocol.name, the same string parseProtocol later passes to valueOf. Writing again
    // for a mode that shares a key replaces the earlier value.
    suspend fun setLastSuccessfulProtocol(mode: ConnectionMode, protocol: VpnProtocol) {
        context.protocolPrefsDataStore.edit { prefs ->
            prefs[keyForMode(mode)] = protocol.name
        }
    }

    private fun protocolFlow(key: Preferences.Key<String>): Flow<VpnProtocol?> {
        return context.protocolPrefsDataStore.data.map { prefs ->
            prefs[key]?.let(::parseProtocol)
        }
    }

    private fun keyForMode(mode: ConnectionMode): Preferences.Key<String> {
        return when (mode) {
            // Every mode other than Proxy falls through to the VPN key, so those modes share one
            // slot.
            ConnectionMode.Proxy -> proxyProtocolKey
            else -> vpnProtocolKey
        }
    }

    // Unknown or stale stored names map to null.
    private fun parseProtocol(raw: String): VpnProtocol? {
        return runCatching { VpnProtocol.valueOf(raw) }.getOrNull()
    }
}
