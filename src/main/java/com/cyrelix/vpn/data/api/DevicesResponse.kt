/*
 * Wraps the device list, defaulting to empty when none is given.
 */
package com.cyrelix.vpn.data.api

data class DevicesResponse(
    val devices: List<DeviceDto> = emptyList()
)
