/*
 * Wraps the account API and adds HMAC signing for connect requests. A per-device key and key id
 * are cached in fields guarded by a mutex. warmUp or requestCredentials fetch them once when the
 * key is null, and refreshCredentials clears them so the next request issues a new pair.
 * requestCredentials serializes the body with Gson, hashes it, and signs method, path, hash,
 * server time, a random nonce and the device id with HmacSigner. It then sends the timestamp,
 * nonce, device id, signature and key id together with the body.
 */
package com.cyrelix.vpn.data.api

import com.cyrelix.vpn.application.port.IServerTimeProvider
import com.cyrelix.vpn.data.auth.TokenStore
import com.google.gson.Gson
import java.util.UUID
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import retrofit2.HttpException

class ConnectRepository(
    private val meApi: MeApi,
    private val tokenStore: TokenStore,
    private val deviceIdProvider: () -> String,
    private val serverTimeProvider: IServerTimeProvider,
) {
    private val mutex = Mutex()
    private val gson = Gson()
    /**
     * Stays null until an issue call succeeds, and a null key is what triggers issuance.
     */
    private var hmacKey: String? = null
    private var hmacKeyId: String? = null

    suspend fun getServers() = meApi.getServers().servers

    suspend fun getSubscription() = meApi.getSubscription()

    suspend fun getDevices() = meApi.getDevices().devices

    suspend fun revokeDevice(deviceId: String) {
        meApi.revokeDevice(deviceId)
    }

    private suspend fun issueHmac(deviceId: String): HmacIssueResponse {
        return try {
            meApi.hmacIssue(HmacIssueRequest(deviceId))
        } catch (e: HttpException) {
            // A same-platform conflict is surfaced as its own exception, anything else is rethrown as is
            throw parseSamePlatformConflict(e, gson) ?: e
        }
    }

    suspend fun warmUp() {
        mutex.withLock {
            // This check happens inside the lock, so concurrent callers issue at most one key and
            // later callers reuse it.
            if (hmacKey == null) {
                val deviceId = deviceIdProvider()
                val resp = issueHmac(deviceId)
                hmacKey = resp.hmac_key
                hmacKeyId = resp.key_id
            }
        }
    }

    suspend fun requestCredentials(serverId: String): ConnectResponse {
        // A non-numeric id such as "abc" fails here before any network call, while "42" becomes
        // 42L.
        val numericServerId = serverId.toLongOrNull()
            ?: throw IllegalArgumentException("Invalid server id: $serverId")

        mutex.withLock {
            if (hmacKey == null) {
                val deviceId = deviceIdProvider()
                val resp = issueHmac(deviceId)
                hmacKey = resp.hmac_key
                hmacKeyId = resp.key_id
            }
        }

        val key = checkNotNull(hmacKey) { "HMAC key not obtained" }
        val deviceId = deviceIdProvider()

        val body = ConnectRequest(server_id = numericServerId)
        val bodyJson = gson.toJson(body)
        // This hash of the exact JSON string takes the place of the body in the signature input.
        val bodyHash = HmacSigner.sha256Hex(bodyJson)
        // The timestamp comes from the server time provider rather than the device clock.
        val timestamp = serverTimeProvider.nowEpochSeconds().toString()
        // A UUID without dashes gives 32 hex characters, new for each request.
        val nonce = UUID.randomUUID().toString().replace("-", "")

        val signature = HmacSigner.sign(
            method = "POST",
            path = "/connect",
            bodyHash = bodyHash,
            timestamp = timestamp,
            nonce = nonce,
            deviceId = deviceId,
            keyBase64Url = key,
        )

        return meApi.connect(
            body = body,
            deviceId = deviceId,
            client = "android",
            timestamp = timestamp,
            signature = signature,
            nonce = nonce,
            keyId = hmacKeyId,
        )
    }

    /**
     * Clears the cached key under the lock, so requestCredentials issues a fresh one before
     * signing.
     */
    suspend fun refreshCredentials(serverId: String): ConnectResponse {
        mutex.withLock {
            hmacKey = null
            hmacKeyId = null
        }
        return requestCredentials(serverId)
    }

    suspend fun reportClientError(payload: ClientErrorReportRequest) {
        meApi.reportClientError(payload)
    }
}
