package com.cyrelix.vpn.application.port

/**
 * Репозиторий авторизации.
 */
interface IAuthenticationRepository {
    /**
     * Запрашивает отправку OTP кода на email.
     */
    suspend fun sendCode(
        email: String,
        preferredLanguage: String? = null,
    ): Long

    /**
     * Верифицирует OTP код и получает токены.
     * @return AuthResult с access и refresh токенами
     */
    suspend fun verifyCode(
        email: String,
        code: String,
        deviceId: String?,
    ): AuthResult

    /**
     * Sends OTP code via Telegram bot.
     */
    suspend fun sendTelegramCode(
        phone: String,
        preferredLanguage: String? = null,
    ): Long

    /**
     * Verifies Telegram OTP code and starts auth session.
     */
    suspend fun verifyTelegramCode(
        phone: String,
        code: String,
        deviceId: String?,
    ): AuthResult

    /**
     * Запускает авторизацию через Google.
     * Возвращает URL для открытия в браузере.
     *
     * @return GoogleAuthStartResult с url и flowId
     */
    suspend fun startGoogleAuth(preferredLanguage: String? = null): GoogleAuthStartResult

    /**
     * Проверяет готовность авторизации Google.
     *
     * @param flowId UUID flow из startGoogleAuth
     * @return GoogleAuthPollResult с обновлённым состоянием
     */
    suspend fun pollGoogleAuth(flowId: String): GoogleAuthPollResult

    /**
     * Устанавливает токен авторизации для последующих запросов.
     */
    fun setAuthToken(token: String?)
}
