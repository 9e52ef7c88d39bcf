/*
 * Connect result, in which the expiry and each protocol's credentials may be null.
 */
package com.cyrelix.vpn.data.api

data class ConnectResponse(
    val expires_at: String?,
    val hysteria2: Hysteria2Creds?,
    val tuic: TuicCreds?,
    val vless: VlessCreds?,
)
