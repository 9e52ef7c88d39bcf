/*
 * Groups the credentials for up to three protocols with one expiry time. Validity is strict: at
 * exactly expiresAt, both isValid forms report false.
 */
package com.cyrelix.vpn.domain.model

import java.util.Date

data class ConnectionCredentials(
    val expiresAt: Date,
    val hysteria2: Hysteria2Creds?,
    val tuic: TuicCreds?,
    val vless: VlessCreds?
) {
    val isValid: Boolean
        get() = Date() < expiresAt

    fun isValid(now: Date): Boolean = now < expiresAt

    val preferredProtocol: VpnProtocol?
        get() = when {
            vless != null -> VpnProtocol.Vless
            hysteria2 != null -> VpnProtocol.Hysteria2
            tuic != null -> VpnProtocol.Tuic
            else -> null
        }

    fun hasProtocol(protocol: VpnProtocol): Boolean = when (protocol) {
        VpnProtocol.Hysteria2 -> hysteria2 != null
        VpnProtocol.Tuic -> tuic != null
        VpnProtocol.Vless -> vless != null
        else -> false
    }
}
