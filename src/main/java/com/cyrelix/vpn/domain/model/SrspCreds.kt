/*
 * Holds one SRSP server's connection settings and derives the effective transport mode, masquerade
 * domain and relay-chain status from them.
 */
package com.cyrelix.vpn.domain.model

data class SrspCreds(
    val host: String,
    val port: Int,
    val uuid: String,
    val transportMode: String,
    val serverName: String? = null,
    val masqueradeDomain: String? = null,
    val realityPublicKey: String? = null,
    val realityShortId: String? = null,
    val role: String? = null,
    val chainEgress: SrspChainEgress? = null,
) {
    fun getEffectiveTransportMode(): String {
        // Any casing of "reality" qualifies, but a null or blank public key falls back to
        // "standard".
        if (transportMode.equals("reality", ignoreCase = true) && !realityPublicKey.isNullOrBlank()) {
            return "reality"
        }
        return "standard"
    }

    val isRealityMode: Boolean
        get() = getEffectiveTransportMode() == "reality"

    fun getEffectiveMasqueradeDomain(): String {
        // Blank values count as absent, so the host is used when both fields are null or blank.
        return masqueradeDomain?.takeIf { it.isNotBlank() }
            ?: serverName?.takeIf { it.isNotBlank() }
            ?: host
    }

    val isRelayChain: Boolean
        get() = role.equals("relay", ignoreCase = true) || chainEgress != null
}
