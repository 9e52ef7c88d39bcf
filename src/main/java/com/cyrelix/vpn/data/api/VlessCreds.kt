/*
 * Holds VLESS server credentials; flow and sni are required, while fingerprint, public_key and
 * short_id may be null.
 */
package com.cyrelix.vpn.data.api

import com.google.gson.annotations.SerializedName

data class VlessCreds(
    val host: String,
    val port: Int,
    val uuid: String,
    val flow: String,
    @SerializedName("sni") val sni: String,
    val fingerprint: String?,
    val public_key: String?,
    val short_id: String?,
)
