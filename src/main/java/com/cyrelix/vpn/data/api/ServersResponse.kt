/*
 * Gson wrapper holding the server list from a servers field.
 */
package com.cyrelix.vpn.data.api

data class ServersResponse(val servers: List<ServerDto>)
