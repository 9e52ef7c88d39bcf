package com.cyrelix.vpn.application.port

import java.util.Date

/**
 * Provides time synchronized to the current server clock when possible.
 */
interface IServerTimeProvider {
    fun nowDate(): Date

    fun nowTimeMillis(): Long

    /**
     * Integer division truncates toward zero, so 1999 ms gives 1 second.
     */
    fun nowEpochSeconds(): Long = nowTimeMillis() / 1000L

    fun updateFromServerDateHeader(dateHeader: String?)
}
