/*
 * Implements the connection manager interface without starting any service. Connect moves the
 * state to Connecting and then throws UnsupportedOperationException. Disconnect puts the state
 * back to Idle.
 */
package com.cyrelix.vpn.infrastructure.vpn

import com.cyrelix.vpn.application.port.IVpnConnectionManager
import com.cyrelix.vpn.application.port.VpnConnectionState
import com.cyrelix.vpn.domain.model.ConnectionCredentials
import com.cyrelix.vpn.domain.model.ConnectionMode
import com.cyrelix.vpn.domain.model.VpnServer

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Stub implementation of VPN connection manager.
 * 
 * Connecting is not supported and always throws.
 */
class VpnConnectionManagerStub : IVpnConnectionManager {
    
    private val _connectionState = MutableStateFlow<VpnConnectionState>(VpnConnectionState.Idle)
    override val connectionState: StateFlow<VpnConnectionState> = _connectionState
    
    override suspend fun connect(
        server: VpnServer,
        credentials: ConnectionCredentials,
        mode: ConnectionMode
    ) {
        _connectionState.value = VpnConnectionState.Connecting
        // The throw leaves the state at Connecting, and only disconnect returns it to Idle.
        throw UnsupportedOperationException("VPN connection will be implemented with sing-box integration")
    }
    
    override suspend fun disconnect() {
        // Goes straight to Idle, with no Disconnecting step in between.
        _connectionState.value = VpnConnectionState.Idle
    }
}
