/*
 * Top-level shape of the 409 error body; the parser reads only message and conflict.
 */
package com.cyrelix.vpn.data.api

data class SamePlatformConflictPayload(
    val error: String? = null,
    val code: String? = null,
    val message: String? = null,
    val conflict: SamePlatformConflictDto? = null,
)
