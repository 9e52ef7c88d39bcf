/*
 * Returns the full server list straight from the server repository, with no filtering or sorting.
 */
package com.cyrelix.vpn.application.usecase

import com.cyrelix.vpn.application.port.IVpnServerRepository
import com.cyrelix.vpn.domain.model.VpnServer

class GetServersUseCase(
    private val serverRepository: IVpnServerRepository
) {
    suspend fun execute(): List<VpnServer> = serverRepository.getAllServers()
}
