/*
 * Carries one Shadowsocks server's host, port, method, password and optional serverName.
 */
package com.cyrelix.vpn.domain.model

data class ShadowsocksCreds(
    val host: String,
    val port: Int,
    val method: String,
    val password: String,
    val serverName: String? = null,
)
