/*
 * Contract for whatever supplies this device's identifier string.
 */
package com.cyrelix.vpn.application.port

interface IDeviceIdProvider {
    suspend fun getDeviceId(): String
}
