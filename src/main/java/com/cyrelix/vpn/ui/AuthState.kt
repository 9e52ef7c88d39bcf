/*
 * Models the login flow's states as a sealed hierarchy, so an exhaustive when over AuthState must
 * cover idle, loading, code sent, external browser pending, logged in and error.
 */
package com.cyrelix.vpn.ui

import com.cyrelix.vpn.application.usecase.AuthenticateUserUseCase

// ── Login Flow ──────────────────────────────────────────────────────
sealed class AuthState {
    data object Initial : AuthState()
    data object Loading : AuthState()

    /**
     * Because data classes compare by value, sendGeneration keeps two sends to the same identity
     * from being equal states.
     */
    data class CodeSent(
        val identity: String,
        val method: AuthenticateUserUseCase.LoginMethod,
        val resendCooldownSeconds: Int,
        val sendGeneration: Long
    ) : AuthState()

    data class ExternalBrowserPending(
        val provider: String,
        val url: String,
        val flowId: String
    ) : AuthState()

    data object LoggedIn : AuthState()
    data class Error(val message: String) : AuthState()
}
