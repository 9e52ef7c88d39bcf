/*
 * Carries one Shadowsocks server's address, cipher method, password and optional TLS server name,
 * read from JSON.
 */
package com.cyrelix.vpn.data.api

import com.google.gson.annotations.SerializedName

data class ShadowsocksCreds(
    val host: String,
    val port: Int,
    val method: String,
    val password: String,
    @SerializedName("sni") val sni: String? = null, // SNI/server name for TLS
)
