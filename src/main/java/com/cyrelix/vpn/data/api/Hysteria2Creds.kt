/*
 * Holds host, port, password and SNI, plus optional obfs settings.
 */
package com.cyrelix.vpn.data.api

import com.google.gson.annotations.SerializedName

data class Hysteria2Creds(
    val host: String,
    val port: Int,
    val password: String,
    @SerializedName("sni") val sni: String,
    val obfs: String?,
    val obfs_password: String?
)
