/*
 * Refresh reply whose access token may come under the key token or access_token.
 */
package com.cyrelix.vpn.data.api

import com.google.gson.annotations.SerializedName

data class RefreshResponse(
    @SerializedName("token") val token: String? = null,
    val access_token: String? = null,
    val refresh_token: String? = null,
) {
    /**
     * access_token wins over token, and blank values count as missing.
     */
    fun accessTokenOrNull(): String? = access_token?.takeIf { it.isNotBlank() } ?: token?.takeIf { it.isNotBlank() }
    /**
     * Falls back to existing when no non-blank refresh token arrives.
     */
    fun refreshTokenOrNull(existing: String? = null): String? =
        refresh_token?.takeIf { it.isNotBlank() } ?: existing?.takeIf { it.isNotBlank() }
}
