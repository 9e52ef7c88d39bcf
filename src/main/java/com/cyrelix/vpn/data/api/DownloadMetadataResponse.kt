/*
 * Gson-mapped download metadata where every field is nullable, so any JSON key the server omits
 * stays null.
 */
package com.cyrelix.vpn.data.api

import com.google.gson.annotations.SerializedName

/**
 * The filename property is read from either the "filename" or the "fileName" JSON key.
 */
data class DownloadMetadataResponse(
    val version: String? = null,
    @SerializedName("filename", alternate = ["fileName"]) val filename: String? = null,
    @SerializedName("downloadUrl") val downloadUrl: String? = null,
    @SerializedName("releaseDate") val releaseDate: String? = null
)
