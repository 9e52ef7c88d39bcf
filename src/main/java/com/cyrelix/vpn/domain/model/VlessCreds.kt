package com.cyrelix.vpn.domain.model

/**
 * VLESS+REALITY credentials.
 */
data class VlessCreds(
    val host: String,
    val port: Int,
    val uuid: String,
    val flow: String,
    val serverName: String, // SNI for REALITY handshake
    val fingerprint: String? = null,
    val publicKey: String,
    val shortId: String,
)
