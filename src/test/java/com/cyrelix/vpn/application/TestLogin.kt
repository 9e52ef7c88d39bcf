package com.cyrelix.vpn.application

import com.cyrelix.vpn.StubBackendRule
import com.cyrelix.vpn.application.usecase.AuthenticationResult
import com.cyrelix.vpn.di.AppContainer
import org.junit.Assert.assertTrue

/** Logs in by e-mail code through the container's use case, reading the code the stand-in "sent". */
suspend fun AppContainer.logIn(backend: StubBackendRule, email: String) {
    authenticateUserUseCase.sendCode(email)
    val result = authenticateUserUseCase.verifyCode(email, backend.server.lastCode(email), null)
    assertTrue(result is AuthenticationResult.Success)
}
