/*
 * Start reply: success flag, TTL seconds and optional resend cooldown.
 */
package com.cyrelix.vpn.data.api

data class TelegramStartResponse(
    val ok: Boolean,
    val ttl_sec: Long,
    val resend_cooldown_seconds: Long? = null
)
