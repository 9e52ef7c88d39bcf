/*
 * Carries a phone number and its code; device and language are optional.
 */
package com.cyrelix.vpn.data.api

data class TelegramVerifyRequest(
    val phone: String,
    val code: String,
    val device_id: String? = null,
    val preferred_language: String? = null,
)
