package com.cyrelix.vpn

import org.junit.rules.ExternalResource
import stub.backend.StubBackend
import java.net.URI

/**
 * Runs the stand-in backend (stubs/backend) for one test on the port that BuildConfig.API_BASE_URL
 * names, so the app's own HTTP client reaches it. A server left by another Robolectric sandbox (its
 * own class loader) is stopped first through a JVM-wide stopper.
 */
class StubBackendRule : ExternalResource() {
    lateinit var server: StubBackend
        private set

    override fun before() {
        (System.getProperties()[STOPPER] as? Runnable)?.run()
        server = StubBackend.start(URI(BuildConfig.API_BASE_URL).port)
        System.getProperties()[STOPPER] = Runnable { server.stop() }
    }

    override fun after() {
        System.getProperties().remove(STOPPER)
        server.stop()
    }

    private companion object {
        const val STOPPER = "stub.backend.stopper"
    }
}
