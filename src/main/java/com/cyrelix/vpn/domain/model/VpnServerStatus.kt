/*
 * Server states, of which only Online can make VpnServer.isAvailable true.
 */
package com.cyrelix.vpn.domain.model

enum class VpnServerStatus {
    Unknown,
    Online,
    Offline,
    Maintenance
}
