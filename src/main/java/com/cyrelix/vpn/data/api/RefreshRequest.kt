/*
 * Request body whose single field becomes the JSON key refresh_token.
 */
package com.cyrelix.vpn.data.api

data class RefreshRequest(val refresh_token: String)
