package com.cyrelix.vpn.application.port

/**
 * Передаёт техническую диагностику ошибок в backend.
 */
interface IClientErrorReporter {
    /**
     * A null throwable leaves only the message as error detail.
     */
    suspend fun reportConnectionError(
        serverId: String,
        message: String,
        throwable: Throwable? = null,
    )
}
