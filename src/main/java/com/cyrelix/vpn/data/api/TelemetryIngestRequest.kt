/*
 * Reports uploaded and downloaded byte counts; os defaults to android when not passed.
 */
package com.cyrelix.vpn.data.api

data class TelemetryIngestRequest(
    val bytes_up: Long,
    val bytes_down: Long,
    val os: String? = "android",
    val app_version: String? = null,
)
