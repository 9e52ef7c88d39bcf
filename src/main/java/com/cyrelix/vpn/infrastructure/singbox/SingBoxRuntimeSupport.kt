/*
 * Accepts only devices whose supported ABI list contains arm64-v8a and otherwise builds an error
 * naming the detected ABIs.
 */
package com.cyrelix.vpn.infrastructure.singbox

import android.os.Build

object SingBoxRuntimeSupport {
    const val REQUIRED_ABI: String = "arm64-v8a"

    fun isSupportedDevice(): Boolean = isSupportedAbi(Build.SUPPORTED_ABIS.toList())

    fun compatibilityErrorOrNull(): String? {
        if (isSupportedDevice()) {
            return null
        }

        return "This Android build currently supports only $REQUIRED_ABI devices. " +
            "Detected ABIs: ${Build.SUPPORTED_ABIS.joinToString()}"
    }

    /**
     * Matches ignoring case; false for an empty list.
     */
    fun isSupportedAbi(supportedAbis: List<String>): Boolean =
        supportedAbis.any { abi -> abi.equals(REQUIRED_ABI, ignoreCase = true) }
}
