/*
 * Request body that pairs a Google ID token with an attempt_id, the same field the prepare
 * response carries.
 */
package com.cyrelix.vpn.data.api

data class GoogleNativeTokenRequest(
    val attempt_id: String,
    val id_token: String,
)
