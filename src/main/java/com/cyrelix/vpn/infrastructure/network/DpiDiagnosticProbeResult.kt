/*
 * One probe's outcome; statusCode is null when no HTTP response arrived.
 */
package com.cyrelix.vpn.infrastructure.network

data class DpiDiagnosticProbeResult(
    val name: String,
    val url: String,
    val isControl: Boolean,
    val success: Boolean,
    val statusCode: Int?,
    val elapsedMilliseconds: Long,
    val detail: String
)
