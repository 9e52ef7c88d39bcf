/*
 * Phone status reply in which phone_e164 may be null and verified is false when absent.
 */
package com.cyrelix.vpn.data.api

import com.google.gson.annotations.SerializedName

data class PhoneMeResponse(
    @SerializedName("phone_e164") val phone_e164: String?,
    val verified: Boolean = false
)
