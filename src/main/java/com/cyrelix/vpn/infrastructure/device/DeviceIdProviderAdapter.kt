package com.cyrelix.vpn.infrastructure.device

import android.content.Context

import com.cyrelix.vpn.application.port.IDeviceIdProvider
import com.cyrelix.vpn.data.auth.getOrCreateDeviceId

/**
 * Provides the device identifier, creating it on first use.
 */
class DeviceIdProviderAdapter(private val context: Context) : IDeviceIdProvider {

    /**
     * Delegates to getOrCreateDeviceId with the held context; creation on first call happens
     * there.
     */
    override suspend fun getDeviceId(): String = getOrCreateDeviceId(context)
}
