/*
 * Coroutine exception handler that turns any uncaught exception into a call to the service's
 * failure handling for the active server.
 */
package com.cyrelix.vpn.vpn

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.launch

class LaunchServiceExceptionHandler(
    key: CoroutineExceptionHandler.Key,
    private val service: CyreLixVpnService,
) : AbstractCoroutineContextElement(key), CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        // Failure handling runs in a new coroutine on the service scope, not inside the handler; a
        // null active server id becomes "unknown" and a null message becomes a generic crash text.
        service.scope.launch {
            service.handleFailure(
                service.activeServerId ?: "unknown",
                exception.message ?: "Android VPN service crashed",
                exception,
            )
        }
    }
}
