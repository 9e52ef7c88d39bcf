/*
 * Describes a server with its status and optional load, ping and user counts, from which
 * isAvailable and flag derive display values.
 */
package com.cyrelix.vpn.domain.model

data class VpnServer(
    val id: String,
    val name: String,
    val location: String,
    val countryCode: String,
    val endpoint: String?,
    val port: Int = 443,
    val priority: Int = 1,
    val status: VpnServerStatus = VpnServerStatus.Unknown,
    val pingMilliseconds: Int? = null,
    val loadPercentage: Int? = null,      // 0-100, null = unknown
    val activeUsers: Int? = null,         // null = unknown
) {
    /**
     * Online at 90 percent load is unavailable, Online with unknown load counts as available, and
     * any other status never is.
     */
    val isAvailable: Boolean
        get() = status == VpnServerStatus.Online && (loadPercentage == null || loadPercentage < 90)

    fun flag(): String = countryCodeToFlag(countryCode)

    companion object {
        /** Maps a two-letter country code to its regional indicator flag emoji. */
        fun countryCodeToFlag(code: String?): String {
            if (code.isNullOrBlank() || code.length != 2) return ""
            val upper = code.uppercase()
            // Adding 0x1F1A5 maps 'A' (0x41) to regional indicator A (U+1F1E6), so "US" becomes
            // U+1F1FA U+1F1F8.
            val first = Character.toChars(upper[0].code + 0x1F1A5)
            val second = Character.toChars(upper[1].code + 0x1F1A5)
            return String(first) + String(second)
        }
    }
}
