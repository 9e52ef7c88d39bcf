/*
 * Checks host and port when an SRSP endpoint is built, and require throws IllegalArgumentException
 * on either failure.
 */
package com.cyrelix.vpn.domain.model

data class SrspEndpoint(
    val host: String,
    val port: Int,
) {
    init {
        require(isValidHost(host)) { "SRSP endpoint host is invalid" }
        require(port in PORT_MIN..PORT_MAX) { "SRSP endpoint port must be between $PORT_MIN and $PORT_MAX" }
    }

    companion object {
        private const val PORT_MIN = 1
        private const val PORT_MAX = 65535

        fun isValidHost(host: String): Boolean {
            // Only blankness, whitespace, control characters and slashes are rejected, so
            // "host/path" fails but any other text passes.
            if (host.isBlank()) return false
            if (host.any { it.isWhitespace() || it.isISOControl() }) return false
            if (host.contains('/') || host.contains('\\')) return false
            return true
        }
    }
}
