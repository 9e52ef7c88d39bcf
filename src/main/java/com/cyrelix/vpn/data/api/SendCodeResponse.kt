/*
 * Reply to a send-code request; ttl_sec is in seconds, and the resend cooldown may be absent.
 */
package com.cyrelix.vpn.data.api

data class SendCodeResponse(
    val ok: Boolean,
    val email: String,
    val ttl_sec: Long,
    val resend_cooldown_seconds: Long? = null,
)
