/*
 * Lists the package names that bypass the VPN tunnel, both as an ordered list and as a set built
 * from that list, so the two always hold the same packages.
 */
package com.cyrelix.vpn.domain.model

/**
 * Android framework service packages that bypass the VPN tunnel.
 */
object CriticalSystemBypassPackages {
    const val GOOGLE_PLAY_STORE = "com.android.vending"
    const val GOOGLE_PLAY_SERVICES = "com.google.android.gms"
    const val GOOGLE_SERVICES_FRAMEWORK = "com.google.android.gsf"
    const val GOOGLE_SERVICES_FRAMEWORK_LOGIN = "com.google.android.gsf.login"

    val DEFAULT_LIST =
        listOf(
            GOOGLE_PLAY_STORE,
            GOOGLE_PLAY_SERVICES,
            GOOGLE_SERVICES_FRAMEWORK,
            GOOGLE_SERVICES_FRAMEWORK_LOGIN,
        )

    /**
     * Holds the same four packages as DEFAULT_LIST, with constant-time membership lookup.
     */
    val DEFAULT_SET = DEFAULT_LIST.toSet()
}
