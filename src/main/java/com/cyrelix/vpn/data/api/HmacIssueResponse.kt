/*
 * Holds an issued HMAC key string and its optional key identifier.
 */
package com.cyrelix.vpn.data.api

data class HmacIssueResponse(
    val key_id: String?,
    val hmac_key: String
)
