/*
 * Maps a device id back to its platform by prefix after trimming and lowercasing it, so a null,
 * blank or unprefixed id yields Mobile.
 */
package com.cyrelix.vpn.data.auth

fun platformProfileFromDeviceId(deviceId: String?): AndroidPlatformProfile {
    val normalized = deviceId?.trim()?.lowercase().orEmpty()
    return when {
        normalized.startsWith(AndroidPlatformProfile.Tv.deviceIdPrefix) -> AndroidPlatformProfile.Tv
        normalized.startsWith(AndroidPlatformProfile.Automotive.deviceIdPrefix) -> AndroidPlatformProfile.Automotive
        else -> AndroidPlatformProfile.Mobile
    }
}
