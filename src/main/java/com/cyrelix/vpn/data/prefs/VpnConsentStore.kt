/*
 * Stores whether the user accepted the VPN disclosure as one boolean in the vpn_prefs preferences
 * DataStore. The Flow emits on each change, isAccepted takes one snapshot, and setAccepted writes;
 * both readers report false until a value is stored.
 */
package com.cyrelix.vpn.data.prefs

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

private val Context.vpnPrefs: DataStore<Preferences> by preferencesDataStore(name = "vpn_prefs")

private val vpnDisclosureAcceptedKey = booleanPreferencesKey("vpn_disclosure_accepted")

class VpnConsentStore(private val context: Context) {
    val vpnDisclosureAccepted: Flow<Boolean> = context.vpnPrefs.data.map { prefs ->
        prefs[vpnDisclosureAcceptedKey] ?: false
    }

    suspend fun isAccepted(): Boolean {
        // first() suspends until the DataStore has loaded, then returns its current contents.
        val prefs = context.vpnPrefs.data.first()
        return prefs[vpnDisclosureAcceptedKey] ?: false
    }

    suspend fun setAccepted(accepted: Boolean) {
        context.vpnPrefs.edit { prefs ->
            prefs[vpnDisclosureAcceptedKey] = accepted
        }
    }
}
