/*
 * Holds one poll result: status, plus optional tokens, email or error code.
 */
package com.cyrelix.vpn.data.api

data class GoogleNativePollResponse(
    val status: String,
    val access_token: String? = null,
    val refresh_token: String? = null,
    val email: String? = null,
    val error_code: String? = null
)
