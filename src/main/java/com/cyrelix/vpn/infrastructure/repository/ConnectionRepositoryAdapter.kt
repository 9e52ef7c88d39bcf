package com.cyrelix.vpn.infrastructure.repository

import com.cyrelix.vpn.application.port.IConnectionRepository
import com.cyrelix.vpn.application.port.IServerTimeProvider
import com.cyrelix.vpn.data.api.ConnectRepository
import com.cyrelix.vpn.domain.model.ConnectionCredentials

/**
 * Thin delegation to ConnectRepository. Exceptions pass through unchanged.
 */
class ConnectionRepositoryAdapter(
    private val connectRepository: ConnectRepository,
    private val serverTimeProvider: IServerTimeProvider
) : IConnectionRepository {
    override suspend fun warmUp() {
        connectRepository.warmUp()
    }

    override suspend fun requestCredentials(serverId: String): ConnectionCredentials {
        // Credentials are converted with serverTimeProvider, so the domain model is built using
        // the provider's time, not solely the raw response.
        return connectRepository.requestCredentials(serverId).toDomain(serverTimeProvider)
    }

    override suspend fun refreshCredentials(serverId: String): ConnectionCredentials {
        return connectRepository.refreshCredentials(serverId).toDomain(serverTimeProvider)
    }

    override suspend fun revokeDevice(deviceId: String) {
        connectRepository.revokeDevice(deviceId)
    }
}
