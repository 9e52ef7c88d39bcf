/*
 * Lists the three platforms, each pairing the prefix written into device ids with its device-class
 * header value and form-factor string.
 */
package com.cyrelix.vpn.data.auth

enum class AndroidPlatformProfile(
    val deviceIdPrefix: String,
    val deviceClassHeader: String,
    val formFactor: String,
) {
    Mobile(deviceIdPrefix = "androidmobile-", deviceClassHeader = "android", formFactor = "mobile"),
    Tv(deviceIdPrefix = "androidtv-", deviceClassHeader = "tv", formFactor = "tv"),
    Automotive(deviceIdPrefix = "automotive-", deviceClassHeader = "automotive", formFactor = "automotive")
}
