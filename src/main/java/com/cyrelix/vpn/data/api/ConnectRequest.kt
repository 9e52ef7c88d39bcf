/*
 * Connect request body, which Gson serializes with the field name server_id exactly as written.
 */
package com.cyrelix.vpn.data.api

data class ConnectRequest(val server_id: Long)
