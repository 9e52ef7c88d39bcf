/*
 * Renders the sign-in screen from the auth view model's flows and keeps only local input: method
 * tab, e-mail, phone, code and the resend count-down. Sending a code, verifying it and the Google
 * browser sign-in all go through the view model. State changes come back through authState, and
 * one effect turns them into navigation, the code form or a browser launch. The code form appears
 * only for the tab whose code was sent, and a count-down gates resending.
 */
package com.cyrelix.vpn.ui.login

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.cyrelix.vpn.R
import com.cyrelix.vpn.application.usecase.AuthenticateUserUseCase.LoginMethod
import com.cyrelix.vpn.di.AppContainer
import com.cyrelix.vpn.localization.AppLocaleManager
import com.cyrelix.vpn.ui.AuthState
import com.cyrelix.vpn.ui.adaptive.CyreLixAdaptiveInfo
import com.cyrelix.vpn.ui.adaptive.limitWidthOnWideScreen
import com.cyrelix.vpn.ui.common.PhoneCountries
import kotlinx.coroutines.delay

/**
 * Codes are digits only and exactly this long: input is cut to it, and Verify stays off until it
 * is reached.
 */
private const val CODE_LENGTH = 6

/**
 * Log in by a code sent to an e-mail address or through Telegram, or with Google in the browser.
 * Calls onLoggedIn once the tokens are stored.
 */
