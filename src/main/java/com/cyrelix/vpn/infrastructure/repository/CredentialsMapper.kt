/*
 * Converts the API connect response into domain connection credentials. It resolves the expiry
 * time, falling back relative to server time, and passes each optional protocol block to its own
 * private converter, renaming snake_case fields and mapping sni to serverName.
 */
package com.cyrelix.vpn.infrastructure.repository

import com.cyrelix.vpn.application.port.IServerTimeProvider
import com.cyrelix.vpn.data.api.ConnectResponse
import com.cyrelix.vpn.data.api.Hysteria2Creds
import com.cyrelix.vpn.data.api.TuicCreds
import com.cyrelix.vpn.data.api.VlessCreds
import com.cyrelix.vpn.domain.model.ConnectionCredentials
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import com.cyrelix.vpn.domain.model.Hysteria2Creds as DomainHysteria2Creds
import com.cyrelix.vpn.domain.model.TuicCreds as DomainTuicCreds
import com.cyrelix.vpn.domain.model.VlessCreds as DomainVlessCreds

fun ConnectResponse.toDomain(serverTimeProvider: IServerTimeProvider): ConnectionCredentials {
    // Missing or unparseable expiry falls back to one hour from server time
    val expiresAt = expires_at?.let {
        try {
            // A new formatter on each call keeps SimpleDateFormat state unshared. The pattern has
            // no zone field, so the text is read as UTC, and parse ignores trailing text such as
            // fractional seconds.
            val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ROOT).apply {
                timeZone = TimeZone.getTimeZone("UTC")
            }
            format.parse(it) ?: Date(serverTimeProvider.nowTimeMillis() + 3600_000L)
        } catch (e: Exception) {
            // A value without the 'T' time part fails to parse and ends up here.
            Date(serverTimeProvider.nowTimeMillis() + 3600_000L)
        }
    } ?: Date(serverTimeProvider.nowTimeMillis() + 3600_000L)

    // Hysteria2 and TUIC are mapped whenever they are present, but VLESS can become null even when
    // it is present.
    return ConnectionCredentials(
        expiresAt = expiresAt,
        hysteria2 = hysteria2?.toDomain(),
        tuic = tuic?.toDomain(),
        vless = vless?.toDomainOrNull()
    )
}

private fun Hysteria2Creds.toDomain(): DomainHysteria2Creds = DomainHysteria2Creds(
    host = host,
    port = port,
    password = password,
    serverName = sni,
    obfs = obfs,
    obfsPassword = obfs_password
)

private fun TuicCreds.toDomain(): DomainTuicCreds = DomainTuicCreds(
    host = host,
    port = port,
    uuid = uuid,
    password = password,
    congestionControl = congestion_control,
    serverName = sni
)

/**
 * Returns null when the public key or short id is missing or blank after trimming, for example a
 * short id of only spaces. The trimmed values are the ones stored.
 */
private fun VlessCreds.toDomainOrNull(): DomainVlessCreds? {
    val key = public_key?.trim().orEmpty()
    val shortId = short_id?.trim().orEmpty()
    if (key.isEmpty() || shortId.isEmpty()) return null

    return DomainVlessCreds(
        host = host,
        port = port,
        uuid = uuid,
        flow = flow,
        serverName = sni,
        fingerprint = fingerprint,
        publicKey = key,
        shortId = shortId
    )
}
