/*
 * Carries one device entry from the devices list response.
 */
package com.cyrelix.vpn.data.api

data class DeviceDto(
    val id: String,
    val name: String?,
    val last_seen_at: String?,
    val current: Boolean?
)
