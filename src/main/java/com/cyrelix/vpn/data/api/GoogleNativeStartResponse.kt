/*
 * Holds flow start data: URL, flow id, optional poll interval in milliseconds.
 */
package com.cyrelix.vpn.data.api

data class GoogleNativeStartResponse(
    val url: String,
    val flow_id: String,
    val poll_interval_ms: Int? = null
)
