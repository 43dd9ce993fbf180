/*
 * Keeps the access token in a Preferences DataStore and exposes it as a Flow that AuthInterceptor
 * reads.
 */
package de.norverel.data.auth

import android.content.Context

import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * The top-level delegate gives one DataStore per process for this file name, shared by all
 * TokenStore instances.
 */
private val Context.dataStore by preferencesDataStore(
    name = "auth_preferences",
)

class TokenStore(private val context: Context) {
    private val KEY_ACCESS_TOKEN = stringPreferencesKey("access_token")

    // Emits null while no token is stored.
    val accessToken: Flow<String?> = context.dataStore.data.map { prefs -> prefs[KEY_ACCESS_TOKEN] }

    suspend fun setAccessToken(token: String) {
        context.dataStore.edit { prefs -> prefs[KEY_ACCESS_TOKEN] = token }
    }

    suspend fun clear() {
        // Removes only the token key; the credentials store is not touched.
        context.dataStore.edit { prefs -> prefs.remove(KEY_ACCESS_TOKEN) }
    }
}
