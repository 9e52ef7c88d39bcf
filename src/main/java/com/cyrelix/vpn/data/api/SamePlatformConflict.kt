/*
 * Turns an HTTP 409 failure into a SamePlatformConflictException by parsing its JSON error body;
 * any other status, a blank body, unparsable JSON or a missing conflict section gives null.
 */
package com.cyrelix.vpn.data.api

import com.google.gson.Gson
import retrofit2.HttpException

fun parseSamePlatformConflict(
    exception: HttpException,
    gson: Gson = Gson(),
): SamePlatformConflictException? {
    if (exception.code() != 409) return null
    // Reading the error body consumes it, so nothing else can read it afterwards.
    val raw = exception.response()?.errorBody()?.string().orEmpty()
    if (raw.isBlank()) return null
    return runCatching { gson.fromJson(raw, SamePlatformConflictPayload::class.java) }
        .mapCatching { payload ->
            val conflict = payload.conflict ?: return@mapCatching null
            SamePlatformConflictException(
                payload = conflict,
                message = payload.message ?: "Another device on this platform is already active.",
            )
        }
        .getOrNull()
}
