/*
 * Request body asking for an HMAC key for one device id.
 */
package com.cyrelix.vpn.data.api

data class HmacIssueRequest(
    val device_id: String
)
