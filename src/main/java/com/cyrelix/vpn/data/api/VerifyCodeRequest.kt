/*
 * Carries an email address and its code; device and language are optional.
 */
package com.cyrelix.vpn.data.api

data class VerifyCodeRequest(
    val email: String,
    val code: String,
    val device_id: String? = null,
    val preferred_language: String? = null,
)
