package com.cyrelix.vpn.data

import com.cyrelix.vpn.data.api.ConnectResponse
import com.cyrelix.vpn.data.api.HmacSigner
import com.cyrelix.vpn.data.api.Hysteria2Creds
import com.cyrelix.vpn.data.api.ServerTimeProvider
import com.cyrelix.vpn.data.api.TuicCreds
import com.cyrelix.vpn.data.api.VlessCreds
import com.cyrelix.vpn.domain.model.VpnProtocol
import com.cyrelix.vpn.infrastructure.repository.toDomain
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Base64
import java.util.Date
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

@RunWith(RobolectricTestRunner::class)
class DataRulesTest {
    @Test
    fun connectSignatureIsHmacOfTheCanonicalStringWithTheBase64UrlKey() {
        val key = byteArrayOf(-5, -1, 62, 63, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12)
        // sign takes the key as URL-safe Base64 without padding, while the signature comes back in
        // standard Base64, so both alphabets are exercised.
        val keyBase64Url = Base64.getUrlEncoder().withoutPadding().encodeToString(key)
        val bodyHash = HmacSigner.sha256Hex("")
        assertEquals("e3b0c44298fc1c149afbf4c8996fb92427ae41e4649b934ca495991b7852b855", bodyHash)

        val signature = HmacSigner.sign("POST", "/api/connect", bodyHash, "1700000000", "n1", "dev", keyBase64Url)

        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(key, "HmacSHA256")) }
        // The canonical string joins method, path, body hash, timestamp, nonce and device id with
        // '|', in that order.
        val expected = mac.doFinal("POST|/api/connect|$bodyHash|1700000000|n1|dev".toByteArray())
        assertEquals(Base64.getEncoder().encodeToString(expected), signature)
    }

    @Test
    fun credentialsMapTheSniAndPreferVlessOnlyWithACompleteRealityKey() {
        val clock = ServerTimeProvider(systemTimeProvider = { 1_000L })
        val vless = VlessCreds("v.example", 443, "u", "xtls-rprx-vision", "sni.v", null, " pk ", " ")
        val response = ConnectResponse(
            expires_at = "not a date",
            hysteria2 = Hysteria2Creds("h.example", 443, "p", "sni.h", "salamander", "o"),
            tuic = TuicCreds("t.example", 443, "u", "p", "bbr", "sni.t"),
            vless = vless,
        )
        val withoutShortId = response.toDomain(clock)
        // A blank short id (" ") drops the VLESS credentials entirely, which leaves Hysteria2
        // preferred.
        assertNull(withoutShortId.vless)
        // "not a date" cannot be parsed, so expiry becomes clock time plus one hour: 1_000 +
        // 3_600_000 = 3_601_000 ms.
        assertEquals(Date(3_601_000L), withoutShortId.expiresAt)
        assertEquals("sni.h", withoutShortId.hysteria2?.serverName)
        assertEquals(VpnProtocol.Hysteria2, withoutShortId.preferredProtocol)

        val complete = response.copy(vless = vless.copy(short_id = " ab ")).toDomain(clock)
        assertEquals("ab", complete.vless?.shortId)
        assertEquals(VpnProtocol.Vless, complete.preferredProtocol)
        assertEquals(VpnProtocol.Tuic, response.copy(hysteria2 = null, vless = null).toDomain(clock).preferredProtocol)
    }
}
