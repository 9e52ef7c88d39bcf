/*
 * Exposes the connect repository's server list to the application layer as domain VpnServer
 * objects.
 */
package com.cyrelix.vpn.infrastructure.repository

import com.cyrelix.vpn.application.port.IVpnServerRepository
import com.cyrelix.vpn.data.api.ConnectRepository
import com.cyrelix.vpn.domain.model.VpnServer

class VpnServerRepositoryAdapter(
    private val connectRepository: ConnectRepository
) : IVpnServerRepository {
    override suspend fun getAllServers(): List<VpnServer> =
        connectRepository.getServers().map { it.toDomain() }

    /**
     * Fetches the full list and matches ids exactly. The first match is mapped, and null is
     * returned when no id matches.
     */
    override suspend fun getServerById(serverId: String): VpnServer? =
        connectRepository.getServers().find { it.id == serverId }?.toDomain()
}
