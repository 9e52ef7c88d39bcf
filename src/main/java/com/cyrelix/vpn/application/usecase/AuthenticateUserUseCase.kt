/*
 * Coordinates sign-in for the app: e-mail and Telegram one-time codes, a Google flow that the
 * caller polls by flow id, session restore from stored tokens, and logout. Most entry points
 * normalize their input, call the authentication repository, and turn thrown exceptions into
 * Failure results instead of propagating them. Whenever sign-in succeeds, tokens are saved to
 * secure storage first and the access token is then set on the repository. restoreSession checks
 * the saved token by fetching the server list, and clears storage and the repository token once
 * the server rejects it on both attempts.
 */
package com.cyrelix.vpn.application.usecase

import com.cyrelix.vpn.application.port.IAuthenticationRepository
import com.cyrelix.vpn.application.port.ISecureTokenStorage
import com.cyrelix.vpn.application.port.IVpnServerRepository
import java.util.Locale
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.flow.first
import retrofit2.HttpException

class AuthenticateUserUseCase(
    private val authRepository: IAuthenticationRepository,
    private val serverRepository: IVpnServerRepository,
    private val tokenStorage: ISecureTokenStorage
) {
    enum class LoginMethod {
        EMAIL,
        TELEGRAM
    }

    suspend fun sendCode(email: String, preferredLanguage: String? = null): SendCodeResult {
        val normalizedEmail = email.trim().lowercase(Locale.ROOT)
        if (normalizedEmail.isBlank()) {
            return SendCodeResult.Failure("E-mail is required")
        }

        return try {
            val cooldownSeconds = authRepository.sendCode(normalizedEmail, preferredLanguage)
            // The repository's cooldown value is narrowed to Int for the caller, which can use it
            // to time a resend button.
            SendCodeResult.Success(cooldownSeconds.toInt())
        } catch (e: Exception) {
            SendCodeResult.Failure(e.message ?: "Failed to send code")
        }
    }

    suspend fun sendTelegramCode(phone: String, preferredLanguage: String? = null): SendCodeResult {
        // The phone number is only trimmed, so any spaces or dashes inside it reach the repository
        // exactly as typed.
        val normalizedPhone = phone.trim()
        if (normalizedPhone.isBlank()) {
            return SendCodeResult.Failure("Phone is required")
        }

        return try {
            val cooldownSeconds = authRepository.sendTelegramCode(normalizedPhone, preferredLanguage)
            SendCodeResult.Success(cooldownSeconds.toInt())
        } catch (e: Exception) {
            SendCodeResult.Failure(e.message ?: "Failed to send code")
        }
    }

    suspend fun startGoogleSignIn(preferredLanguage: String? = null): GoogleSignInStartResult {
        return try {
            // The returned flowId and pollIntervalMs are what the caller needs to keep calling
            // pollGoogleSignIn until it returns a final result.
            val start = authRepository.startGoogleAuth(preferredLanguage)
            GoogleSignInStartResult.Success(
                url = start.url,
                flowId = start.flowId,
                pollIntervalMs = start.pollIntervalMs
            )
        } catch (e: Exception) {
            GoogleSignInStartResult.Failure(e.message ?: "Failed to start Google sign-in")
        }
    }

    suspend fun verifyCode(email: String, code: String, deviceId: String?): AuthenticationResult {
        val normalizedEmail = email.trim().lowercase(Locale.ROOT)
        // Every non-digit is dropped before validation, so "123 456" and "123-456" both become
        // "123456", while "12a345" shrinks to "12345" and fails the length check.
        val normalizedCode = normalizeVerificationCode(code)

        if (normalizedEmail.isBlank() || normalizedCode.isBlank()) {
            return AuthenticationResult.Failure("E-mail and code are required")
        }
        if (normalizedCode.length != VERIFICATION_CODE_LENGTH) {
            return AuthenticationResult.Failure("Please enter a valid 6-digit code")
        }

        return try {
            val response = authRepository.verifyCode(normalizedEmail, normalizedCode, deviceId)
            // If saveTokens throws, setAuthToken is never reached and a Failure is returned, so
            // the repository is not left holding a token that was never stored.
            tokenStorage.saveTokens(response.accessToken, response.refreshToken)
            authRepository.setAuthToken(response.accessToken)
            AuthenticationResult.Success(response.accessToken)
        } catch (e: Exception) {
            AuthenticationResult.Failure(e.message ?: "Invalid code")
        }
    }

    suspend fun verifyTelegramCode(phone: String, code: String, deviceId: String?): AuthenticationResult {
        val normalizedPhone = phone.trim()
        val normalizedCode = normalizeVerificationCode(code)

        if (normalizedPhone.isBlank() || normalizedCode.isBlank()) {
            return AuthenticationResult.Failure("Phone and code are required")
        }
        if (normalizedCode.length != VERIFICATION_CODE_LENGTH) {
            return AuthenticationResult.Failure("Please enter a valid 6-digit code")
        }

        return try {
            val response = authRepository.verifyTelegramCode(normalizedPhone, normalizedCode, deviceId)
            tokenStorage.saveTokens(response.accessToken, response.refreshToken)
            authRepository.setAuthToken(response.accessToken)
            AuthenticationResult.Success(response.accessToken)
        } catch (e: Exception) {
            AuthenticationResult.Failure(e.message ?: "Invalid code")
        }
    }

    suspend fun pollGoogleSignIn(flowId: String): GoogleSignInPollResult {
        if (flowId.isBlank()) {
            return GoogleSignInPollResult.Failure("Google sign-in session is missing")
        }

        return try {
            val poll = authRepository.pollGoogleAuth(flowId)
            // The order of the branches matters: a pending flow wins over everything else, and a
            // server error code is reported before the tokens are checked.
            when {
                poll.isPending -> GoogleSignInPollResult.Pending
                !poll.errorCode.isNullOrBlank() -> GoogleSignInPollResult.Failure(mapGoogleAuthError(poll.errorCode))
                poll.accessToken.isNullOrBlank() || poll.refreshToken.isNullOrBlank() ->
                    GoogleSignInPollResult.Failure("Google sign-in did not return a valid session")
                else -> {
                    tokenStorage.saveTokens(poll.accessToken, poll.refreshToken)
                    authRepository.setAuthToken(poll.accessToken)
                    GoogleSignInPollResult.Success
                }
            }
        } catch (e: Exception) {
            // Coroutine cancellation, such as the caller stopping its polling loop, is rethrown so
            // that it is not reported as a sign-in Failure.
            if (e is CancellationException) throw e
            GoogleSignInPollResult.Failure(e.message ?: "Failed to complete Google sign-in")
        }
    }

    suspend fun restoreSession(): AuthenticationResult {
        // With no stored access token nothing is cleared, and the method simply reports that there
        // is no session.
        val savedAccess = tokenStorage.getAccessToken() ?: return AuthenticationResult.Failure("No saved session")
        val savedRefresh = tokenStorage.getRefreshToken()

        // An access token without a refresh token counts as a broken session, so both the storage
        // and the repository token are wiped.
        if (savedRefresh.isNullOrBlank()) {
            tokenStorage.clear()
            authRepository.setAuthToken(null)
            return AuthenticationResult.Failure("Saved session incomplete")
        }

        authRepository.setAuthToken(savedAccess)

        // There are at most two probes. For example, if attempt 0 gets a 401, return@repeat moves
        // on to attempt 1, and a 401 or 403 there signs the user out.
        repeat(2) {
            try {
                serverRepository.getAllServers()
                // The first value from the storage flow is read after the request, because the
                // stored token may have been rotated while the request ran. When that value is
                // null, savedAccess is used instead.
                val rotated = tokenStorage.accessToken.first()
                authRepository.setAuthToken(rotated ?: savedAccess)
                return AuthenticationResult.Success(rotated ?: savedAccess)
            } catch (e: HttpException) {
                if (e.code() == 401 || e.code() == 403) {
                    if (it == 0) return@repeat
                    tokenStorage.clear()
                    authRepository.setAuthToken(null)
                    return AuthenticationResult.Failure("Session expired")
                }
                // Прочие HTTP-ошибки при старте — не выбиваем пользователя из входа
                return AuthenticationResult.Success(savedAccess)
            } catch (e: Exception) {
                // Network and other non-HTTP errors keep the user signed in with the saved token
                // rather than forcing a new login.
                return AuthenticationResult.Success(savedAccess)
            }
        }

        return AuthenticationResult.Failure("Session expired")
    }

    /**
     * Only local state is cleared here, and no request is sent to the server.
     */
    suspend fun logout() {
        tokenStorage.clear()
        authRepository.setAuthToken(null)
    }

    private companion object {
        const val VERIFICATION_CODE_LENGTH = 6

        fun normalizeVerificationCode(raw: String): String =
            raw.filter { it.isDigit() }

        /**
         * Known server error codes become user-facing messages, and null or unrecognised codes
         * fall back to a generic message.
         */
        fun mapGoogleAuthError(errorCode: String?): String = when (errorCode) {
            "access_denied" -> "Google sign-in was cancelled"
            "invalid_id_token" -> "Google sign-in could not be verified"
            "invalid_nonce", "missing_nonce" -> "Google sign-in session expired"
            "invalid_claims" -> "Google account is missing required verified profile data"
            "google_not_configured" -> "Google sign-in is not configured on the server"
            "token_exchange_failed" -> "Google sign-in could not be completed"
            "missing_id_token" -> "Google sign-in did not return the required token"
            "token_issue_failed", "db_link_failed" ->
                "Failed to create your session after Google sign-in"
            "native_result_store_failed" ->
                "Server failed to finalize Google sign-in"
            else -> "Google sign-in failed"
        }
    }
}
