/*
 * Request body with a phone number and optional preferred language.
 */
package com.cyrelix.vpn.data.api

data class TelegramStartRequest(
    val phone: String,
    val preferred_language: String? = null
)
