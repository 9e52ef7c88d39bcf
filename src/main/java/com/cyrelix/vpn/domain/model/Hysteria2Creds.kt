package com.cyrelix.vpn.domain.model

/**
 * obfs and obfsPassword default to null, so both can be omitted.
 */
data class Hysteria2Creds(
    val host: String,
    val port: Int,
    val password: String,
    val serverName: String,
    val obfs: String? = null,
    val obfsPassword: String? = null
)
