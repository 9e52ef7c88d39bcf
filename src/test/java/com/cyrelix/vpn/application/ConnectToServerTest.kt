/*
 * Drives ConnectToServerUseCase against a StubBackend started for each test: each case logs in by
 * e-mail code, usually grants a plan, then checks the ConnectionResult it gets back. The use case
 * and repositories come from the application's container, so they share its token store and HTTP
 * client. The expiry case builds its own use case to swap in a shifted clock. Robolectric's shadow
 * application records the service start that a successful connect makes.
 */
package com.cyrelix.vpn.application

import androidx.test.core.app.ApplicationProvider
import com.cyrelix.vpn.CyreLixApplication
import com.cyrelix.vpn.StubBackendRule
import com.cyrelix.vpn.application.port.IServerTimeProvider
import com.cyrelix.vpn.application.usecase.ConnectToServerUseCase
import com.cyrelix.vpn.application.usecase.ConnectionResult
import com.cyrelix.vpn.data.api.HmacIssueRequest
import com.cyrelix.vpn.data.auth.getOrCreateDeviceId
import com.cyrelix.vpn.domain.model.ConnectionMode
import com.cyrelix.vpn.infrastructure.repository.SubscriptionGateAdapter
import com.cyrelix.vpn.vpn.CyreLixVpnService
import java.util.Date
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ConnectToServerTest {
    @get:Rule val backend = StubBackendRule()
    private val app = ApplicationProvider.getApplicationContext<CyreLixApplication>()
    private val container = app.container
    private val connect = container.connectToServerUseCase
    private val email = "ann@example.test"

    /**
     * The plan is granted only after the login has created the session.
     */
    private suspend fun logInWithPlan() {
        container.logIn(backend, email)
        backend.server.setPlan(email, "Pro", null)
    }

    @Test
    fun connectRetriesOnceWithANewKeyAndHandsOnToTheVpnService() = runBlocking {
        logInWithPlan()
        // warmUp runs before the key is replaced, so the first connect below goes out with the key
        // the next line makes stale.
        container.connectRepository.warmUp()
        // The server replaces the key the app holds, so the first signed connect is refused (422).
        container.meApi.hmacIssue(HmacIssueRequest(getOrCreateDeviceId(app)))

        assertTrue(connect.execute("1", ConnectionMode.Vpn) is ConnectionResult.Success)
        // nextStartedService hands back the Intent of the earliest startService call not yet read,
        // here the one the successful connect made.
        val started = shadowOf(app).nextStartedService
        assertEquals(CyreLixVpnService::class.java.name, started.component?.className)
        assertEquals("1", started.getStringExtra(CyreLixVpnService.EXTRA_SERVER_ID))
    }

    @Test
    fun connectNeedsAPlanAndAnAvailableServer() = runBlocking {
        container.logIn(backend, email)
        val unpaid = connect.execute("1", ConnectionMode.Vpn)
        // Server "1" succeeds in the other cases, so this refusal comes from the missing plan
        // alone; once a plan exists, "3" fails for the server itself.
        assertEquals(ConnectionResult.Failure("Active subscription required. Please purchase a plan to use CyreLix."), unpaid)
        backend.server.setPlan(email, "Pro", null)
        assertEquals(ConnectionResult.Failure("Server is not available"), connect.execute("3", ConnectionMode.Vpn))
    }

    @Test
    fun anotherActivePhoneIsAPlatformConflictUntilRevoked() = runBlocking {
        logInWithPlan()
        container.meApi.hmacIssue(HmacIssueRequest("androidmobile-other"))

        // The cast fails the test with ClassCastException if any other result comes back; the
        // conflict names the device the key was just issued for.
        val conflict = connect.execute("1", ConnectionMode.Vpn) as ConnectionResult.PlatformConflict
        assertEquals("androidmobile-other", conflict.activeDeviceId)
        container.connectRepository.revokeDevice(conflict.activeDeviceId)
        assertTrue(connect.execute("1", ConnectionMode.Vpn) is ConnectionResult.Success)
    }

    @Test
    fun credentialsAlreadyExpiredInServerTimeAreRefused() = runBlocking {
        logInWithPlan()
        val twoHoursAhead = object : IServerTimeProvider {
            override fun nowDate() = Date(nowTimeMillis())
            override fun nowTimeMillis() = System.currentTimeMillis() + 2 * 3_600_000L
            override fun updateFromServerDateHeader(dateHeader: String?) = Unit
        }
        // It takes the same collaborators as the container's use case except the clock; the
        // subscription gate keeps the real serverTimeProvider, so only the credential expiry check
        // sees a time two hours ahead.
        val useCase = ConnectToServerUseCase(
            container.vpnServerRepository,
            container.connectionRepositoryPort,
            container.vpnConnectionManager,
            SubscriptionGateAdapter(container.connectRepository, container.serverTimeProvider),
            container.clientErrorReporter,
            twoHoursAhead,
        )
        assertEquals(ConnectionResult.Failure("Invalid credentials received"), useCase.execute("1", ConnectionMode.Vpn))
    }
}
