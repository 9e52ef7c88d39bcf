package com.cyrelix.vpn.application.port

import com.cyrelix.vpn.domain.model.VpnServer

interface IVpnServerRepository {
    suspend fun getAllServers(): List<VpnServer>

    /**
     * Null when no server has that id.
     */
    suspend fun getServerById(serverId: String): VpnServer?
}
