/*
 * Describes one SRSP egress and derives the transport, SNI and masquerade domain it actually uses,
 * falling back field by field to the endpoint host.
 */
package com.cyrelix.vpn.domain.model

/**
 * SRSP remote egress: TLS (standard) or REALITY transport.
 */
data class SrspChainEgress(
    val endpoint: SrspEndpoint,
    val transportMode: String,
    val sni: String? = null,
    val masqueradeDomain: String? = null,
    val realityPublicKey: String? = null,
) {
    val isRealityMode: Boolean
        get() = effectiveTransportMode == "reality"

    val effectiveTransportMode: String
        get() = when {
            // REALITY mode needs both a "reality" transportMode in any letter case and a non-blank
            // realityPublicKey; "REALITY" with a blank key yields "standard".
            transportMode.equals("reality", ignoreCase = true) &&
                !realityPublicKey.isNullOrBlank() -> "reality"
            else -> "standard"
        }

    val effectiveMasqueradeDomain: String
        get() = masqueradeDomain?.takeIf { it.isNotBlank() }
            ?: sni?.takeIf { it.isNotBlank() }
            ?: endpoint.host

    /**
     * Prefers sni over masqueradeDomain, the reverse of effectiveMasqueradeDomain; if both are
     * blank, endpoint.host is used.
     */
    val effectiveSni: String
        get() = sni?.takeIf { it.isNotBlank() }
            ?: masqueradeDomain?.takeIf { it.isNotBlank() }
            ?: endpoint.host
}
