/*
 * Keeps the last-used email and phone in the "account" DataStore and exposes each as a Flow that
 * emits null while unset. Setters normalize input and remove the key rather than store a blank
 * value.
 */
package com.cyrelix.vpn.data.prefs

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Top-level delegate, so every Context shares one DataStore for this file name.
 */
val Context.accountDataStore by preferencesDataStore(name = "account")

class AccountStore(private val context: Context) {
  private object Keys {
    val lastEmail = stringPreferencesKey("last_email")
    val lastPhone = stringPreferencesKey("last_phone_e164")
  }

  val lastEmail: Flow<String?> = context.accountDataStore.data.map { it[Keys.lastEmail] }
  val lastPhoneE164: Flow<String?> = context.accountDataStore.data.map { it[Keys.lastPhone] }

  suspend fun setLastEmail(rawEmail: String) {
    val normalized = rawEmail.trim().lowercase()
    context.accountDataStore.edit { prefs ->
      if (normalized.isBlank()) prefs.remove(Keys.lastEmail) else prefs[Keys.lastEmail] = normalized
    }
  }

  suspend fun setLastPhoneE164(rawPhone: String) {
    // Only surrounding whitespace is removed; case and characters are kept as given.
    val normalized = rawPhone.trim()
    context.accountDataStore.edit { prefs ->
      if (normalized.isBlank()) prefs.remove(Keys.lastPhone) else prefs[Keys.lastPhone] = normalized
    }
  }

  suspend fun clear() {
    // Removes both keys, so both flows emit null.
    context.accountDataStore.edit { it.clear() }
  }
}
