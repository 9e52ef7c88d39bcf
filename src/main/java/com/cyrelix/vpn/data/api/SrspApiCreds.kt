/*
 * Holds a server's credentials as received from the API, including a second, chained egress server
 * with its own server name, mode, masquerade domain and public key.
 */
package com.cyrelix.vpn.data.api

import com.google.gson.annotations.SerializedName

/**
 * Every field has a default, so a missing JSON key leaves a null string or a port of 0.
 */
data class SrspApiCreds(
    val host: String? = null,
    val port: Int = 0,
    val uuid: String? = null,
    @SerializedName("mode") val mode: String? = null,
    val transport_mode: String? = null,
    val sni: String? = null,
    val server_name: String? = null,
    val masquerade_domain: String? = null,
    val public_key: String? = null,
    val reality_public_key: String? = null,
    val reality_short_id: String? = null,
    val role: String? = null,
    val chain_egress: String? = null,
    val chain_egress_sni: String? = null,
    val chain_egress_mode: String? = null,
    val chain_egress_masquerade_domain: String? = null,
    val chain_egress_public_key: String? = null,
)
