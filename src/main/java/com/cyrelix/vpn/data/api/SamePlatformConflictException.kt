/*
 * Carries the parsed conflict details to callers, using the message as the exception text.
 */
package com.cyrelix.vpn.data.api

class SamePlatformConflictException(
    val payload: SamePlatformConflictDto,
    override val message: String,
) : Exception(message)
