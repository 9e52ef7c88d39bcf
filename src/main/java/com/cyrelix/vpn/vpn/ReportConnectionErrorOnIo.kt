package com.cyrelix.vpn.vpn

import com.cyrelix.vpn.application.port.IClientErrorReporter

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Reports a connection error on the IO dispatcher, wrapping any failure
 * in a [Result].
 *
 * @param reporter  Error reporter.
 * @param serverId          Backend server id.
 * @param message           Failure reason.
 * @param throwable         Throwable that triggered the failure.
 */
internal suspend fun reportConnectionErrorOnIo(reporter: IClientErrorReporter, serverId: String, message: String, throwable: Throwable?): Result<Unit> = withContext(Dispatchers.IO) {
    @Suppress("TooGenericExceptionCaught")
    runCatching {
        // A reporter failure is returned in the Result instead of thrown, so reporting does not
        // replace the original error.
        reporter.reportConnectionError(serverId, message, throwable)
    }
}
