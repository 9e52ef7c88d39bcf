/*
 * Closes the server's service; a null server yields success, and any thrown exception becomes a
 * failed Result.
 */
package com.cyrelix.vpn.vpn

import io.nekohasekai.libbox.CommandServer

@Suppress("TooGenericExceptionCaught")
internal fun closeRuntimeServer(server: CommandServer?): Result<Unit?> = runCatching {
    server?.closeService()
}
