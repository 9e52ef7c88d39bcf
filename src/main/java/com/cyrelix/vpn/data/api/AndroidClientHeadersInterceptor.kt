/*
 * Adds client-identification headers to each outgoing request, deriving the device class and form
 * factor from the optional device id. Headers the caller already set for Content-Type and
 * X-Device-Id are left alone.
 */
package com.cyrelix.vpn.data.api

import com.cyrelix.vpn.data.auth.platformProfileFromDeviceId
import okhttp3.Interceptor
import okhttp3.Response

class AndroidClientHeadersInterceptor(
    private val deviceIdProvider: (() -> String?)? = null
) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val original = chain.request()
        // With no provider supplied, deviceId is null and the profile is derived from null.
        val deviceId = deviceIdProvider?.invoke()
        val profile = platformProfileFromDeviceId(deviceId)
        // addHeader appends, so a request that already carries Accept ends up with two values
        // rather than one replaced value.
        val builder = original.newBuilder()
            .addHeader("X-Cyrelix-Client", "android")
            .addHeader("X-Device-Class", profile.deviceClassHeader)
            .addHeader("X-Android-Form-Factor", profile.formFactor)
            .addHeader("Accept", "application/json")

        // Bodyless requests such as GET get no Content-Type.
        if (original.body != null && original.header("Content-Type").isNullOrBlank()) {
            builder.addHeader("Content-Type", "application/json")
        }
        if (!deviceId.isNullOrBlank() && original.header("X-Device-Id").isNullOrBlank()) {
            builder.addHeader("X-Device-Id", deviceId)
        }
        // The client secret is empty in this build, so the header is never sent
        if ("".isNotEmpty()) {
            builder.addHeader("X-Android-Secret", "")
        }
        return chain.proceed(builder.build())
    }
}
