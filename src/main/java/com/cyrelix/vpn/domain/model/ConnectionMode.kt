/*
 * Connection modes paired with the strings they are stored as.
 */
package com.cyrelix.vpn.domain.model

enum class ConnectionMode(val storageValue: String) {
    Vpn("vpn"),
    Proxy("proxy");

    companion object {
        /**
         * Case is ignored; null or unmatched values fall back to Vpn.
         */
        fun fromStorageValue(value: String?): ConnectionMode =
            entries.firstOrNull { it.storageValue.equals(value, ignoreCase = true) } ?: Vpn
    }
}
