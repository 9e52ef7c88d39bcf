package com.cyrelix.vpn.domain.model

/**
 * Stored secrets for a TUIC hop.
 */
data class TuicCreds(
    val host: String,
    val port: Int,
    val uuid: String,
    val password: String,
    val congestionControl: String? = null, // congestion control algorithm name
    val serverName: String? = null, // SNI for TLS
)
