/*
 * Gson-mapped server record; @SerializedName binds JSON keys host, ping_ms and load_percent to
 * endpoint, ping_milliseconds and load_percentage.
 */
package com.cyrelix.vpn.data.api

import com.google.gson.annotations.SerializedName

data class ServerDto(
    val id: String,
    val name: String,
    val location: String?,
    val city: String?,
    val country_code: String?,
    @SerializedName("host") val endpoint: String?,
    val port: Int = 443,
    val priority: Int = 1,
    val status: String?,
    @SerializedName("ping_ms") val ping_milliseconds: Int?,
    @SerializedName("load_percent") val load_percentage: Int?,
    val active_users: Int?
)
