/*
 * Request body for a client error report. Under Gson's default naming, the snake_case property
 * names become the JSON keys.
 */
package com.cyrelix.vpn.data.api

data class ClientErrorReportRequest(
    val error_type: String,
    val message: String,
    val context: String? = null,
    val stack_trace: String? = null,
    val client_version: String? = null,
    val os_version: String? = null
)
