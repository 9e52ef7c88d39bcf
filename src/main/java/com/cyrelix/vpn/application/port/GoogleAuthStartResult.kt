package com.cyrelix.vpn.application.port

/**
 * Результат запуска авторизации.
 * Содержит URL для открытия в браузере.
 */
data class GoogleAuthStartResult(
    val url: String,
    val flowId: String,
    val pollIntervalMs: Int,
)
