package com.cyrelix.vpn.vpn

/**
 * The activity the notifications open, by name until MainActivity (UI) is in the build.
 */
internal const val MAIN_ACTIVITY = "com.cyrelix.vpn.MainActivity"