@Composable
fun LoginScreen(
    container: AppContainer,
    onLoggedIn: () -> Unit,
    onBack: () -> Unit,
    adaptiveInfo: CyreLixAdaptiveInfo = CyreLixAdaptiveInfo.compact,
) {
    val context = LocalContext.current
    // Remembered without a key, so one view model lives while this screen stays in composition;
    // returning to Login later builds a new one.
    val viewModel = remember { container.createAuthViewModel() }
    val authState by viewModel.authState.collectAsState()
    // Send-code progress and errors come on their own flows, apart from authState.
    val sendCodeInProgress by viewModel.sendCodeInProgress.collectAsState()
    val sendCodeError by viewModel.sendCodeError.collectAsState()
    // Read once, so a language change while the screen is open reaches neither the send action,
    // the default phone country nor the Google start.
    val language = remember { AppLocaleManager.currentLanguageTag() }
    val loginMethod = remember { mutableStateOf(LoginMethod.EMAIL) }
    val email = remember { mutableStateOf("") }
    val phone = remember { mutableStateOf("") }
    // Remembered once, so it is handed the state holders rather than their values, which would be
    // frozen at first composition.
    val sendCode = remember { SendCodeAction(viewModel, language, loginMethod, phone, email) }
    var code by remember { mutableStateOf("") }
    // The last code sent stays on screen after a failed verify, so the code can be typed again.
    var codeSent by remember { mutableStateOf<AuthState.CodeSent?>(null) }
    // Seconds left before Resend is allowed; 0 means it is allowed.
    var resendSeconds by remember { mutableIntStateOf(0) }

    // A local copy gives the smart casts below a stable value; the delegated authState cannot be
    // smart cast.
    val state = authState
    // Keyed on the state value, so each new state acts once; recomposing with the same state
    // neither re-opens the browser nor calls onLoggedIn again.
    LaunchedEffect(state) {
        when (state) {
            is AuthState.LoggedIn -> onLoggedIn()
            is AuthState.CodeSent -> codeSent = state
            is AuthState.ExternalBrowserPending -> openInBrowser(context, state.url)
            else -> Unit
        }
    }
    // Each successful send starts the resend count-down again.
    LaunchedEffect(codeSent?.sendGeneration) {
        // A new sendGeneration cancels the running loop and starts over from the new cooldown;
        // with nothing sent it starts at 0 and does not loop. A cooldown of 30 ticks down to 0 in
        // about 30 seconds.
        resendSeconds = codeSent?.resendCooldownSeconds ?: 0
        while (resendSeconds > 0) {
            // Leaving the screen cancels this effect, and the count-down ends with it.
            delay(1000)
            resendSeconds -= 1
        }
    }

    // While loading, Send, Verify, Resend and the Google button are disabled.
    val busy = state is AuthState.Loading
    // A code sent by the other method is hidden, so switching tabs shows Send code again and
    // switching back restores the code form.
    val shownCodeSent = codeSent?.takeIf { it.method == loginMethod.value }
    // An authState error wins over a send-code error; both show in the same place below.
    val error = (state as? AuthState.Error)?.message ?: sendCodeError
    val muted = MaterialTheme.colorScheme.onSurfaceVariant

    Column(
        modifier = Modifier
            .fillMaxSize()
            .windowInsetsPadding(WindowInsets.statusBars)
            .navigationBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Column(
            modifier = Modifier.limitWidthOnWideScreen(adaptiveInfo, 440.dp).fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            TextButton(onClick = onBack) { Text(stringResource(R.string.back)) }
            Text(stringResource(R.string.login), style = MaterialTheme.typography.headlineMedium)
            Text(stringResource(R.string.login_section_code), style = MaterialTheme.typography.titleSmall, color = muted)
            // The selected tab is the enum ordinal, so the Tab order here must follow
            // LoginMethod's declaration order.
            TabRow(selectedTabIndex = loginMethod.value.ordinal) {
                Tab(
                    selected = loginMethod.value == LoginMethod.EMAIL,
                    onClick = { loginMethod.value = LoginMethod.EMAIL },
                    text = { Text(stringResource(R.string.login_tab_email)) },
                )
                Tab(
                    selected = loginMethod.value == LoginMethod.TELEGRAM,
                    onClick = { loginMethod.value = LoginMethod.TELEGRAM },
                    text = { Text(stringResource(R.string.login_tab_telegram)) },
                )
            }
            if (loginMethod.value == LoginMethod.EMAIL) {
                // Each edit also clears the shown error, as do the phone and code fields.
                OutlinedTextField(
                    value = email.value,
                    onValueChange = { email.value = it; viewModel.clearError() },
                    label = { Text(stringResource(R.string.email)) },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                    modifier = Modifier.fillMaxWidth(),
                )
            } else {
                // The flag is the country the number is read as: its own "+code", else the default.
                val country = PhoneCountries.parseInput(phone.value, PhoneCountries.defaultForLanguage(language)).country
                // The text is stored as typed; the detected country only sets the flag and the
                // dial-code placeholder.
                OutlinedTextField(
                    value = phone.value,
                    onValueChange = { phone.value = it; viewModel.clearError() },
                    label = { Text(stringResource(R.string.phone)) },
                    leadingIcon = { Text(country.flag) },
                    placeholder = { Text(country.dialCode) },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                    modifier = Modifier.fillMaxWidth(),
                )
                Text(stringResource(R.string.telegram_bot_hint), style = MaterialTheme.typography.bodySmall, color = muted)
            }

            // Send code shows until a code for this tab has gone out; then the code form takes its
            // place.
            if (shownCodeSent == null) {
                Button(onClick = sendCode, enabled = !busy, modifier = Modifier.fillMaxWidth()) {
                    Text(stringResource(R.string.send_code))
                }
            } else {
                val prompt = if (shownCodeSent.method == LoginMethod.TELEGRAM) R.string.enter_telegram_code else R.string.enter_code
                Text(stringResource(prompt), style = MaterialTheme.typography.bodyMedium)
                // Non-digits are dropped and the rest is cut to six, so pasting "12-34 567" gives
                // "123456".
                OutlinedTextField(
                    value = code,
                    onValueChange = { code = it.filter(Char::isDigit).take(CODE_LENGTH); viewModel.clearError() },
                    label = { Text(stringResource(R.string.code)) },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                    modifier = Modifier.fillMaxWidth(),
                )
                // Uses the method and identity stored with the sent code, not the current field
                // text, so editing the e-mail after sending does not change what is verified.
                Button(
                    onClick = { viewModel.verifyCode(shownCodeSent.method, shownCodeSent.identity, code) },
                    enabled = !busy && code.length == CODE_LENGTH,
                    modifier = Modifier.fillMaxWidth(),
                ) { Text(stringResource(R.string.verify)) }
                // Needs no load, no send running and the count-down at 0; until then the label
                // shows the seconds left.
                TextButton(onClick = sendCode, enabled = !busy && !sendCodeInProgress && resendSeconds == 0) {
                    Text(
                        if (resendSeconds > 0) stringResource(R.string.resend_code_in, resendSeconds)
                        else stringResource(R.string.resend_code)
                    )
                }
            }
            // One spinner covers both a running auth step and a running send.
            if (busy || sendCodeInProgress) {
                CircularProgressIndicator(modifier = Modifier.align(Alignment.CenterHorizontally))
            }
            // Nothing is shown when neither source has an error.
            error?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium) }

            Spacer(Modifier.height(12.dp))
            HorizontalDivider(color = MaterialTheme.colorScheme.outline)
            Text(stringResource(R.string.login_section_google), style = MaterialTheme.typography.titleSmall, color = muted)
            if (state is AuthState.ExternalBrowserPending) {
                // The view model polls until the browser sign-in ends or times out.
                Text(stringResource(R.string.google_continue_in_browser), style = MaterialTheme.typography.titleMedium)
                Text(stringResource(R.string.google_return_to_app), style = MaterialTheme.typography.bodyMedium, color = muted)
                CircularProgressIndicator(modifier = Modifier.align(Alignment.CenterHorizontally))
                // Opens the same URL again, for when the browser was closed before sign-in ended.
                OutlinedButton(onClick = { openInBrowser(context, state.url) }, modifier = Modifier.fillMaxWidth()) {
                    Text(stringResource(R.string.google_open_browser))
                }
            } else {
                Text(stringResource(R.string.login_google_note), style = MaterialTheme.typography.bodySmall, color = muted)
                // Passes the language that was read once at first composition.
                OutlinedButton(
                    onClick = { viewModel.startGoogleSignIn(language) },
                    enabled = !busy,
                    modifier = Modifier.fillMaxWidth(),
                ) { Text(stringResource(R.string.google_login)) }
            }
        }
    }
}

/**
 * Sends the URL to whichever app handles ACTION_VIEW for it.
 */
private fun openInBrowser(context: Context, url: String) {
    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
}
