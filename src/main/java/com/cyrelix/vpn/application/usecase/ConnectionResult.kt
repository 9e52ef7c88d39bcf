/*
 * Sealed set of three connection outcomes, so a when over them can be exhaustive.
 */
package com.cyrelix.vpn.application.usecase

import com.cyrelix.vpn.domain.model.ConnectionCredentials
import com.cyrelix.vpn.domain.model.VpnServer

sealed class ConnectionResult {
    data class Success(
        val server: VpnServer,
        val credentials: ConnectionCredentials,
    ) : ConnectionResult()

    data class Failure(val message: String) : ConnectionResult()

    /**
     * Besides the message, names the active device; its bucket, class and last-seen time may be
     * null.
     */
    data class PlatformConflict(
        val message: String,
        val activeDeviceId: String,
        val platformBucket: String?,
        val activeDeviceClass: String?,
        val lastSeenAt: String?,
    ) : ConnectionResult()
}
