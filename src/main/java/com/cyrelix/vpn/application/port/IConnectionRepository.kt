package com.cyrelix.vpn.application.port

import com.cyrelix.vpn.domain.model.ConnectionCredentials

/**
 * Signed connect requests to the backend: key warm-up, credentials and device revocation.
 */
interface IConnectionRepository {
    suspend fun warmUp()

    suspend fun requestCredentials(serverId: String): ConnectionCredentials

    suspend fun refreshCredentials(serverId: String): ConnectionCredentials

    suspend fun revokeDevice(deviceId: String)
}
