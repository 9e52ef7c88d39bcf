package com.cyrelix.vpn.application.port

/**
 * Результат polling.
 */
data class GoogleAuthPollResult(
    val isPending: Boolean,
    val accessToken: String? = null,
    val refreshToken: String? = null,
    val email: String? = null,
    val errorCode: String? = null,
)
