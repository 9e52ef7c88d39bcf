/*
 * Retrofit API that reads download metadata with a GET to api/download, sending platform "android"
 * unless the caller passes another value.
 */
package com.cyrelix.vpn.data.api

import retrofit2.http.GET
import retrofit2.http.Query

interface DownloadMetadataApi {
    @GET("api/download")
    suspend fun getDownloadMetadata(
        @Query("platform") platform: String = "android"
    ): DownloadMetadataResponse
}
