/*
 * Request body for sending a code to an email address, with an optional preferred language.
 */
package com.cyrelix.vpn.data.api

data class SendCodeRequest(
    val email: String,
    val preferred_language: String? = null,
)
