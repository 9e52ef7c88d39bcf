/*
 * Declares Retrofit suspend endpoints for the account's subscription, servers and devices, for
 * error reports, HMAC key issue and telemetry. Only connect carries the signed headers: device id,
 * client, timestamp, signature and nonce. Its key id header may be null.
 */
package com.cyrelix.vpn.data.api

import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path

interface MeApi {
    @GET("me/subscription")
    suspend fun getSubscription(): SubscriptionResponse

    @GET("me/servers")
    suspend fun getServers(): ServersResponse

    @GET("me/devices")
    suspend fun getDevices(): DevicesResponse

    /**
     * Returns nothing, so in Retrofit success shows only as no exception being thrown.
     */
    @DELETE("me/devices/{id}/revoke")
    suspend fun revokeDevice(@Path("id") deviceId: String)

    @POST("api/connect")
    suspend fun connect(
        @Body body: ConnectRequest,
        @Header("X-Device-Id") deviceId: String,
        @Header("X-SRS-Client") client: String,
        @Header("X-SRS-Timestamp") timestamp: String,
        @Header("X-SRS-Signature") signature: String,
        @Header("X-Nonce") nonce: String,
        @Header("X-Key-Id") keyId: String?
    ): ConnectResponse

    @POST("me/report-error")
    suspend fun reportClientError(@Body body: ClientErrorReportRequest)

    @POST("me/hmac-issue")
    suspend fun hmacIssue(@Body body: HmacIssueRequest): HmacIssueResponse

    /**
     * The trailing slash is part of the relative path and is sent as written.
     */
    @POST("api/telemetry/")
    suspend fun postTelemetry(@Body body: TelemetryIngestRequest)
}
