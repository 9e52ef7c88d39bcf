/*
 * Maps a server DTO from the API to the domain VpnServer.
 */
package com.cyrelix.vpn.infrastructure.repository

import com.cyrelix.vpn.data.api.ServerDto
import com.cyrelix.vpn.domain.model.VpnServer
import com.cyrelix.vpn.domain.model.VpnServerStatus

/**
 * Location falls back to the name and country code to an empty string; status is compared in lower
 * case, so "ONLINE" gives Online, and null or any other text gives Unknown.
 */
fun ServerDto.toDomain(): VpnServer = VpnServer(
    id = id,
    name = name,
    location = location ?: name,
    countryCode = country_code ?: "",
    endpoint = endpoint,
    port = port,
    priority = priority,
    status = when (status?.lowercase()) {
        "online" -> VpnServerStatus.Online
        "offline" -> VpnServerStatus.Offline
        "maintenance" -> VpnServerStatus.Maintenance
        else -> VpnServerStatus.Unknown
    },
    pingMilliseconds = ping_milliseconds,
    loadPercentage = load_percentage,
    activeUsers = active_users
)
