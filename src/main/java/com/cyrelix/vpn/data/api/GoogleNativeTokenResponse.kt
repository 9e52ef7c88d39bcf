/*
 * Token exchange reply in which the access and refresh tokens are required and the email may be
 * null.
 */
package com.cyrelix.vpn.data.api

data class GoogleNativeTokenResponse(
    val access_token: String,
    val refresh_token: String,
    val email: String? = null,
)
