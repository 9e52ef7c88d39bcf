/*
 * Stores the app language tag as a string in the language_settings DataStore. Reads come through
 * the languageTag Flow, and writes go through a suspending edit.
 */
package com.cyrelix.vpn.data.prefs

import android.content.Context

import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class LanguageStore(private val context: Context) {

    /**
     * Until a tag is saved, this emits an empty string rather than null.
     */
    val languageTag: Flow<String> = context.languagePrefs.data.map { prefs -> prefs[LANGUAGE_TAG_KEY] ?: "" }

    suspend fun setLanguageTag(tag: String) {
        context.languagePrefs.edit { prefs -> prefs[LANGUAGE_TAG_KEY] = tag }
    }

    private companion object {
        val LANGUAGE_TAG_KEY = stringPreferencesKey("app_language_tag")
    }
}
