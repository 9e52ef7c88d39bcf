/*
 * Holds TUIC server credentials; congestion_control must be passed explicitly, though null is
 * allowed.
 */
package com.cyrelix.vpn.data.api

import com.google.gson.annotations.SerializedName

data class TuicCreds(
    val host: String,
    val port: Int,
    val uuid: String,
    val password: String,
    val congestion_control: String?,
    @SerializedName("sni") val sni: String? = null,
)
