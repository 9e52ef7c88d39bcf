package com.cyrelix.vpn.infrastructure.srsp

/** Maps [host] to the form written into the SRSP config. */
internal fun SrspAndroidManager.toConfigHost(host: String): String = resolveSrspHostForConfig(host)
