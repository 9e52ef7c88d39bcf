/*
 * Checks how the app keeps and renews its login session against StubBackend: restoring with a
 * stale access token, four calls refused at once, and a signed connect that meets a 401. Stale
 * tokens are forced with saveTokens("expired", refresh), which keeps the live refresh token but
 * gives the server an access token it refuses. The refresh token rotates, so once spent it is
 * refused, as the first case shows.
 */
package com.cyrelix.vpn.application

import androidx.test.core.app.ApplicationProvider
import com.cyrelix.vpn.BuildConfig
import com.cyrelix.vpn.CyreLixApplication
import com.cyrelix.vpn.StubBackendRule
import com.cyrelix.vpn.application.usecase.AuthenticationResult
import com.cyrelix.vpn.data.api.RefreshTokenInterceptor
import java.util.concurrent.CyclicBarrier
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.HttpException

@RunWith(RobolectricTestRunner::class)
class SessionTest {
    @get:Rule val backend = StubBackendRule()
    private val app = ApplicationProvider.getApplicationContext<CyreLixApplication>()
    private val container = app.container
    private val auth = container.authenticateUserUseCase
    private val tokens = container.getTokenStore()

    @Test
    fun restoreRefreshesAnExpiredAccessTokenAndClearsADeadSession() = runBlocking {
        tokens.clear()
        assertEquals(AuthenticationResult.Failure("No saved session"), auth.restoreSession())
        container.logIn(backend, "ann@example.test")
        val refresh = tokens.getRefreshToken()!!
        tokens.saveTokens("expired", refresh)

        // Restoring refreshes the session: the returned token is new and is also the one now
        // stored.
        val restored = auth.restoreSession() as AuthenticationResult.Success
        assertNotEquals("expired", restored.token)
        assertEquals(restored.token, tokens.getAccessToken())

        // The refresh token was spent above, so the server refuses it: the session ends.
        tokens.saveTokens("expired", refresh)
        assertEquals(AuthenticationResult.Failure("Session expired"), auth.restoreSession())
        // A refused refresh also wipes the access token, so no half-valid session is left behind.
        assertNull(tokens.getAccessToken())
    }

    @Test
    fun callsRefusedTogetherKeepTheRotatedRefreshToken() = runBlocking {
        container.logIn(backend, "ann@example.test")
        tokens.saveTokens("expired", tokens.getRefreshToken()!!)
        // Four calls get their 401 at the same moment. One refreshes; the others wait on its lock and
        // then go again with its tokens.
        val together = CyclicBarrier(4)
        // Interceptors run in the order they are added, so the barrier interceptor sits inside
        // RefreshTokenInterceptor and sees each raw 401 first. It holds every thread until all
        // four have one, so they reach the refresh logic together. Their retries get 200, so each
        // thread awaits the barrier once.
        val client = OkHttpClient.Builder()
            .addInterceptor(RefreshTokenInterceptor(app, tokens, container.serverTimeProvider))
            .addInterceptor { chain -> chain.proceed(chain.request()).also { if (it.code == 401) together.await() } }
            .build()
        val request = Request.Builder().url("${BuildConfig.API_BASE_URL}me/servers").header("Authorization", "Bearer expired").build()
        val codes = IntArray(4)
        // Each thread writes only its own slot, and join makes those writes visible before the
        // assertion reads them.
        List(4) { i -> thread { codes[i] = client.newCall(request).execute().use { it.code } } }.forEach { it.join() }
        assertEquals(List(4) { 200 }, codes.toList())

        // The stored refresh token is the live one, so the session can still be refreshed.
        tokens.saveTokens("expired", tokens.getRefreshToken()!!)
        assertTrue(auth.restoreSession() is AuthenticationResult.Success)
    }

    @Test
    fun aConnectAnswered401IsNotResentAfterTheRefresh() = runBlocking {
        container.logIn(backend, "ann@example.test")
        backend.server.setPlan("ann@example.test", "Pro", null)
        container.connectRepository.warmUp()
        tokens.saveTokens("expired", tokens.getRefreshToken()!!)

        // The 401 reaches the caller as retrofit's HttpException, even though the token was
        // refreshed behind it.
        val error = runCatching { container.connectRepository.requestCredentials("1") }.exceptionOrNull()
        assertEquals(401, (error as HttpException).code())
        assertNotEquals("expired", tokens.getAccessToken())
        // The caller's own retry goes out with the refreshed token and a new nonce.
        assertNotNull(container.connectRepository.requestCredentials("1").vless)
    }
}
