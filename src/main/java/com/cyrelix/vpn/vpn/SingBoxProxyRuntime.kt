package com.cyrelix.vpn.vpn

import com.cyrelix.vpn.di.AppContainer
import com.cyrelix.vpn.domain.model.ConnectionCredentials
import com.cyrelix.vpn.domain.model.ConnectionMode
import com.cyrelix.vpn.domain.model.VpnServer
import com.cyrelix.vpn.infrastructure.singbox.SingBoxStatus

import kotlinx.coroutines.flow.first

/**
 * Starts the local sing-box proxy (below Android 10) through the container's SingBoxManager;
 * throws when the process does not come up.
 */
internal fun startSingBoxProxy(container: AppContainer, server: VpnServer, credentials: ConnectionCredentials) {
    container.singBoxManager.start(server, credentials, ConnectionMode.Proxy)
}

/**
 * Waits until the running proxy fails or exits and hands that to the service's failure path. A
 * requested stop cancels this job first, so it is not reported.
 */
internal suspend fun monitorSingBoxLoop(container: AppContainer, service: CyreLixProxyService, serverId: String) {
    val status = container.singBoxManager.status.first { it is SingBoxStatus.Failed || it is SingBoxStatus.Idle }
    service.handleFailure(serverId, (status as? SingBoxStatus.Failed)?.message ?: "sing-box proxy stopped")
}
