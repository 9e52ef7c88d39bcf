package com.cyrelix.vpn.vpn

import com.cyrelix.vpn.di.AppContainer
import com.cyrelix.vpn.domain.model.VpnServer

/**
 * Reads a [VpnServer] from the repository.
 *
 * @param container  [AppContainer] providing the server repository.
 * @param serverId          Backend server id.
 * @return Server profile returned by the repository.
 */
internal suspend fun serverById(container: AppContainer, serverId: String): VpnServer? = container.vpnServerRepository.getServerById(serverId)
