/*
 * Represents the VPN connection lifecycle as a closed set of states, where only Connected and
 * Failed carry data and the others are singletons.
 */
package com.cyrelix.vpn.application.port

import com.cyrelix.vpn.domain.model.ConnectionMode

sealed class VpnConnectionState {
    object Idle : VpnConnectionState()
    object Preparing : VpnConnectionState()
    object Connecting : VpnConnectionState()
    /**
     * Proxy host and port are optional and default to null.
     */
    data class Connected(
        val serverName: String,
        val mode: ConnectionMode,
        val proxyHost: String? = null,
        val proxyPort: Int? = null,
    ) : VpnConnectionState()
    object Disconnecting : VpnConnectionState()
    data class Failed(val message: String) : VpnConnectionState()
}
