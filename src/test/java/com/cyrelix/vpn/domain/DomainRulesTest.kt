/*
 * Plain JVM checks of domain rules: when a subscription counts as active, how the server clock
 * follows the Date header, how language tags are reduced, and how regions are looked up for phone
 * countries.
 */
package com.cyrelix.vpn.domain

import com.cyrelix.vpn.data.api.ServerTimeProvider
import com.cyrelix.vpn.domain.model.SubscriptionInfo
import com.cyrelix.vpn.localization.AppLocaleManager
import com.cyrelix.vpn.ui.common.PhoneCountries
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.Date

class DomainRulesTest {
    private fun plan(type: String?, end: String?) = SubscriptionInfo(type, "Pro", end, 1, "a@b.test")

    @Test
    fun subscriptionIsActiveOnlyWithAPlanBeforeItsEndInServerTime() {
        val now = Date(1_700_000_000_000L) // 2023-11-14T22:13:20Z
        // The end must be strictly after now: one second later is active, exactly now is not. A
        // blank plan type is inactive even with a far end, and a lifetime plan with no end is
        // active.
        assertTrue(plan("monthly", "2023-11-14T22:13:21").hasActiveSubscription(now))
        assertFalse(plan("monthly", "2023-11-14T22:13:20").hasActiveSubscription(now))
        assertFalse(plan(" ", "2030-01-01T00:00:00").hasActiveSubscription(now))
        assertTrue(plan("lifetime", null).hasActiveSubscription(now))
    }

    @Test
    fun serverTimeFollowsTheDateHeaderAndKeepsTheLastGoodSync() {
        var elapsed = 5_000L
        val clock = ServerTimeProvider(elapsedRealtimeProvider = { elapsed }, systemTimeProvider = { 42L })
        assertEquals(42L, clock.nowTimeMillis())
        clock.updateFromServerDateHeader("Tue, 14 Nov 2023 22:13:20 GMT")
        elapsed = 8_000L
        // After a sync, the clock reads header time plus the elapsed realtime since then:
        // 1_700_000_000_000 + (8_000 - 5_000) = 1_700_000_003_000. An unparseable header leaves
        // that sync in place.
        assertEquals(1_700_000_003_000L, clock.nowTimeMillis())
        clock.updateFromServerDateHeader("not a date")
        assertEquals(1_700_000_003_000L, clock.nowTimeMillis())
    }

    @Test
    fun languageTagsNormaliseByPrefix() {
        assertEquals("pt", AppLocaleManager.normalizeLanguageTag("pt-BR"))
        assertEquals("zh", AppLocaleManager.normalizeLanguageTag("ZH-Hans"))
        assertEquals(AppLocaleManager.SYSTEM_LANGUAGE_TAG, AppLocaleManager.normalizeLanguageTag(" "))
        // Only the language prefix counts, in any case. A blank tag means follow the system, and
        // "de" comes back as "en".
        assertEquals("en", AppLocaleManager.normalizeLanguageTag("de"))
    }

    @Test
    fun estoniaIsMatchedByItsOwnRegionCode() {
        assertEquals("+372", PhoneCountries.byIso("EE")?.dialCode)
        // An Ethiopian region (ET) is no country of the list, so it falls to the language's default.
        assertNull(PhoneCountries.byIso("ET"))
    }
}
