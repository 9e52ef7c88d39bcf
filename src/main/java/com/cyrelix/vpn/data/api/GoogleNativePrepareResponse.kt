/*
 * Reply that opens a native Google sign-in, giving an attempt id, the server client id and a
 * nonce.
 */
package com.cyrelix.vpn.data.api

data class GoogleNativePrepareResponse(
    val attempt_id: String,
    val server_client_id: String,
    val nonce: String,
)
