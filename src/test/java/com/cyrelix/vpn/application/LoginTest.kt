/*
 * Checks AuthenticateUserUseCase's e-mail code, Telegram code and Google browser sign-in flows
 * against StubBackend, reading back the codes it issued through lastCode. Each case clears the
 * container's token store first, so any tokens asserted afterwards can only come from that case's
 * login. One case swaps the HTTP API for a reflection proxy to feed the use case a crafted answer.
 */
package com.cyrelix.vpn.application

import androidx.test.core.app.ApplicationProvider
import com.cyrelix.vpn.CyreLixApplication
import com.cyrelix.vpn.StubBackendRule
import com.cyrelix.vpn.application.usecase.AuthenticateUserUseCase
import com.cyrelix.vpn.application.usecase.AuthenticationResult
import com.cyrelix.vpn.application.usecase.GoogleSignInPollResult
import com.cyrelix.vpn.application.usecase.GoogleSignInStartResult
import com.cyrelix.vpn.application.usecase.SendCodeResult
import com.cyrelix.vpn.data.api.AuthApi
import com.cyrelix.vpn.data.api.VerifyCodeResponse
import com.cyrelix.vpn.infrastructure.repository.AuthRepositoryAdapter
import java.lang.reflect.Proxy
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    @get:Rule val backend = StubBackendRule()
    private val container = ApplicationProvider.getApplicationContext<CyreLixApplication>().container
    private val auth = container.authenticateUserUseCase
    private val tokens = container.getTokenStore()

    @Test
    fun emailCodeLoginTakesSixDigitsAndStoresBothTokens() = runBlocking {
        tokens.clear()
        assertEquals(SendCodeResult.Success(30), auth.sendCode(" Ann@Example.TEST "))
        val code = backend.server.lastCode("ann@example.test")
        // drop(1) leaves five digits, which are refused. Later, chunked(3) turns "123456" into
        // "123 456", which still succeeds, so spaces in the code are ignored.
        val short = auth.verifyCode("ann@example.test", code.drop(1), null)
        assertEquals(AuthenticationResult.Failure("Please enter a valid 6-digit code"), short)
        assertTrue(auth.verifyCode("ann@example.test", code.chunked(3).joinToString(" "), null) is AuthenticationResult.Success)
        assertNotNull(tokens.getAccessToken())
        assertNotNull(tokens.getRefreshToken())
    }

    @Test
    fun telegramCodeLoginStoresTheSession() = runBlocking {
        tokens.clear()
        assertTrue(auth.sendTelegramCode(" +1 555 123 4567 ") is SendCodeResult.Success)
        // The code is filed under "+15551234567", so the padding and spaces of the typed number
        // are gone after normalisation.
        val code = backend.server.lastCode("+15551234567")
        assertTrue(auth.verifyTelegramCode("+1 555 123 4567", code, "androidmobile-t") is AuthenticationResult.Success)
        assertNotNull(tokens.getRefreshToken())
    }

    @Test
    fun aLoginAnswerWithoutARefreshTokenStoresNothing() = runBlocking {
        tokens.clear()
        // The proxy answers every AuthApi method with the same response, which has an access token
        // but no refresh token.
        val api = Proxy.newProxyInstance(AuthApi::class.java.classLoader, arrayOf(AuthApi::class.java)) { _, _, _ ->
            VerifyCodeResponse(ok = true, access_token = "access-only")
        } as AuthApi
        val useCase = AuthenticateUserUseCase(AuthRepositoryAdapter(api), container.vpnServerRepository, tokens)
        val result = useCase.verifyCode("ann@example.test", "123456", null)
        assertEquals(AuthenticationResult.Failure("Authentication failed: refresh token missing in API response"), result)
        // Neither token is kept when the refresh token is missing, not even the access token that
        // did arrive.
        assertNull(tokens.getAccessToken())
    }

    @Test
    fun googleBrowserSignInPollsUntilTheConsentPageIsOpenedAndMapsADenial() = runBlocking {
        tokens.clear()
        val start = auth.startGoogleSignIn() as GoogleSignInStartResult.Success
        assertEquals(GoogleSignInPollResult.Pending, auth.pollGoogleSignIn(start.flowId))
        // Fetching the URL is what StubBackend takes as the user opening it; before that, the poll
        // stays Pending.
        openInBrowser(start.url)
        assertEquals(GoogleSignInPollResult.Success, auth.pollGoogleSignIn(start.flowId))
        assertNotNull(tokens.getRefreshToken())

        val denied = auth.startGoogleSignIn() as GoogleSignInStartResult.Success
        // The start URL already carries a query, so "&deny=1" adds a parameter that makes
        // StubBackend refuse consent.
        openInBrowser(denied.url + "&deny=1")
        assertEquals(GoogleSignInPollResult.Failure("Google sign-in was cancelled"), auth.pollGoogleSignIn(denied.flowId))
    }

    private fun openInBrowser(url: String) = URL(url).openStream().use { it.readBytes() }
}
