package com.cyrelix.vpn.application.port

/**
 * Результат авторизации.
 */
data class AuthResult(
    val accessToken: String,
    val refreshToken: String,
)
