/*
 * Contract for the component that brings the tunnel up and down and publishes its state as a
 * StateFlow.
 */
package com.cyrelix.vpn.application.port

import com.cyrelix.vpn.domain.model.ConnectionCredentials
import com.cyrelix.vpn.domain.model.ConnectionMode
import com.cyrelix.vpn.domain.model.VpnServer
import kotlinx.coroutines.flow.StateFlow

interface IVpnConnectionManager {
    /**
     * Readers always get the latest state, even if they start collecting late.
     */
    val connectionState: StateFlow<VpnConnectionState>

    suspend fun connect(
        server: VpnServer,
        credentials: ConnectionCredentials,
        mode: ConnectionMode
    )

    suspend fun disconnect()
}
