/*
 * Turns calls to the authentication use case into one AuthState stream for the sign-in screens,
 * plus two side flows for a resend that is in flight and its error. Code login runs sendCode and
 * then verifyCode. A resend keeps the CodeSent screen and reports a failure through sendCodeError
 * instead of replacing the state. Google sign-in opens a browser flow and polls it in
 * googleSignInJob until it succeeds, fails or reaches a fixed deadline. A code send, a new Google
 * start, logout and reset each cancel that job first, so an older poll loop cannot overwrite a
 * newer state.
 */
package com.cyrelix.vpn.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.cyrelix.vpn.application.port.IDeviceIdProvider
import com.cyrelix.vpn.application.usecase.AuthenticateUserUseCase
import com.cyrelix.vpn.application.usecase.AuthenticationResult
import com.cyrelix.vpn.application.usecase.GoogleSignInPollResult
import com.cyrelix.vpn.application.usecase.GoogleSignInStartResult
import com.cyrelix.vpn.application.usecase.SendCodeResult
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class AuthViewModel(
    private val authenticateUserUseCase: AuthenticateUserUseCase,
    private val deviceIdProvider: IDeviceIdProvider
) : ViewModel() {

    private companion object {
        /** How long to keep polling for the Google sign-in result. */
        const val GOOGLE_SIGN_IN_TIMEOUT_MS = 180_000L
    }

    /** Incremented on each successful send or resend of a code. */
    private var codeSendGeneration: Long = 0

    /** The running Google sign-in poll loop; a new start, a code send, reset or logout cancels it. */
    private var googleSignInJob: Job? = null

    /**
     * Single screen state, starting at Initial and written only by this class.
     */
    private val _authState = MutableStateFlow<AuthState>(AuthState.Initial)
    val authState: StateFlow<AuthState> = _authState.asStateFlow()

    /**
     * Set only while a resend runs; a first send shows Loading instead.
     */
    private val _sendCodeInProgress = MutableStateFlow(false)
    val sendCodeInProgress: StateFlow<Boolean> = _sendCodeInProgress.asStateFlow()

    /**
     * Message from a failed resend; cleared when a send starts, on a Google start, on clearError
     * and on reset.
     */
    private val _sendCodeError = MutableStateFlow<String?>(null)
    val sendCodeError: StateFlow<String?> = _sendCodeError.asStateFlow()

    fun sendCode(
        method: AuthenticateUserUseCase.LoginMethod,
        identity: String,
        preferredLanguage: String? = null
    ) {
        // Stops any Google poll so its later result cannot replace the state of the code flow.
        googleSignInJob?.cancel()
        viewModelScope.launch {
            // Captured before the state changes so that a failed resend can put this screen back.
            val previous = _authState.value
            // True when the code screen is already showing, for example when the user asks for a
            // new code.
            val isResend = previous is AuthState.CodeSent
            _sendCodeError.value = null
            if (isResend) {
                _sendCodeInProgress.value = true
            } else {
                _authState.value = AuthState.Loading
            }
            try {
                val result =
                    if (method == AuthenticateUserUseCase.LoginMethod.TELEGRAM) {
                        authenticateUserUseCase.sendTelegramCode(identity, preferredLanguage)
                    } else {
                        authenticateUserUseCase.sendCode(identity, preferredLanguage)
                    }
                when (result) {
                    is SendCodeResult.Success -> {
                        // For example, the first success gives 1 and a resend gives 2, so CodeSent
                        // values from two sends differ in at least this field even when identity,
                        // method and cooldown repeat.
                        codeSendGeneration += 1
                        _authState.value =
                            AuthState.CodeSent(
                                identity.trim(),
                                method,
                                result.resendCooldownSeconds,
                                codeSendGeneration
                            )
                    }
                    is SendCodeResult.Failure -> {
                        // The type check also smart-casts previous, so the earlier CodeSent, with
                        // its cooldown and generation, can be restored as it was.
                        if (isResend && previous is AuthState.CodeSent) {
                            _authState.value = previous
                            _sendCodeError.value = result.message
                        } else {
                            // A failed first send has no code screen to return to, so it becomes a
                            // full Error state.
                            _authState.value = AuthState.Error(result.message)
                        }
                    }
                }
            } finally {
                // Runs even when the use case throws or the coroutine is cancelled; after a first
                // send this only writes false again.
                _sendCodeInProgress.value = false
            }
        }
    }

    fun verifyCode(method: AuthenticateUserUseCase.LoginMethod, identity: String, code: String) {
        viewModelScope.launch {
            _authState.value = AuthState.Loading
            // The device id is read on each attempt and passed along with the code to both
            // verification paths.
            val deviceId = deviceIdProvider.getDeviceId()
            val result =
                if (method == AuthenticateUserUseCase.LoginMethod.TELEGRAM) {
                    authenticateUserUseCase.verifyTelegramCode(identity, code, deviceId)
                } else {
                    authenticateUserUseCase.verifyCode(identity, code, deviceId)
                }
            when (result) {
                is AuthenticationResult.Success -> {
                    _authState.value = AuthState.LoggedIn
                }
                is AuthenticationResult.Failure -> {
                    _authState.value = AuthState.Error(result.message)
                }
            }
        }
    }

    fun startGoogleSignIn(preferredLanguage: String? = null) {
        googleSignInJob?.cancel()
        // The job is kept so that the next start, a code send, logout or reset can cancel this
        // loop.
        googleSignInJob = viewModelScope.launch {
            _sendCodeError.value = null
            _authState.value = AuthState.Loading
            when (val start = authenticateUserUseCase.startGoogleSignIn(preferredLanguage)) {
                is GoogleSignInStartResult.Failure -> {
                    _authState.value = AuthState.Error(start.message)
                }
                is GoogleSignInStartResult.Success -> {
                    _authState.value =
                        AuthState.ExternalBrowserPending(
                            "google",
                            start.url,
                            start.flowId
                        )

                    // A zero or negative interval from the server falls back to 1500 ms.
                    val intervalMs = if (start.pollIntervalMs > 0) start.pollIntervalMs else 1500
                    // Deadline of 180000 ms from now; with the 1500 ms default that allows at most
                    // about 120 polls.
                    val deadline = System.currentTimeMillis() + GOOGLE_SIGN_IN_TIMEOUT_MS
                    val flowId = start.flowId
                    while (true) {
                        // Checked before each wait, so a final poll can still land a little after
                        // the deadline and decide the result.
                        if (System.currentTimeMillis() >= deadline) {
                            _authState.value =
                                AuthState.Error(
                                    "Google sign-in timed out. Please try again."
                                )
                            break
                        }
                        // Waiting before each poll lets the browser flow start; because delay can
                        // be cancelled, the loop stops when its job or viewModelScope is cancelled.
                        delay(intervalMs.toLong())
                        when (
                            val poll =
                                authenticateUserUseCase.pollGoogleSignIn(flowId)
                        ) {
                            is GoogleSignInPollResult.Success -> {
                                _authState.value = AuthState.LoggedIn
                                break
                            }
                            is GoogleSignInPollResult.Failure -> {
                                _authState.value = AuthState.Error(poll.message)
                                break
                            }
                            is GoogleSignInPollResult.Pending -> Unit
                        }
                    }
                }
            }
        }
    }

    /**
     * Cancels polling before the use case logs out; the state returns to Initial only after logout
     * returns.
     */
    fun logout() {
        googleSignInJob?.cancel()
        viewModelScope.launch {
            authenticateUserUseCase.logout()
            _authState.value = AuthState.Initial
        }
    }

    /**
     * Runs synchronously: only Error changes, to Initial, while CodeSent and every other state
     * stay as they are apart from the cleared resend error.
     */
    fun clearError() {
        _sendCodeError.value = null
        _authState.value =
            when (val s = _authState.value) {
                is AuthState.Error -> AuthState.Initial
                is AuthState.CodeSent -> s
                else -> _authState.value
            }
    }

    fun reset() {
        googleSignInJob?.cancel()
        // Restarting the count means the next successful send produces generation 1 again.
        codeSendGeneration = 0
        _sendCodeError.value = null
        _authState.value = AuthState.Initial
    }
}
