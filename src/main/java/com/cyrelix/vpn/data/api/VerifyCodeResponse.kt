package com.cyrelix.vpn.data.api

import com.google.gson.annotations.SerializedName

/**
 * Every field has a default, so an empty response reads as ok false, with accessTokenOrNull
 * returning null.
 */
data class VerifyCodeResponse(
    val ok: Boolean = false,
    val email: String? = null,
    @SerializedName("token") val token: String? = null,
    val access_token: String? = null,
    val refresh_token: String? = null,
) {
    /** Prefers access_token, falls back to token; blank values count as missing. */
    fun accessTokenOrNull(): String? = access_token?.takeIf { it.isNotBlank() }
        ?: token?.takeIf { it.isNotBlank() }
}
