/*
 * A zero-argument callable that reads the chosen login method and the phone or email field from
 * Compose state, then asks the view model to send a verification code in the preferred language.
 */
package com.cyrelix.vpn.ui.login

import androidx.compose.runtime.MutableState
import com.cyrelix.vpn.application.usecase.AuthenticateUserUseCase
import com.cyrelix.vpn.ui.AuthViewModel

internal class SendCodeAction(
    private val viewModel: AuthViewModel,
    private val currentPreferredLanguage: String,
    private val loginMethodState: MutableState<AuthenticateUserUseCase.LoginMethod>,
    private val phoneState: MutableState<String>,
    private val emailState: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        // Telegram login sends to the normalized phone and stores it back into the field
        val target = if (loginMethodState.value == AuthenticateUserUseCase.LoginMethod.TELEGRAM) {
            normalizeTelegramPhone(phoneState.value).also { phoneState.value = it }
        } else {
            // Any login method other than TELEGRAM sends the email field as typed, with no
            // normalization.
            emailState.value
        }
        viewModel.sendCode(loginMethodState.value, target, currentPreferredLanguage)
    }
}
